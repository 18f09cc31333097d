/*
 * Dispatches fifteen art ids to active casts, runs periodic upkeep for passive arts and leashed
 * undead, and adjusts damage and mob targeting through event hooks. cast() checks the id, turns
 * off a running toggle art, checks readiness, then runs the per-id logic, usually through
 * FieldArts channels and pulses. SERVED links leashed mobs to their owner and is shared by
 * servant(), tick(), release(), clear() and targeting(). A 0–10 pressure value in the player's
 * persistent data is read and written by TEMPER, FRENZY, ANCHOR and WOLF. clear() undoes leashes,
 * the attack-speed modifier and the werewolf form for one player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Chained arts: active casts, passive hooks and undead servants. */
public final class ChainedArts {
    public static final String SENSE="revamp_chained_sentidos", TOOLS="revamp_chained_ferramentas", TEMPER="revamp_chained_temperanca",
            FRENZY="revamp_chained_frenesi", ANCHOR="revamp_chained_ancora", WOLF="revamp_chained_lupina", VENOM="revamp_chained_veneno",
            REGEN="revamp_chained_regeneracao", CORPSE="revamp_chained_cadaver", FROST="revamp_chained_geada", SERVANTS="revamp_chained_servos",
            SPECTER="revamp_chained_espectral", MIRRORS="revamp_chained_reflexos", POSSESS="revamp_chained_possessao", WAIL="revamp_chained_lamento";
    /**
     * Membership set used by cast() to reject unknown ids; Set.of is immutable, so ids() can hand
     * it out directly.
     */
    private static final Set<String> IDS=Set.of(SENSE,TOOLS,TEMPER,FRENZY,ANCHOR,WOLF,VENOM,REGEN,CORPSE,FROST,SERVANTS,SPECTER,MIRRORS,POSSESS,WAIL);
    /**
     * Fixed modifier id, so the FRENZY attack-speed bonus can be removed by id in cast, at pulse
     * end and in clear().
     */
    private static final Identifier SPEED=Identifier.fromNamespaceAndPath("lotm","chained_frenzy");
    /**
     * prior is the mob's target before leashing, restored on release; until is the
     * RevampSupport.now() time at which the leash lapses.
     */
    private record Leash(ServerPlayer owner, Mob mob, LivingEntity prior, long until){}
    /**
     * At most one leash per mob; membership also stops a mob from being leashed twice or chosen as
     * a target by another servant.
     */
    private static final Map<Mob,Leash> SERVED=new WeakHashMap<>();
    public static Set<String> ids(){return IDS;}
    /**
     * Clamped on read and on write, so a stored 12 reads as 10, and pressure(p, 2-4) stores 0.
     */
    static int pressure(ServerPlayer p){return Math.clamp(p.getPersistentData().getIntOr("lotm_chained_pressure",0),0,10);}
    static void pressure(ServerPlayer p,int v){p.getPersistentData().putInt("lotm_chained_pressure",Math.clamp(v,0,10));}

    public static boolean cast(ServerPlayer p,String id){
        if(!IDS.contains(id)) return false;
        if(id.equals(SENSE)||id.equals(REGEN)) return true; // passive gates are enforced by tick and damage hooks
        // A second cast of a running toggle art stops it and returns before the readiness check,
        // so turning off never needs conditions or payment.
        if(Set.of(FRENZY,WOLF,CORPSE,SPECTER).contains(id)&&FieldArts.active(p,id)){FieldArts.stop(p,id);return true;}
        if(id.equals(POSSESS)&&SpiritSession.active(p)){SpiritSession.exit(p);return true;}
        // Readiness is checked only after the toggle-off and possession-exit branches above.
        if(!FieldArts.ready(p,id)){FieldArts.message(p,"conditions");return true;}
        switch(id){
            // Pulls the target 0.7 blocks toward the player, but only if the destination block is
            // usable and the shifted box is free; once paid, particles are drawn even if the move
            // is refused.
            case TOOLS->{LivingEntity e=RevampSupport.looked(p,3.0);if(!FieldArts.target(p,e,3.0)){FieldArts.message(p,"lasso");return true;}if(FieldArts.pay(p,id)){Vec3 pull=p.position().subtract(e.position()).normalize().scale(0.7),dest=e.position().add(pull);if(WorldService.mayUse(p,BlockPos.containing(dest))&&p.level().noCollision(e,e.getBoundingBox().move(pull))){e.move(MoverType.SELF,pull);e.syncVelocity=true;}ArcaneGeometry.particles(p,p.getEyePosition(),e.getEyePosition(),0xB7B5A6);}}
            // The last-hurt timestamp is captured at cast time, so a mob hit during the 40-tick
            // channel cancels it; on completion pressure drops by 4, e.g. 6 to 2.
            case TEMPER->{int hurt=p.getLastHurtByMobTimestamp();FieldArts.work(p,id,40,()->p.getLastHurtByMobTimestamp()==hurt,()->{if(FieldArts.pay(p,id)){pressure(p,pressure(p)-4);FieldArts.message(p,"pressure",pressure(p));}});}
            // Refused at pressure 8 or more. The old modifier is removed first because vanilla
            // refuses a transient modifier whose id is already present. ADD_MULTIPLIED_BASE 0.20
            // on a base of 4.0 adds 0.8 attack speed for up to 160 ticks while pressure stays
            // below 10.
            case FRENZY->{if(pressure(p)>=8){FieldArts.message(p,"pressure_high");return true;}if(!FieldArts.pay(p,id))return true;AttributeInstance att=p.getAttribute(Attributes.ATTACK_SPEED);if(att!=null){att.removeModifier(SPEED);att.addTransientModifier(new AttributeModifier(SPEED,0.20,AttributeModifier.Operation.ADD_MULTIPLIED_BASE));}FieldArts.pulse(p,id,160,()->pressure(p)<10,()->ArcaneGeometry.ring(p,p.blockPosition().below(),0.6,0x9E656B),()->{if(att!=null)att.removeModifier(SPEED);RevampSupport.endCooldown(p,id);});}
            // The floor position is fixed at cast time and must still qualify through the 60-tick
            // channel. The marked armor stand acts as the focus for a 600-tick pulse. Each pulse
            // within 3 blocks (squared distance under 9) with no hit given or taken for 40 ticks
            // stops FRENZY and lowers pressure by 2. The stand is discarded when the pulse ends.
            case ANCHOR->{BlockPos at=ArcaneGeometry.floor(p,6);if(at==null){FieldArts.message(p,"anchor");return true;}FieldArts.work(p,id,60,()->ArcaneGeometry.floor(p,at),()->{if(!FieldArts.pay(p,id))return;ArmorStand focus=EntityTypes.ARMOR_STAND.create(p.level(),EntitySpawnReason.EVENT);if(focus==null)return;focus.snapTo(Vec3.atBottomCenterOf(at.above()));focus.getPersistentData().putBoolean("lotm_field_no_loot",true);focus.getPersistentData().putBoolean("lotm_field_temporary",true);p.level().addFreshEntity(focus);FieldArts.pulse(p,id,600,()->focus.isAlive()&&ArcaneGeometry.floor(p,at),()->{ArcaneGeometry.ring(p,at,1,0x9EB4B7);if(p.distanceToSqr(focus)<9&&p.getLastHurtByMobTimestamp()+40<p.tickCount&&p.getLastHurtMobTimestamp()+40<p.tickCount){FieldArts.stop(p,FRENZY);pressure(p,pressure(p)-2);}},focus::discard);});}
            // Each pulse spends 1.52 and stops the form when that fails. The form expiry (now+300)
            // matches the 300-tick pulse, and the end action clears the form and refreshes the
            // level.
            case WOLF->FieldArts.work(p,id,20,()->pressure(p)<8,()->{if(!FieldArts.pay(p,id))return;PowerForms.set(p,"werewolf_player",RevampSupport.now(p)+300);PowerForms.refresh(p.level());FieldArts.pulse(p,id,300,()->pressure(p)<10,()->{if(!RevampSupport.spend(p,1.52))FieldArts.stop(p,id);else{p.addEffect(new MobEffectInstance(MobEffects.SPEED,25,0));p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST,25,1));}},()->{PowerForms.clear(p.getUUID(),"werewolf_player");PowerForms.refresh(p.level());RevampSupport.endCooldown(p,id);});});
            // Needs WOLF running. Resetting the hit counter makes hit() count from zero. The pulse
            // has no actions and only marks VENOM active for up to 80 ticks while WOLF lasts.
            case VENOM->{if(!FieldArts.active(p,WOLF)){FieldArts.message(p,"wolf_needed");return true;}if(FieldArts.pay(p,id)){p.getPersistentData().putInt("lotm_chained_venom_hits",0);FieldArts.pulse(p,id,80,()->FieldArts.active(p,WOLF),()->{},()->{});}}
            // The 200-tick slowness matches the 200-tick pulse; incoming() cuts damage while this
            // is active.
            case CORPSE->{if(FieldArts.pay(p,id)){p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,200,0));FieldArts.pulse(p,id,200,()->true,()->ArcaneGeometry.ring(p,p.blockPosition().below(),0.7,0x889F8C),()->RevampSupport.endCooldown(p,id));}}
            // The aim is captured before the 12-tick channel, so the projectile follows the
            // cast-time direction, not where the player looks at completion.
            case FROST->{CastAim aim=CastAim.capture(p,16);FieldArts.work(p,id,12,()->SpellBolts.room(p),()->FieldArts.projectile(p,id,aim,16,t->{PowerDamage.hurt(p,id,t,3);t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,1));t.clearFire();}));}
            case SERVANTS->servant(p);
            case SPECTER->phase(p);
            case MIRRORS->mirror(p);
            // Enters possession only if toggling leaves the session active, and ends the POSSESS
            // cooldown only when the session reports it was entered.
            case POSSESS->{LivingEntity e=RevampSupport.looked(p,8);if(FieldArts.target(p,e,8)&&SpiritSession.validInteraction(p,e)){SpiritSession.toggleUnified(p);if(SpiritSession.active(p)){SpiritSession.openInteraction(p,e);SpiritSession.interact(p,"possess");if(SpiritSession.entered(p))RevampSupport.endCooldown(p,POSSESS);}}else FieldArts.message(p,"target");}
            // The look vector is fixed at cast time, but targets are searched again at completion
            // and payment happens only if any remain. Sneaking gives a cone: radius 8, dot above
            // 0.55, up to 8 targets at 3 damage. Otherwise radius 4, dot above 0.9, one target at
            // 6 damage. limit() keeps list order, not nearest first.
            case WAIL->{Vec3 aim=p.getLookAngle();boolean cone=p.isShiftKeyDown();FieldArts.work(p,id,12,()->true,()->{var list=p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(cone?8:4),t->FieldArts.target(p,t,cone?8:4)&&t.getEyePosition().subtract(p.getEyePosition()).normalize().dot(aim)>(cone?.55:.9));if(list.isEmpty()){FieldArts.message(p,"target");return;}if(!FieldArts.pay(p,id))return;for(var t:list.stream().limit(cone?8:1).toList()){PowerDamage.hurt(p,id,t,cone?3:6);t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,20,0));ArcaneGeometry.particles(p,p.getEyePosition(),t.getEyePosition(),0xBCD4DF);}});}
            // Reached only if IDS gains an id without a case: the thirteen cases plus the two
            // passive ids cover all fifteen.
            default->throw new IllegalStateException(id);
        }
        return true;
    }

    /**
     * Needs a Mob with inverted heal/harm, targetable within 8, not already leashed, with the
     * owner holding fewer than two leashes when cast. The 20-tick channel also fails if the mob
     * becomes leashed meanwhile. The leash lasts 400 time units, and the mob's current target is
     * saved and then cleared.
     */
    private static void servant(ServerPlayer p){LivingEntity e=RevampSupport.looked(p,8);if(!(e instanceof Mob m)||!e.isInvertedHealAndHarm()||!FieldArts.target(p,e,8)||SERVED.containsKey(m)||SERVED.values().stream().filter(l->l.owner==p).count()>=2){FieldArts.message(p,"undead");return;}FieldArts.work(p,SERVANTS,20,()->FieldArts.target(p,m,8)&&!SERVED.containsKey(m),()->{if(!FieldArts.pay(p,SERVANTS))return;SERVED.put(m,new Leash(p,m,m.getTarget(),RevampSupport.now(p)+400));m.setTarget(null);FieldArts.success(p,SERVANTS,m.position());});}
    /**
     * Tries horizontal steps of 2, 3 and 4 blocks and keeps the first safe spot behind a thin
     * barrier. At completion the barrier is re-checked from the player's current position, and the
     * teleport keeps the player's rotation.
     */
    private static void phase(ServerPlayer p){Vec3 from=p.position(),look=p.getLookAngle().multiply(1,0,1).normalize(),dest=null;for(int i=2;i<=4;i++){Vec3 c=from.add(look.scale(i));if(RevampSupport.safe(p,c)&&thinBarrier(p,from,c)){dest=c;break;}}if(dest==null){FieldArts.message(p,"thin_wall");return;}Vec3 to=dest;FieldArts.work(p,SPECTER,12,()->thinBarrier(p,p.position(),to)&&RevampSupport.safe(p,to),()->{if(FieldArts.pay(p,SPECTER)){p.teleportTo(p.level(),to.x,to.y,to.z,Set.of(),p.getYRot(),p.getXRot(),false);ArcaneGeometry.particles(p,from,to,0xBDD7E1);}});}
    /**
     * Squared distance over 17 is refused, so the 4-block step (16) passes. Seventeen samples
     * along the segment check each block and the one above. Any block entity, unbreakable block or
     * disallowed block fails. The result holds only with 1 to 4 distinct non-air cells, e.g. a
     * one-thick, two-high wall gives 2, while open air gives 0.
     */
    static boolean thinBarrier(ServerPlayer p,Vec3 a,Vec3 b){if(a.distanceToSqr(b)>17||!ArcaneGeometry.allowed(p,a,b))return false;HashSet<BlockPos> solid=new HashSet<>();for(int i=0;i<=16;i++){BlockPos c=BlockPos.containing(a.lerp(b,i/16.0));for(BlockPos q:List.of(c,c.above())){BlockState s=p.level().getBlockState(q);if(p.level().getBlockEntity(q)!=null||s.getDestroySpeed(p.level(),q)<0||!WorldService.mayUse(p,q))return false;if(!s.isAir())solid.add(q);}}return !solid.isEmpty()&&solid.size()<=4;}
    private static boolean reflective(ServerPlayer p,BlockPos pos){BlockState s=p.level().getBlockState(pos);return s.is(Blocks.ICE)||s.is(Blocks.PACKED_ICE)||s.is(Blocks.BLUE_ICE)||s.is(Blocks.GLASS);}
    /**
     * Sneaking saves the hit block and dimension. Otherwise the saved block must be in the same
     * dimension, differ from the hit block, lie within 24 blocks (576 = 24²), be loaded and still
     * be reflective. With no saved position, getLongOr defaults to the hit block, which equals b
     * and is rejected. The arrival spot is the first safe neighbour, checked north, south, east,
     * then west.
     */
    private static void mirror(ServerPlayer p){BlockHitResult hit=ArcaneGeometry.block(p,p.getLookAngle(),16);BlockPos b=hit.getBlockPos().immutable();if(hit.getType()!=HitResult.Type.BLOCK||!reflective(p,b)||!WorldService.mayUse(p,b)){FieldArts.message(p,"mirror");return;}String dim=p.level().dimension().identifier().toString();if(p.isShiftKeyDown()){p.getPersistentData().putLong("lotm_chained_mirror",b.asLong());p.getPersistentData().putString("lotm_chained_mirror_dim",dim);FieldArts.message(p,"mirror_saved");return;}if(!dim.equals(p.getPersistentData().getStringOr("lotm_chained_mirror_dim","")))FieldArts.message(p,"mirror");else{BlockPos other=BlockPos.of(p.getPersistentData().getLongOr("lotm_chained_mirror",b.asLong()));if(other.equals(b)||other.distSqr(b)>576||!p.level().hasChunkAt(other)||!reflective(p,other))FieldArts.message(p,"mirror");else{Vec3 to=Stream.of(other.north(),other.south(),other.east(),other.west()).map(Vec3::atBottomCenterOf).filter(v->RevampSupport.safe(p,v)).findFirst().orElse(null);if(to==null||!ArcaneGeometry.allowed(p,p.position(),to)){FieldArts.message(p,"blocked");return;}FieldArts.work(p,MIRRORS,12,()->reflective(p,b)&&reflective(p,other)&&RevampSupport.safe(p,to),()->{if(FieldArts.pay(p,MIRRORS))p.teleportTo(p.level(),to.x,to.y,to.z,Set.of(),p.getYRot(),p.getXRot(),false);});}}}
    public static void tick(ServerPlayer p){
        // Iterates a copy because release() removes from SERVED. Every 20 time units the upkeep
        // costs 1.25. The servant targets the nearest living entity within 8 of itself, excluding
        // the owner, itself and other servants. With no foe it walks back to the owner if the path
        // is allowed.
        for(Leash l:List.copyOf(SERVED.values())){if(l.owner!=p)continue;Mob m=l.mob;if(!FieldArts.has(p,SERVANTS)||!m.isAlive()||m.level()!=p.level()||RevampSupport.now(p)>=l.until||!WorldService.mayUse(p,m.blockPosition())){release(l);continue;}if(RevampSupport.now(p)%20==0){if(!RevampSupport.spend(p,1.25)){release(l);continue;}LivingEntity foe=p.level().getEntitiesOfClass(LivingEntity.class,m.getBoundingBox().inflate(8),t->t!=p&&t!=m&&!SERVED.containsKey(t)&&FieldArts.target(p,t,20)).stream().min(Comparator.comparingDouble(m::distanceToSqr)).orElse(null);m.setTarget(foe);if(foe==null&&ArcaneGeometry.allowed(p,m.position(),p.position()))m.getNavigation().moveTo(p,1);}}
        // Passive arts below run only on multiples of 20.
        if(RevampSupport.now(p)%20!=0)return;
        // spend() is last in the chain, so regeneration is paid for only when every other gate
        // passes. It then sets a 400-unit cooldown, adds 4 exhaustion and heals 4.
        if(FieldArts.has(p,REGEN)&&p.getHealth()<p.getMaxHealth()&&p.getFoodData().getFoodLevel()>=6&&p.getLastHurtByMobTimestamp()+60<p.tickCount&&p.getPersistentData().getLongOr("lotm_chained_regen_at",0)<=RevampSupport.now(p)&&RevampSupport.spend(p,1.9)){p.getPersistentData().putLong("lotm_chained_regen_at",RevampSupport.now(p)+400);p.getFoodData().addExhaustion(4);FieldArts.heal(p,REGEN,p,4);}
        // Only on multiples of 100. Draws a line to the nearest visible mob within 12 that is
        // targeting the player.
        if(FieldArts.has(p,SENSE)&&RevampSupport.now(p)%100==0){var m=p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(12),x->x.getTarget()==p&&RevampSupport.visible(p,x,12)).stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);if(m!=null)ArcaneGeometry.particles(p,p.getEyePosition(),m.getEyePosition(),0xB7B5A6);}
    }
    /**
     * The saved target is restored only if still alive; otherwise the mob is left with none.
     */
    private static void release(Leash l){SERVED.remove(l.mob);l.mob.setTarget(l.prior!=null&&l.prior.isAlive()?l.prior:null);}
    public static void clear(ServerPlayer p){for(Leash l:List.copyOf(SERVED.values()))if(l.owner==p)release(l);AttributeInstance att=p.getAttribute(Attributes.ATTACK_SPEED);if(att!=null)att.removeModifier(SPEED);PowerForms.clear(p.getUUID(),"werewolf_player");}

    /**
     * Clearing a target always passes. A new target is blocked if the owner lost SERVANTS, the
     * target fails the owner's 24-block check, or it is another servant.
     */
    @SubscribeEvent public static void targeting(LivingChangeTargetEvent e){if(!(e.getEntity() instanceof Mob m)||!SERVED.containsKey(m))return;Leash l=SERVED.get(m);if(e.getNewAboutToBeSetTarget()!=null&&(!FieldArts.has(l.owner,SERVANTS)||!FieldArts.target(l.owner,e.getNewAboutToBeSetTarget(),24)||SERVED.containsKey(e.getNewAboutToBeSetTarget())))e.setNewAboutToBeSetTarget(null);}
    /**
     * Applies when the attacker lies behind the player (negative dot with the look vector) and the
     * damage does not bypass armor. Damage is cut to 75%, e.g. 8 to 6, then the reflex waits 160
     * units and grants 40 ticks of speed.
     */
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent e){if(e.isCanceled())return;if(e.getEntity() instanceof ServerPlayer p&&FieldArts.has(p,SENSE)&&!PowerDamage.scripted()&&!e.getSource().is(DamageTypeTags.BYPASSES_ARMOR)&&e.getSource().getEntity() instanceof LivingEntity a&&FieldArts.target(p,a,12)&&p.getLookAngle().dot(a.position().subtract(p.position()).normalize())<0&&p.getPersistentData().getLongOr("lotm_chained_reflex_until",0)<=RevampSupport.now(p)){e.setAmount(e.getAmount()*0.75f);p.getPersistentData().putLong("lotm_chained_reflex_until",RevampSupport.now(p)+160);p.addEffect(new MobEffectInstance(MobEffects.SPEED,40,0));ArcaneGeometry.particles(p,p.getEyePosition(),a.getEyePosition(),0xB7B5A6);}
        // Cuts damage to 55% while CORPSE runs, e.g. 10 to 5.5.
        if(e.getEntity() instanceof ServerPlayer v&&FieldArts.has(v,CORPSE)&&FieldArts.active(v,CORPSE)&&!e.getSource().is(DamageTypeTags.BYPASSES_ARMOR)&&!PowerDamage.scripted())e.setAmount(e.getAmount()*0.55f);
        // Only direct hits within 4, not projectiles. Under FRENZY each hit adds 1 pressure and
        // adds 2 damage when the new value is 3, 6 or 9; at 10 the clamp stops further growth and
        // bonuses. WOLF adds a flat 2, stacking with FRENZY.
        if(e.getSource().getEntity() instanceof ServerPlayer p&&e.getSource().getDirectEntity()==p&&!PowerDamage.scripted()&&FieldArts.target(p,e.getEntity(),4)){if(FieldArts.has(p,FRENZY)&&FieldArts.active(p,FRENZY)){pressure(p,pressure(p)+1);if(pressure(p)%3==0)e.setAmount(e.getAmount()+2);}if(FieldArts.has(p,WOLF)&&FieldArts.active(p,WOLF))e.setAmount(e.getAmount()+2);}}
    /**
     * Counts only hits that dealt health damage. The second hit poisons for 80 ticks unless the
     * target has inverted heal/harm, and then stops VENOM, so each activation poisons at most
     * once.
     */
    @SubscribeEvent public static void hit(LivingDamageEvent.Post e){if(e.getHealthDamage()<=0||PowerDamage.scripted()||!(e.getSource().getEntity() instanceof ServerPlayer p)||e.getSource().getDirectEntity()!=p||!FieldArts.has(p,VENOM)||!FieldArts.active(p,VENOM)||!FieldArts.active(p,WOLF))return;int n=p.getPersistentData().getIntOr("lotm_chained_venom_hits",0)+1;p.getPersistentData().putInt("lotm_chained_venom_hits",n);if(n>=2){if(!e.getEntity().isInvertedHealAndHarm())e.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON,80,0));FieldArts.stop(p,VENOM);}}
    private ChainedArts(){}
}
