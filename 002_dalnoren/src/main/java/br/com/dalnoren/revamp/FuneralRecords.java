/*
 * Keeps up to 256 funeral traces keyed by id in insertion order, saved per level through a JSON
 * string codec. add prunes expired traces and evicts the oldest unclaimed one when the archive is
 * full. bind gives a fresh, eligible trace to an owner, limited by a per-owner cap. read validates
 * every loaded trace and rejects the whole archive if any field is bad.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/** Durable bounded archive of funeral traces, stored as validated JSON. */
public final class FuneralRecords extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * Converts between the stored string and the object with read and write, so a load that fails
     * validation throws instead of producing partial data.
     */
    public static final SavedDataType<FuneralRecords> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "funeral_evidence"), FuneralRecords::new, ChunkedJsonCodec.STORAGE.xmap(FuneralRecords::read, FuneralRecords::write));
    public static final class Trace {
        public String id,type,cause,attacker="",owner="",phase="fresh";
        public int kind,stability=100; public long exhaustedUntil; public double x,y,z,ax,az; public boolean seen,eligible; public long at,until,taskUntil,interviewUntil,epoch; public float lastDamage; public String corpse="", servant=""; public int corpseRank=10; public float lastHealth;
        /**
         * fresh needs both the fresh phase and now before until, so a trace with until 100 is
         * stale at tick 100.
         */
        public Vec3 position(){return new Vec3(x,y,z);} public boolean fresh(long now){return phase.equals("fresh")&&now<until;}
    }
    /**
     * The LinkedHashMap keeps insertion order, which lets add evict the earliest-added candidate
     * first.
     */
    private int schema=1; private LinkedHashMap<String, Trace> traces=new LinkedHashMap<>();
    public static FuneralRecords get(ServerLevel level){return level.getDataStorage().computeIfAbsent(TYPE);} public Collection<Trace> all(){return Collections.unmodifiableCollection(traces.values());} public Trace find(String id){return traces.get(id);}
    /**
     * Bound traces never expire, and raised traces are kept while they have a servant. Every other
     * trace is dropped once until <= now. The archive is marked dirty only when something was
     * removed.
     */
    public void prune(long now){if(traces.values().removeIf(t->!t.phase.equals("bound")&&(!t.phase.equals("raised")||t.servant.isEmpty())&&t.until<=now))setDirty();}
    /**
     * Prunes using the new trace's at time as now. At 256 entries it evicts the first fresh or
     * buried trace. If all 256 are bound or raised it returns false, as it also does for a
     * duplicate id.
     */
    public boolean add(Trace t){prune(t.at); if(traces.containsKey(t.id))return false; if(traces.size()>=256){Trace old=traces.values().stream().filter(v->!v.phase.equals("bound")&&!v.phase.equals("raised")).findFirst().orElse(null); if(old==null)return false; traces.remove(old.id);}traces.put(t.id,t);setDirty();return true;}
    /**
     * Matches on the owner's UUID string, as written by bind.
     */
    public List<Trace> owned(UUID owner){return traces.values().stream().filter(t->t.phase.equals("bound")&&t.owner.equals(owner.toString())).toList();}
    /**
     * The identity check rejects any instance other than the one stored under its id. With max 3
     * and three traces already bound to the owner, a fourth bind returns false and leaves the
     * trace fresh.
     */
    public boolean bind(Trace t,UUID owner,long epoch,int max){if(find(t.id)!=t||!t.phase.equals("fresh")||!t.eligible||owned(owner).size()>=max)return false;t.owner=owner.toString();t.epoch=epoch;t.phase="bound";setDirty();return true;}
    /**
     * fixtureClear throws unless the lotm.smoke system property is true.
     */
    public String encoded(){return write(this);} void fixtureClear(){if(!Boolean.getBoolean("lotm.smoke"))throw new IllegalStateException("isolated_fixture_only");traces.clear();setDirty();}
    public static FuneralRecords decoded(String s){return read(s);}
    private static String write(FuneralRecords r){return JSON.toJson(r);}
    /**
     * Missing corpse or servant values become empty strings before the checks run. The coordinate
     * sum is non-finite if any of x, y, z, ax or az is NaN or infinite, so x = NaN gives NaN and
     * one test covers all five. Each map key must equal its trace id, and any failure rejects the
     * whole archive.
     */
    private static FuneralRecords read(String s){FuneralRecords r=JSON.fromJson(s,FuneralRecords.class); if(r==null||r.schema!=1||r.traces==null||r.traces.size()>256)throw new IllegalArgumentException("funeral_archive_invalid"); for(Map.Entry<String, Trace> e:r.traces.entrySet()){Trace t=e.getValue();if(t!=null){if(t.corpse==null)t.corpse=""; if(t.servant==null)t.servant=""; if(t.corpse.length()>32768)throw new IllegalArgumentException("corpse_size");} if(t==null||!e.getKey().equals(t.id)||t.id.length()>100||t.type==null||t.type.length()>150||t.cause==null||t.cause.length()>150||t.owner==null||t.attacker==null||t.attacker.length()>150||!Set.of("fresh","bound","buried","raised").contains(t.phase)||t.kind<0||t.kind>2||t.stability<0||t.stability>100||t.exhaustedUntil<0||!Double.isFinite(t.x+t.y+t.z+t.ax+t.az)||!Float.isFinite(t.lastDamage)||t.lastDamage<0||t.at<0||t.until<t.at||t.epoch<0)throw new IllegalArgumentException("funeral_trace_invalid");} return r;}
}
