/*
 * Turns a player into a large flying dragon form in two phases. cast stores a preparing Form, and
 * hold must keep refreshing it. tick drops it after 25 idle ticks and activates it at 60 ticks,
 * which saves the player's flight abilities and grants flight, armour and the bigger hitbox for
 * 1,200 ticks, while draining spirituality every 20 ticks. While the form is active, breath, roar,
 * claw and a passive fear pulse act on targets. sync broadcasts the phase as JSON, and clear
 * reverts the form and starts the cooldown.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;

public final class MindDragon {
    static final class Form {
        final RevampRuntime.Context context;
        final long start;
        /**
         * This is the last tick hold was seen during preparation; once it is more than 25 ticks
         * old, the cast ends.
         */
        long held;
        long until;
        /**
         * The tick at which the pending breath fires; 0 means none is pending.
         */
        long breathAt;
        long breathReady;
        long roarReady;
        long clawReady;
        Vec3 breathAim;
        boolean active;
        boolean ground;
        String animation="transform";
        long animationUntil;

        Form(ServerPlayer p){
            context=RevampRuntime.Context.capture(p);
            start=held=RevampSupport.now(p);
        }
    }

    private static final Identifier ARMOR=Identifier.fromNamespaceAndPath("lotm","mind_dragon_scales");
    private static final java.util.Map<ServerPlayer,Form> FORMS=new java.util.WeakHashMap<>();
    /**
     * Client-side set of entities drawn at dragon size, filled by clientShape and read by the size
     * event.
     */
    private static final java.util.Set<java.util.UUID> CLIENT=new java.util.HashSet<>();
    /**
     * Persistent-data key holding the flight abilities the player had before activation.
     */
    private static final String FLIGHT="lotm_mind_dragon_flight";
    public static boolean active(ServerPlayer p){Form f=FORMS.get(p);return f!=null&&f.active;}
    public static boolean preparing(ServerPlayer p){Form f=FORMS.get(p);return f!=null&&!f.active;}
    public static EntityDimensions dimensions(){return EntityDimensions.scalable(2.4f,3.8f).withEyeHeight(3.25f);}

    public static void clientShape(LivingEntity e,boolean on){
        // Set add and remove return true only on a real change, so repeated calls do not refresh
        // dimensions again.
        boolean changed=on?CLIENT.add(e.getUUID()):CLIENT.remove(e.getUUID());
        if(changed)e.refreshDimensions();
    }

    public static void resetClient(){CLIENT.clear();}

    public static void cast(ServerPlayer p){
        if(active(p)){clear(p);return;}
        // Besides the channeling, passenger and flight checks, the dragon's 2.4 by 3.8 box must
        // fit at the current position.
        if(!ManipulatorArts.permitted(p,"visionary_4_mind_dragon")||PlayerService.channeling(p)||(ManipulatorArts.view(p)!=null)||p.isPassenger()||!p.level().noCollision(p,dimensions().makeBoundingBox(p.position()))||RevampLaw.flightBlocked(p)){ManipulatorArts.say(p,"dragon_space");return;}
        if(!ArcaneGeometry.charge(p,"visionary_4_mind_dragon",80))return;
        Form f=new Form(p);
        FORMS.put(p,f);
        br.com.dalnoren.server.CastingFocus.begin(p,60,0.25);
        sync(p,f);
    }

    public static void hold(ServerPlayer p){Form f=FORMS.get(p);if(f!=null&&!f.active)f.held=RevampSupport.now(p);}

    public static void release(ServerPlayer p){if(preparing(p))clear(p);}

    /**
     * After a preparation is cleared the Form is gone, so for an active form only a pending breath
     * is cancelled.
     */
    public static void cancelPreparation(ServerPlayer p){if(preparing(p))clear(p);Form f=FORMS.get(p);if(f!=null)f.breathAt=0;}

    private static void activate(ServerPlayer p,Form f){
        // Room is checked again, since the player may have moved during the 60 ticks.
        if(!p.level().noCollision(p,dimensions().makeBoundingBox(p.position()))){clear(p);return;}
        f.active=true;f.until=RevampSupport.now(p)+1_200;br.com.dalnoren.server.CastingFocus.clear(p);
        // The previous mayfly, flying and speed values are saved before being overwritten, so
        // recoverFlight can restore them.
        var a=p.getAbilities();CompoundTag tag=new CompoundTag();tag.putBoolean("mayfly",a.mayfly);tag.putBoolean("flying",a.flying);tag.putFloat("speed",a.getFlyingSpeed());p.getPersistentData().put(FLIGHT,tag);a.mayfly=true;a.flying=true;a.setFlyingSpeed(0.075f);p.onUpdateAbilities();
        p.refreshDimensions();p.resetFallDistance();
        AttributeInstance armor=p.getAttribute(Attributes.ARMOR);if(armor!=null)armor.addOrUpdateTransientModifier(new AttributeModifier(ARMOR,12,AttributeModifier.Operation.ADD_VALUE));
        animation(p,f,"fly",20);ManipulatorArts.say(p,"dragon_on");
    }

    public static void tick(ServerPlayer p){
        Form f=FORMS.get(p);if(f==null)return;
        if(!f.context.valid(p)||!ManipulatorAbilities.acquired(PlayerService.state(p))||RevampLaw.blocks(p,"visionary_4_mind_dragon")||RevampTransfers.blocked(p,"visionary_4_mind_dragon")){clear(p);return;}
        if(!f.active){
            // For example, with the last hold at tick 100, the gap at tick 126 is 26 and the
            // preparation is dropped.
            if(RevampSupport.now(p)-f.held>25){clear(p);return;}
            if(RevampSupport.now(p)-f.start>=60){activate(p,f);return;}
            if(RevampSupport.now(p)%10==0)sync(p,f);
            return;
        }
        if(RevampSupport.now(p)>=f.until||RevampLaw.flightBlocked(p)){clear(p);return;}
        if(RevampSupport.now(p)%20==0){
            // The balance is checked first, so a player below 6 ends the form without attempting
            // the spend.
            if(PlayerService.state(p).spirituality()<6||!RevampSupport.spend(p,6)){clear(p);return;}
            var o=OccultService.state(p);o.strain(0.35,RevampSupport.now(p));OccultService.save(p,o);
            if(o.uncontrolled()||o.sanity<=0){clear(p);return;}
        }
        if(f.breathAt>0&&RevampSupport.now(p)>=f.breathAt){f.breathAt=0;exhale(p,f);}
        // ground holds the previous tick's value, so land plays only on the tick the player
        // touches down.
        if(p.onGround()&&!f.ground)animation(p,f,"land",20);
        f.ground=p.onGround();
        if(RevampSupport.now(p)%40==0)horror(p);
        if(RevampSupport.now(p)%10==0)sync(p,f);
        p.resetFallDistance();
    }

    private static boolean canAttack(ServerPlayer p,LivingEntity e,double range){
        return PsychologicalSuggestions.eligible(p,e)&&p.level().isPositionEntityTicking(e.blockPosition())&&RevampSupport.visible(p,e,range)&&!RevampSupport.friendly(p,e)&&(e instanceof ServerPlayer||SkillTargets.enemy(p,e));
    }

    public static void breath(ServerPlayer p){
        Form f=FORMS.get(p);
        if(f==null||!f.active||RevampSupport.now(p)<f.breathReady||f.breathAt>0||!ManipulatorArts.permitted(p,"visionary_4_mind_dragon"))return;
        // The cooldown is 100 ticks, and the exhale fires 20 ticks later along the direction
        // looked at now, so turning in between does not move it.
        f.breathReady=RevampSupport.now(p)+100;f.breathAt=RevampSupport.now(p)+20;f.breathAim=p.getLookAngle();
        animation(p,f,"breath",35);
    }

    public static boolean inCone(Vec3 from,Vec3 aim,Vec3 target){
        Vec3 delta=target.subtract(from);
        // 400 is 20 squared, giving a 20-block reach; 0.01 rejects a target at the origin before
        // normalising; cos(π/6) allows 30° off the aim. A target 10 ahead and 5 aside gives
        // 10/√125 ≈ 0.894, which is inside.
        return delta.lengthSqr()<=400&&delta.lengthSqr()>0.01&&aim.normalize().dot(delta.normalize())>=Math.cos(Math.PI/6);
    }

    private static void exhale(ServerPlayer p,Form f){
        Vec3 from=p.getEyePosition();int count=0;
        for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(20),e->canAttack(p,e,20)&&inCone(from,f.breathAim,e.getEyePosition())&&ArcaneGeometry.line(p,from,e.getEyePosition()))){
            // count is checked before it is incremented, so at most 24 targets are hit; it is
            // already incremented when the particle colour is chosen.
            if(count++>=24)break;
            int margin=PsychologicalSuggestions.strength(p)-PsychologicalSuggestions.resistance(p,e);
            // Winning the contest (a margin above zero) deals 12 and interrupts for 20 ticks, and
            // a margin of 25 to 54 also applies deprivation.
            float amount=margin>0?12:4;
            PowerDamage.tagged("visionary_4_mind_dragon",()->e.hurtServer(p.level(),p.level().damageSources().indirectMagic(p,p),amount));
            if(margin>0){PsychologicalSuggestions.interrupt(e,20);
                if(margin>=25&&margin<55)PsychologicalSuggestions.deprivation(p,e,margin);
            }
            ArcaneGeometry.particles(p,from,e.getEyePosition(),count%2==0?0xaf91e8:0x79cbcd);
        }
        // Five cosmetic rays fan out at yaw offsets from -0.3 to 0.3 radians in 0.15 steps, each
        // ending at the block hit within 20.
        for(int n=0;n<5;n++){Vec3 direction=f.breathAim.yRot((n-2)*0.15f);BlockHitResult hit=ArcaneGeometry.block(p,direction,20);ArcaneGeometry.particles(p,from,hit.getLocation(),new int[]{0x9abce3,0xc297d9,0xb8dbaf,0xe2c197,0x9dddd1}[n]);}
    }

    public static void roar(ServerPlayer p){
        Form f=FORMS.get(p);if(f==null||!f.active||RevampSupport.now(p)<f.roarReady||!ManipulatorArts.permitted(p,"visionary_4_mind_dragon"))return;
        // The cooldown is 240 ticks, and up to 16 targets within 12 blocks get deprivation with
        // the raw margin, whatever its sign.
        f.roarReady=RevampSupport.now(p)+240;animation(p,f,"roar",25);p.level().playSound(null,p.blockPosition(),SoundEvents.ENDER_DRAGON_GROWL,SoundSource.PLAYERS,0.8f,0.7f);int n=0;
        for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(12),e->canAttack(p,e,12))){if(n++>=16)break;int margin=PsychologicalSuggestions.strength(p)-PsychologicalSuggestions.resistance(p,e);PsychologicalSuggestions.deprivation(p,e,margin);}
    }

    private static void horror(ServerPlayer p){
        // Affects at most 12 entities that can see the player and face it within about 49° (a dot
        // product above 0.65); skipped ones still count toward the 12.
        int n=0;for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(12),e->canAttack(p,e,12)&&e.hasLineOfSight(p)&&e.getLookAngle().dot(p.getEyePosition().subtract(e.getEyePosition()).normalize())>0.65)){
            if(n++>=12)break;long at=e.getPersistentData().getLongOr("lotm_dragon_horror",0);
            if(at>RevampSupport.now(p))continue;if(!PsychologicalSuggestions.wins(p,e))continue;
            // The 200-tick per-target cooldown is stored on the target and written only after the
            // contest is won, so a target that resisted is retried on the next 40-tick pulse.
            e.getPersistentData().putLong("lotm_dragon_horror",RevampSupport.now(p)+200);MindFacts.put(e,"fear",2,p,4,RevampSupport.now(p),80);PsychologicalSuggestions.interrupt(e,10);
        }
    }

    public static void claw(ServerPlayer p){
        Form f=FORMS.get(p);if(f==null||!f.active||RevampSupport.now(p)<f.clawReady||!ManipulatorArts.permitted(p,"visionary_4_mind_dragon"))return;
        LivingEntity e=RevampSupport.looked(p,5);if(!canAttack(p,e,5))return;
        f.clawReady=RevampSupport.now(p)+16;animation(p,f,"claw",14);
        // Knockback is applied only when PowerDamage.hurt returns true for the 18 damage.
        if(PowerDamage.hurt(p,"visionary_4_mind_dragon",e,18))e.knockback(0.6,p.getX()-e.getX(),p.getZ()-e.getZ(),p.level().damageSources().playerAttack(p),0);
    }

    /**
     * Shows the named animation for the given ticks and syncs at once, rather than waiting for the
     * 10-tick sync.
     */
    private static void animation(ServerPlayer p,Form f,String name,int ticks){f.animation=name;f.animationUntil=RevampSupport.now(p)+ticks;sync(p,f);}

    private static void sync(ServerPlayer p,Form f){
        JsonObject o=new JsonObject();
        o.addProperty("form",true);o.addProperty("entity",p.getId());o.addProperty("uuid",p.getUUID().toString());o.addProperty("dragon",f!=null&&f.active);
        // The phase is revert after clear and transform while preparing. Otherwise it is any
        // pending animation, then walk on the ground, fly when moving (speed squared above 0.01)
        // or glide.
        o.addProperty("phase",f==null?"revert":!f.active?"transform":f.animationUntil>RevampSupport.now(p)?f.animation:p.onGround()?"walk":p.getDeltaMovement().lengthSqr()>0.01?"fly":"glide");
        // Preparation progress, so 30 ticks in gives 0.5; it is 1 when the form is active or
        // reverted.
        o.addProperty("progress",f==null?1:f.active?1:Math.clamp((RevampSupport.now(p)-f.start)/60.0,0,1));
        // the caster plus every player within 128 blocks
        for(ServerPlayer q:p.level().players()){
            if(q==p||q.distanceToSqr(p)<128*128)ManipulatorNetwork.send(q,o.toString());
        }
    }

    public static void clear(ServerPlayer p){
        // Even without a Form, leftover stored flight data is restored.
        Form f=FORMS.remove(p);if(f==null){recoverFlight(p);return;}
        br.com.dalnoren.server.CastingFocus.clear(p);recoverFlight(p);AttributeInstance a=p.getAttribute(Attributes.ARMOR);if(a!=null)a.removeModifier(ARMOR);p.refreshDimensions();
        // The cooldown runs 2,400 ticks from now, and during the 40-tick landing window the damage
        // handler cancels fall damage.
        var c=PlayerService.state(p);c.extendCooldown("visionary_4_mind_dragon",RevampSupport.now(p)+2_400);PlayerService.save(p,c);
        p.getPersistentData().putLong("lotm_dragon_landing",RevampSupport.now(p)+40);sync(p,null);
    }

    public static void recoverFlight(ServerPlayer p){
        // Creative and spectator players keep mayfly regardless, flying requires mayfly, and a
        // missing speed falls back to 0.05. The key is then removed, so the restore happens once.
        if(!p.getPersistentData().contains(FLIGHT))return;CompoundTag tag=p.getPersistentData().getCompoundOrEmpty(FLIGHT);var a=p.getAbilities();a.mayfly=p.isCreative()||p.isSpectator()||tag.getBooleanOr("mayfly",false);a.flying=a.mayfly&&tag.getBooleanOr("flying",false);a.setFlyingSpeed(tag.getFloatOr("speed",0.05f));p.getPersistentData().remove(FLIGHT);p.onUpdateAbilities();
    }

    @SubscribeEvent
    public static void size(net.neoforged.neoforge.event.entity.EntityEvent.Size e){
        // Clients use the CLIENT set and the server uses the active Form, so preparing players
        // keep their normal size.
        if(e.getEntity().level().isClientSide()?CLIENT.contains(e.getEntity().getUUID()):e.getEntity() instanceof ServerPlayer p&&active(p))e.setNewSize(dimensions());
    }

    @SubscribeEvent
    public static void invalid(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e){if(e.getEntity() instanceof ServerPlayer p){Form f=FORMS.get(p);if(f!=null&&!f.context.valid(p))ManipulatorArts.clear(p);}}

    @SubscribeEvent
    public static void dimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)ManipulatorArts.clear(p);}

    @SubscribeEvent
    public static void damage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e){if(e.getEntity() instanceof ServerPlayer p&&(e.getSource().is(DamageTypes.FALL)&&p.getPersistentData().getLongOr("lotm_dragon_landing",0)>RevampSupport.now(p)))e.setAmount(0);}

    private MindDragon(){}
}
