/*
 * Server-side abilities for one player kit: each handled ability id either starts a short
 * preparation, toggles an ongoing effect or is passive, and the per-player tick later completes or
 * expires what was started. cast records a pending Prep, tick finishes it through complete, and
 * the result is an armed strike, a shadow concealment or a mob redirection lease. The strike runs
 * across three event handlers in order: the attack event records an Attack, incoming damage spends
 * it within the same tick and files a Contact, and post-damage applies the effects. Players own
 * their State in STATES, while leased mobs and pending contacts sit in shared maps that tick and
 * clear prune.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class CovertArts {
    /**
     * The ability ids this class handles; cast returns false for any other id so the caller can
     * route it elsewhere.
     */
    private static final Set<String> IDS = Set.of("revamp_demonia_assassino", "revamp_demonia_movimento", "revamp_demonia_golpe",
            "revamp_demonia_sombra", "revamp_demonia_desejos", "revamp_demonia_instigar");
    /**
     * Key of the sprint speed modifier; tick removes it before it may add it again, so at most one
     * copy is ever applied.
     */
    private static final Identifier SPEED = Identifier.fromNamespaceAndPath("lotm", "assassin_stride");
    /**
     * A cast in progress: until is the tick at which tick completes it, hand is a copy of the held
     * item used to check the weapon was not swapped, and actor and victim are only set for the
     * instigate id.
     */
    private record Prep(String id, long until, ItemStack hand, UUID actor, UUID victim) {}
    private record Armed(ItemStack hand, long until) {}
    /**
     * Filled by the attack event and spent by the incoming damage handler, which only honours it
     * when at equals the current tick.
     */
    private record Attack(UUID target, long at, float strength, boolean opening, ItemStack hand) {}
    private record Tension(UUID actor, UUID victim, long at) {}
    private static final class State {
        final RevampRuntime.Context context;
        /**
         * The timestamps are game ticks; feather and shadow hold an end tick and use 0 for
         * inactive, while the Paid fields mark the last upkeep charge.
         */
        Prep prep; Armed armed; Attack attack; int mode; long feather; long featherPaid; long landed;
        long shadow; long shadowPaid; long shadowSince; UUID watching; long watchSince; Tension tension;
        /**
         * The stored mode is clamped to 0..3 because move and the mode translation key only know
         * those four values.
         */
        State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); mode = Math.clamp(p.getPersistentData().getIntOr("lotm_assassin_mode", 0), 0, 3); }
    }
    // A mob temporarily turned against another target; its previous target is restored when the lease ends.
    private static final class Lease {
        final ServerPlayer owner; final RevampRuntime.Context context; final Mob actor; final LivingEntity prior; final LivingEntity victim; final long until;
        /**
         * prior is read before the mob's target is overwritten, so end can put it back; the lease
         * lasts 60 ticks.
         */
        Lease(ServerPlayer p, Mob actor, LivingEntity victim) { owner = p; context = RevampRuntime.Context.capture(p); this.actor = actor; prior = actor.getTarget(); this.victim = victim; until = RevampSupport.now(p) + 60; }
    }
    /**
     * Weak keys let an entry drop once its player or mob is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer,State> STATES = new WeakHashMap<>();
    private static final Map<Mob,Lease> LEASES = new WeakHashMap<>();
    private record Contact(ServerPlayer owner, LivingEntity target, long at) {}
    // Boosted strikes waiting for their post-damage effects, keyed by the damage source instance.
    private static final Map<DamageSource, Contact> CONTACTS = new IdentityHashMap<>();
    private CovertArts() {}
    public static void register() { NeoForge.EVENT_BUS.register(CovertArts.class); }
    public static Set<String> ids() { return IDS; }
    /**
     * A cached state whose captured context no longer matches the player is cleared first, so its
     * cooldowns, leases and contacts are released before a fresh State is built.
     */
    private static State state(ServerPlayer p) { State s=STATES.get(p); if(s!=null && !s.context.valid(p)){clear(p); s=null;} if(s==null){s=new State(p);STATES.put(p,s);} return s; }
    private static void say(ServerPlayer p,String key,Object...args){p.sendSystemMessage(Component.translatable("lotm.covert."+key,args));}
    /**
     * Silence is a stored end tick; a value of 0 or any past tick lets the ability through.
     */
    private static boolean permitted(ServerPlayer p,String id){return RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),id)&&!RevampLaw.blocks(p,id)&&!RevampTransfers.blocked(p,id)&&!p.isSleeping()&&p.getPersistentData().getLongOr("lotm_spell_silence_until",0L)<=RevampSupport.now(p);}
    public static boolean busy(ServerPlayer p){State s=STATES.get(p);return s!=null&&s.prep!=null;}
    /**
     * Unlike busy, this also counts an armed strike and an active shadow or feather.
     */
    public static boolean sustained(ServerPlayer p){State s=STATES.get(p);return s!=null&&(s.prep!=null||s.armed!=null||s.shadow>0||s.feather>0);}
    private static boolean weapon(ItemStack s){return s.is(ItemTags.SWORDS)||s.is(ItemTags.AXES)||s.is(Items.TRIDENT);}
    /**
     * Returns true for every handled id, even when refused, because the id has been dealt with.
     * The toggles run before canCast, so casting sombra while hidden or movimento while feathered
     * always ends the effect. movimento then goes straight to move, skipping the occupied and
     * cooldown checks that the other ids face.
     */
    public static boolean cast(ServerPlayer p,String id){if(!IDS.contains(id))return false;if(id.equals("revamp_demonia_assassino")||id.equals("revamp_demonia_desejos"))return true;State s=state(p);if(id.equals("revamp_demonia_sombra")&&s.shadow>0){reveal(p,s);return true;}if(id.equals("revamp_demonia_movimento")&&s.feather>0){s.feather=0;RevampSupport.endCooldown(p,"revamp_demonia_movimento");return true;}if(!ArcaneGeometry.canCast(p,id)){RevampSupport.tell(p,"unavailable");return true;}if(id.equals("revamp_demonia_movimento")){move(p,s);return true;}if(s.prep!=null||s.armed!=null){say(p,"occupied");return true;}if(PlayerService.state(p).cooldownRemaining(id,RevampSupport.now(p))>0){RevampSupport.tell(p,"denied","COOLDOWN");return true;}
        // The strike only prepares with a sword, axe or trident in hand, while not sprinting and
        // with no visible mob within 8 blocks targeting the player; the wind-up is 16 ticks.
        if(id.equals("revamp_demonia_golpe")){if(!weapon(p.getMainHandItem())||p.isSprinting()||!p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(8),m->m.getTarget()==p&&RevampSupport.visible(p,m,8)).isEmpty()){say(p,"approach");return true;}s.prep=new Prep(id,RevampSupport.now(p)+16,p.getMainHandItem().copy(),null,null);}
        else if(id.equals("revamp_demonia_sombra")){if(!dim(p)||p.isSprinting()||p.isUsingItem()){say(p,"dim");return true;}s.prep=new Prep(id,RevampSupport.now(p)+20,ItemStack.EMPTY,null,null);}
        else{Tension t=s.tension;Entity actor=t==null?null:p.level().getEntity(t.actor),victim=t==null?null:p.level().getEntity(t.victim);if(!(actor instanceof Mob m)||!(victim instanceof LivingEntity v)||RevampSupport.now(p)-t.at>120||!plausible(p,m,v)||m.getPersistentData().getLongOr("lotm_instigate_immune",0L)>RevampSupport.now(p)||LEASES.containsKey(m)){say(p,"observe");return true;}s.prep=new Prep(id,RevampSupport.now(p)+20,ItemStack.EMPTY,m.getUUID(),v.getUUID());}
        // The focus and feedback length is until minus now, for example 16 ticks for the strike
        // and 20 for the other two.
        CastingFocus.begin(p,(int)(s.prep.until-RevampSupport.now(p)),.35);SkillFeedback.begin(p,id,(int)(s.prep.until-RevampSupport.now(p)));return true;}
    /**
     * Dim means a raw light level of 7 or less at the player's block, and the player is neither
     * glowing nor burning.
     */
    private static boolean dim(ServerPlayer p){return p.level().getMaxLocalRawBrightness(p.blockPosition())<=7&&!p.hasEffect(MobEffects.GLOWING)&&!p.isOnFire();}
    /**
     * Returns the top face of a floor block within 6 blocks of the look direction, or null; tick
     * draws it as a ledge ring.
     */
    public static BlockPos support(ServerPlayer p){BlockHitResult hit=ArcaneGeometry.block(p,p.getLookAngle(),6);return hit.getType()==HitResult.Type.BLOCK&&hit.getDirection()==Direction.UP&&ArcaneGeometry.floor(p,hit.getBlockPos())?hit.getBlockPos().immutable():null;}
    /**
     * Cycles the mode 0, 1, 2, 3 and back to 0 and stores it in persistent data; this is refused
     * while feather is active.
     */
    public static void secondary(ServerPlayer p,String id){if(!id.equals("revamp_demonia_movimento")) return;State s=state(p);if(s.feather>0)return;s.mode=(s.mode+1)%4;p.getPersistentData().putInt("lotm_assassin_mode",s.mode);say(p,"mode",Component.translatable("lotm.covert.mode."+s.mode));OccultService.sync(p,false,"");}
    /**
     * Mode 3 only starts feather in the air while falling and off cooldown, costs 0.5 and lasts 80
     * ticks. Modes 0 and 1 teleport 3 blocks to one side or the other, and mode 2 adds a forward
     * hop of 0.25 plus 0.42 upward from the ground. The path is sampled in 12 steps (4 for the
     * hop), so step 6 of a sidestep tests a 1.5 block offset. A blocked step returns before
     * charge, and a completed move always ends concealment.
     */
    private static void move(ServerPlayer p,State s){if(p.isPassenger()||p.isInWater()||p.isInLava())return;if(s.mode==3){if(!p.onGround()&&!(p.getDeltaMovement().y>=0)&&PlayerService.state(p).cooldownRemaining("revamp_demonia_movimento",RevampSupport.now(p))<=0){if(!OccultService.pay(p,.5))return;s.feather=RevampSupport.now(p)+80;s.featherPaid=RevampSupport.now(p);say(p,"feather");}return;}Vec3 look=new Vec3(p.getLookAngle().x,0,p.getLookAngle().z).normalize();Vec3 delta=s.mode==2?look.scale(.25).add(0,.42,0): new Vec3(look.z,0,-look.x).scale(s.mode==0?3.0:-3.0);if(s.mode==2&&!p.onGround())return;int n=s.mode==2?4:12;for(int i=1;i<=n;i++){Vec3 offset=delta.scale((double)i/n);if(!ArcaneGeometry.allowed(p,p.position(),p.position().add(offset))||!p.level().noCollision(p,p.getBoundingBox().move(offset))||s.mode!=2&&!RevampSupport.safe(p,p.position().add(offset))){say(p,"blocked");return;}} if(!ArcaneGeometry.charge(p,"revamp_demonia_movimento",3))return; if(s.mode==2){p.setDeltaMovement(p.getDeltaMovement().add(delta));p.syncVelocity=true;}else{Vec3 to=p.position().add(delta);p.teleportTo(p.level(),to.x,to.y,to.z,Set.of(),p.getYRot(),p.getXRot(),false);}p.level().sendParticles(ParticleTypes.CLOUD,p.getX(),p.getY()+.2,p.getZ(),6,.12,.04,.12,.01);reveal(p,s);}
    /**
     * The mob must be hostile and already targeting the victim, with both visible within 12
     * blocks, the pair at most 12 blocks apart (144 squared) with a clear line between eyes, and
     * not allied. Villagers never count as victims.
     */
    private static boolean plausible(ServerPlayer p,Mob a,LivingEntity v){return a instanceof Enemy&&a!=v&&a.isAlive()&&v.isAlive()&&a.getTarget()==v&&!(v instanceof Villager)&&RevampSupport.visible(p,a,12)&&RevampSupport.visible(p,v,12)&&a.distanceToSqr(v)<=144&&ArcaneGeometry.line(p,a.getEyePosition(),v.getEyePosition())&&MartialPowers.enemy(p,a)&&ArcaneGeometry.ordinaryTarget(p,a)&&!a.isAlliedTo(v);}
    /**
     * The held weapon is rechecked against the copy taken at cast, so a swap during the wind-up
     * silently drops the strike; once charged, it stays armed for 80 ticks.
     */
    private static void complete(ServerPlayer p,State s,Prep plan){if(plan.id.equals("revamp_demonia_golpe")){if(!weapon(p.getMainHandItem())||!ItemStack.isSameItemSameComponents(plan.hand,p.getMainHandItem())||p.isSprinting())return;if(!ArcaneGeometry.charge(p,plan.id,4))return;SkillFeedback.success(p,plan.id,p.position());s.armed=new Armed(plan.hand,RevampSupport.now(p)+80);say(p,"armed");}
        else if(plan.id.equals("revamp_demonia_sombra")){if(!dim(p)||p.isSprinting()||!ArcaneGeometry.charge(p,plan.id,1))return;SkillFeedback.success(p,plan.id,p.position());s.shadow=RevampSupport.now(p)+240;s.shadowSince=RevampSupport.now(p);s.shadowPaid=RevampSupport.now(p);say(p,"hidden");}
        else{Entity e=p.level().getEntity(plan.actor),v=p.level().getEntity(plan.victim);if(!(e instanceof Mob a)||!(v instanceof LivingEntity victim)||!plausible(p,a,victim)||a.getPersistentData().getLongOr("lotm_instigate_immune",0L)>RevampSupport.now(p))return;LivingEntity redirect=p.level().getEntitiesOfClass(LivingEntity.class,a.getBoundingBox().inflate(6),other->other!=a&&other!=victim&&other!=p&&other instanceof Enemy&&other.isAlive()&&!a.isAlliedTo(other)&&RevampSupport.visible(p,other,12)&&ArcaneGeometry.line(p,a.getEyePosition(),other.getEyePosition())).stream().min(Comparator.comparingDouble(a::distanceToSqr)).orElse(null);if(redirect==null){say(p,"no_alternative");return;}if(!ArcaneGeometry.charge(p,plan.id,7))return;SkillFeedback.success(p,plan.id,a.position());Lease lease=new Lease(p,a,redirect);LEASES.put(a,lease);a.getPersistentData().putLong("lotm_instigate_immune",RevampSupport.now(p)+320);a.setTarget(redirect);ArcaneGeometry.particles(p,a.getEyePosition(),redirect.getEyePosition(),0xC26B9C);say(p,"instigated",a.getDisplayName(),redirect.getDisplayName());}}
    /**
     * Also requires the player to be dim right now, so stepping into light ends the benefit even
     * before tick reveals.
     */
    public static boolean shadowed(ServerPlayer p){State s=STATES.get(p);return s!=null&&s.shadow>RevampSupport.now(p)&&s.context.valid(p)&&dim(p);}
    /**
     * Watchers within 4 blocks (16 squared) still notice the player, and so does any watcher
     * without line of sight.
     */
    private static boolean concealedFrom(LivingEntity watcher, ServerPlayer p){return shadowed(p)&&watcher.distanceToSqr(p)>16&&watcher.hasLineOfSight(p)&&ArcaneGeometry.ordinaryTarget(p,watcher);}
    /**
     * This does nothing unless shadow is active, so callers may invoke it freely; it also ends the
     * shadow cooldown and resyncs the client.
     */
    private static void reveal(ServerPlayer p,State s){if(s.shadow>0){s.shadow=0;RevampSupport.endCooldown(p,"revamp_demonia_sombra");say(p,"revealed");OccultService.sync(p,false,"");}}
    /**
     * Losing the base module drops all state. The speed modifier gives +15% of base speed only
     * while sprinting without using an item, and the ledge ring is drawn every 10 ticks while
     * sneaking.
     */
    public static void tick(ServerPlayer p){CharacterState c=PlayerService.state(p);if(!RevampModules.acquired(c,"revamp_demonia_assassino")){clear(p);return;}State s=state(p);AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null){speed.removeModifier(SPEED);if(permitted(p,"revamp_demonia_assassino")&&p.isSprinting()&&!p.isUsingItem())speed.addTransientModifier(new AttributeModifier(SPEED,.15,AttributeModifier.Operation.ADD_MULTIPLIED_BASE));}BlockPos ledge;if(p.isShiftKeyDown()&&RevampSupport.now(p)%10==0&&permitted(p,"revamp_demonia_assassino")&&(ledge=support(p))!=null)ArcaneGeometry.ring(p,ledge,.18,0xB1AACB);
        // prep is cleared before complete runs, so any failed check inside complete just lets the
        // cast lapse without being retried.
        if(s.prep!=null){Prep plan=s.prep;if(!permitted(p,plan.id)){cancel(p);return;}if(RevampSupport.now(p)>=plan.until){s.prep=null;CastingFocus.clear(p);complete(p,s,plan);}}
        if(s.armed!=null&&(RevampSupport.now(p)>s.armed.until||!permitted(p,"revamp_demonia_golpe")))s.armed=null;
        // Feather bills 0.5 every 20 ticks and ends at once if payment fails. It caps the fall
        // speed at -0.12 with 2% horizontal damping and opens a 10-tick landing window for fall.
        // Touching ground or fluid, or reaching the end tick, ends it.
        if(s.feather>0){if(RevampSupport.now(p)<s.feather&&!p.onGround()&&!p.isInWater()&&!p.isInLava()&&permitted(p,"revamp_demonia_movimento")){if(RevampSupport.now(p)-s.featherPaid>=20){if(!OccultService.pay(p,.5)){s.feather=0;RevampSupport.endCooldown(p,"revamp_demonia_movimento");}s.featherPaid=RevampSupport.now(p);}if(s.feather>0){Vec3 v=p.getDeltaMovement();if(v.y<-.12){p.setDeltaMovement(v.x*.98,-.12,v.z*.98);p.syncVelocity=true;s.landed=RevampSupport.now(p)+10;}if(RevampSupport.now(p)%5==0)p.level().sendParticles(ParticleTypes.CLOUD,p.getX(),p.getY(),p.getZ(),1,.1,0,.1,0);}}else{s.feather=0;RevampSupport.endCooldown(p,"revamp_demonia_movimento");}}
        // Concealment breaks on timeout, light, sprinting, using an item or moving more than 0.16
        // horizontally per tick, and costs 1 every 20 ticks. After 40 ticks hidden, hostile mobs
        // within 16 blocks that target the player drop it if the player is concealed from them.
        if(s.shadow>0){if(RevampSupport.now(p)>=s.shadow||!permitted(p,"revamp_demonia_sombra")||!dim(p)||p.isSprinting()||p.isUsingItem()||p.getDeltaMovement().horizontalDistance()>.16)reveal(p,s);else{if(RevampSupport.now(p)-s.shadowPaid>=20){if(!OccultService.pay(p,1))reveal(p,s);s.shadowPaid=RevampSupport.now(p);}if(RevampSupport.now(p)-s.shadowSince>=40)for(Mob m:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(16),m->m instanceof Enemy&&m.getTarget()==p&&concealedFrom(m,p)))m.setTarget(null);}}
        // A plausible pair must be watched for 40 ticks before Tension is recorded. After that it
        // is refreshed every tick, and the message and particles fire only for a new pair or after
        // a gap of more than 100 ticks.
        if(RevampModules.acquired(c,"revamp_demonia_desejos")&&permitted(p,"revamp_demonia_desejos")){LivingEntity actor=RevampSupport.looked(p,12);if(actor instanceof Mob a&&a.getTarget()!=null&&plausible(p,a,a.getTarget())){if(!a.getUUID().equals(s.watching)){s.watching=a.getUUID();s.watchSince=RevampSupport.now(p);}if(RevampSupport.now(p)-s.watchSince>=40){boolean changed=s.tension==null||!s.tension.actor.equals(a.getUUID())||!s.tension.victim.equals(a.getTarget().getUUID())||RevampSupport.now(p)-s.tension.at>100;s.tension=new Tension(a.getUUID(),a.getTarget().getUUID(),RevampSupport.now(p));if(changed){say(p,"tension",a.getDisplayName(),a.getTarget().getDisplayName());ArcaneGeometry.particles(p,a.getEyePosition(),a.getTarget().getEyePosition(),0xA57599);OccultService.sync(p,false,"");}}}else s.watching=null;}
        // The values are copied because end removes entries from LEASES during the loop; only
        // leases owned by this player are checked.
        for(Lease lease:List.copyOf(LEASES.values()))if(lease.owner==p&&(RevampSupport.now(p)>=lease.until||!lease.context.valid(p)||!permitted(p,"revamp_demonia_instigar")||!lease.actor.isAlive()||!lease.victim.isAlive()||!RevampSupport.visible(p,lease.actor,16)||!ArcaneGeometry.line(p,lease.actor.getEyePosition(),lease.victim.getEyePosition())))end(lease);
        // The map is shared by all players, so any player's tick drops contacts older than 2
        // ticks, whoever made them.
        CONTACTS.values().removeIf(x->x.at<RevampSupport.now(p)-2);}
    /**
     * The old target comes back only if the mob still targets the lease target; a dead or
     * cross-dimension prior leaves it with no target.
     */
    private static void end(Lease l){LEASES.remove(l.actor);if(l.actor.getTarget()==l.victim)l.actor.setTarget(l.prior!=null&&l.prior.isAlive()&&l.prior.level()==l.actor.level()?l.prior:null);}
    /**
     * Stops hostile mobs from acquiring a player who is concealed from them.
     */
    @SubscribeEvent public static void target(LivingChangeTargetEvent e){if(e.getNewAboutToBeSetTarget() instanceof ServerPlayer p&&e.getEntity() instanceof Mob m&& m instanceof Enemy&&concealedFrom(m,p))e.setCanceled(true);}
    /**
     * Lowest priority lets other handlers cancel first. Any attack breaks preparation and
     * concealment, and consumes the armed state whether it lands or not. An opening needs the
     * attacker behind the target: standing directly behind gives a dot product near -1, under
     * -0.25, while standing in front gives near 1; a mob already targeting the attacker never
     * gives an opening.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void attack(AttackEntityEvent e){if(!(e.getEntity() instanceof ServerPlayer p))return;State s=STATES.get(p);if(s==null)return;if(s.prep!=null){s.prep=null;CastingFocus.clear(p);} reveal(p,s);Armed armed=s.armed;s.armed=null;if(armed==null||armed.until<RevampSupport.now(p)||e.isCanceled()||!(e.getTarget() instanceof LivingEntity target)||!ItemStack.isSameItemSameComponents(armed.hand,p.getMainHandItem())){s.attack=null;return;}Vec3 from=p.position().subtract(target.position()).multiply(1,0,1).normalize(),facing=target.getLookAngle().multiply(1,0,1).normalize();boolean open=from.dot(facing)<-.25&&(!(target instanceof Mob m)||m.getTarget()!=p);s.attack=new Attack(target.getUUID(),RevampSupport.now(p),p.getAttackStrengthScale(0),open,armed.hand);}
    /**
     * Only a direct melee attack from the player counts, never ability damage. The Attack is spent
     * on the first matching event, and the bonus needs the same tick, at least 90% attack charge,
     * the same target and weapon, and melee range. The bonus is +3 against players and +5
     * otherwise, and the source is remembered for the post-damage step.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void incoming(LivingIncomingDamageEvent e){if(!(e.getSource().getEntity() instanceof ServerPlayer p)||e.getSource().getDirectEntity()!=p||!e.getSource().is(DamageTypes.PLAYER_ATTACK)||!PowerDamage.ability().isEmpty())return;State s=STATES.get(p);if(s==null||s.attack==null)return;Attack a=s.attack;s.attack=null;LivingEntity target=e.getEntity();if(s.context.valid(p)&&permitted(p,"revamp_demonia_golpe")&&a.opening&&a.at==RevampSupport.now(p)&&a.strength>=.9&&a.target.equals(target.getUUID())&&weapon(a.hand)&&ItemStack.isSameItemSameComponents(a.hand,p.getMainHandItem())&&MartialPowers.enemy(p,target)&&RevampSupport.visible(p,target,4)&&p.getAttackRangeWith(p.getMainHandItem()).isInRange(p,target.getBoundingBox(),0)){e.setAmount(e.getAmount()+(target instanceof ServerPlayer?3:5));CONTACTS.put(e.getSource(),new Contact(p,target,RevampSupport.now(p)));}}
    /**
     * Hit effects only follow if health was actually lost on the recorded target. A player with
     * state who loses health is revealed and has every pending or sustained effect cancelled.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e){Contact contact=CONTACTS.remove(e.getSource());if(contact!=null&&contact.target==e.getEntity()&&e.getHealthDamage()>0){MartialPowers.disruptGuard(contact.target);SkillFeedback.impact(contact.owner,"revamp_demonia_golpe",contact.target,e.getHealthDamage());contact.owner.level().sendParticles(ParticleTypes.CRIT,contact.target.getX(),contact.target.getY()+1,contact.target.getZ(),8,.15,.2,.15,.01);}if(e.getHealthDamage()>0&&e.getEntity() instanceof ServerPlayer p){State s=STATES.get(p);if(s!=null){reveal(p,s);cancel(p);}}}
    /**
     * Fall distance is reduced by 2, or by 5 within the feather landing window, and never below 0;
     * for example, a 7-block fall in the window counts as 2.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!RevampModules.acquired(PlayerService.state(p),"revamp_demonia_assassino")||!permitted(p,"revamp_demonia_assassino"))return;State s=STATES.get(p);e.setDistance(Math.max(0,e.getDistance()-(s!=null&&s.landed>RevampSupport.now(p)?5:2)));}
    /**
     * Times are remaining ticks, clamped to 0. Tension is reported for 120 ticks, and at most 12
     * other shadowed players visible within 32 blocks are listed.
     */
    public static void snapshot(ServerPlayer p,JsonObject out){JsonObject o=new JsonObject();State s=STATES.get(p);o.addProperty("mode",s==null?0:s.mode);o.addProperty("shadow",s==null?0L:Math.max(0,s.shadow-RevampSupport.now(p)));o.addProperty("feather",s==null?0L:Math.max(0,s.feather-RevampSupport.now(p)));o.addProperty("armed",s!=null&&s.armed!=null);if(s!=null&&s.tension!=null&&RevampSupport.now(p)-s.tension.at<=120){o.addProperty("actor",s.tension.actor.toString());o.addProperty("victim",s.tension.victim.toString());}JsonArray hidden=new JsonArray();for(ServerPlayer q:p.level().players())if(q!=p&&shadowed(q)&&RevampSupport.visible(p,q,32)&&hidden.size()<12)hidden.add(q.getUUID().toString());o.add("hidden",hidden);out.add("covert",o);}
    /**
     * Reports upkeep costs: 1 for concealment, and 0.5 for movement only in mode 3, where it
     * bills.
     */
    public static void describe(ServerPlayer p,String id,JsonObject row){if(id.equals("revamp_demonia_sombra"))row.addProperty("cost",1);if(id.equals("revamp_demonia_movimento")&&state(p).mode==3)row.addProperty("cost",.5);}
    /**
     * Ends preparation, arming, feather and concealment, but leaves leases, contacts and the
     * cached state in place.
     */
    public static void cancel(ServerPlayer p){State s=STATES.get(p);if(s==null)return;if(s.prep!=null){s.prep=null;CastingFocus.clear(p);}s.armed=null;if(s.feather>0){s.feather=0;RevampSupport.endCooldown(p,"revamp_demonia_movimento");}reveal(p,s);}
    /**
     * Unlike cancel, also discards the state, strips the speed modifier, ends this player's leases
     * and drops their pending contacts.
     */
    public static void clear(ServerPlayer p){cancel(p);State s=STATES.remove(p);if(s!=null&&s.shadow>0)RevampSupport.endCooldown(p,"revamp_demonia_sombra");if(s!=null&&s.feather>0)RevampSupport.endCooldown(p,"revamp_demonia_movimento");AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.removeModifier(SPEED);for(Lease lease:List.copyOf(LEASES.values()))if(lease.owner==p)end(lease);CONTACTS.entrySet().removeIf(e->e.getValue().owner==p);}
}
