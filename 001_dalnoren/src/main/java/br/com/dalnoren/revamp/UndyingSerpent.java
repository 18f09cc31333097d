/*
 * Runs a timed transformation that turns a living body into a large flying serpent for a
 * controlling player, moving it through a charge-up, active flight with bite, tail and grip
 * attacks, and a timed revert. Each body's Form record lives in an in-memory map. cast starts the
 * charge, hold must keep refreshing it, and the owner's tick advances the state, activating after
 * 60 ticks of charge. A form reverts on timeout, lost permission, blocked flight or failed upkeep.
 * Gravity and flight abilities are saved in the body's persistent data on activation and restored
 * by releaseFlight. sync pushes state to nearby clients as JSON, and the size event swaps the
 * hitbox.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Holds no instance state; everything is static and keyed by the transformed body.
 */
public final class UndyingSerpent {
 /**
  * Key of the persistent-data compound that holds the saved gravity and flight abilities; its
  * presence is what tells releaseFlight there is something to restore.
  */
 private static final String FLIGHT="lotm_undying_flight";
 /**
  * Per-body state with three phases: preparing when neither flag is set, active, and reverting.
  * epoch records the character epoch at creation so tick can discard the form if it changes. held
  * is the last hold time, and until, upkeep, attackReady, embraceReady, gripUntil and
  * animationUntil are tick deadlines. yaw keeps recent rotations, newest first, for the client
  * trail.
  */
 static final class Form{final ServerPlayer owner;final LivingEntity body;final long epoch,start;long held,until,upkeep,attackReady,embraceReady,gripUntil,animationUntil;boolean active,reverting;String animation="transform";LivingEntity target;final ArrayDeque<Float>yaw=new ArrayDeque<>();Form(ServerPlayer p,LivingEntity b){owner=p;body=b;epoch=UndyingArts.character(b).epoch();start=UndyingArts.now(b);held=start;}}
 /**
  * FORMS exists only in memory. CLIENT holds the UUIDs that the client side should size as a
  * serpent, filled by clientShape.
  */
 private static final Map<LivingEntity,Form>FORMS=new WeakHashMap<>();private static final Set<UUID>CLIENT=new HashSet<>();
 /**
  * active excludes a reverting form, so a body in its revert animation counts as neither active
  * nor preparing. The serpent box is 2.3 wide and 2.5 tall, with eyes at 2.05.
  */
 public static boolean active(LivingEntity b){Form f=FORMS.get(b);return f!=null&&f.active&&!f.reverting;}public static boolean preparing(LivingEntity b){Form f=FORMS.get(b);return f!=null&&!f.active&&!f.reverting;}public static EntityDimensions dimensions(){return EntityDimensions.scalable(2.3f,2.5f).withEyeHeight(2.05f);}
 /**
  * refreshDimensions runs only when the set actually changed, so repeated messages with the same
  * state do not resize the body again.
  */
 public static void clientShape(LivingEntity b,boolean on){if(on?CLIENT.add(b.getUUID()):CLIENT.remove(b.getUUID()))b.refreshDimensions();}public static void resetClient(){CLIENT.clear();}
 /**
  * A second cast on an active form reverts it. Every rejection, including a remaining cooldown or
  * a body that already has a form, gives the same serpent_space message. The space check uses the
  * serpent box at the current position and is repeated at activation, because the body can move
  * during the charge.
  */
 static void cast(ServerPlayer p,LivingEntity b){if(active(b)){revert(b);return;}if(FORMS.containsKey(b)||!UndyingArts.permitted(p,b,"death_4_feathered_serpent")||b.isPassenger()||RevampLaw.flightBlocked(b)||!b.level().noCollision(b,dimensions().makeBoundingBox(b.position()))||UndyingArts.remaining(b,"death_4_feathered_serpent")>0){UndyingArts.say(p,"serpent_space");return;}Form f=new Form(p,b);FORMS.put(b,f);sync(f);}
 /**
  * hold refreshes the timestamp only while charging, and tick drops the charge once more than 25
  * ticks pass without a hold. Releasing early cancels at no cost, since pay is called only in
  * activate.
  */
 static void hold(LivingEntity b){Form f=FORMS.get(b);if(f==null||f.active)return;f.held=UndyingArts.now(b);}static void release(ServerPlayer p,LivingEntity b){if(preparing(b))destroy(b);}
 /**
  * pay is called only after the space check passes again, and failing either one discards the
  * charge. The original noGravity and, for players, mayfly, flying and flying speed are saved
  * before being overwritten, so releaseFlight can put them back. Flying speed is set to .065,
  * against the .05 fallback used on restore.
  */
 static void activate(Form f){LivingEntity b=f.body;if(!b.level().noCollision(b,dimensions().makeBoundingBox(b.position()))||!UndyingArts.pay(f.owner,b,"death_4_feathered_serpent",80.0,2400)){destroy(b);return;}UndyingPresentation.feathers(b,true);UndyingPresentation.cue(b,UndyingPresentation.FUNERAL.get());f.active=true;f.until=UndyingArts.now(b)+UndyingConfig.serpentTicks();f.upkeep=UndyingArts.now(b)+20;CompoundTag tag=new CompoundTag();tag.putBoolean("noGravity",b.isNoGravity());if(b instanceof ServerPlayer p){Abilities a=p.getAbilities();tag.putBoolean("mayfly",a.mayfly);tag.putBoolean("flying",a.flying);tag.putFloat("speed",a.getFlyingSpeed());a.mayfly=true;a.flying=true;a.setFlyingSpeed(.065f);p.onUpdateAbilities();}b.getPersistentData().put(FLIGHT,tag);b.setNoGravity(true);b.refreshDimensions();b.resetFallDistance();animate(b,"float",20);UndyingArts.say(f.owner,"serpent_on");}
 /**
  * Forms of the same owner on another body are destroyed first, so one owner drives one form. The
  * checks then run in order: validity, revert countdown, charging, active upkeep. Example: a cast
  * at tick 100 with a hold every tick activates at tick 160, but if now minus held reaches 26 the
  * charge is destroyed instead. Upkeep is paid every 20 ticks, and a failed spend reverts. Every
  * 20 ticks, higher-ranked spiritual enemies within 12 stop targeting the body or its owner.
  */
 static void tick(ServerPlayer owner,LivingEntity b){for(Form old:List.copyOf(FORMS.values()))if(old.owner==owner&&old.body!=b)destroy(old.body);Form f=FORMS.get(b);if(f==null)return;if(f.owner!=owner||UndyingArts.actor(owner)!=b||!b.isAlive()||b.isRemoved()||UndyingArts.character(b).epoch()!=f.epoch||!UndyingArts.acquired(b)){destroy(b);return;}if(f.reverting){if(UndyingArts.now(b)>=f.animationUntil)destroy(b);else if(UndyingArts.now(b)%5==0)sync(f);return;}if(!UndyingArts.permitted(owner,b,"death_4_feathered_serpent")){revert(b);return;}if(!f.active){if(UndyingArts.now(b)-f.held>25){destroy(b);return;}if(UndyingArts.now(b)-f.start>=60)activate(f);else if(UndyingArts.now(b)%5==0)sync(f);return;}if(UndyingArts.now(b)>=f.until||RevampLaw.flightBlocked(b)){revert(b);return;}if(UndyingArts.now(b)>=f.upkeep){f.upkeep=UndyingArts.now(b)+20;if(!UndyingArts.spend(b,UndyingConfig.serpentUpkeep())){revert(b);return;}UndyingCycle.strain(b,.7);}if(UndyingArts.now(b)%3==0){f.yaw.addFirst(b.getYRot());while(f.yaw.size()>14)f.yaw.removeLast();}if(f.target!=null)grip(f);if(UndyingArts.now(b)%20==0)for(Mob e:b.level().getEntitiesOfClass(Mob.class,b.getBoundingBox().inflate(12),m->UndyingArts.enemy(owner,b,m,12)&&OccultService.spiritual(m)&&SpiritSession.rank(m)>SpiritSession.rank(b))){if(e.getTarget()==b||e.getTarget()==owner)e.setTarget(null);}if(UndyingArts.now(b)%10==0)sync(f);b.resetFallDistance();}
 /**
  * Bites the enemy looked at within 5. Otherwise the tail hits the first enemy within 4 whose
  * direction has a negative dot product with the look vector, meaning it is behind. The 20-tick
  * cooldown is set only once a target was found.
  */
 static void claw(ServerPlayer p,LivingEntity b){Form f=FORMS.get(b);if(f==null||!active(b)||UndyingArts.now(b)<f.attackReady||!UndyingArts.permitted(p,b,"death_4_feathered_serpent"))return;LivingEntity e=UndyingArts.looked(p,b,5);boolean tail=false;if(!UndyingArts.enemy(p,b,e,5)){e=b.level().getEntitiesOfClass(LivingEntity.class,b.getBoundingBox().inflate(4),v->UndyingArts.enemy(p,b,v,4)&&b.getLookAngle().dot(v.position().subtract(b.position()).normalize())<0).stream().findFirst().orElse(null);tail=true;}if(e==null)return;f.attackReady=UndyingArts.now(b)+20;animate(b,tail?"tail":"bite",16);LivingEntity target=e;PowerDamage.tagged("death_4_feathered_serpent",()->target.hurtServer((ServerLevel)b.level(),b.damageSources().mobAttack(b),16));}
 /**
  * Using this while gripping lets go. A new grip needs an enemy looked at within 7 that is not a
  * boss, is at most 3.5 wide, is not immune from an earlier grip, and 25 payment. The spend is
  * checked last, so a rejected target costs nothing. Players are held 40 ticks, others 100. The
  * lunge sets the 10-tick phase that grip watches, with a .65 horizontal dash only if the moved
  * box is free.
  */
 static void embrace(ServerPlayer p,LivingEntity b){Form f=FORMS.get(b);if(f==null||!active(b)||UndyingArts.now(b)<f.embraceReady||!UndyingArts.permitted(p,b,"death_4_feathered_serpent"))return;if(f.target!=null){f.target=null;return;}LivingEntity e=UndyingArts.looked(p,b,7);if(!UndyingArts.enemy(p,b,e,7)||SkillTargets.boss(e)||e.getBbWidth()>3.5||e.getPersistentData().getLongOr("lotm_undying_grip_immune",0)>UndyingArts.now(b)||!UndyingArts.spend(b,25.0)){UndyingArts.say(p,"embrace_resists");return;}f.embraceReady=UndyingArts.now(b)+200;f.target=e;f.gripUntil=UndyingArts.now(b)+(e instanceof ServerPlayer?40:100);animate(b,"lunge",10);Vec3 d=e.position().subtract(b.position()).multiply(1,0,1).normalize().scale(.65);if(b.level().noCollision(b,b.getBoundingBox().move(d)))b.setDeltaMovement(d);b.syncVelocity=true;}
 // lunges toward the gripped target, then coils it; the target may break free every 10 ticks by rank
 private static void grip(Form f){LivingEntity b=f.body,e=f.target;if(!UndyingArts.enemy(f.owner,b,e,7)||UndyingArts.now(b)>=f.gripUntil||b.hurtTime>0||e.getPersistentData().getLongOr("lotm_undying_grip_immune",0)>UndyingArts.now(b)){releaseGrip(f);return;}double d=b.distanceToSqr(e);if(f.animation.equals("lunge")&&UndyingArts.now(b)<f.animationUntil){if(d<=9)animate(b,"embrace",100);else{Vec3 step=e.position().subtract(b.position()).multiply(1,0,1).normalize().scale(.5);if(!b.level().noCollision(b,b.getBoundingBox().move(step))){releaseGrip(f);return;}b.setDeltaMovement(step);b.syncVelocity=true;}return;}if(d>10||!f.animation.equals("embrace")){releaseGrip(f);return;}int resistance=(10-SpiritSession.rank(e))*14+(e.getType()==EntityTypes.IRON_GOLEM?60:0);if(UndyingArts.now(b)%10==0&&resistance+Math.floorMod(e.getUUID().hashCode()+(int)(UndyingArts.now(b)/10),60)>(10-SpiritSession.rank(b))*18){releaseGrip(f);return;}Vec3 coil=b.position().subtract(e.position()).multiply(1,0,1);Vec3 m=e.getDeltaMovement().multiply(.5,1,.5).add(coil.normalize().scale(.025));if(e.level().noCollision(e,e.getBoundingBox().move(m))){e.setDeltaMovement(m);e.syncVelocity=true;}if(UndyingArts.now(b)%20==0)PowerDamage.tagged("death_4_feathered_serpent",()->e.hurtServer((ServerLevel)b.level(),b.damageSources().indirectMagic(b,b),4));}
 /**
  * The 160-tick immunity stamped here is what embrace and grip check, so the same target cannot be
  * gripped again at once.
  */
 private static void releaseGrip(Form f){if(f.target!=null)f.target.getPersistentData().putLong("lotm_undying_grip_immune",UndyingArts.now(f.body)+160);f.target=null;animate(f.body,"float",12);}
 /**
  * Does nothing for a body without a form, so calls made after destroy send no message.
  */
 static void animate(LivingEntity b,String phase,int ticks){Form f=FORMS.get(b);if(f==null)return;f.animation=phase;f.animationUntil=UndyingArts.now(b)+ticks;sync(f);}
 /**
  * A charging form is discarded outright. An active one stays in the map for a 20-tick revert
  * animation that tick ends with destroy. Flight is restored at once and the cooldown starts here,
  * which is why destroy skips it for reverting forms.
  */
 static void revert(LivingEntity b){Form f=FORMS.get(b);if(f==null)return;if(!f.active){destroy(b);return;}f.reverting=true;f.animation="revert";f.animationUntil=UndyingArts.now(b)+20;releaseFlight(b);f.target=null;UndyingArts.cooldown(b,"death_4_feathered_serpent",2400);sync(f);}
 /**
  * mayfly stays true for creative and spectator players whatever was saved, and flying is restored
  * only when mayfly ends true. Missing keys fall back to gravity on, no flight and speed .05.
  * Removing the tag makes later calls do nothing.
  */
 public static void releaseFlight(LivingEntity b){CompoundTag n=b.getPersistentData();if(!n.contains(FLIGHT))return;CompoundTag t=n.getCompoundOrEmpty(FLIGHT);b.setNoGravity(t.getBooleanOr("noGravity",false));if(b instanceof ServerPlayer p){Abilities a=p.getAbilities();a.mayfly=p.isCreative()||p.isSpectator()||t.getBooleanOr("mayfly",false);a.flying=a.mayfly&&t.getBooleanOr("flying",false);a.setFlyingSpeed(t.getFloatOr("speed",.05f));p.onUpdateAbilities();}n.remove(FLIGHT);}
 /**
  * Flight and dimensions are restored even when no form exists. The removed form is marked
  * reverting with animationUntil set to now, so its last sync sends serpent false, phase revert
  * and progress 0.
  */
 static void destroy(LivingEntity b){Form f=FORMS.remove(b);releaseFlight(b);b.refreshDimensions();if(f!=null){if(f.target!=null)f.target.getPersistentData().putLong("lotm_undying_grip_immune",UndyingArts.now(b)+160);if(f.active&&!f.reverting)UndyingArts.cooldown(b,"death_4_feathered_serpent",2400);f.active=false;f.reverting=true;f.animationUntil=UndyingArts.now(b);sync(f);}}
 /**
  * Iterates over a copy because destroy removes entries from FORMS.
  */
 static void clearOwned(ServerPlayer p){for(Form f:List.copyOf(FORMS.values()))if(f.owner==p)destroy(f.body);}
 /**
  * 16384 is 128 squared, so players within 128 blocks receive the message.
  */
 static void syncHuman(LivingEntity b){JsonObject o=new JsonObject();o.addProperty("human",true);o.addProperty("entity",b.getId());o.addProperty("uuid",b.getUUID().toString());o.addProperty("funeral",UndyingArts.acquired(b)&&UndyingArts.state(b).phase.equals("funeral"));for(ServerPlayer target:((ServerLevel)b.level()).players())if(target.distanceToSqr(b)<16384)UndyingNetwork.send(target,o.toString());}
 /**
  * phase is revert, transform while charging, the current animation until it ends, and then fly
  * when squared velocity is above .01, otherwise float. Progress example: 30 ticks into a charge
  * gives 30/60 = 0.5, and 5 ticks left of a revert gives 0.25. perceived lists up to 24 spiritual,
  * visible, living entities within 24 blocks that the owner may use. The owner always receives the
  * message, other players only within 128 blocks.
  */
 private static void sync(Form f){LivingEntity b=f.body;JsonObject o=new JsonObject();o.addProperty("form",true);o.addProperty("entity",b.getId());o.addProperty("uuid",b.getUUID().toString());o.addProperty("serpent",f.active&&!f.reverting);String phase=f.reverting?"revert":!f.active?"transform":UndyingArts.now(b)<f.animationUntil?f.animation:b.getDeltaMovement().lengthSqr()>.01?"fly":"float";o.addProperty("phase",phase);o.addProperty("progress",f.reverting?Math.clamp((f.animationUntil-UndyingArts.now(b))/20.0,0,1):f.active?1.0:Math.clamp((UndyingArts.now(b)-f.start)/60.0,0,1));JsonArray trail=new JsonArray();for(float y:f.yaw)trail.add(y);o.add("trail",trail);JsonArray seen=new JsonArray();if(f.active&&!f.reverting){for(LivingEntity v:b.level().getEntitiesOfClass(LivingEntity.class,b.getBoundingBox().inflate(24),v->v!=b&&v.isAlive()&&OccultService.spiritual(v)&&b.hasLineOfSight(v)&&WorldService.mayUse(f.owner,v.blockPosition())))if(seen.size()<24)seen.add(v.getUUID().toString());else break;}o.add("perceived",seen);Vec3 coil=f.target==null?Vec3.ZERO:f.target.position().subtract(b.position());o.addProperty("coilX",coil.x);o.addProperty("coilZ",coil.z);for(ServerPlayer p:((ServerLevel)b.level()).players())if(p==f.owner||p.distanceToSqr(b)<16384)UndyingNetwork.send(p,o.toString());}
 /**
  * The client reads CLIENT because FORMS is server state. The server uses active, so charging and
  * reverting bodies keep their normal size.
  */
 @SubscribeEvent public static void size(EntityEvent.Size e){if(e.getEntity()instanceof LivingEntity b&&(b.level().isClientSide()?CLIENT.contains(b.getUUID()):active(b)))e.setNewSize(dimensions());}
 /**
  * Only health damage counts. A held grip is released, with immunity, and the hurt phase plays for
  * 12 ticks.
  */
 @SubscribeEvent public static void damage(LivingDamageEvent.Post e){if(e.getHealthDamage()>0&&active(e.getEntity())){Form f=FORMS.get(e.getEntity());if(f.target!=null)releaseGrip(f);animate(e.getEntity(),"hurt",12);}}
 /**
  * FORMS is not saved, so a body loaded with the flight tag still present gets its old abilities
  * back instead of keeping serpent flight.
  */
 @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(!e.getLevel().isClientSide()&&e.loadedFromDisk()&&e.getEntity()instanceof LivingEntity b)releaseFlight(b);}
 private UndyingSerpent(){}
}
