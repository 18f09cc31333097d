/*
 * Keeps captured wild-beyonder souls and each owner's control state as JSON under the world's
 * lotm/shepherd folder, cached per server. Souls are spread over 64 shard files chosen by a bucket
 * of their id, and each owner has one file of their own. A soul moves from ECHO to SOUL through
 * capture and to RELEASED through release; the owner record tracks the active soul, the chosen
 * technique, cooldowns, vessels and manifestation. Each change builds a new copy, validates it,
 * raises a revision and commits it before replacing the cache. Callers pass the soul or owner copy
 * they last read, and a mismatch with what is stored makes the write fail as stale.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Soul custody plus semantically bound owner state. */
public final class ShepherdArchive {
    private static final Gson JSON=new Gson();
    public enum Status{ECHO,SOUL,RELEASED}
    public enum Mode{TECHNIQUES,PHYSIQUE}
    /**
     * Any non-finite field makes the sum non-finite, so one isFinite call covers all five values
     * before the range checks.
     */
    public record Physique(double health,double attack,double armor,double speed,double spirituality){public Physique{if(!Double.isFinite(health+attack+armor+speed+spirituality)||health<=0||health>1_000_000||attack<0||attack>1_000_000||armor<0||armor>1_000||speed<0||speed>10||spirituality<0||spirituality>2_000_000)throw new IllegalArgumentException("shepherd_physique");}}
    /**
     * The lists are copied so a record cannot change through a list the caller still holds; the
     * shorter constructor leaves physique null.
     */
    public record Soul(UUID source,UUID owner,String name,String path,int rank,String dimension,double x,double y,double z,long defeated,long echoUntil,Status status,List<String>candidates,List<String>retained,Physique physique){public Soul{candidates=List.copyOf(candidates);retained=List.copyOf(retained);}
        public Soul(UUID source,UUID owner,String name,String path,int rank,String dimension,double x,double y,double z,long defeated,long echoUntil,Status status,List<String>candidates,List<String>retained){this(source,owner,name,path,rank,dimension,x,y,z,defeated,echoUntil,status,candidates,retained,null);}}
    public static final class Owner{
        /**
         * copy round-trips through Gson, so callers can edit what owner() returns without touching
         * the cached record; revision is what save compares to detect stale copies.
         */
        long revision;UUID active;UUID cursor;String technique="";long globalUntil;UUID manifested;UUID manifestationLease;long manifestationReady;Map<UUID,Vessel>vessels=new LinkedHashMap<>();Mode mode=Mode.TECHNIQUES;Map<String,Long>cooldowns=new LinkedHashMap<>();
        Owner copy(){return JSON.fromJson(JSON.toJson(this),Owner.class);} }

    /**
     * The species must be a namespaced id such as "lotm:wild_beyonder", skin is 0 to 7, and at
     * most 16 non-negative cooldowns are allowed.
     */
    public record Vessel(double integrity,double spirituality,Map<String,Long>cooldowns,String species,int skin,boolean slim){public Vessel{cooldowns=Map.copyOf(cooldowns);if(!Double.isFinite(integrity+spirituality)||integrity<0||integrity>1_000_000||spirituality<0||spirituality>2_000_000||cooldowns.size()>16||cooldowns.values().stream().anyMatch(v->v==null||v<0)||species==null||!species.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")||skin<0||skin>7)throw new IllegalArgumentException("shepherd_vessel");}}
    private static final class Shard{long revision;Map<UUID,Soul>souls=new LinkedHashMap<>();}
    private record Part(FinitePowerArchive file,String raw,Shard data){}private record Personal(FinitePowerArchive file,String raw,Owner data){}
    /**
     * Keyed weakly by server, so a store is dropped once its server is no longer referenced;
     * stopped and reload also remove it.
     */
    private static final Map<MinecraftServer,ShepherdArchive>STORES=new WeakHashMap<>();
    private final Path root;private final Map<Integer,Part>parts=new HashMap<>();private final Map<UUID,Personal>owners=new HashMap<>();
    private ShepherdArchive(Path root){this.root=root;}public static ShepherdArchive get(MinecraftServer server){return STORES.computeIfAbsent(server,s->new ShepherdArchive(s.getWorldPath(LevelResource.ROOT).resolve("lotm/shepherd")));}
    /**
     * Masking with 63 keeps the result in 0..63 even for negative hash codes, e.g. a hash of -1
     * gives bucket 63.
     */
    private static int bucket(UUID id){return id.hashCode()&63;}
    /**
     * Rank must be 5 to 9, the echo window at most 600 after defeat, and there must be 1 to 10
     * distinct candidates. At most 3 distinct retained techniques may be kept, all drawn from the
     * candidates. Every candidate must be a spell of that pathway at that rank, and a SOUL must
     * retain at least one. Rebuilding the physique reruns its range checks.
     */
    static void validate(Soul s){if(s==null||s.source==null||s.owner==null||s.name==null||s.name.isBlank()||s.name.length()>128||s.name.chars().anyMatch(Character::isISOControl)||Catalog.INSTANCE.pathway(s.path)==null||s.rank<5||s.rank>9||s.dimension==null||!s.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")||!Double.isFinite(s.x+s.y+s.z)||Math.abs(s.x)>3.0E7||Math.abs(s.z)>3.0E7||s.y<-2048||s.y>4096||s.defeated<0||s.echoUntil<s.defeated||s.echoUntil-s.defeated>600||s.status==null||s.candidates==null||s.candidates.isEmpty()||s.candidates.size()>10||new HashSet<>(s.candidates).size()!=s.candidates.size()||s.retained==null||s.retained.size()>3||new HashSet<>(s.retained).size()!=s.retained.size()||!s.candidates.containsAll(s.retained))throw new IllegalArgumentException("shepherd_source_schema");var actual=WildBeyonderSpellbook.spells(s.path,s.rank).stream().map(WildBeyonderSpellbook.Spell::id).toList();if(!actual.containsAll(s.candidates))throw new IllegalArgumentException("shepherd_foreign_or_higher_technique");if(s.status==Status.SOUL&&s.retained.isEmpty())throw new IllegalArgumentException("shepherd_empty_soul");if(s.physique!=null)new Physique(s.physique.health,s.physique.attack,s.physique.armor,s.physique.speed,s.physique.spirituality);}
    /**
     * Empty text stands for a new, empty shard. Otherwise both header keys are required, there may
     * be at most 1024 souls, and each map key must equal its soul's source.
     */
    private static Shard decode(String raw){if(raw.isEmpty())return new Shard();JsonObject obj=JsonParser.parseString(raw).getAsJsonObject();if(!obj.has("revision")||!obj.has("souls"))throw new IllegalArgumentException("shepherd_header");Shard s=JSON.fromJson(obj,Shard.class);if(s==null||s.revision<0||s.souls==null||s.souls.size()>1024)throw new IllegalArgumentException("shepherd_shard_bound");for(var e:s.souls.entrySet()){validate(e.getValue());if(!e.getKey().equals(e.getValue().source))throw new IllegalArgumentException("shepherd_identity");}return s;}
    /**
     * Loads shard b lazily from a file named with two hex digits, e.g. bucket 10 reads
     * sources/0a.json. Any soul hashing to another bucket is rejected. Parse and validation
     * failures become IOException, and only good shards are cached, so a bad file is read again on
     * the next call.
     */
    private Part part(int b)throws IOException{Part p=parts.get(b);if(p!=null)return p;FinitePowerArchive file=new FinitePowerArchive(root.resolve("sources/%02x.json".formatted(b)),1048576);String raw=file.read();try{Shard data=decode(raw);if(data.souls.keySet().stream().anyMatch(id->bucket(id)!=b))throw new IllegalArgumentException("shepherd_wrong_shard");p=new Part(file,raw,data);parts.put(b,p);return p;}catch(RuntimeException bad){throw new IOException("shepherd_corrupt_source",bad);}}
    public Soul find(UUID source)throws IOException{return source==null?null:part(bucket(source)).data.souls.get(source);}
    /**
     * Loads and scans all 64 shards. More than 9 captured souls for one owner is reported as an
     * error. The result is ordered by defeat time, then by source id text, so it is stable across
     * calls.
     */
    public List<Soul>owned(UUID owner,Status status)throws IOException{ArrayList<Soul>result=new ArrayList<>();for(int b=0;b<64;b++)for(Soul s:part(b).data.souls.values())if(s.owner.equals(owner)&&s.status==status)result.add(s);if(status==Status.SOUL&&result.size()>9)throw new IOException("shepherd_owner_capacity");return result.stream().sorted(Comparator.comparingLong(Soul::defeated).thenComparing(s->s.source.toString())).toList();}
    /**
     * The stored soul must equal expected, with null meaning a new record, or the write is stale.
     * Copying through JSON and decode also revalidates the whole shard. The 1024 cap applies only
     * to new entries. The cache is replaced only after commit returns.
     */
    private void write(Soul expected,Soul next)throws IOException{validate(next);Soul previous=find(next.source);if(!Objects.equals(previous,expected))throw new IOException("shepherd_stale_source");int b=bucket(next.source);Part p=part(b);Shard copy=decode(JSON.toJson(p.data));if(previous==null&&copy.souls.size()>=1024)throw new IOException("shepherd_source_capacity");copy.souls.put(next.source,next);copy.revision++;String raw=JSON.toJson(copy);p.file.commit(p.raw,raw);parts.put(b,new Part(p.file,raw,copy));}
    public Soul echo(UUID source,UUID owner,String name,String path,int rank,String dimension,double x,double y,double z,long now,List<String>candidates)throws IOException{return echo(source,owner,name,path,rank,dimension,x,y,z,now,candidates,null);} 
    /**
     * Returns null whenever any record exists for the source, released ones included, so each
     * source can be echoed once; the echo lasts until now+600.
     */
    public Soul echo(UUID source,UUID owner,String name,String path,int rank,String dimension,double x,double y,double z,long now,List<String>candidates,Physique physique)throws IOException{if(find(source)!=null)return null;Soul s=new Soul(source,owner,name,path,rank,dimension,x,y,z,now,now+600,Status.ECHO,candidates,List.of(),physique);write(null,s);return s;}
    /**
     * Capacity is clamped to 4..9, so 12 acts as 9 and 2 as 4. Capture fails once echoUntil is not
     * after now. The first three candidates, in order, become the retained set.
     */
    public Soul capture(Soul expected,int capacity,long now)throws IOException{if(expected.status!=Status.ECHO||expected.echoUntil<=now||owned(expected.owner,Status.SOUL).size()>=Math.clamp(capacity,4,9))return null;Soul s=new Soul(expected.source,expected.owner,expected.name,expected.path,expected.rank,expected.dimension,expected.x,expected.y,expected.z,expected.defeated,expected.echoUntil,Status.SOUL,expected.candidates,expected.candidates.stream().limit(3).toList(),expected.physique);write(expected,s);return s;}
    /**
     * Toggles one technique: an unretained one is added while fewer than three are kept, a
     * retained one is removed unless it is the last; otherwise null.
     */
    public Soul retain(Soul expected,String technique)throws IOException{if(expected.status!=Status.SOUL||!expected.candidates.contains(technique))return null;ArrayList<String>list=new ArrayList<>(expected.retained);if(list.contains(technique)){if(list.size()==1)return null;list.remove(technique);}else{if(list.size()>=3)return null;list.add(technique);}Soul s=new Soul(expected.source,expected.owner,expected.name,expected.path,expected.rank,expected.dimension,expected.x,expected.y,expected.z,expected.defeated,expected.echoUntil,Status.SOUL,expected.candidates,list,expected.physique);write(expected,s);return s;}
    /**
     * The soul record is written first; the owner is reset and saved only when this soul was the
     * active one.
     */
    public void release(Soul expected)throws IOException{if(expected.status==Status.RELEASED)return;write(expected,new Soul(expected.source,expected.owner,expected.name,expected.path,expected.rank,expected.dimension,expected.x,expected.y,expected.z,expected.defeated,expected.echoUntil,Status.RELEASED,expected.candidates,List.of(),expected.physique));Owner o=owner(expected.owner);if(expected.source.equals(o.active)){o.active=null;o.technique="";o.mode=Mode.TECHNIQUES;save(expected.owner,o);}}
    /**
     * Owner files are limited to 32768 by the archive argument. Cooldown keys must name known
     * spells, with at most 212 entries. A missing mode defaults to TECHNIQUES.
     */
    private Personal personal(UUID id)throws IOException{Personal p=owners.get(id);if(p!=null)return p;FinitePowerArchive f=new FinitePowerArchive(root.resolve("players/"+id+".json"),32768);String raw=f.read();try{Owner o=raw.isEmpty()?new Owner():JSON.fromJson(raw,Owner.class);if(o==null||o.revision<0||o.technique==null||o.technique.length()>160||o.globalUntil<0||o.cooldowns==null||o.cooldowns.size()>212||o.cooldowns.entrySet().stream().anyMatch(e->WildBeyonderSpellbook.get(e.getKey())==null||e.getValue()==null||e.getValue()<0))throw new IllegalArgumentException("shepherd_owner_schema");if(o.mode==null)o.mode=Mode.TECHNIQUES;validateVessels(o);p=new Personal(f,raw,o);owners.put(id,p);return p;}catch(RuntimeException bad){throw new IOException("shepherd_corrupt_owner",bad);}}
    /**
     * A missing vessel map becomes empty. manifested and manifestationLease must be both set or
     * both null, and each vessel is rebuilt to rerun its checks.
     */
    private static void validateVessels(Owner o){if(o.vessels==null)o.vessels=new LinkedHashMap<>();if(o.vessels.size()>12||o.manifestationReady<0||(o.manifested==null)!=(o.manifestationLease==null))throw new IllegalArgumentException("shepherd_manifestation_schema");for(var e:o.vessels.entrySet()){Vessel v=e.getValue();if(e.getKey()==null||v==null)throw new IllegalArgumentException("shepherd_vessel_identity");new Vessel(v.integrity,v.spirituality,v.cooldowns,v.species,v.skin,v.slim);}}
    public Owner owner(UUID id)throws IOException{return personal(id).data.copy();}
    /**
     * next must carry the cached revision, i.e. come from owner() since the last save. The cache
     * stores a further copy, so later edits to next do not leak in.
     */
    private void save(UUID id,Owner next)throws IOException{Personal old=personal(id);if(next.revision!=old.data.revision)throw new IOException("shepherd_stale_owner");next.revision++;String raw=JSON.toJson(next);old.file.commit(old.raw,raw);owners.put(id,new Personal(old.file,raw,next.copy()));}
    public void cursor(UUID owner,UUID source)throws IOException{Soul s=find(source);if(s==null||s.status!=Status.SOUL||!s.owner.equals(owner))throw new IOException("shepherd_foreign_soul");Owner o=owner(owner);o.cursor=source;save(owner,o);}
    public void activate(UUID owner,Soul s)throws IOException{activate(owner,s,Mode.TECHNIQUES);}
    /**
     * PHYSIQUE mode needs a physique, and a soul that is currently manifested cannot be activated.
     * The technique starts as the first retained one.
     */
    public void activate(UUID owner,Soul s,Mode mode)throws IOException{if(!s.owner.equals(owner)||s.status!=Status.SOUL||!s.equals(find(s.source))||mode==null||(mode==Mode.PHYSIQUE&&s.physique==null))throw new IOException("shepherd_foreign_soul");Owner o=owner(owner);if(s.source.equals(o.manifested))throw new IOException("shepherd_already_manifested");o.active=s.source;o.cursor=s.source;o.technique=s.retained.getFirst();o.mode=mode;save(owner,o);}
    public void deactivate(UUID owner)throws IOException{Owner o=owner(owner);o.active=null;o.technique="";o.mode=Mode.TECHNIQUES;save(owner,o);}
    /**
     * Any candidate of the active soul may be chosen here; use additionally requires it to be
     * retained.
     */
    public void technique(UUID owner,String technique)throws IOException{Owner o=owner(owner);Soul s=find(o.active);if(s==null||s.status!=Status.SOUL||!s.owner.equals(owner)||!s.candidates.contains(technique))throw new IOException("shepherd_foreign_technique");o.technique=technique;save(owner,o);}
    /**
     * Sets a global wait of 40 and a per-technique wait clamped to 1..1200. For example, now=1000
     * with cooldown 5000 stores 2200 and globalUntil 1040. Expired entries are pruned first.
     */
    public boolean use(UUID owner,Soul expected,String technique,long now,int cooldown)throws IOException{Owner o=owner(owner);if(o.mode==Mode.PHYSIQUE||!expected.equals(find(expected.source))||!expected.owner.equals(owner)||expected.status!=Status.SOUL||!expected.source.equals(o.active)||!expected.retained.contains(technique)||!o.technique.equals(technique)||o.globalUntil>now||o.cooldowns.getOrDefault(technique,0L)>now)return false;o.globalUntil=now+40;o.cooldowns.entrySet().removeIf(e->e.getValue()<=now);o.cooldowns.put(technique,now+Math.clamp(cooldown,1,1200));save(owner,o);return true;}
    /**
     * reload works only with the lotm.smoke system property set; removing the store forces every
     * file to be read again.
     */
    static void reload(MinecraftServer server){if(!Boolean.getBoolean("lotm.smoke"))throw new IllegalStateException("fixture_only");STORES.remove(server);}static void stopped(MinecraftServer server){STORES.remove(server);}
    /**
     * Without a stored vessel, a default is built from the physique, or from health 20 and the
     * rank's maximum spirituality when the soul has none.
     */
    public Vessel vessel(Soul soul)throws IOException{Owner o=owner(soul.owner);Vessel v=o.vessels==null?null:o.vessels.get(soul.source);if(v!=null)return v;return new Vessel(soul.physique==null?20:soul.physique.health,soul.physique==null?WildBeyonderSpellbook.maxSpirituality(soul.rank):soul.physique.spirituality,Map.of(),"lotm:wild_beyonder",0,false);}
    /**
     * Vessels of missing or released souls are pruned, but an entry is kept if its lookup fails.
     * The 12-vessel cap applies only to new souls. The vessel's cooldowns merge into the owner's,
     * keeping the later time.
     */
    public void vessel(Soul soul,Vessel next)throws IOException{if(!soul.equals(find(soul.source)))throw new IOException("shepherd_stale_vessel");Owner o=owner(soul.owner);if(o.vessels==null)o.vessels=new LinkedHashMap<>();o.vessels.entrySet().removeIf(e->{try{Soul s=find(e.getKey());return s==null||s.status==Status.RELEASED;}catch(IOException bad){return false;}});if(!o.vessels.containsKey(soul.source)&&o.vessels.size()>=12)throw new IOException("shepherd_vessel_capacity");o.vessels.put(soul.source,next);for(var cd:next.cooldowns.entrySet())o.cooldowns.merge(cd.getKey(),cd.getValue(),Math::max);save(soul.owner,o);}
    /**
     * Only one soul may be manifested at a time, and the next one only once manifestationReady
     * (now+100) has passed. A manifested soul that was active is deactivated.
     */
    public boolean manifest(UUID owner,Soul soul,UUID lease,long now)throws IOException{Owner o=owner(owner);if(!soul.owner.equals(owner)||soul.status!=Status.SOUL||!soul.equals(find(soul.source))||o.manifested!=null||o.manifestationReady>now||vessel(soul).integrity<=0)return false;o.manifested=soul.source;o.manifestationLease=lease;o.manifestationReady=now+100;if(soul.source.equals(o.active)){o.active=null;o.technique="";o.mode=Mode.TECHNIQUES;}save(owner,o);return true;}
    /**
     * manifestationReady is left as is, so the 100 wait set by manifest still applies after
     * suspending.
     */
    public void suspend(UUID owner)throws IOException{Owner o=owner(owner);if(o.manifested==null)return;o.manifested=null;o.manifestationLease=null;save(owner,o);}
}
