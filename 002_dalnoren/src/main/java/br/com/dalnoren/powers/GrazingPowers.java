/*
 * Tracks, for each player, a ledger of at most three captured souls and one pending echo, and
 * persists it as JSON. An echo comes from a confirmed player kill of a wild beyonder and lasts 600
 * ticks. Each ability runs in three steps: prepare checks it and records a plan, execute must
 * follow in the same game tick and opens a channel, and tick finishes the channel once its time
 * has passed. Finishing a capture turns the echo into a soul with three charges. Select cycles or
 * drops the chosen soul, and use spends one charge on a ward, a heal or an attack.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Has only static state shared by every player, and a private constructor, so it is never
 * instantiated.
 */
public final class GrazingPowers {
    /**
     * These are the three ability ids; description returns the use help key for any id that is
     * neither capture nor select.
     */
    public static final String CAPTURE="hanged_man_5_devorar_e_pastorear";
    public static final String SELECT="hanged_man_5_troca_e_libertacao_de_alma";
    public static final String USE="hanged_man_5_r2_ceia_limitada";
    /**
     * This legacy persistent-data key is read only while the archive file is empty, and it is
     * removed after every successful save.
     */
    private static final String KEY="lotm_grazing_v1";
    private static final Gson GSON=new Gson();
    /**
     * A soul's until is an overworld game tick no more than 1200 ticks ahead, and read drops it
     * when its epoch differs from the character's current epoch.
     */
    private record Soul(String uuid,String pathway,int rank,String pattern,int charges,long until,long epoch){}
    /**
     * Records where the kill happened so that echoNear can require the player to be within 16
     * blocks of that spot.
     */
    private record Echo(String uuid,String pathway,int rank,String dimension,double x,double y,double z,long until,long epoch){}
    /**
     * The whole ledger is serialized. Revision goes up by one on each save, and read keeps
     * selected within range with floorMod.
     */
    private static final class Ledger{long revision;List<Soul>souls=new ArrayList<>();int selected;Echo echo;}
    /**
     * The at field is the tick of prepare, and soul is the echo or selected-soul uuid, so that
     * finishing can spot a ledger that changed meanwhile.
     */
    private record Plan(String id,String soul,java.util.UUID target,long epoch,String dimension,Vec3 origin,long at){}
    private record Channel(Plan plan,long until){}
    /**
     * Each map holds one pending plan and one running channel per player uuid, and a new prepare
     * or channel replaces the old one.
     */
    private static final Map<java.util.UUID,Plan>PREPARED=new HashMap<>();
    private static final Map<java.util.UUID,Channel>CHANNELS=new HashMap<>();
    private static final Set<String>PATTERNS=Set.of("fire","frost","storm","ward","mend","strike");
    private record Stored(FinitePowerArchive archive,String expected,String initial){}
    /**
     * The cache is weakly keyed by player object; expected holds the file text last read or
     * written and is passed to commit on the next save.
     */
    private static final Map<ServerPlayer,Stored>STORED=new WeakHashMap<>();
    /**
     * storageError sends at most one message per player every 100 ticks. stored builds the archive
     * path under the world root, and if the file is empty it falls back to the legacy key, so old
     * data moves to the file on the first save. On server stop, entries whose player or entity
     * belongs to that server are dropped.
     */
    private static final Map<java.util.UUID,LivingDeathEvent>DEATHS=new HashMap<>();private static final Map<ServerPlayer,Long>NOTIFIED=new WeakHashMap<>();private static void storageError(ServerPlayer p){if(NOTIFIED.getOrDefault(p,Long.MIN_VALUE)<now(p)){NOTIFIED.put(p,now(p)+100L);p.sendSystemMessage(Component.translatable("lotm.p08.storage"));}}private static Stored stored(ServerPlayer p)throws IOException{Stored v=STORED.get(p);if(v!=null)return v;FinitePowerArchive a=new FinitePowerArchive(p.level().getServer().getWorldPath(LevelResource.ROOT).resolve("lotm/grazing/"+p.getUUID()+".json"));String raw=a.read();String initial=raw.isEmpty()?p.getPersistentData().getStringOr(KEY,""):raw;v=new Stored(a,raw,initial);STORED.put(p,v);return v;}@SubscribeEvent public static void stopped(ServerStoppedEvent e){DEATHS.values().removeIf(d->d.getEntity().level().getServer()==e.getServer());STORED.keySet().removeIf(p->p.level().getServer()==e.getServer());NOTIFIED.keySet().removeIf(p->p.level().getServer()==e.getServer());}private GrazingPowers(){}
    public static boolean handles(String id){return Set.of(CAPTURE,SELECT,USE).contains(id);}public static String description(String id){return id.equals(CAPTURE)?"lotm.grazing.capture.help":id.equals(SELECT)?"lotm.grazing.select.help":"lotm.grazing.use.help";}private static long now(ServerPlayer p){return p.level().getServer().overworld().getGameTime();}
    /**
     * Parsed data must pass the strict schema as a whole: a single bad soul, more than three
     * souls, a negative revision or text of 12000 characters or more rejects the ledger. It then
     * drops the cache and returns null, leaving the stored text untouched.
     */
    private static boolean uuid(String id){try{UUID.fromString(id);return true;}catch(RuntimeException e){return false;}}private static boolean schema(Ledger l){if(l.souls.stream().anyMatch(s->s==null||!uuid(s.uuid())||s.pathway()==null||Catalog.INSTANCE.pathway(s.pathway())==null||s.rank()<5||s.rank()>9||s.pattern()==null||!PATTERNS.contains(s.pattern())||s.charges()<1||s.charges()>3||s.until()<0L||s.epoch()<0L))return false;Echo e=l.echo;return e==null||uuid(e.uuid())&&e.pathway()!=null&&Catalog.INSTANCE.pathway(e.pathway())!=null&&e.rank()>=5&&e.rank()<=9&&e.dimension()!=null&&!e.dimension().isBlank()&&Double.isFinite(e.x())&&Double.isFinite(e.y())&&Double.isFinite(e.z())&&e.until()>=0L&&e.epoch()>=0L;}private static Ledger read(ServerPlayer p){Ledger l=new Ledger();String raw;try{raw=stored(p).initial();}catch(IOException e){storageError(p);return null;}if(raw.length()>=12000){storageError(p);return null;}if(!raw.isEmpty()){try{Ledger parsed=GSON.fromJson(raw,Ledger.class);if(parsed==null||parsed.souls==null||parsed.souls.size()>3||parsed.revision<0L)throw new IllegalArgumentException();if(!schema(parsed))throw new IllegalArgumentException();l=parsed;}catch(RuntimeException e){STORED.remove(p);storageError(p);return null;}}long epoch=PlayerService.state(p).epoch();long t=now(p);
        // Souls are dropped when they are expired, more than 1200 ticks ahead or from another
        // epoch. With three souls, selected 4 becomes 1, and with none it becomes 0. In save,
        // revision increments before serializing, and the cache only advances after commit
        // succeeds, so a failure forces a fresh read next time.
        l.souls.removeIf(s->s==null||s.uuid()==null||s.pathway()==null||Catalog.INSTANCE.pathway(s.pathway())==null||s.rank()<5||s.rank()>9||s.pattern()==null||!PATTERNS.contains(s.pattern())||s.charges()<1||s.charges()>3||s.until()<=t||s.until()>t+1200||s.epoch()!=epoch);l.selected=Math.floorMod(l.selected,Math.max(1,l.souls.size()));if(l.echo!=null&&(l.echo.uuid()==null||l.echo.pathway()==null||Catalog.INSTANCE.pathway(l.echo.pathway())==null||l.echo.dimension()==null||l.echo.rank()<5||l.echo.rank()>9||!Double.isFinite(l.echo.x())||!Double.isFinite(l.echo.y())||!Double.isFinite(l.echo.z())||l.echo.until()<=t||l.echo.until()>t+600||l.echo.epoch()!=epoch))l.echo=null;return l;}private static boolean save(ServerPlayer p,Ledger l){try{Stored v=stored(p);l.revision++;String next=GSON.toJson(l);v.archive().commit(v.expected(),next);STORED.put(p,new Stored(v.archive(),next,next));p.getPersistentData().remove(KEY);return true;}catch(IOException e){STORED.remove(p);storageError(p);return false;}}
    /**
     * Returns an empty object when the ability is unavailable or the ledger cannot be read;
     * seconds floors remaining ticks, so 1199 ticks left shows 59.
     */
    public static JsonObject snapshot(ServerPlayer p){JsonObject out=new JsonObject();CharacterState s=PlayerService.state(p);if(!s.availableAbilityIds().contains(CAPTURE))return out;Ledger l=read(p);if(l==null)return out;JsonArray rows=new JsonArray();for(int i=0;i<l.souls.size();i++){Soul soul=l.souls.get(i);JsonObject row=new JsonObject();row.addProperty("selected",i==l.selected);row.addProperty("pathway",Catalog.INSTANCE.pathway(soul.pathway()).name());row.addProperty("sequence",soul.rank());row.addProperty("charges",soul.charges());row.addProperty("seconds",Math.max(0L,(soul.until()-now(p))/20L));row.addProperty("pattern","lotm.grazing.pattern."+soul.pattern());rows.add(row);}out.add("souls",rows);return out;}
    /**
     * distanceToSqr against 256 means 16 blocks. The echo must also be in the player's dimension,
     * in a loaded chunk, visible half a block above its spot and allowed by WorldService.
     */
    private static boolean eligible(ServerPlayer p){return!ShepherdArts.enabled(p)&&ExpansionPowers.canAct(p)&&PlayerService.state(p).availableAbilityIds().contains(CAPTURE);}private static boolean echoNear(ServerPlayer p,Echo e){return e!=null&&e.dimension().equals(p.level().dimension().identifier().toString())&&Double.isFinite(e.x())&&Double.isFinite(e.y())&&Double.isFinite(e.z())&&p.position().distanceToSqr(new Vec3(e.x(),e.y(),e.z()))<=256&&p.level().hasChunkAt(BlockPos.containing(e.x(),e.y(),e.z()))&&ExpansionPowers.visible(p,new Vec3(e.x(),e.y()+.5,e.z()))&&WorldService.mayUse(p,BlockPos.containing(e.x(),e.y(),e.z()));}
    // Kills are queued and only turned into echoes on the next server tick, once the death was not cancelled.
    @SubscribeEvent public static void died(LivingDeathEvent e){if(e.getSource().getEntity()instanceof ServerPlayer&&e.getEntity()instanceof WildBeyonderEntity)DEATHS.put(e.getEntity().getUUID(),e);}@SubscribeEvent public static void confirmDeaths(ServerTickEvent.Post e){confirmDeaths(e.getServer());}static void confirmDeaths(MinecraftServer server){for(Iterator<LivingDeathEvent>it=DEATHS.values().iterator();it.hasNext();){LivingDeathEvent e=it.next();if(e.getEntity().level().getServer()!=server)continue;it.remove();if(e.isCanceled()||e.getEntity().isAlive())continue;if(!(e.getSource().getEntity()instanceof ServerPlayer p&&e.getEntity()instanceof WildBeyonderEntity npc&&(eligible(p)&&!npc.entityTags().contains("lotm_skill_projection")&&!npc.entityTags().contains("lotm_summoned")&&!npc.pathway().isBlank()&&npc.sequence()>=5&&npc.sequence()<=9&&!(p.distanceToSqr(npc)>256.0)&&WorldService.mayUse(p,npc.blockPosition())&&p.hasLineOfSight(npc)&&!npc.getPersistentData().getBooleanOr("lotm_grazing_death_seen",false))))continue;Ledger l=read(p);if(l==null)continue;l.echo=new Echo(npc.getUUID().toString(),npc.pathway(),npc.sequence(),p.level().dimension().identifier().toString(),npc.getX(),npc.getY(),npc.getZ(),now(p)+600,PlayerService.state(p).epoch());if(save(p,l)){npc.getPersistentData().putBoolean("lotm_grazing_death_seen",true);p.sendSystemMessage(Component.translatable("lotm.grazing.echo",L10n.component(Catalog.INSTANCE.pathway(npc.pathway()).name())));}}}public static String prepare(ServerPlayer p,String id){PREPARED.remove(p.getUUID());if(!eligible(p))return"lotm.grazing.unavailable";Ledger l=read(p);if(l==null)return"lotm.p08.storage";LivingEntity target=null;String soul="";if(id.equals(CAPTURE)){if(!echoNear(p,l.echo))return"lotm.grazing.need_echo";if(l.souls.size()>=3)return"lotm.grazing.full";soul=l.echo.uuid();}else{if(l.souls.isEmpty())return"lotm.grazing.empty";Soul slot=l.souls.get(l.selected);soul=slot.uuid();if(id.equals(USE)){if(id.equals(USE)&&slot.pattern().equals("ward")&&p.hasEffect(MobEffects.ABSORPTION)&&p.getEffect(MobEffects.ABSORPTION).getDuration()>=120)return"lotm.scribe.protected";if(slot.pattern().equals("mend")&&p.getHealth()>=p.getMaxHealth())return"lotm.grazing.need_wound";if(!Set.of("ward","mend").contains(slot.pattern())){target=ExpansionPowers.looked(p,16,true);if(target==null)return"lotm.grazing.need_target";}}}
        // A null return means success; every refusal above returns a translation key and leaves no
        // plan, since the old one was removed first.
        PREPARED.put(p.getUUID(),new Plan(id,soul,target==null?null:target.getUUID(),PlayerService.state(p).epoch(),p.level().dimension().identifier().toString(),p.position(),now(p)));return null;}
    /**
     * Any plan not used in the tick it was prepared is discarded. Capture channels 40 ticks and
     * use channels 20; select gets 0, so its channel completes on the next tick call.
     */
    public static void execute(ServerPlayer p,String id){Plan plan=PREPARED.remove(p.getUUID());if(plan==null||!plan.id().equals(id)||plan.at()!=now(p))return;int ticks=id.equals(CAPTURE)?40:id.equals(USE)?20:0;CHANNELS.put(p.getUUID(),new Channel(plan,now(p)+ticks));SkillFeedback.begin(p,id,ticks);}
    /**
     * On the player's death, pending work is cleared, every soul and the echo are wiped and saved,
     * and the cache entry is dropped.
     */
    public static boolean busy(java.util.UUID id){return CHANNELS.containsKey(id);}public static void clear(java.util.UUID id){PREPARED.remove(id);CHANNELS.remove(id);}public static void death(ServerPlayer p){clear(p.getUUID());Ledger l=read(p);if(l!=null){l.souls.clear();l.echo=null;save(p,l);}STORED.remove(p);}
    /**
     * A channel is cancelled if the player becomes ineligible or changes epoch or dimension. Once
     * it is due, the ledger is reread and every condition is checked again, and failures end
     * silently. The charge is saved before the effect, so a failed save applies nothing: charges
     * go 3, 2, 1, then the soul is removed. Fire and frost apply only if the target survived and
     * lost health. In pattern, tyrant gives storm at rank 5 and strike at 6, while door gives
     * storm up to 6, frost at 7 and ward above that.
     */
    public static void cancel(ServerPlayer p){Channel c=CHANNELS.remove(p.getUUID());if(c!=null)SkillFeedback.cancel(p,c.plan().id(),"lotm.grazing.cancelled");PREPARED.remove(p.getUUID());}public static void tick(ServerPlayer p){Channel c=CHANNELS.get(p.getUUID());if(c==null)return;Plan plan=c.plan();if(!eligible(p)||plan.epoch()!=PlayerService.state(p).epoch()||!plan.dimension().equals(p.level().dimension().identifier().toString())){cancel(p);return;}if(now(p)<c.until())return;CHANNELS.remove(p.getUUID());Ledger l=read(p);if(l==null)return;if(plan.id().equals(CAPTURE)){if(!echoNear(p,l.echo)||!l.echo.uuid().equals(plan.soul())||l.souls.size()>=3)return;Echo e=l.echo;l.souls.add(new Soul(e.uuid(),e.pathway(),e.rank(),pattern(e.pathway(),e.rank()),3,now(p)+1200,plan.epoch()));l.selected=l.souls.size()-1;l.echo=null;if(!save(p,l))return;SkillFeedback.success(p,CAPTURE,p.position());return;}if(l.souls.isEmpty()||!l.souls.get(l.selected).uuid().equals(plan.soul()))return;if(plan.id().equals(SELECT)){if(p.isShiftKeyDown())l.souls.remove(l.selected);else l.selected=(l.selected+1)%l.souls.size();if(!save(p,l))return;SkillFeedback.success(p,SELECT,p.position());return;}Soul slot=l.souls.get(l.selected);LivingEntity target=plan.target()==null?null:ExpansionPowers.entity(p,plan.target());if(!Set.of("ward","mend").contains(slot.pattern())&&(target==null||!ExpansionPowers.hostile(p,target)||p.distanceToSqr(target)>256||!p.hasLineOfSight(target)||!ExpansionPowers.lineAllowed(p,p.getEyePosition(),target.getEyePosition())))return;if(slot.pattern().equals("mend")&&p.getHealth()>=p.getMaxHealth())return;if(slot.pattern().equals("ward")&&p.hasEffect(MobEffects.ABSORPTION)&&p.getEffect(MobEffects.ABSORPTION).getDuration()>=120)return;if(slot.charges()==1)l.souls.remove(l.selected);else l.souls.set(l.selected,new Soul(slot.uuid(),slot.pathway(),slot.rank(),slot.pattern(),slot.charges()-1,slot.until(),slot.epoch()));if(!save(p,l))return;switch(slot.pattern()){case"ward"->p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,120,0));case"mend"->{float before=p.getHealth();p.heal(6);SkillFeedback.healing(p,USE,p,p.getHealth()-before);}default->{float before=target.getHealth();PowerDamage.hurt(p,USE,target,8F);if(target.isAlive()&&target.getHealth()<before){if(slot.pattern().equals("fire")&&!target.isInWaterOrRain())target.igniteForSeconds(2);if(slot.pattern().equals("frost"))target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,0));}}}SkillFeedback.success(p,USE,target==null?p.position():target.position());}static String pattern(String path,int rank){return switch(path){case"sun","twilight_giant","justiciar","black_emperor"->"ward";case"moon"->"mend";case"mother"->rank<=8?"mend":"ward";case"tyrant"->rank<=5?"storm":"strike";case"death"->rank<=7?"frost":"strike";case"red_priest","demoness"->rank<=7?"fire":"strike";case"abyss"->rank<=8?"fire":"strike";case"chained"->rank<=6?"frost":"strike";case"door"->rank<=6?"storm":rank==7?"frost":"ward";default->"strike";};}
}
