/*
 * Runs a set of fortune skills for server players. Every fifth tick, tick() records projectiles
 * aimed at the player in a small per-player queue. Later it settles each threat and may add one
 * "lotm_fortune" point, but only if the player survived it with the reserve flag on. cast()
 * handles the instant skills itself; STORM becomes a 16-tick preparation that tick() later fires.
 * Event handlers bend arrows toward a stored bow preview and adjust damage for the opening,
 * reading and parry effects. Per-player State sits in a weak map and is rebuilt whenever its
 * captured context stops matching the player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Sorte com limite real: observa ameacas e ganha luck apenas depois de sobreviver a elas com a reserva ativa.
 */
public final class FortuneInsight {
    public static final String
        OMEN = "revamp_wheel_pressagios",
        READ = "revamp_wheel_leitura",
        CALCULATE = "revamp_wheel_calculo",
        RESPONSE = "revamp_wheel_resposta",
        DIVINE = "revamp_wheel_divinacao",
        OPENING = "revamp_wheel_aproveitar",
        WARNING = "revamp_wheel_alerta",
        STORM = "revamp_wheel_tempestade",
        RESERVE = "revamp_wheel_reserva";
    /**
     * Every skill id this class accepts; cast() returns false for anything outside this set.
     */
    private static final Set<String> IDS = Set.of(OMEN, READ, CALCULATE, RESPONSE, DIVINE, OPENING, WARNING, STORM, RESERVE);
    /**
     * Persistent-data keys: the containment toggle, a comma-separated list of owner UUIDs already
     * credited, and the tick before which no new credit is granted.
     */
    private static final String CONTAIN = "lotm_fortune_containment", HISTORY = "lotm_fortune_survived_sources", CREDIT = "lotm_fortune_credit_after";
    /**
     * actor holds the projectile's UUID and source holds its owner's UUID. origin and health are
     * the player's position and health when the threat was seen, and settle() compares against
     * both. deadline is 40 ticks after observation.
     */
    private record Threat(UUID actor, UUID source, Vec3 at, Vec3 origin, long observed, long deadline, float health) {}
    /**
     * aim is the look direction captured at cast time, so STORM fires where the player was facing
     * when it began.
     */
    private record Prep(String skill, Vec3 aim, long finish, RevampRuntime.Context context) {}
    /**
     * Holds tick deadlines for the alert cooldown, the opening window, the strike boost and the
     * parry window. guard is the look direction when parrying began, and preview/previewAt are the
     * last bow aim and when it was taken.
     */
    private static final class State {
        final RevampRuntime.Context context;
        final Deque<Threat> threats = new ArrayDeque<>();
        Prep prep; long alert; long opening; long boost; long parry; long previewAt; Vec3 guard; Vec3 preview;
        State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); }
    }
    /**
     * Weak keys let a discarded player object drop out of the map; clear() also removes entries
     * explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    public static Set<String> ids() { return IDS; }
    public static void register() { NeoForge.EVENT_BUS.register(FortuneInsight.class); }
    /**
     * A stale context causes a fresh State, which drops any threats, preparation and windows from
     * the old one.
     */
    private static State state(ServerPlayer p) { var s = STATES.get(p); if (s == null || !s.context.valid(p)) { s = new State(p); STATES.put(p, s); } return s; }
    private static boolean has(ServerPlayer p, String id) { return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id); }
    /**
     * Adds law, transfer, sleep and spell-silence checks on top of has(). Silence applies while
     * its stored tick is still ahead of now.
     */
    private static boolean permitted(ServerPlayer p, String id) { return has(p, id) && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id) && !p.isSleeping() && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.fate." + key, args)); }
    public static boolean contained(ServerPlayer p) { return has(p, RESERVE) && p.getPersistentData().getBooleanOr(CONTAIN, false); }
    /** Uma coincidencia grava uma janela curta de oportunidade. */
    public static void coincidence(ServerPlayer p) { if (has(p, OPENING)) { state(p).opening = RevampSupport.now(p) + 40; say(p, "opening"); } }
    /**
     * Spending luck discards pending threats so they cannot also earn credit.
     */
    public static void usedLuck(ServerPlayer p) { var s = STATES.get(p); if (s != null) s.threats.clear(); }
    public static boolean busy(ServerPlayer p) { var s = STATES.get(p); return s != null && s.prep != null; }
    public static boolean sustained(ServerPlayer p) { return busy(p) || contained(p); }
    /**
     * Returns false only for foreign ids; true means the id was handled, even if nothing happened.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) return false;
        // These skills act passively through tick() and the event handlers, so casting them does
        // nothing.
        if (Set.of(OMEN, CALCULATE, READ, WARNING).contains(id)) return true;
        if (!ArcaneGeometry.canCast(p, id)) { RevampSupport.tell(p, "unavailable"); return true; }
        State s = state(p);
        if (id.equals(RESERVE)) {
            // Releasing the reserve is free, while engaging it costs the skill's price; both clear
            // pending threats.
            if (contained(p)) { p.getPersistentData().remove(CONTAIN); s.threats.clear(); say(p, "released"); return true; }
            if (pay(p, id)) { p.getPersistentData().putBoolean(CONTAIN, true); s.threats.clear(); say(p, "contained"); }
            return true;
        }
        if (id.equals(DIVINE)) {
            if (!p.isShiftKeyDown()) { Divination.open(p, id); return true; }
            // Shift-cast hides the player from divination for 400 ticks; a plain cast opens the
            // divination screen instead.
            if (pay(p, id)) { p.getPersistentData().putLong("lotm_anti_divination_until", RevampSupport.now(p) + 400L); say(p, "veil"); }
            return true;
        }
        if (id.equals(RESPONSE)) {
            if (p.isShiftKeyDown()) {
                if (!weapon(p)) { say(p, "weapon"); return true; }
                // Opens a 10-tick parry window. The saved guard direction decides in incoming()
                // which attackers it covers.
                if (pay(p, id)) { s.parry = RevampSupport.now(p) + 10; s.guard = p.getLookAngle(); say(p, "parry"); }
                return true;
            }
            step(p, id);
            return true;
        }
        if (id.equals(OPENING)) {
            // The window comes only from coincidence(), which sets it 40 ticks ahead.
            if (s.opening <= RevampSupport.now(p)) { say(p, "no_opening"); return true; }
            // The opening is spent only if the dash actually happened.
            if (p.isShiftKeyDown()) { if (step(p, id)) s.opening = 0L; return true; }
            // Checking for a weapon before paying means the cost is not charged when none is held.
            if (weapon(p) && pay(p, id)) { s.opening = 0L; s.boost = RevampSupport.now(p) + 40L; say(p, "strike"); return true; }
            if (!weapon(p)) say(p, "weapon");
            return true;
        }
        // Reached only by STORM, and only one preparation may run at a time.
        if (s.prep != null) { say(p, "preparing"); return true; }
        // The cost is charged when the preparation completes in tick(), not here.
        s.prep = new Prep(id, p.getLookAngle(), RevampSupport.now(p) + 16L, RevampRuntime.Context.capture(p));
        CastingFocus.begin(p, 16, .35); SkillFeedback.begin(p, id, 16);
        return true;
    }
    /**
     * Succeeds only if the charge succeeds and the player is still usable afterwards.
     */
    private static boolean pay(ServerPlayer p, String id) { return ArcaneGeometry.charge(p, id, RevampModules.get(id).cost()) && RevampSupport.usable(p); }
    private static boolean weapon(ServerPlayer p) { ItemStack i = p.getMainHandItem(); return !i.isEmpty() && i.isDamageableItem() && i.getMaxDamage() > 0; }
    /**
     * Dashes 3 blocks horizontally. It samples 12 points, each 0.25 blocks apart, for safety and
     * collision, and pays only after the whole path is clear.
     */
    static boolean step(ServerPlayer p, String id) {
        Vec3 direction = p.getLookAngle().multiply(1, 0, 1).normalize();
        // Looking straight up or down leaves no horizontal component, so normalize() yields a zero
        // vector and the dash is refused without cost.
        if (direction.lengthSqr() < .5) return false;
        Vec3 to = p.position().add(direction.scale(3));
        for (int n = 1; n <= 12; n++) {
            Vec3 at = p.position().lerp(to, n / 12.0);
            if (!RevampSupport.safe(p, at) || !p.level().noCollision(p, p.getBoundingBox().move(at.subtract(p.position())))) { say(p, "blocked"); return false; }
        }
        if (!pay(p, id)) return false;
        Vec3 from = p.position(); p.teleportTo(p.level(), to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot(), false);
        ArcaneGeometry.particles(p, from.add(0,.2,0), p.position().add(0,.2,0), 0xCCBE93); SkillFeedback.success(p, id, p.position()); return true;
    }
    /**
     * Shows the dust only to player p, and only where the chunk is loaded and the world permits
     * use.
     */
    private static void marker(ServerPlayer p, Vec3 at, int color) { if (p.level().hasChunkAt(BlockPos.containing(at)) && WorldService.mayUse(p, BlockPos.containing(at))) p.level().sendParticles(p, new DustParticleOptions(color, .7f), false, false, at.x, at.y, at.z, 8, .15, .15, .15, 0.0); }
    /**
     * Ignores projectiles that are slow (squared speed under 0.02), ownerless, self-owned or
     * friendly, and those whose owners are summoned, owned, training or infection-bound. It then
     * projects 12 ticks of current velocity in a straight line with no gravity. The result counts
     * only if that line crosses the player's box grown by 0.25 with no block in between.
     */
    static boolean threatening(ServerPlayer p, Projectile e) {
        if (!e.isAlive() || e.getDeltaMovement().lengthSqr() < 0.02 || !(e.getOwner() instanceof LivingEntity actor) || actor == p || !MartialPowers.enemy(p, actor) || e.getPersistentData().contains("lotm_disaster_owner") || actor.entityTags().stream().anyMatch(Set.of("lotm_summoned", "lotm_owned", "lotm_training")::contains) || actor.getPersistentData().contains("lotm_infection_bound")) return false;
        Vec3 from = e.position(), to = from.add(e.getDeltaMovement().scale(12));
        var crossed = p.getBoundingBox().inflate(.25).clip(from, to);
        return crossed.isPresent() && p.level().clip(new ClipContext(from, crossed.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).getType() == HitResult.Type.MISS;
    }
    private static void observe(ServerPlayer p, State s) {
        if (!has(p, OMEN)) return;
        // Scans a 16-block radius around the player.
        for (Projectile e : p.level().getEntitiesOfClass(Projectile.class, p.getBoundingBox().inflate(16), shot -> threatening(p, shot))) {
            // Deduplicates by projectile UUID, so one projectile is tracked only once while it
            // stays queued.
            if (s.threats.stream().anyMatch(t -> t.actor.equals(e.getUUID()))) continue;
            LivingEntity owner = (LivingEntity) e.getOwner();
            if (!WorldService.mayUse(p, e.blockPosition())) continue;
            // Caps the queue at three; the oldest threat is dropped first.
            if (s.threats.size() == 3) s.threats.removeFirst();
            var t = new Threat(e.getUUID(), owner.getUUID(), e.position(), p.position(), RevampSupport.now(p), RevampSupport.now(p) + 40, p.getHealth());
            s.threats.addLast(t);
            // The chat alert is limited to once per 60 ticks, although warn() still runs for each
            // new threat.
            if (RevampSupport.now(p) >= s.alert) {
                s.alert = RevampSupport.now(p) + 60; marker(p, e.position(), 0xE1B973);
                say(p, "incoming", Math.round(e.getX()), Math.round(e.getY()), Math.round(e.getZ()));
            }
            warn(p, e.position());
        }
    }
    /**
     * The owner must still be alive, hostile and within 48 blocks, compared as squared distance.
     */
    private static boolean valid(ServerPlayer p, Threat t) { return p.level().getEntity(t.source) instanceof LivingEntity actor && actor.isAlive() && MartialPowers.enemy(p, actor) && p.distanceToSqr(actor) < 48 * 48.0; }
    /**
     * Each expired threat is removed whether or not it pays out. Credit needs all of these:
     * reserve on, owner still valid, health no lower than at sighting, at least 1 block moved, the
     * 600-tick credit cooldown over, and fewer than 3 points.
     */
    private static void settle(ServerPlayer p, State s) {
        for (var iterator = s.threats.iterator(); iterator.hasNext();) {
            var threat = iterator.next();
            if (RevampSupport.now(p) < threat.deadline) continue;
            iterator.remove();
            if (!contained(p) || !valid(p, threat) || p.getHealth() < threat.health || p.position().distanceToSqr(threat.origin) < 1.0 || RevampSupport.now(p) < p.getPersistentData().getLongOr(CREDIT, 0L) || p.getPersistentData().getIntOr("lotm_fortune", 0) >= 3) continue;
            // A projectile still on course means the danger has not passed; the threat is already
            // removed, so it is simply lost.
            if (p.level().getEntity(threat.actor) instanceof Projectile shot && threatening(p, shot)) continue;
            // Splitting an empty string yields one empty element, which the next line discards.
            var history = new LinkedHashSet<>(Arrays.asList(p.getPersistentData().getStringOr(HISTORY, "").split(",")));
            history.remove("");
            if (history.contains(threat.source.toString())) continue;
            // Keeps the 128 most recent owners in insertion order, so each owner can grant credit
            // only once while listed.
            if (history.size() >= 128) history.removeFirst();
            history.add(threat.source.toString());
            p.getPersistentData().putString(HISTORY, String.join(",", history));
            // For example, 2 points become 3, and later threats then stop at the ">= 3" check.
            p.getPersistentData().putInt("lotm_fortune", Math.min(3, p.getPersistentData().getIntOr("lotm_fortune", 0) + 1));
            p.getPersistentData().putLong(CREDIT, RevampSupport.now(p) + 600L);
            say(p, "earned");
        }
    }
    public static void tick(ServerPlayer p) {
        // Losing OMEN drops all state and the containment flag.
        if (!has(p, OMEN)) { clear(p); return; }
        State s = state(p);
        if (RevampSupport.now(p) % 5 == 0) {
            observe(p, s); settle(p, s);
            if (has(p, CALCULATE) && p.isUsingItem() && p.getUseItem().is(Items.BOW)) trajectory(p);
        }
        Prep prep = s.prep;
        if (prep == null) return;
        // The preparation is abandoned if the context changed or STORM is no longer permitted.
        if (!prep.context.valid(p) || !permitted(p, prep.skill)) { cancel(p); return; }
        if (RevampSupport.now(p) < prep.finish) return;
        s.prep = null; CastingFocus.clear(p);
        // A failed payment ends the cast silently, because prep was already cleared.
        if (!pay(p, STORM)) return;
        int hit = 0;
        // Hits at most 8 enemies within 10 blocks of the eyes, inside a cone where dot ≥ 0.7
        // (about 45°), with clear line of sight.
        for (var target : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(10), e -> ArcaneGeometry.enemy(p, e, 10))) {
            if (hit >= 8) break;
            Vec3 delta = target.getEyePosition().subtract(p.getEyePosition());
            if (delta.lengthSqr() > 100 || delta.normalize().dot(prep.aim) < .7 || !ArcaneGeometry.line(p, p.getEyePosition(), target.getEyePosition())) continue;
            // Only ordinary targets of equal or higher rank are slowed for 20 ticks and have their
            // own casting cancelled.
            if (PowerDamage.hurt(p, STORM, target, 3f)) { hit++; if (ArcaneGeometry.ordinaryTarget(p, target) && RevampLaw.rank(target) >= RevampLaw.rank(p)) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0), p);
                if (target instanceof ServerPlayer q && RevampRuntime.busy(q)) RevampRuntime.cancel(q);
            } }
        }
        for (int i = 0; i < 7; i++) {
            // For example, i = 0 gives -0.33 rad and i = 6 gives +0.33 rad: seven 8-block rays
            // fanned around the aim.
            double angle = (i - 3) * .11;
            Vec3 ray = prep.aim.yRot((float) angle);
            ArcaneGeometry.particles(p, p.getEyePosition(), p.getEyePosition().add(ray.scale(8)), 0xAAA4CC);
        }
        SkillFeedback.success(p, STORM, p.getEyePosition().add(prep.aim.scale(4))); say(p, "storm", hit);
    }
    /**
     * Collects up to 3 facts. The first is the block hit within 16 blocks, labelled unstable for
     * falling blocks and surface otherwise. Then come safe, visible ground points 2, 4 and 6
     * blocks ahead, labelled support. The cost is paid only if at least one fact exists.
     */
    private static void read(ServerPlayer p, Vec3 aim) {
        BlockHitResult hit = ArcaneGeometry.block(p, aim, 16);
        var points = new ArrayList<Vec3>();
        var labels = new ArrayList<String>();
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            BlockState block = p.level().getBlockState(pos);
            if (WorldService.mayUse(p, pos)) { points.add(Vec3.atCenterOf(pos)); labels.add(block.getBlock() instanceof FallingBlock ? "unstable" : "surface"); }
        }
        Vec3 direction = aim.multiply(1, 0, 1).normalize();
        for (int i = 2; i <= 6 && points.size() < 3; i += 2) {
            Vec3 at = p.position().add(direction.scale(i));
            if (RevampSupport.safe(p, at) && ArcaneGeometry.line(p, p.getEyePosition(), at.add(0,1,0))) { points.add(at); labels.add("support"); }
        }
        if (points.isEmpty()) { say(p, "no_facts"); return; }
        if (!pay(p, READ)) return;
        MutableComponent text = Component.empty();
        for (int i = 0; i < points.size(); i++) {
            Vec3 at = points.get(i); marker(p, at, 0xCFB777);
            var line = Component.translatable("lotm.fate.fact", Component.translatable("lotm.fate." + labels.get(i)), Math.round(at.x), Math.round(at.y), Math.round(at.z));
            p.sendSystemMessage(line); text.append(line).append("\n");
        }
        // Stores the combined text and the tick it was taken in persistent data.
        p.getPersistentData().putString("lotm_fate_last_reading", text.getString()); p.getPersistentData().putLong("lotm_fate_last_observed", RevampSupport.now(p)); SkillFeedback.success(p, READ, points.getFirst());
    }
    private static void trajectory(ServerPlayer p) {
        State s = state(p);
        // After 18 ticks of drawing, the look direction becomes the preview that arrow() may use.
        if (p.getTicksUsingItem() >= 18) { s.preview = p.getLookAngle(); s.previewAt = RevampSupport.now(p); }
        Vec3 at = p.getEyePosition(), v = p.getLookAngle().scale(3);
        for (int i = 0; i < 30; i++) {
            Vec3 next = at.add(v);
            if (!p.level().hasChunkAt(BlockPos.containing(next)) || !WorldService.mayUse(p, BlockPos.containing(next))) break;
            BlockHitResult hit = p.level().clip(new ClipContext(at, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (hit.getType() != HitResult.Type.MISS) { marker(p, hit.getLocation(), 0xA6C9C9); break; }
            if (i % 3 == 0) marker(p, next, 0xA6C9C9);
            // Simulates the shot: starting speed 3, then each step multiplies by 0.99 and drops
            // 0.05. It marks every third step and the block hit, for up to 30 steps.
            at = next; v = v.scale(.99).add(0,-.05,0);
        }
    }
    @SubscribeEvent public static void arrow(EntityJoinLevelEvent e) {
        // Only new arrows count (not loaded from disk), from a player with CALCULATE.
        if (e.loadedFromDisk() || !(e.getEntity() instanceof AbstractArrow arrow) || !(arrow.getOwner() instanceof ServerPlayer p) || !has(p, CALCULATE)) return;
        // The preview must be at most 6 ticks old and a bow must be in either hand.
        var s = STATES.get(p); if (s == null || s.preview == null || RevampSupport.now(p) - s.previewAt > 6 || !(p.getMainHandItem().is(Items.BOW) || p.getOffhandItem().is(Items.BOW))) return;
        // The arrow must be fast (squared speed ≥ 1) and already within dot 0.98 of the preview
        // direction.
        Vec3 v = arrow.getDeltaMovement(); if (v.lengthSqr() < 1 || v.normalize().dot(s.preview) < .98) return;
        // Steers halfway toward the preview while keeping speed; clearing the preview limits this
        // to one arrow.
        arrow.setDeltaMovement(v.normalize().lerp(s.preview, .5).normalize().scale(v.length()));
        s.preview = null;
    }
    /**
     * LOW priority lets most other handlers adjust or cancel the damage first.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void incoming(LivingIncomingDamageEvent e) {
        if (e.isCanceled() || e.getAmount() <= 0) return;
        if (e.getSource().getEntity() instanceof ServerPlayer attacker && e.getSource().getDirectEntity() == attacker && !PowerDamage.scripted()) {
            var s = STATES.get(attacker);
            if (s != null && s.boost > RevampSupport.now(attacker) && has(attacker, OPENING) && weapon(attacker) && attacker.getAttackStrengthScale(.5f) >= .9f && MartialPowers.enemy(attacker, e.getEntity())) {
                // Adds 15% capped at 4, consuming the boost. For example, 10 damage becomes 11.5,
                // and 40 becomes 44.
                s.boost = 0L; e.setAmount(e.getAmount() + Math.min(4, e.getAmount() * .15f));
            }
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        DamageSource source = e.getSource();
        if (source.getEntity() instanceof LivingEntity attacker && MartialPowers.enemy(p, attacker) && !PowerDamage.scripted() && !source.is(DamageTypeTags.BYPASSES_ARMOR) && (source.getDirectEntity() == attacker || source.is(DamageTypeTags.IS_PROJECTILE))) {
            // Cuts 20% capped at 3, at most once per 200 ticks. For example, 10 becomes 8, and 20
            // becomes 17.
            if (permitted(p, READ) && RevampSupport.now(p) >= p.getPersistentData().getLongOr("lotm_fate_read_after", 0L)) { e.setAmount(Math.max(0, e.getAmount() - Math.min(3, e.getAmount() * .2f))); p.getPersistentData().putLong("lotm_fate_read_after", RevampSupport.now(p) + 200L); SkillFeedback.success(p, READ, p.getEyePosition()); }
            warn(p, attacker.position());
        }
        // Any damage to a tracked player voids all pending threats, so being hit forfeits credit.
        var s = STATES.get(p); if (s == null) return; s.threats.clear();
        // The attacker must be within dot > 0.4 of the guard direction and strike directly; damage
        // drops to 35%.
        if (s.parry > RevampSupport.now(p) && has(p, RESPONSE) && weapon(p) && e.getSource().getEntity() instanceof LivingEntity actor && e.getSource().getDirectEntity() == actor && !e.getSource().is(DamageTypeTags.BYPASSES_ARMOR) && s.guard.dot(actor.getEyePosition().subtract(p.getEyePosition()).normalize()) > .4) {
            s.parry = 0; e.setAmount(e.getAmount() * .35f); SkillFeedback.success(p, RESPONSE, p.getEyePosition());
        }
    }
    private static void warn(ServerPlayer p, Vec3 source) {
        // Fires at most once per 240 ticks and grants 60 ticks of Speed.
        if (!permitted(p, WARNING) || RevampSupport.now(p) < p.getPersistentData().getLongOr("lotm_fate_warning_after", 0L)) return;
        p.getPersistentData().putLong("lotm_fate_warning_after", RevampSupport.now(p) + 240);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, true, false, true));
        marker(p, source, 0xDFC78B); SkillFeedback.success(p, WARNING, p.getEyePosition());
        // Also marks the source for allied or consenting players within 16 blocks who are in line
        // of sight.
        for (var q : p.level().players()) if (q != p && p.distanceToSqr(q) <= 256 && p.hasLineOfSight(q) && (p.isAlliedTo(q) || MentalPowers.consent(p, q))) marker(q, source, 0xDFC78B);
    }
    /**
     * Keeps the State object but ends preparation, parry, boost and threats, and drops
     * containment.
     */
    public static void cancel(ServerPlayer p) { var s = STATES.get(p); if (s != null) { s.prep = null; s.parry = s.boost = 0; s.threats.clear(); } p.getPersistentData().remove(CONTAIN); CastingFocus.clear(p); }
    public static void clear(ServerPlayer p) { STATES.remove(p); p.getPersistentData().remove(CONTAIN); }
    /**
     * Logging out discards state and the containment flag.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    private FortuneInsight() {}
}
