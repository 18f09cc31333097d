package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Madness abilities; pressure lives in the player's persistent data. */
public final class MadmanPowers {
    public static final String FRENZY = "chained_8_frenesi_voluntario";
    public static final String HEART = "chained_8_coracao_indocil";
    public static final String RUSH = "chained_8_arrancada_febril";
    public static final String STRIKE = "chained_8_golpe_erratico";
    public static final String LAUGH = "chained_8_riso_desconcertante";
    public static final String ANCHOR = "chained_8_ancora_de_autocontrole";
    private static final Set<String> IDS = Set.of(FRENZY, HEART, RUSH, STRIKE, LAUGH, ANCHOR);
    private static final String PRESSURE = "lotm_lunatic_pressure";
    private static final String ANCHOR_EXPIRY = "lotm_control_anchor_until";
    private static final Identifier ATTACK = Identifier.fromNamespaceAndPath("lotm", "lunatic_attack_speed"), JUMP = Identifier.fromNamespaceAndPath("lotm", "lunatic_jump");
    private record Plan(String id, long epoch, long tick, Vec3 start, Vec3 end, BlockPos floor) {}
    private record Distraction(Mob mob, UUID previous, long freezeUntil, long inaccurateUntil, UUID owner) {}
    private static final class State {
        final ServerPlayer p; final long epoch; final ResourceKey<Level> dimension;
        Plan channel; long channelUntil; long frenzyUntil; long strikeUntil, lastAttack, lastHit, lastPressure, blockedUntil, moveStarted;
        int chain; boolean lastHeavy; boolean ownPose; UUID chainTarget; Vec3 moveStart, moveEnd; ItemEntity amulet; long anchorUntil;
        State(ServerPlayer p) { this.p = p; epoch = PlayerService.state(p).epoch(); dimension = p.level().dimension(); lastPressure = now(p); }
    }
    private static final java.util.Map<UUID, State> STATES = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Plan> PREPARED = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Distraction> DISTRACTIONS = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Long> IMMUNE = new java.util.HashMap<>();
    private MadmanPowers() {}
    public static Set<String> implemented() { return IDS; }
    /**
     * All timestamps use overworld game time, so they stay comparable across dimensions.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    private static boolean acquired(ServerPlayer p, String id) { return PlayerService.state(p).availableAbilityIds().contains(id); }
    public static int pressure(ServerPlayer p) { return Math.max(0, Math.min(100, p.getPersistentData().getIntOr(PRESSURE, 0))); }
    public static boolean frenzy(ServerPlayer p) { State s = STATES.get(p.getUUID()); return s != null && s.frenzyUntil > now(p); }
    /**
     * Outside callers may only add 0 to 15 pressure. The private overload also lowers it, and both
     * clamp to 0..100.
     */
    public static void adjustPressure(ServerPlayer p, int delta) { if (delta < 0 || delta > 15) throw new IllegalArgumentException("pressure increment"); pressure(p, delta); }
    private static void pressure(ServerPlayer p, int delta) { p.getPersistentData().putInt(PRESSURE, Math.max(0, Math.min(100, pressure(p) + delta))); }
    private static State state(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Cached state is dropped when the player's epoch or dimension changes. Clearing also ends
        // frenzy modifiers, a forced pose, the anchor and owned distractions.
        if (s != null && (s.epoch != PlayerService.state(p).epoch() || !s.dimension.equals(p.level().dimension()))) { clear(p.getUUID()); s = null; }
        if (s == null) { s = new State(p); STATES.put(p.getUUID(), s); }
        return s;
    }
    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(L10n.component(text)); }
    public static boolean isChanneling(UUID id) { State s = STATES.get(id); return s != null && (s.channel != null || s.moveEnd != null); }
    public static void clear(UUID id) { PREPARED.remove(id); State s = STATES.remove(id); if (s != null) { endFrenzy(s); restorePose(s); if (s.amulet != null && !s.amulet.isRemoved()) releaseAmulet(s.amulet); }
        var it = DISTRACTIONS.entrySet().iterator(); while (it.hasNext()) { var e = it.next(); if (e.getValue().owner().equals(id)) { restoreTarget(e.getValue()); it.remove(); } } }
    /**
     * It stops the channel and rush but keeps frenzy, pressure and the anchor.
     */
    public static void cancel(ServerPlayer p) { PREPARED.remove(p.getUUID()); State s = STATES.get(p.getUUID()); if (s != null) { s.channel = null; s.moveEnd = null; restorePose(s); } }
    public static void option(ServerPlayer p, String option) { if (!option.equals("end_frenzy") || !p.isAlive() || p.isSpectator()) return; State s = STATES.get(p.getUUID());
        if (s != null && s.frenzyUntil > now(p)) { endFrenzy(s); say(p, "Frenesi encerrado conscientemente. Pressão: "+pressure(p)+"/100; recue até sua âncora sem atacar para dissipar."); } }
    public static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        // A null return means success; otherwise the message explains the refusal. Any earlier
        // prepared plan is discarded first.
        if (!IDS.contains(id) || !p.isAlive() || p.isSpectator() || p.isSleeping() || p.isPassenger() || !acquired(p, id) || !WorldService.mayUse(p, p.blockPosition())) return "Técnica indisponível.";
        if (isChanneling(p.getUUID())) return "Termine a técnica atual.";
        State s = state(p); Vec3 end = null; BlockPos floor = null;
        switch (id) {
            case FRENZY -> { if (frenzy(p)) return "Já está em frenesi; use Encerrar frenesi para recuar."; if (pressure(p) >= 60) return "Dissipe pressão abaixo de 60 antes de outro frenesi."; }
            case HEART -> { MobEffectInstance slow = p.getEffect(MobEffects.SLOWNESS); if (!frenzy(p) || slow == null || slow.getAmplifier() > 1) return "Coração indócil rompe apenas Lentidão I/II durante seu frenesi; selos fortes resistem."; }
            case RUSH -> { if (!frenzy(p) || !p.onGround() || p.getForcedPose() != null) return "Comece a arrancada em solo firme durante frenesi, sem outra postura forçada."; end = p.position().add(p.getLookAngle().multiply(1D, 0D, 1D).normalize().scale(4D)); if (!safeRush(p, p.position(), end)) return "O salto baixo e rolamento precisam de quatro blocos físicos livres e piso autorizado."; }
            case LAUGH -> { if (s.blockedUntil <= now(p)) return "Bloqueie um golpe hostil real com escudo antes de rir; a abertura dura quatro segundos."; if (targets(p).isEmpty()) return "Nenhum hostil consciente visível e sem resistência ao controle a até oito blocos."; }
            case ANCHOR -> { if (s.amulet != null && !s.amulet.isRemoved() && s.anchorUntil > now(p)) return "Você já tem uma âncora física ativa."; if (!p.getMainHandItem().is(SequenceNineContent.SELF_CONTROL_AMULET.get())) return "Segure seu amuleto de autocontrole real."; floor = lookedFloor(p, 4D); if (floor == null) return "Observe um chão sólido e autorizado a até quatro blocos."; }
        }
        PREPARED.put(p.getUUID(), new Plan(id, s.epoch, now(p), p.position(), end, floor));
        return null;
    }
    /**
     * Only a plan prepared in this same game tick and player epoch is accepted, so a stale prepare
     * can never be executed later. Heart, laugh and anchor channel for 16 ticks; the others
     * channel for 8.
     */
    public static void execute(ServerPlayer p, String id) { Plan plan = PREPARED.remove(p.getUUID()); if (plan == null || !plan.id().equals(id) || plan.tick() != now(p) || plan.epoch() != PlayerService.state(p).epoch()) return; State s = state(p); s.channel = plan; s.channelUntil = now(p) + (Set.of(HEART, LAUGH, ANCHOR).contains(id) ? 16 : 8); }

    public static void tick(ServerPlayer p) {
        if (IDS.stream().noneMatch(id -> acquired(p, id))) { clear(p.getUUID()); return; }
        State s = state(p); long t = now(p);
        if (!p.isAlive() || p.isSpectator() || !WorldService.mayUse(p, p.blockPosition())) { clear(p.getUUID()); return; }
        // Opening any container menu aborts the channel.
        if (s.channel != null) { Plan plan = s.channel; if (p.containerMenu != p.inventoryMenu) { s.channel = null; say(p, "Preparo interrompido; custo e recarga mantidos."); } else if (t >= s.channelUntil) { s.channel = null; resolve(p, s, plan); } }
        if (s.frenzyUntil != 0 && s.frenzyUntil <= t) endFrenzy(s);
        if (s.amulet != null && (s.amulet.isRemoved() || s.amulet.level() != p.level() || s.anchorUntil <= t || !WorldService.mayUse(p, s.amulet.blockPosition()))) { if (!s.amulet.isRemoved()) releaseAmulet(s.amulet); s.amulet = null; }
        // Pressure is settled once every 20 ticks. Frenzy adds 2. Being within 3 blocks of the
        // anchor with 40 ticks free of attacking or being hit removes 8. Otherwise 200 quiet ticks
        // remove 1.
        if (t - s.lastPressure >= 20) {
            s.lastPressure = t;
            if (s.frenzyUntil > t) pressure(p, 2);
            else if (s.amulet != null && p.distanceToSqr(s.amulet)<=9D && t - s.lastAttack >= 40 && t - s.lastHit >= 40) { pressure(p, -8); }
            else if (t - s.lastAttack >= 200 && t - s.lastHit >= 200) pressure(p, -1);
            // Reaching 80 during frenzy ends it and applies weakness and nausea for 100 ticks
            // each.
            if (pressure(p) >= 80 && s.frenzyUntil > t) { endFrenzy(s); p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100)); p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100)); say(p, "Pressão alta interrompeu o frenesi; recue para recuperar controle."); }
            // Remaining seconds are rounded down; for example, 39 ticks show as 1 s.
            if (pressure(p) > 0 || s.frenzyUntil > t) p.sendOverlayMessage(L10n.component("Pressão "+pressure(p)+"/100" + (s.frenzyUntil > t ? " • Frenesi "+Math.max(0, (s.frenzyUntil-t)/20)+" s" : " • Recue sem atacar")));
        }
        if (s.moveEnd != null) {
            // The rush spans 12 ticks. From halfway on, the player is held in the swimming pose
            // for the low roll.
            double fraction = Math.min(1D, (t - s.moveStarted) / 12D); boolean low = fraction >= .5D;
            Vec3 next = rushPoint(s.moveStart, s.moveEnd, fraction);
            if (low && !s.ownPose) { p.setForcedPose(Pose.SWIMMING); p.setPose(Pose.SWIMMING); s.ownPose = true; }
            // The path is re-swept every tick, so a blocked step or a failed move ends the rush
            // early and restores the pose.
            if (!sweep(p, p.position(), next, low, true) || !PowerMovement.move(p, next)) { s.moveEnd = null; restorePose(s); }
            else if (fraction >= 1D) { s.moveEnd = null; restorePose(s); for (Mob mob : targets(p)) if (p.distanceToSqr(mob) < 6.25D) { Vec3 push=mob.position().subtract(p.position()).multiply(1,0,1).normalize().scale(.3); mob.setDeltaMovement(mob.getDeltaMovement().add(push)); mob.syncVelocity=true; } }
        }
        var it=DISTRACTIONS.entrySet().iterator();
        // While frozen, the mob has no target and no movement. After the freeze its old target is
        // restored, and the entry stays only until the inaccuracy ends.
        while (it.hasNext()) { var row=it.next(); Distraction d=row.getValue(); if (!d.owner().equals(p.getUUID())) continue; if (!d.mob().isAlive() || d.mob().isRemoved() || d.mob().level()!=p.level() || !WorldService.mayUse(p,d.mob().blockPosition()) || t>=d.inaccurateUntil()) { restoreTarget(d); it.remove(); continue; } if (t<d.freezeUntil()) { d.mob().getNavigation().stop(); d.mob().setTarget(null); d.mob().setDeltaMovement(Vec3.ZERO); } else restoreTarget(d); }
        // Expired immunities are pruned every 100 ticks.
        if (t%100==0) IMMUNE.values().removeIf(until -> until<=t);
    }

    private static void resolve(ServerPlayer p, State s, Plan plan) {
        long t=now(p);
        switch (plan.id()) {
            // Frenzy lasts 160 ticks, adding 30% of base attack speed and 20% of base jump
            // strength.
            case FRENZY -> { if (pressure(p)<60) { s.frenzyUntil=t+160; modify(p,Attributes.ATTACK_SPEED,ATTACK,.30D); modify(p,Attributes.JUMP_STRENGTH,JUMP,.20D); say(p,"lotm.journal.frenzy_notice"); } }
            case HEART -> { MobEffectInstance slow=p.getEffect(MobEffects.SLOWNESS); if (s.frenzyUntil>t && slow!=null && slow.getAmplifier()<=1) { p.removeEffect(MobEffects.SLOWNESS); pressure(p,15); say(p,"Restrição leve rompida; +15 pressão. Selos e corrupção permanecem."); } }
            case RUSH -> { if (s.frenzyUntil>t && safeRush(p,p.position(),plan.end())) { s.moveStart=p.position(); s.moveEnd=plan.end(); s.moveStarted=t; pressure(p,5); } }
            case STRIKE -> { s.chain=0; s.chainTarget=null; s.strikeUntil=t+160; say(p,"Alterne três golpes reais por oito segundos: em pé leve, agachado pesado. Repetir estilo reinicia; o terceiro alternado quebra postura."); }
            // This consumes the block window. Each target is disoriented for 20 ticks and turned
            // 90 degrees.
            case LAUGH -> { if (s.blockedUntil>t) { s.blockedUntil=0; for (Mob m : targets(p)) { disorient(p,m,20); m.setYRot(m.getYRot()+90F); p.level().sendParticles(ParticleTypes.NOTE,m.getX(),m.getEyeY(),m.getZ(),2,.2,.1,.2,0); } } }
            // Exactly one amulet is dropped. The held stack shrinks only if the entity actually
            // spawned. The expiry is written onto the entity, so its pickup lock can be restored
            // when it reloads.
            case ANCHOR -> { if (plan.floor()!=null && p.getMainHandItem().is(SequenceNineContent.SELF_CONTROL_AMULET.get()) && validFloor(p,plan.floor())) { Vec3 at=Vec3.atBottomCenterOf(plan.floor().above()).add(0,.15,0); ItemStack actual=p.getMainHandItem().copy(); actual.setCount(1); ItemEntity entity=new ItemEntity(p.level(),at.x,at.y,at.z,actual); entity.setPickUpDelay(600); entity.getPersistentData().putLong(ANCHOR_EXPIRY,t+600); entity.setDeltaMovement(Vec3.ZERO); if (p.level().addFreshEntity(entity)) { p.getMainHandItem().shrink(1); s.amulet=entity; s.anchorUntil=t+600; say(p,"Amuleto fixado por 30 s: permaneça a três blocos, sem atacar ou sofrer dano por dois segundos, para dissipar 8 pressão/s. Ele pode ser destruído; ao terminar volta a ser recolhível."); } } }
        }
    }
    private static void endFrenzy(State s) { s.frenzyUntil=0; AttributeInstance attack=s.p.getAttribute(Attributes.ATTACK_SPEED); if (attack!=null) attack.removeModifier(ATTACK); AttributeInstance jump=s.p.getAttribute(Attributes.JUMP_STRENGTH); if (jump!=null) jump.removeModifier(JUMP); }
    /**
     * The modifier is skipped if already present, so repeated frenzy never stacks it.
     */
    private static void modify(ServerPlayer p, Holder<Attribute> attribute, Identifier id, double amount) { AttributeInstance instance=p.getAttribute(attribute); if (instance!=null&&!instance.hasModifier(id)) instance.addTransientModifier(new AttributeModifier(id,amount,AttributeModifier.Operation.ADD_MULTIPLIED_BASE)); }
    /**
     * The pose is touched only if this class forced it. Standing is restored only where the
     * standing box fits.
     */
    private static void restorePose(State s) { if (!s.ownPose) return; s.ownPose=false; if (s.p.getForcedPose()==Pose.SWIMMING) s.p.setForcedPose(null); if (s.p.getPose()==Pose.SWIMMING && s.p.level().noCollision(s.p, s.p.getDimensions(Pose.STANDING).makeBoundingBox(s.p.position()))) s.p.setPose(Pose.STANDING); }

    /**
     * It runs at lowest priority so it sees the block's final outcome. Only a real hostile mob hit
     * opens the laugh window, for 80 ticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void blocked(LivingShieldBlockEvent event) { if (event.getEntity() instanceof ServerPlayer p && acquired(p,LAUGH) && event.getBlocked() && event.getBlockedDamage()>0F && event.getDamageSource().getEntity() instanceof Mob mob&&hostile(p,mob)) state(p).blockedUntil=now(p)+80; }
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent event) {
        // This runs before the Post handler below advances the chain, so chain 2 means the hit
        // being dealt is the third. It gets +5 only if it lands on the chain target and switches
        // stance from the previous hit.
        if (!PowerDamage.scripted() && event.getSource().getEntity() instanceof ServerPlayer p && event.getSource().getDirectEntity() == p && event.getEntity() instanceof Mob mob && hostile(p,mob)) { State s=STATES.get(p.getUUID()); if (s!=null && s.strikeUntil>now(p) && s.chain==2 && mob.getUUID().equals(s.chainTarget) && s.lastHeavy!=p.isShiftKeyDown()) event.setAmount(event.getAmount()+5F); }
        // A distracted mob's direct melee hit deals nothing and ends the distraction.
        if (event.getSource().getEntity() instanceof Mob mob && event.getSource().getDirectEntity()==mob) { Distraction d=DISTRACTIONS.get(mob.getUUID()); if (d!=null && mob.level() instanceof ServerLevel level && d.inaccurateUntil()>level.getServer().overworld().getGameTime()) { event.setAmount(0F); restoreTarget(d); DISTRACTIONS.remove(mob.getUUID()); } }
    }
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        // Only real health loss interrupts a channel and counts as being hit. During frenzy it
        // also adds 4 pressure.
        if (event.getHealthDamage()<=0F) return; if (event.getEntity() instanceof ServerPlayer p) { State s=STATES.get(p.getUUID()); if (s!=null) { s.channel=null; s.lastHit=now(p); if (s.frenzyUntil>now(p)) pressure(p,4); } }
        if (event.getSource().getEntity() instanceof ServerPlayer actor) { State attacking=STATES.get(actor.getUUID()); if (attacking != null) attacking.lastAttack=now(actor); }
        if (PowerDamage.scripted() || !(event.getSource().getEntity() instanceof ServerPlayer p) || event.getSource().getDirectEntity()!=p) return; State s=STATES.get(p.getUUID()); if (s==null) return; s.lastAttack=now(p);
        // The chain restarts on a new target or when the same stance repeats, and each restart
        // during frenzy costs 3 pressure. The third alternating hit closes the strike window and
        // disorients the mob unless it is still control-immune.
        if (event.getEntity() instanceof Mob mob&&hostile(p,mob)&&s.strikeUntil>now(p)) { boolean heavy=p.isShiftKeyDown(); if (!mob.getUUID().equals(s.chainTarget) || (s.chain>0&&s.lastHeavy==heavy)) { s.chain=0; s.chainTarget=mob.getUUID(); if (s.frenzyUntil>now(p)) pressure(p,3); } s.chain++; s.lastHeavy=heavy; if (s.chain==3) { s.strikeUntil=0; s.chain=0; if (IMMUNE.getOrDefault(mob.getUUID(),0L)<=now(p)) disorient(p,mob,20); } }
    }
    @SubscribeEvent public static void projectile(EntityJoinLevelEvent event) {
        // A reloaded anchor amulet gets its remaining lock back, capped at 600 ticks, or is
        // released if its expiry has passed.
        if (event.getEntity() instanceof ItemEntity item&&event.getLevel() instanceof ServerLevel level) { long until=item.getPersistentData().getLongOr(ANCHOR_EXPIRY,0); if (until>0) { long remaining=until-level.getServer().overworld().getGameTime(); if (remaining<=0) releaseAmulet(item); else item.setPickUpDelay((int)Math.min(600,remaining)); } }
        // A distracted mob's shot is deflected sideways by about 15 degrees.
        if (event.getEntity() instanceof Projectile shot && shot.getOwner() instanceof Mob mob && event.getLevel() instanceof ServerLevel level) { Distraction d=DISTRACTIONS.get(mob.getUUID()); if (d!=null&&d.inaccurateUntil()>level.getServer().overworld().getGameTime()) { shot.setDeltaMovement(shot.getDeltaMovement().yRot(0.2617994F)); shot.syncVelocity=true; restoreTarget(d); DISTRACTIONS.remove(mob.getUUID()); } }
    }
    /**
     * Pressure survives respawn, clamped to 0..100.
     */
    @SubscribeEvent public static void cloned(PlayerEvent.Clone event) { event.getEntity().getPersistentData().putInt(PRESSURE, Math.max(0,Math.min(100,event.getOriginal().getPersistentData().getIntOr(PRESSURE,0)))); }
    private static void releaseAmulet(ItemEntity item) { item.setPickUpDelay(0); item.getPersistentData().remove(ANCHOR_EXPIRY); }
    /**
     * A mob still immune is skipped. Any earlier distraction on it is undone first, so the stored
     * previous target is its real one. The mob freezes for the given ticks, stays inaccurate for
     * 100 ticks and is immune for 120, so for 20 ticks after the distraction ends it cannot be
     * distracted again.
     */
    private static void disorient(ServerPlayer p, Mob mob, long ticks) { long t=now(p); if (IMMUNE.getOrDefault(mob.getUUID(),0L)>t) return; Distraction prior=DISTRACTIONS.remove(mob.getUUID()); if (prior!=null) restoreTarget(prior); DISTRACTIONS.put(mob.getUUID(),new Distraction(mob,mob.getTarget()==null?null:mob.getTarget().getUUID(),t+ticks,t+100,p.getUUID())); IMMUNE.put(mob.getUUID(),t+120); mob.getNavigation().stop(); mob.setTarget(null); }
    /**
     * The old target is restored only if the mob has not picked another and can still attack it.
     */
    private static void restoreTarget(Distraction d) { if (d.previous()!=null&&d.mob().isAlive()&&!d.mob().isRemoved()&&d.mob().getTarget()==null&&d.mob().level() instanceof ServerLevel level&&level.getEntity(d.previous()) instanceof LivingEntity living&&living.isAlive()&&d.mob().canAttack(living)) d.mob().setTarget(living); }
    static long controlImmuneUntil(UUID id) { return IMMUNE.getOrDefault(id,0L); }

    /**
     * Candidates lie in an 8-block box, are visible and not immune, excluding the listed types; at
     * most the nearest two are kept.
     */
    private static List<Mob> targets(ServerPlayer p) { return p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(8),m->hostile(p,m)&&p.hasLineOfSight(m)&&IMMUNE.getOrDefault(m.getUUID(),0L)<=now(p)&&!Set.of("skeleton","stray","bogged","zombie","husk","drowned","wither_skeleton").contains(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath())).stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(2).toList(); }
    private static boolean hostile(ServerPlayer p, Mob m) { return (m instanceof Enemy || WorldService.isEcologyThreat(p,m)) && m.isAlive() && !m.isInvulnerable() && !m.isAlliedTo(p) && Collections.disjoint(m.entityTags(),Set.of("lotm_service_npc","lotm_owned","lotm_summoned","lotm_training")) && !Set.of("minecraft:warden","minecraft:wither","minecraft:ender_dragon").contains(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString()) && WorldService.mayUse(p,m.blockPosition()); }
    /**
     * Only a hit on the top face of a valid floor within range counts.
     */
    private static BlockPos lookedFloor(ServerPlayer p,double range) { Vec3 eye=p.getEyePosition(); BlockHitResult hit=p.level().clip(new ClipContext(eye,eye.add(p.getLookAngle().scale(range)),ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p)); return hit.getType()==HitResult.Type.BLOCK&&hit.getDirection()==Direction.UP&&validFloor(p,hit.getBlockPos())?hit.getBlockPos():null; }
    /**
     * The floor needs a collision shape, with fluid-free air above it.
     */
    private static boolean validFloor(ServerPlayer p,BlockPos at) { return p.level().hasChunkAt(at)&&WorldService.mayUse(p,at)&&WorldService.mayUse(p,at.above())&&!p.level().getBlockState(at).getCollisionShape(p.level(),at).isEmpty()&&p.level().getBlockState(at.above()).isAir()&&p.level().getFluidState(at.above()).isEmpty(); }
    /**
     * During the first half the path arcs upward by sin(2π·fraction)·0.35. At fraction 0.25 that
     * gives +0.35; from 0.5 on it stays flat.
     */
    private static Vec3 rushPoint(Vec3 from,Vec3 to,double fraction) { return from.lerp(to,fraction).add(0,fraction<.5?Math.sin(Math.PI*fraction*2D)*.35:0,0); }
    /**
     * The end may be at most about 4 blocks away, and its low-pose box must stand on authorized
     * support. The path is checked at 41 samples; only the airborne first half may lack support.
     */
    private static boolean safeRush(ServerPlayer p, Vec3 from, Vec3 to) { if (to==null || from.distanceToSqr(to)>16.01D || !space(p,p.getDimensions(Pose.SWIMMING).makeBoundingBox(to),false)) return false; for(int i=0;i<=40;i++){double f=i/40D; AABB box=p.getDimensions(f<.5?Pose.STANDING:Pose.SWIMMING).makeBoundingBox(rushPoint(from,to,f)); if(!space(p,box,f<.5)) return false;} return true; }
    /**
     * The path is sampled every 0.125 blocks; a 0.4-block step takes 4 steps and 5 boxes.
     */
    private static boolean sweep(ServerPlayer p, Vec3 from, Vec3 to, boolean low, boolean air) { int steps=Math.max(1,(int)Math.ceil(from.distanceTo(to)/.125D)); for(int i=0;i<=steps;i++) if(!space(p,p.getDimensions(low?Pose.SWIMMING:Pose.STANDING).makeBoundingBox(from.lerp(to,(double)i/steps)),air)) return false; return true; }
    /**
     * Every block the box touches must be loaded, authorized, inside the world border and free of
     * fluid. Without air, the box needs a supporting block 0.15 below it.
     */
    private static boolean space(ServerPlayer p, AABB box, boolean air) { for(BlockPos at:BlockPos.betweenClosed(BlockPos.containing(box.minX,box.minY,box.minZ),BlockPos.containing(box.maxX,box.maxY,box.maxZ))) if(!p.level().hasChunkAt(at)||!WorldService.mayUse(p,at)||!p.level().getWorldBorder().isWithinBounds(at)||!p.level().getFluidState(at).isEmpty()) return false; if(!p.level().noCollision(p,box)) return false; if(air) return true; Optional<BlockPos> floor=p.level().findSupportingBlock(p,box.move(0,-.15,0)); return floor.isPresent()&&WorldService.mayUse(p,floor.get()); }
}
