/*
 * Keeps each server's player personas in one JSON file and checks the whole archive every time it
 * is read or written. get loads and decodes the file once per server, and the query methods read
 * the in-memory Data. Each change edits a JSON round-trip copy of Data, then commit bumps the
 * revision, checks the new text again and writes it before swapping in raw and data.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class VirtualPersonaArchive {
    public record Persona(UUID id, UUID owner, int slot, String name, int appearance, UUID host,
            String dimension, String label, String species, double x, double y, double z, long seen, long readyAt){
        /**
         * Detaches the persona from its host: location fields and seen are cleared, readyAt takes
         * the given value, and id, owner, slot, name and appearance are kept.
         */
        public Persona free(long ready){ return new Persona(id,owner,slot,name,appearance,null,"","","",0,0,0,0,ready); }
    }
    static final class Data { int schema=1; long revision; Map<UUID,Persona> personas=new LinkedHashMap<>(); }
    private static final Gson JSON=new Gson(); private static final Map<MinecraftServer,VirtualPersonaArchive> STORES=new WeakHashMap<>();
    private final FinitePowerArchive file; private String raw; private Data data;

    VirtualPersonaArchive(Path path) throws IOException { file=new FinitePowerArchive(path,1048576); raw=file.read();
        try{ data=decode(raw); }catch(RuntimeException e){ throw new IOException("invalid_persona_archive",e); } }
    /**
     * Servers are weak keys, so a cached archive can go away once its server is collected; unload
     * removes it at once.
     */
    public static VirtualPersonaArchive get(MinecraftServer s) throws IOException { VirtualPersonaArchive a=STORES.get(s); if(a==null){ a=new VirtualPersonaArchive(s.getWorldPath(LevelResource.ROOT).resolve("lotm/virtual-personas.json")); STORES.put(s,a);} return a; }

    static Data decode(String raw){ Data d=raw.isEmpty()?new Data():JSON.fromJson(raw,Data.class);
        if(d==null||d.schema!=1||d.revision<0||d.personas==null||d.personas.size()>2048) throw new IllegalArgumentException("persona_header");
        Set<String> slots=new HashSet<>(), hosts=new HashSet<>();
        for(var entry:d.personas.entrySet()){ Persona r=entry.getValue();
            // Ids must match their map keys, slots run from 0 to 12 and are unique per owner, and
            // each owner:host pair is unique. Only hosted records must have a namespaced dimension
            // such as minecraft:overworld, which lets free store an empty one.
            if(r==null||r.id==null||!r.id.equals(entry.getKey())||r.owner==null||r.slot<0||r.slot>=13||!slots.add(r.owner+":"+r.slot)
                    ||r.name==null||r.name.isBlank()||r.name.length()>40||r.appearance<0||r.appearance>3||r.dimension==null||r.dimension.length()>160||r.label==null||r.label.length()>80||r.species==null||r.species.length()>160
                    ||!Double.isFinite(r.x)||!Double.isFinite(r.y)||!Double.isFinite(r.z)||Math.abs(r.x)>30_000_000||Math.abs(r.z)>30_000_000||Math.abs(r.y)>2048||r.seen<0||r.readyAt<0
                    ||(r.host!=null&&(!hosts.add(r.owner+":"+r.host)||!r.dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+"))))
                throw new IllegalArgumentException("persona_record"); }
        return d; }
    public List<Persona> owned(UUID owner){ return data.personas.values().stream().filter(r->r.owner.equals(owner)).sorted(Comparator.comparingInt(Persona::slot)).toList(); }
    public Persona find(UUID id){ return data.personas.get(id); }
    public List<Persona> hosted(UUID host){ return data.personas.values().stream().filter(r->host.equals(r.host)).toList(); }
    public Persona slot(UUID owner,int slot){ return owned(owner).stream().filter(r->r.slot==slot).findFirst().orElse(null); }

    /**
     * Returns null for a bad, taken or over-limit slot, but name and appearance are only checked
     * by commit's decode, so a blank name throws IllegalArgumentException.
     */
    public Persona create(UUID owner,int slot,String name,int appearance) throws IOException { if(slot<0||slot>=13||slot(owner,slot)!=null||data.personas.size()>=2048) return null;
        Persona r=new Persona(UUID.randomUUID(),owner,slot,name.strip(),appearance,null,"","","",0,0,0,0,0); Data n=decode(JSON.toJson(data)); n.personas.put(r.id,r); commit(n); return r; }
    /**
     * The stored record must equal expected in every component, and next must keep the same id,
     * owner and slot.
     */
    public void replace(Persona expected,Persona next) throws IOException { if(!Objects.equals(find(expected.id),expected)||!expected.id.equals(next.id)||!expected.owner.equals(next.owner)||expected.slot!=next.slot) throw new IOException("stale_persona");
        Data n=decode(JSON.toJson(data)); n.personas.put(next.id,next); commit(n); }

    public void hostDied(UUID host,long now) throws IOException { Data n=decode(JSON.toJson(data)); boolean changed=false;
        // Reads the live data but writes into the copy; for example, now 5000 gives readyAt 6200.
        for(Persona r:data.personas.values()) if(host.equals(r.host)){ n.personas.put(r.id,r.free(now+20*60)); changed=true; }
        if(changed) commit(n); }
    public void purge(UUID host,int rank,long now) throws IOException { if(rank>4) return; hostDied(host,now); }
    /**
     * The text is decoded before the write, so invalid data throws and leaves the file, raw and
     * data unchanged.
     */
    private void commit(Data next) throws IOException { next.revision++; String text=JSON.toJson(next); decode(text); file.commit(raw,text); raw=text; data=next; }
    static void unload(MinecraftServer s){ STORES.remove(s); }
}
