/*
 * Holds one player's occult progress as a Gson-mapped object whose public fields form the save
 * format, including sanity on a 0 to 100 scale, divination records, discoveries, met players and
 * the loss-of-control body record. read validates saved text and normalizes the version to 2, and
 * write serializes the same fields back. The mutators keep the caps that read enforces, so a state
 * grown in play still reloads.
 */
package br.com.dalnoren.occult;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

public final class OccultState{
    private static final Gson JSON=new Gson();
    public int version=2;public long nextReading=1;public ArrayList<DivinationEvidence.Reading>readings=new ArrayList<>();public ArrayList<DivinationEvidence.Event>evidence=new ArrayList<>();public double sanity=100;
    public long lastStrain;public long divinationUntil;public long artifactUntil;public long soulAttackUntil;public LinkedHashSet<String>mobs=new LinkedHashSet<>();public LinkedHashSet<String>ores=new LinkedHashSet<>();public LinkedHashSet<String>ingredients=new LinkedHashSet<>();public LinkedHashMap<String,String>players=new LinkedHashMap<>();
    public String lostBody="";public String lostDimension="";public String previousMode="survival";public long lostUntil;public double bodyX,bodyY,bodyZ;
    /**
     * Blank text or an empty object yields a fresh default state, and text over 100,000 characters
     * is rejected before parsing. Every later check throws IllegalArgumentException rather than
     * repairing the data.
     */
    public static OccultState read(String text){if(text==null||text.isBlank()||text.equals("{}"))return new OccultState();if(text.length()>100_000)throw new IllegalArgumentException("Occult save too large");OccultState state=JSON.fromJson(text,OccultState.class);if(state==null||(state.version!=1&&state.version!=2)||!Double.isFinite(state.sanity)||state.sanity<0||state.sanity>100||state.mobs==null||state.ores==null||state.players==null||state.mobs.size()>256||state.ores.size()>256||state.players.size()>128)throw new IllegalArgumentException("Invalid occult save");
        // Mob and ore ids must be lowercase namespace:path strings, and player keys must parse as
        // UUIDs, which throws on a malformed key.
        for(String id:state.mobs)if(id==null||!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")||id.length()>160)throw new IllegalArgumentException("Invalid discovered mob");for(String id:state.ores)if(id==null||!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")||id.length()>160)throw new IllegalArgumentException("Invalid discovered ore");for(Map.Entry<String,String>e:state.players.entrySet()){UUID.fromString(e.getKey());if(e.getValue()==null||e.getValue().length()>64)throw new IllegalArgumentException("Invalid encountered player");}
        // A body UUID and a namespaced dimension are required only while loss of control is
        // active, that is, when lostBody is non-empty.
        if(state.lostBody==null||state.lostDimension==null||state.previousMode==null)throw new IllegalArgumentException("Invalid loss of control");if(!Double.isFinite(state.bodyX)||!Double.isFinite(state.bodyY)||!Double.isFinite(state.bodyZ)||Math.abs(state.bodyX)>30_000_000||Math.abs(state.bodyZ)>30_000_000||Math.abs(state.bodyY)>4_096||state.lostUntil<0||state.divinationUntil<0||state.artifactUntil<0)throw new IllegalArgumentException("Invalid occult coordinates or deadlines");if(!state.lostBody.isEmpty()&&!state.lostDimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))throw new IllegalArgumentException("Invalid occult dimension");if(!state.lostBody.isEmpty())UUID.fromString(state.lostBody);
        if(state.ingredients==null||state.ingredients.size()>256||state.ingredients.stream().anyMatch(item->item==null||!item.matches("[a-z0-9_]+")||item.length()>160))throw new IllegalArgumentException("Invalid ingredient discoveries");DivinationEvidence.validate(state);state.version=2;return state;
    }
    public String write(){return JSON.toJson(this);}
    public boolean uncontrolled(){return !lostBody.isBlank();}
    public void discoverMob(String id){if(mobs.size()<256)mobs.add(id);}
    public void discoverOre(String id){if(ores.size()<256)ores.add(id);}
    /**
     * An already-known player is renamed even when the 128 cap is reached, and names are cut to 64
     * characters to match what read accepts.
     */
    public void meet(UUID id,String name){if(players.containsKey(id.toString())||players.size()<128)players.put(id.toString(),name.substring(0,Math.min(64,name.length())));}
    /**
     * Sanity never goes below zero. With sanity 10 and amount 25, only 10 is taken and returned,
     * and lastStrain moves only when something was taken.
     */
    public double strain(double amount,long now){if(!Double.isFinite(amount)||amount<0)throw new IllegalArgumentException("Invalid sanity strain");double actual=Math.min(sanity,amount);sanity-=actual;if(actual>0)lastStrain=now;return actual;}
    public void recover(double amount){if(Double.isFinite(amount)&&amount>0&&!uncontrolled())sanity=Math.min(100,sanity+amount);}
    /**
     * Only the shortfall is charged, with a 25% surcharge: cost 10 with 6 available gives 4 times
     * 1.25, so 5.
     */
    public static double overdrawCost(double cost,double available){if(!Double.isFinite(cost)||!Double.isFinite(available)||cost<0||available<0)throw new IllegalArgumentException("Invalid resource cost");return Math.max(0,cost-available)*1.25;}
    /**
     * Lower sequence numbers and higher sanity raise the chance. Sequence 9 at sanity 100 gives
     * 0.75, while sequence 0 at sanity 100 gives 1.245 and clamps to 0.95.
     */
    public static double divinationChance(int sequence,double sanity){return Math.clamp(0.60+(9-sequence)*0.055+Math.clamp(sanity,0,100)*0.0015,0.35,0.95);}
}
