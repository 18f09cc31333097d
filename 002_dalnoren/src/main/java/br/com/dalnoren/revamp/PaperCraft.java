/*
 * Runs two paper skills for server players: a summoned paper weapon that also throws cards, and a
 * paper figure the player swaps places with when struck. cast and secondary start or switch
 * actions, and most actions become a pending preparation that tick completes once its time is up.
 * tick also keeps the weapon display beside the player, checks the figure and tracks each flying
 * card. The event handlers apply shield absorption, the swap, weapon strikes and card hits.
 * Everything reads the shared STATES and CARDS maps, and the handlers only fire after register has
 * put the class on the NeoForge bus.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class PaperCraft {
    private static final Identifier REACH=Identifier.fromNamespaceAndPath("lotm","paper_spear_reach");
    /**
     * A pending cast that tick completes once until is reached; floor is set only for the figure
     * skill, and mode records the weapon form chosen when the cast began.
     */
    private record Prep(String id,long until,int mode,BlockPos floor){}
    /**
     * A placed figure: an interaction entity that can be hit, a display that shows it, and the
     * block under it captured as support so tick can end the figure if that block changes.
     */
    private record Figure(Interaction body,Display.ItemDisplay image,BlockPos floor,BlockState support,long until){}
    private static final class State{
        /**
         * mode 0 throws cards, 1 is blade, 2 is spear and 3 is shield; weaponUntil, attack and
         * guard are deadlines compared against RevampSupport.now, and integrity is the weapon's
         * remaining durability.
         */
        final RevampRuntime.Context context; int mode; Prep prep; long weaponUntil,attack,guard;
        float integrity; BlockPos escape; Figure figure; Display.ItemDisplay weapon;
        State(ServerPlayer p){context=RevampRuntime.Context.capture(p);}
    }private static final class Card{final ServerPlayer owner;final Snowball body;final RevampRuntime.Context context;final long until;Vec3 last;double distance;
        Card(ServerPlayer p,Snowball b){owner=p;body=b;context=RevampRuntime.Context.capture(p);until=RevampSupport.now(p)+60;last=b.position();}}
    /**
     * Weak keys let a player's state be dropped once the player object is no longer referenced.
     */
    private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
    /**
     * Keyed by the snowball's UUID so impact can find the card; an entry leaves only through
     * discard.
     */
    private static final Map<UUID,Card> CARDS=new HashMap<>();
    public static Set<String> ids(){return Set.of("revamp_fool_papel","revamp_fool_substituto");}
    public static void register(){NeoForge.EVENT_BUS.register(PaperCraft.class);}
    private static State state(ServerPlayer p){return STATES.computeIfAbsent(p,State::new);}
    private static void say(ServerPlayer p,String key,Object...args){p.sendSystemMessage(Component.translatable("lotm.paper."+key,args));}
    public static boolean busy(ServerPlayer p){State s=STATES.get(p);return s!=null&&s.prep!=null;}
    public static boolean sustained(ServerPlayer p){State s=STATES.get(p);return s!=null&&(s.weapon!=null||s.figure!=null);}
    private static boolean hand(ServerPlayer p){return p.getMainHandItem().isEmpty()||p.getMainHandItem().is(Items.PAPER);}
    /**
     * Players at sequence level 7 or below get all four forms, and everyone else gets card mode
     * only.
     */
    private static int modes(ServerPlayer p){return PlayerService.state(p).currentSequence().level()<=7?4:1;}
    public static ItemStack visual(String mode){ItemStack stack=new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("lotm","paper_"+mode));return stack;}
    private static Display.ItemDisplay image(ServerPlayer p,String mode,Vec3 at,float scale){var d=EntityTypes.ITEM_DISPLAY.create(p.level(),EntitySpawnReason.EVENT); if(d==null)return null;
        // Builds a 4x4 uniform scale matrix in row-major order, so a scale of .6 shrinks the model
        // to 60% on every axis.
        CompoundTag tag=new CompoundTag(); var matrix=new ListTag(); for(float value:new float[]{scale,0,0,0,0,scale,0,0,0,0,scale,0,0,0,0,1}) matrix.add(FloatTag.valueOf(value));
        tag.put("transformation",matrix); d.load(TagValueInput.create(ProblemReporter.DISCARDING,p.registryAccess(),tag)); d.getSlot(0).set(visual(mode)); d.setPos(at);
        // The marker flag lets load drop this display if it was saved with a chunk; null is
        // returned when the level refuses the entity.
        d.getPersistentData().putBoolean("lotm_paper_visual",true); return p.level().addFreshEntity(d)?d:null;}
    /**
     * The invisible 0.5 by 0.7 hitbox that receives attacks meant for the figure, with the same
     * flag as the displays.
     */
    private static Interaction figureBody(ServerPlayer p,Vec3 at){var b=EntityTypes.INTERACTION.create(p.level(),EntitySpawnReason.EVENT); if(b==null)return null;
        CompoundTag tag=new CompoundTag(); tag.putFloat("width",.5f); tag.putFloat("height",.7f); tag.putBoolean("response",true); b.load(TagValueInput.create(ProblemReporter.DISCARDING,p.registryAccess(),tag));
        b.setPos(at); b.getPersistentData().putBoolean("lotm_paper_visual",true); return p.level().addFreshEntity(b)?b:null;}
    public static boolean cast(ServerPlayer p,String id){if(!ids().contains(id))return false; State s=state(p);
        // Casting an active skill again turns it off, and this happens before any cost or
        // availability check.
        if(id.equals("revamp_fool_substituto")&&s.figure!=null){endFigure(s); say(p,"figure_off"); return true;}
        if(id.equals("revamp_fool_papel")&&s.weapon!=null){
            // In shield mode a recast raises the guard for 18 ticks instead of putting the weapon
            // away; without a valid context, a free hand or while channeling, the weapon is
            // dismissed.
            if(s.mode==3&&s.context.valid(p)&&hand(p)&&!PlayerService.channeling(p)){s.guard=RevampSupport.now(p)+18; say(p,"guard");}
            else {endWeapon(p,s); say(p,"weapon_off");}
            return true;}
        // The recovery time written by substitute blocks new casts until it passes.
        if(!ArcaneGeometry.canCast(p,id)||!s.context.valid(p)||p.getPersistentData().getLongOr("lotm_paper_recovery",0)>RevampSupport.now(p)){say(p,"unavailable");return true;}
        if(id.equals("revamp_fool_substituto")){
            // Sneaking only marks the escape floor within 6 blocks, and the message shows the
            // standing block, one above the floor.
            if(p.isShiftKeyDown()){BlockPos floor=ArcaneGeometry.floor(p,6); if(floor==null||!RevampSupport.safe(p,Vec3.atBottomCenterOf(floor.above()))){say(p,"escape");return true;}
                s.escape=floor; say(p,"escape_mark",floor.getX(),floor.getY()+1,floor.getZ()); return true;}
            if(s.escape==null||!escape(p,s.escape)||ArcaneGeometry.count(p,Items.PAPER)<1){say(p,"escape");return true;}
            // Paper is checked here but taken only when tick completes the figure 12 ticks later.
            s.prep=new Prep(id,RevampSupport.now(p)+12,0,s.escape); SkillFeedback.begin(p,id,12); return true;}
        if(!hand(p)||ArcaneGeometry.count(p,Items.PAPER)<1||p.isInWater()){say(p,"paper_hand");return true;}
        // floorMod brings a stored mode back into range when the allowed forms shrink; with mode 2
        // and one allowed form it becomes 0. Each owner may have at most four cards in flight.
        s.mode=Math.floorMod(s.mode,modes(p)); if(s.mode==0){if(CARDS.values().stream().filter(c->c.owner==p).count()>=4){say(p,"cards_full");return true;}
            // Card mode spends its cost and a sheet of paper at once instead of going through a
            // preparation.
            if(!ArcaneGeometry.charge(p,id,RevampModules.referenceCost(8,1))) return true;
            var card=new Snowball(p.level(),p,visual("card")); card.getPersistentData().putBoolean("lotm_paper_card",true); var aim=p.getLookAngle();
            // Paper is taken only after the level accepts the snowball, so a refused spawn
            // consumes no paper, although the charge above has already been made.
            card.shoot(aim.x,aim.y,aim.z,1.3f,0); if(!p.level().addFreshEntity(card))return true; ArcaneGeometry.take(p,Items.PAPER,1);
            CARDS.put(card.getUUID(),new Card(p,card)); SkillFeedback.success(p,id,card.position()); return true;}
        // Weapon forms wait 12 ticks; the mode is stored in the preparation because secondary may
        // change s.mode in the meantime.
        s.prep=new Prep(id,RevampSupport.now(p)+12,s.mode,null); SkillFeedback.begin(p,id,12); return true;}
    // The marked floor must be near, safe, unoccupied and reachable by teleport.
    private static boolean escape(ServerPlayer p,BlockPos at){return p.distanceToSqr(Vec3.atBottomCenterOf(at.above()))<=36
        &&ArcaneGeometry.floor(p,at)&&RevampSupport.safe(p,Vec3.atBottomCenterOf(at.above()))
        &&p.level().getEntities(p,EntityDimensions.fixed(.6f,1.8f).makeBoundingBox(Vec3.atBottomCenterOf(at.above())),e->e instanceof LivingEntity).isEmpty()
        &&!RevampLaw.teleportBlocked(p,p.position())&&!RevampLaw.teleportBlocked(p,Vec3.atBottomCenterOf(at.above()));}
    /**
     * Releasing the figure skill also forgets the marked escape floor, so a new mark is needed
     * before the next figure.
     */
    public static void secondary(ServerPlayer p,String id){if(!ids().contains(id))return; State s=state(p);
        if(id.equals("revamp_fool_substituto")){s.escape=null; endFigure(s); say(p,"figure_off"); return;}
        if(p.isShiftKeyDown()){endWeapon(p,s); say(p,"weapon_off"); return;}
        // Stepping from shield (3) wraps to 0, which ends a visible weapon because card mode has
        // no held form; other steps swap the model and give reach only to the spear.
        s.mode=(s.mode+1)%modes(p); if(s.weapon!=null){if(s.mode==0)endWeapon(p,s); else {s.weapon.getSlot(0).set(visual(form(s.mode))); reach(p,s.mode==2);}}
        say(p,"mode",Component.translatable("lotm.paper.form."+s.mode));}
    private static String form(int n){return n==1?"blade":n==2?"spear":"shield";}
    /**
     * Removing the modifier before adding it keeps repeated calls from stacking; the spear gets
     * +1.5 interaction range.
     */
    private static void reach(ServerPlayer p,boolean on){var a=p.getAttribute(Attributes.ENTITY_INTERACTION_RANGE); if(a!=null){a.removeModifier(REACH); if(on)a.addTransientModifier(new AttributeModifier(REACH,1.5,AttributeModifier.Operation.ADD_VALUE));}}
    /**
     * Shield mode only: each call extends the guard 18 ticks from now, and release drops it at
     * once.
     */
    public static void hold(ServerPlayer p){State s=STATES.get(p); if(s!=null&&s.weapon!=null&&s.mode==3)s.guard=RevampSupport.now(p)+18;}
    public static void release(ServerPlayer p){State s=STATES.get(p); if(s!=null)s.guard=0;}

    public static void tick(ServerPlayer p){State s=STATES.get(p);
        // Losing the context or the skill wipes all paper state, weapon, figure and cards.
        if(s!=null){if(!s.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_fool_papel")){clear(p);return;}
            // Law or transfer blocks and an active silence cancel the preparation before it can
            // complete.
            if(s.prep!=null){Prep prep=s.prep;if(RevampLaw.blocks(p,prep.id)||RevampTransfers.blocked(p,prep.id)
                    ||p.getPersistentData().getLongOr("lotm_spell_silence_until",0)>RevampSupport.now(p)){cancel(p);return;}
                // The preparation is cleared before the checks below, so a failed completion
                // leaves nothing pending.
                if(RevampSupport.now(p)>=prep.until){s.prep=null; CastingFocus.clear(p);
                    if(ArcaneGeometry.count(p,Items.PAPER)<1||p.isInWater()){say(p,"changed");return;}
                    if(prep.id.equals("revamp_fool_substituto")){if(!escape(p,prep.floor)){say(p,"changed");return;}
                        var at=Vec3.atBottomCenterOf(prep.floor.above()); var body=figureBody(p,at); var visual=image(p,"doll",at.add(0,.35,0),.6f);
                        // If only one of the two entities spawned, it is removed so no orphan
                        // stays behind.
                        if(body==null||visual==null){if(body!=null)body.discard(); if(visual!=null)visual.discard(); return;}
                        if(!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost())){body.discard(); visual.discard(); return;}
                        // The support block is captured now so tick can compare it later; the
                        // figure lasts 600 ticks.
                        ArcaneGeometry.take(p,Items.PAPER,1); s.figure=new Figure(body,visual,prep.floor,p.level().getBlockState(prep.floor),RevampSupport.now(p)+600);
                        say(p,"figure_on"); SkillFeedback.success(p,prep.id,at);}
                    else {if(!hand(p)||prep.mode>=modes(p))return; var visual=image(p,form(prep.mode),p.position().add(0,1,0),.7f); if(visual==null)return;
                        if(!ArcaneGeometry.charge(p,"revamp_fool_papel",RevampModules.referenceCost(8,3))){visual.discard();return;}
                        ArcaneGeometry.take(p,Items.PAPER,1); var state=PlayerService.state(p); state.extendCooldown("revamp_fool_papel",RevampSupport.now(p)+120); PlayerService.save(p,state);
                        // A new weapon lasts 200 ticks with 8 integrity, and the skill's cooldown
                        // is pushed 120 ticks ahead.
                        s.weapon=visual; s.mode=prep.mode; s.weaponUntil=RevampSupport.now(p)+200; s.integrity=8; s.guard=0; reach(p,s.mode==2);
                        say(p,"weapon_on"); SkillFeedback.success(p,"revamp_fool_papel",p.getEyePosition());}}}
            // Expiry, broken integrity, water, an occupied hand or a rule block each end the
            // weapon.
            if(s.weapon!=null){if(RevampSupport.now(p)>=s.weaponUntil||s.integrity<=0||p.isInWater()||!hand(p)||RevampLaw.blocks(p,"revamp_fool_papel")||RevampTransfers.blocked(p,"revamp_fool_papel")){endWeapon(p,s);}
                else {Vec3 forward=p.getLookAngle().multiply(1,0,1).normalize(); Vec3 side=new Vec3(forward.z,0,-forward.x);
                    s.weapon.setPos(p.getEyePosition().add(forward.scale(.5)).add(side.scale(.35)).add(0,-.45,0)); s.weapon.setYRot(p.getYRot());}}
            // The figure ends once it is dead, has recorded any attacker, expires, its chunk is
            // unloaded, its support block changes, fluid fills the space above, or escape no
            // longer passes.
            if(s.figure!=null){var f=s.figure; if(!f.body.isAlive()||f.body.getLastAttacker()!=null||RevampSupport.now(p)>=f.until||!p.level().hasChunkAt(f.floor)
                    ||!p.level().getBlockState(f.floor).equals(f.support)||!p.level().getFluidState(f.floor.above()).isEmpty()||!escape(p,f.floor)){endFigure(s); say(p,"figure_off");}}}
        // Iterates a copy because discard removes entries from CARDS.
        for(var c:List.copyOf(CARDS.values())){if(c.owner!=p)continue;var to=c.body.position();
            if(!c.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),"revamp_fool_papel")||!c.body.isAlive()||RevampSupport.now(p)>=c.until||c.body.isInWater()
                    ||c.distance+c.last.distanceTo(to)>18||!ArcaneGeometry.allowed(p,c.last,to))discard(c);else {c.distance+=c.last.distanceTo(to); c.last=to;}}}
    /**
     * Counts only direct melee and projectile sources, and only those that do not bypass
     * invulnerability.
     */
    public static boolean physical(DamageSource s){return !s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)&&(s.is(DamageTypes.PLAYER_ATTACK)||s.is(DamageTypes.MOB_ATTACK)||s.is(DamageTypes.ARROW)||s.is(DamageTypes.TRIDENT)||s.is(DamageTypes.MOB_PROJECTILE)||s.is(DamageTypes.THROWN));}
    // The shield only absorbs hits coming from roughly in front of the player.
    @SubscribeEvent(priority=EventPriority.HIGH) public static void shield(LivingIncomingDamageEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!physical(e.getSource())||e.getAmount()<=0)return; State s=STATES.get(p);
        if(s==null||s.weapon==null||s.mode!=3||s.guard<=RevampSupport.now(p)||s.integrity<=0||p.getPersistentData().getLongOr("lotm_paper_recovery",0)>RevampSupport.now(p))return;
        // The dot product must be at least 0.4, roughly within 66 degrees of the view direction;
        // sources without a position are never blocked.
        Vec3 from=e.getSource().getSourcePosition(); if(from==null||p.getLookAngle().dot(from.subtract(p.getEyePosition()).normalize())<.4)return;
        // Absorbs 65% of the hit, capped at 4 and at the remaining integrity: a hit of 10 with
        // integrity 8 absorbs 4, deals 6 and leaves integrity 4.
        float absorbed=Math.min(s.integrity,Math.min(4,e.getAmount()*.65f)); s.integrity-=absorbed; e.setAmount(e.getAmount()-absorbed); if(s.integrity<=0)endWeapon(p,s);}
    /**
     * At LOW priority this runs after the HIGH shield handler, so it sees the amount the shield
     * already reduced.
     */
    @SubscribeEvent(priority=EventPriority.LOW) public static void substitute(LivingIncomingDamageEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!physical(e.getSource())||e.getAmount()<=0)return; State s=STATES.get(p);
        if(s==null||s.figure==null||p.getPersistentData().getLongOr("lotm_paper_recovery",0)>RevampSupport.now(p))return;
        // Hits from living attackers that are not ordinary targets, or are bosses, never trigger
        // the swap.
        if(e.getSource().getEntity() instanceof LivingEntity l&&(!ArcaneGeometry.ordinaryTarget(p,l)||SkillTargets.boss(l)))return; var f=s.figure;
        if(!s.context.valid(p)||!escape(p,f.floor))return; var to=Vec3.atBottomCenterOf(f.floor.above()); var origin=p.position();
        // The figure is spent only once the teleport succeeds, so a failed teleport leaves it in
        // place.
        if(!p.teleportTo(p.level(),to.x,to.y,to.z,Set.of(),p.getYRot(),p.getXRot(),false))return; endFigure(s);
        var state=PlayerService.state(p); state.extendCooldown("revamp_fool_substituto",RevampSupport.now(p)+400); PlayerService.save(p,state);
        // The swap starts a 20 tick recovery that blocks casts, shield and another swap, and it
        // removes 8 damage: a hit of 12 becomes 4, and a hit of 5 becomes 0.
        p.getPersistentData().putLong("lotm_paper_recovery",RevampSupport.now(p)+20); p.setDeltaMovement(Vec3.ZERO); p.fallDistance=0; e.setAmount(Math.max(0,e.getAmount()-8));
        p.level().sendParticles(ParticleTypes.POOF,origin.x,origin.y+1,origin.z,12,.25,.45,.25,.02); say(p,"substituted");}
    @SubscribeEvent public static void hit(AttackEntityEvent e){if(!(e.getEntity() instanceof ServerPlayer p))return;
        // Any player within 4 blocks who may use that block can break any player's figure by
        // hitting it, and that attack is cancelled.
        for(var entry:List.copyOf(STATES.entrySet())){var f=entry.getValue().figure; if(f!=null&&f.body==e.getTarget()&&p.distanceToSqr(f.body)<=16
                &&WorldService.mayUse(p,f.body.blockPosition())){endFigure(entry.getValue()); e.setCanceled(true); return;}}
        // With a weapon out, the normal attack is always cancelled, even when the paper strike
        // below does not happen.
        State s=STATES.get(p); if(s==null||s.weapon==null)return; e.setCanceled(true);
        // The shield cannot strike; the spear reaches 4.5 blocks and the blade 3.
        if(s.mode==3||RevampSupport.now(p)<s.attack||!hand(p)||!(e.getTarget() instanceof LivingEntity target)||!ArcaneGeometry.enemy(p,target,s.mode==2?4.5:3))return;
        // The spear waits 24 ticks between strikes and the blade 18, and it deals 5 damage to the
        // blade's 4.5.
        s.attack=RevampSupport.now(p)+(s.mode==2?24:18); float hp=target.getHealth();
        target.hurtServer(p.level(),p.level().damageSources().playerAttack(p),s.mode==2?5:4.5f);
        // Integrity drops by 2 only when health actually fell, so a fresh weapon breaks after four
        // landed strikes if nothing else wore it down.
        if(hp>target.getHealth()){s.integrity-=2; SkillFeedback.impact(p,"revamp_fool_papel",target,hp-target.getHealth());}
        p.swing(InteractionHand.MAIN_HAND,SwingAnimation.DEFAULT,true); if(s.integrity<=0)endWeapon(p,s);}
    /**
     * HIGHEST priority and cancelling stop the snowball's own impact, and the card is discarded
     * whether or not it deals damage.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void impact(ProjectileImpactEvent e){var c=CARDS.get(e.getEntity().getUUID());if(c==null)return;
        e.setCanceled(true); var hit=e.getRayTraceResult(); boolean ok=c.context.valid(c.owner)&&ArcaneGeometry.allowed(c.owner,c.last,hit.getLocation())
                &&c.distance+c.last.distanceTo(hit.getLocation())<=18; discard(c);
        if(!ok||!(hit instanceof EntityHitResult body)||!(body.getEntity() instanceof LivingEntity target)||!ArcaneGeometry.enemy(c.owner,target,20))return;
        // Damage counts as thrown by the card with the owner as its cause.
        float hp=target.getHealth(); target.hurtServer(c.owner.level(),c.owner.level().damageSources().thrown(c.body,c.owner),4);
        if(hp>target.getHealth())SkillFeedback.impact(c.owner,"revamp_fool_papel",target,hp-target.getHealth());}
    private static void discard(Card c){CARDS.remove(c.body.getUUID()); c.body.discard();}
    /**
     * Also zeroes integrity and guard and removes the spear reach, so it can run when no weapon is
     * present.
     */
    private static void endWeapon(ServerPlayer p,State s){if(s.weapon!=null)s.weapon.discard(); s.weapon=null;s.integrity=0;s.guard=0;reach(p,false);}
    private static void endFigure(State s){if(s.figure!=null){s.figure.body.discard();s.figure.image.discard();s.figure=null;}}
    /**
     * Any health loss interrupts a pending cast and drops the guard.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e){if(e.getHealthDamage()>0&&e.getEntity() instanceof ServerPlayer p)cancel(p);}
    // Paper visuals and cards are transient; drop any that were saved with a chunk.
    @SubscribeEvent public static void load(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&(e.getEntity().getPersistentData().getBooleanOr("lotm_paper_visual",false)||e.getEntity().getPersistentData().getBooleanOr("lotm_paper_card",false)))e.setCanceled(true);}
    /**
     * Clears focus only when a preparation was pending, but always drops the guard.
     */
    public static void cancel(ServerPlayer p){State s=STATES.get(p);if(s!=null&&s.prep!=null){s.prep=null;CastingFocus.clear(p);}release(p);}
    /**
     * Removes the state entirely and resets reach even when no state existed, then discards every
     * card the player owns.
     */
    public static void clear(ServerPlayer p){cancel(p);State s=STATES.remove(p);if(s!=null){endWeapon(p,s);endFigure(s);}reach(p,false);for(var c:List.copyOf(CARDS.values()))if(c.owner==p)discard(c);}
    public static void describe(ServerPlayer p,String id,JsonObject row){if(id.equals("revamp_fool_substituto")){row.addProperty("cooldownTicks",400);return;}
        // Reports the card cost and 16 tick cooldown in mode 0, otherwise the weapon cost and 120
        // tick cooldown; a player with no state is reported as mode 0.
        if(!id.equals("revamp_fool_papel"))return;State s=STATES.get(p);int mode=s==null?0:s.mode;row.addProperty("cost",RevampModules.referenceCost(8,mode==0?1:3));row.addProperty("cooldownTicks",mode==0?16:120);}
    /**
     * Writes nothing when the player has no state, otherwise adds a "paper" object with guard
     * shown as whether it is still running.
     */
    public static void snapshot(ServerPlayer p,JsonObject out){State s=STATES.get(p); if(s==null)return; var d=new JsonObject();
        d.addProperty("mode",s.mode);d.addProperty("weapon",s.weapon!=null);d.addProperty("integrity",s.integrity);
        d.addProperty("guard",s.guard>RevampSupport.now(p));d.addProperty("substitute",s.figure!=null);
        d.addProperty("substituteTicks",s.figure==null?0:Math.max(0,s.figure.until-RevampSupport.now(p))); out.add("paper",d);}
    /**
     * Builds a list of the player's card snowballs at call time.
     */
    public static List<Snowball> cards(ServerPlayer p){return CARDS.values().stream().filter(c->c.owner==p).map(c->c.body).toList();}
    private PaperCraft(){}
}
