/*
 * Runs five player skills over one per-player State: a chain of two or three prepared floor traps
 * fired in order, a thrown bait that draws unaware mobs, a channelled read marking a weak point on
 * an enemy, a channelled arming that turns the next precise hit on that point into bonus damage,
 * and a wound toggle. cast and secondary start actions, tick advances them, and the event handlers
 * feed hits back in. A melee bonus passes through attack, then incoming in the same tick, then
 * damaged, which applies the wound only if health was lost. State is rebuilt when the captured
 * context or the level changes.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Taticas do Sacerdote Vermelho: cadeias de armadilhas, iscas, leitura de fraquezas e golpes de ceifa. */
public final class WarpathTactics {
    /**
     * Skill ids this class answers; cast returns false and secondary returns at once for any other
     * id.
     */
    private static final Set<String> IDS = Set.of("revamp_sacerdote_vermelho_plano", "revamp_sacerdote_vermelho_ardil", "revamp_sacerdote_vermelho_fraqueza", "revamp_sacerdote_vermelho_ceifar", "revamp_sacerdote_vermelho_ferida");
    /**
     * A channel in progress: the skill id, the tick at which tick completes it, and the target
     * that must stay a valid enemy until then.
     */
    private record Prep(String id, long until, UUID target) {}
    /**
     * A weak point on one living entity, stored as an offset in the entity's own frame so point
     * can follow it as the entity moves and turns; kind is "joint" when the target had armour at
     * read time, otherwise "posture".
     */
    private record Node(UUID actor, long until, Vec3 local, String kind) {}
    /**
     * A readied reaping strike, valid until the given tick; wound copies State.wound when the
     * arming completes, so toggling afterwards does not change it.
     */
    private record Armed(long until, boolean wound) {}
    /**
     * Melee bonus computed in the attack event and kept only for the tick it was made in, so
     * incoming adds it to that same hit.
     */
    private record Attack(UUID actor, long at, Strike strike) {}
    /**
     * Damage to add (the bonus alone for melee, base plus bonus for projectiles) and whether a
     * wound should be attempted once the hit lands.
     */
    public record Strike(float damage, boolean wound) {}
    /**
     * Links a damage source to a hit that carried a bonus so damaged can confirm the wound; at
     * lets tick discard entries older than one tick.
     */
    private record Injury(ServerPlayer owner, LivingEntity target, Strike strike, long at) {}
    /**
     * Trap chain: nodes fire in list order and stage indexes the next one; mode, copied from
     * State.trigger at cast, is the rule for the first node. until caps the chain at 600 ticks;
     * window starts equal to it, so the first node may wait the full time, and triggered cuts it
     * to 60 ticks after each stage. positions holds nearby enemies' last positions for crossed.
     */
    private static final class Plan { final List<BlockPos> nodes; final int mode; final long until; int stage; long window; final Map<UUID, Vec3> positions = new LinkedHashMap<>(); Plan(List<BlockPos> nodes, int mode, long now) { this.nodes = nodes; this.mode = mode; this.until = now + 600L; this.window = until; } }
    /**
     * A mob sent toward the bait and the exact path given to it, so endLure can tell whether the
     * mob still follows that path.
     */
    private record Visit(Mob mob, Path path) {}
    /**
     * Thrown bait; heard flips once the item lands, so the sound and the pathing happen a single
     * time.
     */
    private static final class Lure { final ItemEntity item; final List<Mob> audience; final long until; final List<Visit> visits = new ArrayList<>(); boolean heard; Lure(ItemEntity item, List<Mob> audience, long until) { this.item = item; this.audience = audience; this.until = until; } }
    /**
     * world holds the level the state was made in. trigger cycles 0..2 and becomes the next plan's
     * mode; selection holds up to three floors; attacks maps an entity to the last tick it was
     * seen making a melee hit.
     */
    private static final class State { final RevampRuntime.Context context; final Object world; Prep prep; Node node; Armed armed; boolean wound; int trigger; Plan plan; final List<BlockPos> selection = new ArrayList<>(); Lure lure; final Map<UUID, Long> attacks = new LinkedHashMap<>(); Attack attempt; State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); world = p.level(); } }
    /**
     * Weak keys let entries for player objects no longer referenced elsewhere be collected; clear
     * also removes them explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by object identity, so only the very DamageSource instance seen in incoming matches in
     * damaged; incoming caps it at 64 entries and tick and clear prune it.
     */
    private static final Map<DamageSource, Injury> INJURIES = new IdentityHashMap<>();

    public static Set<String> ids() { return IDS; }
    public static void register() { NeoForge.EVENT_BUS.register(WarpathTactics.class); }
    /**
     * Creates the state on first use. A stale one (context invalid or level changed) goes through
     * clear first, which stops its bait paths and drops its pending injuries, so nothing from the
     * old context carries over.
     */
    private static State state(ServerPlayer p) { State s = STATES.get(p); if (s != null && (!s.context.valid(p) || s.world != p.level())) { clear(p); s = null; } if (s == null) { s = new State(p); STATES.put(p, s); } return s; }
    /**
     * True only while a channel is pending; secondary is ignored then.
     */
    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && s.prep != null; }
    /**
     * True while anything is in progress: a channel, a trap chain, bait, a marked node or an armed
     * strike.
     */
    public static boolean sustained(ServerPlayer p) { State s = STATES.get(p); return busy(p) || s != null && (s.plan != null || s.lure != null || s.node != null || s.armed != null); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.warpath." + key, args)); }
    /**
     * All four checks must pass, including that SpiritSession.rank of the entity is at least the
     * level of the player's current sequence; range is passed to RevampSupport.visible.
     */
    private static boolean enemy(ServerPlayer p, LivingEntity e, double range) { return MartialPowers.enemy(p, e) && RevampSupport.visible(p, e, range) && ArcaneGeometry.ordinaryTarget(p, e) && SpiritSession.rank(e) >= PlayerService.state(p).currentSequence().level(); }
    private static LivingEntity actor(ServerPlayer p, UUID id) { return id != null && p.level().getEntity(id) instanceof LivingEntity e ? e : null; }
    private static boolean prepared(ServerPlayer p, BlockPos floor) { return HuntNocturne.prepared(p, floor) || Pyromancy.prepared(p, floor); }
    /**
     * Short-circuit order: Pyromancy.ignite runs only when HuntNocturne.firePrepared returns
     * false.
     */
    private static boolean ownedFire(ServerPlayer p, BlockPos floor, LivingEntity target) { return HuntNocturne.firePrepared(p, floor, target) || Pyromancy.ignite(p, floor, target); }
    /**
     * Sends one dust particle to this player only, skipped when the chunk is not loaded or
     * WorldService.mayUse refuses the position.
     */
    private static void dot(ServerPlayer p, Vec3 at, int color) { if (p.level().hasChunkAt(BlockPos.containing(at)) && WorldService.mayUse(p, BlockPos.containing(at))) p.level().sendParticles(p, new DustParticleOptions(color, 0.55F), false, false, at.x, at.y, at.z, 1, 0, 0, 0, 0); }
    /**
     * Draws thirteen evenly spaced dots from a to b inclusive, i / 12 running from 0.0 to 1.0.
     */
    private static void thread(ServerPlayer p, Vec3 a, Vec3 b) { for (int i = 0; i <= 12; i++) dot(p, a.lerp(b, i / 12.0), 0xCC8D63); }

    /**
     * Returns false only for ids outside IDS; every other outcome, refusals included, returns
     * true. Shift-casting the plan skill while a plan exists cancels it before canCast is checked,
     * so an active plan can be dropped even when the skill is unavailable.
     */
    public static boolean cast(ServerPlayer p, String id) { if (!IDS.contains(id)) return false; State s = state(p); if (id.equals("revamp_sacerdote_vermelho_plano") && p.isShiftKeyDown() && s.plan != null) { s.plan = null; say(p, "plan_off"); return true; } if (!ArcaneGeometry.canCast(p, id)) { RevampSupport.tell(p, "unavailable"); return true; }
        if (id.equals("revamp_sacerdote_vermelho_ferida")) { toggleWound(p, s); return true; }
        // Shift-cast toggles the floor under the 12-block raycast in the selection, adding only
        // while fewer than three are held. A plain cast needs at least two selected floors, each
        // still prepared and within 24 blocks (compared squared, 576), then charges the cost and
        // starts a Plan in the current trigger mode from a copy of the selection, which is then
        // cleared.
        if (id.equals("revamp_sacerdote_vermelho_plano")) { if (p.isShiftKeyDown()) { BlockPos floor = ArcaneGeometry.floor(p, 12); if (floor == null || !prepared(p, floor)) { say(p, "prepared"); return true; } if (s.selection.contains(floor)) s.selection.remove(floor); else if (s.selection.size() < 3) s.selection.add(floor); say(p, "selection", s.selection.size()); return true; } if (s.selection.size() < 2 || s.selection.stream().anyMatch(f -> !prepared(p, f) || p.distanceToSqr(Vec3.atCenterOf(f)) > 24.0 * 24.0)) { say(p, "two_preparations"); return true; } if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true; s.plan = new Plan(List.copyOf(s.selection), s.trigger, RevampSupport.now(p)); s.selection.clear(); say(p, "plan_on", Component.translatable("lotm.warpath.trigger." + s.trigger)); return true; }
        if (id.equals("revamp_sacerdote_vermelho_ardil")) { lure(p, s); return true; }
        // Starts a 24-tick channel on a looked-at enemy within 20 blocks whose lock from lockRead
        // has run out; the cost is charged only when tick completes the channel.
        if (id.equals("revamp_sacerdote_vermelho_fraqueza")) { LivingEntity target = RevampSupport.looked(p, 20); if (target == null || !enemy(p, target, 20) || recovery(p, target) > RevampSupport.now(p)) { say(p, "weak_target"); return true; } s.prep = new Prep(id, RevampSupport.now(p) + 24L, target.getUUID()); CastingFocus.begin(p, 24, 0.35D); SkillFeedback.begin(p, id, 24); return true; }
        // Needs no armed strike yet and a live node whose entity is still an enemy within 20; the
        // cooldown is checked here, but the cost is charged and Armed created only when tick
        // completes the 10-tick channel.
        if (id.equals("revamp_sacerdote_vermelho_ceifar")) { if (s.armed != null) { say(p, "already_armed"); return true; } LivingEntity target = s.node == null ? null : actor(p, s.node.actor); if (target == null || s.node.until <= RevampSupport.now(p) || !enemy(p, target, 20)) { say(p, "need_node"); return true; } if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; } s.prep = new Prep(id, RevampSupport.now(p) + 10L, target.getUUID()); CastingFocus.begin(p, 10, 0.35D); SkillFeedback.begin(p, id, 10); return true; }
        return true; }
    /**
     * Does nothing unless the wound skill has been acquired; otherwise flips the mode that the
     * next arming copies.
     */
    private static void toggleWound(ServerPlayer p, State s) { if (!RevampModules.acquired(PlayerService.state(p), "revamp_sacerdote_vermelho_ferida")) return; s.wound = !s.wound; say(p, s.wound ? "wound_mode" : "rupture_mode"); }
    /**
     * For the plan skill, shift clears both selection and plan, and a plain use cycles trigger 0,
     * 1, 2, 0; the reaping and wound skills toggle wound mode. OccultService.sync runs at the end
     * for every id that got past the first check.
     */
    public static void secondary(ServerPlayer p, String id) { if (!IDS.contains(id) || busy(p)) return; State s = state(p); if (id.equals("revamp_sacerdote_vermelho_plano")) { if (p.isShiftKeyDown()) { s.selection.clear(); s.plan = null; say(p, "plan_off"); } else { s.trigger = (s.trigger + 1) % 3; say(p, "trigger_mode", Component.translatable("lotm.warpath.trigger." + s.trigger)); } } if (id.equals("revamp_sacerdote_vermelho_ceifar") || id.equals("revamp_sacerdote_vermelho_ferida")) toggleWound(p, s); br.com.dalnoren.occult.OccultService.sync(p, false, ""); }
    /**
     * The audience is enemy mobs within 12 blocks that have AI, no target and no line of sight to
     * the player; if there are none, nothing is thrown. One item flies toward the aimed point at
     * speed 0.6 with a 0.12 upward kick, and the hand loses an item only after the cost is charged
     * and the entity is added. Only the first four mobs are kept, and the bait lasts 120 ticks.
     */
    private static void lure(ServerPlayer p, State s) { ItemStack hand = p.getMainHandItem(); if (!(hand.is(Items.FEATHER) || hand.is(Items.FLINT) || hand.is(Items.STICK)) || s.lure != null) { say(p, "bait_material"); return; } BlockHitResult intended = ArcaneGeometry.block(p, p.getLookAngle(), 8); if (intended.getType() != HitResult.Type.BLOCK || !ArcaneGeometry.allowed(p, p.getEyePosition(), intended.getLocation())) { say(p, "bait_floor"); return; } List<Mob> audience = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(12), m -> MartialPowers.enemy(p, m) && !m.isNoAi() && m.getTarget() == null && !m.hasLineOfSight(p) && ArcaneGeometry.ordinaryTarget(p, m)); if (audience.isEmpty()) { say(p, "bait_seen"); return; } ItemEntity item = new ItemEntity(p.level(), p.getX(), p.getEyeY() - 0.2D, p.getZ(), hand.copyWithCount(1)); item.setThrower(p); item.setDefaultPickUpDelay(); item.setDeltaMovement(intended.getLocation().subtract(p.getEyePosition()).normalize().scale(0.6D).add(0, 0.12D, 0)); if (!ArcaneGeometry.charge(p, "revamp_sacerdote_vermelho_ardil", RevampModules.get("revamp_sacerdote_vermelho_ardil").cost()) || !p.level().addFreshEntity(item)) return; hand.shrink(1); s.lure = new Lure(item, audience.subList(0, Math.min(4, audience.size())), RevampSupport.now(p) + 120L); say(p, "bait"); }
    /**
     * Tick until which this entity may not be read again, from the player's persistent data; 0
     * when never read, so the check in cast passes.
     */
    private static long recovery(ServerPlayer p, LivingEntity e) { return p.getPersistentData().getCompoundOrEmpty("lotm_reaping_reads").getLongOr(e.getUUID().toString(), 0L); }
    /**
     * Works on a copy: drops expired locks, then, if 24 or more remain, removes the first key the
     * tag's key set yields, and stores a lock 240 ticks ahead before writing the tag back.
     */
    private static void lockRead(ServerPlayer p, LivingEntity e) { CompoundTag t = p.getPersistentData().getCompoundOrEmpty("lotm_reaping_reads").copy(); for (String key : List.copyOf(t.keySet())) if (t.getLongOr(key, 0L) <= RevampSupport.now(p)) t.remove(key); if (t.keySet().size() >= 24) t.remove(t.keySet().iterator().next()); t.putLong(e.getUUID().toString(), RevampSupport.now(p) + 240L); p.getPersistentData().put("lotm_reaping_reads", t); }
    /**
     * Turns the local offset by the negated body yaw in radians and adds it to the entity's
     * position. For a 0.6 by 1.8 target the read offset is (0.18, 1.08, 0): 1.08 above the feet
     * and 0.18 off the centre along the turned x axis.
     */
    private static Vec3 point(LivingEntity e, Node node) { Vec3 local = node.local; double angle = -Math.toRadians(e.getYRot()); Vec3 turn = local.yRot((float) angle); return e.position().add(turn); }
    /**
     * First the node must belong to e and be unexpired, e must be an enemy within 20, the line
     * from the eyes to the point must be clear and no shield may be raised. Then any one suffices:
     * horizontal facing dot below 0.25 (player more than about 75.5 degrees off the target's
     * facing), a melee hit by e within 16 ticks, or HuntNocturne.restrained(e). The Long.MIN_VALUE
     * / 2 default keeps the subtraction from overflowing while staying far above 16.
     */
    private static boolean exposed(ServerPlayer p, State s, LivingEntity e) { if (s.node == null || e == null || !e.getUUID().equals(s.node.actor) || s.node.until <= RevampSupport.now(p) || !enemy(p, e, 20) || !ArcaneGeometry.line(p, p.getEyePosition(), point(e, s.node))) return false; if (e.isUsingItem() && e.getUseItem().is(Items.SHIELD)) return false; Vec3 face = e.getLookAngle().multiply(1, 0, 1).normalize(); Vec3 to = p.position().subtract(e.position()).multiply(1, 0, 1).normalize(); return face.dot(to) < 0.25D || RevampSupport.now(p) - s.attacks.getOrDefault(e.getUUID(), Long.MIN_VALUE / 2) <= 16L || HuntNocturne.restrained(e); }
    public static Vec3 nodePoint(ServerPlayer p) { State s = STATES.get(p); LivingEntity e = s == null || s.node == null ? null : actor(p, s.node.actor); return e == null ? null : point(e, s.node); }
    /**
     * With an impact point (projectiles) the hit must land within 0.65 of the node. Without one
     * (melee) a 4.5-block ray from the eyes along the look must pass through a one-block cube
     * centred on the node, and the target must be within the held item's attack range.
     */
    private static boolean precise(ServerPlayer p, State s, LivingEntity target, Vec3 impact) { if (!exposed(p, s, target)) return false; Vec3 node = point(target, s.node); if (impact != null) return impact.distanceToSqr(node) <= 0.65D * 0.65D; Vec3 from = p.getEyePosition(); Vec3 to = from.add(p.getLookAngle().scale(4.5D)); Optional<Vec3> cross = new AABB(node.add(-0.5D, -0.5D, -0.5D), node.add(0.5D, 0.5D, 0.5D)).clip(from, to); return cross.isPresent() && p.getAttackRangeWith(p.getMainHandItem()).isInRange(p, target.getBoundingBox(), 0.0D); }
    /**
     * Consumes the arming whether or not it lands, so each arming gives one attempt; a miss
     * returns base with no wound. A hit consumes the node and adds 4 against players or 8 against
     * others, reduced to 2 or 5 when a wound is possible. Immunity and canPay are only checked
     * here; the cost is spent in confirm. Example: an armed wound strike on a zombie with base 0
     * returns Strike(5, true).
     */
    private static Strike strike(ServerPlayer p, State s, LivingEntity target, float base, Vec3 impact) { Armed armed = s.armed; s.armed = null; boolean success = armed != null && armed.until > RevampSupport.now(p) && precise(p, s, target, impact); if (!success) { say(p, "miss"); return new Strike(base, false); } s.node = null; boolean wound = armed.wound && target.getPersistentData().getLongOr("lotm_reaping_immune", 0L) <= RevampSupport.now(p) && br.com.dalnoren.occult.OccultService.canPay(p, RevampModules.get("revamp_sacerdote_vermelho_ferida").cost()); float bonus = target instanceof ServerPlayer ? (wound ? 2.0F : 4.0F) : (wound ? 5.0F : 8.0F); ArcaneGeometry.particles(p, p.getEyePosition(), impact == null ? target.getEyePosition() : impact, 0xFFF0CC); say(p, "reaped", target.getDisplayName()); return new Strike(base + bonus, wound); }
    /**
     * Only direct hits with an impact point from the two listed ids use the arming; any other call
     * leaves Armed untouched and returns base with no wound.
     */
    public static Strike projectile(ServerPlayer p, LivingEntity target, String id, Vec3 impact, float base, boolean direct) { State s = STATES.get(p); if (s == null || s.armed == null || !direct || impact == null || !Set.of("revamp_sacerdote_vermelho_comprimir", "revamp_sacerdote_vermelho_salva").contains(id)) return new Strike(base, false); return strike(p, s, target, base, impact); }
    /**
     * The target must be alive, allowed by WorldService.mayUse, past its immunity, and the cost
     * must be spent. The effect lasts 80 ticks at amplifier 2, and the target then refuses further
     * wounds for 240 ticks.
     */
    public static void confirm(ServerPlayer p, LivingEntity e, Strike strike) { if (!strike.wound || !e.isAlive() || !WorldService.mayUse(p, e.blockPosition()) || e.getPersistentData().getLongOr("lotm_reaping_immune", 0L) > RevampSupport.now(p) || !RevampSupport.spend(p, RevampModules.get("revamp_sacerdote_vermelho_ferida").cost())) return; e.addEffect(new MobEffectInstance(WarpathContent.WOUND, 80, 2, false, true, true), p); e.getPersistentData().putLong("lotm_reaping_immune", RevampSupport.now(p) + 240L); say(p, "wounded", e.getDisplayName()); }

    /**
     * Lowest priority so cancellations by other handlers are seen. A disqualified swing
     * (non-living or non-enemy target within 4.5, cancelled event, attack strength under 0.75, or
     * a held item other than sword, axe, trident or mace) disarms with a miss. Otherwise the
     * strike is computed with base 0 and parked as the attempt for incoming.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void attack(AttackEntityEvent event) { if (!(event.getEntity() instanceof ServerPlayer p)) return; State s = STATES.get(p); if (s == null || s.armed == null) return; Entity target = event.getTarget(); if (!(target instanceof LivingEntity e) || event.isCanceled() || !enemy(p, e, 4.5D) || p.getAttackStrengthScale(0) < 0.75F || !(p.getMainHandItem().is(net.minecraft.tags.ItemTags.SWORDS) || p.getMainHandItem().is(net.minecraft.tags.ItemTags.AXES) || p.getMainHandItem().is(Items.TRIDENT) || p.getMainHandItem().is(Items.MACE))) { s.armed = null; say(p, "miss"); return; } Strike strike = strike(p, s, e, 0.0F, null); s.attempt = new Attack(e.getUUID(), RevampSupport.now(p), strike); }
    /**
     * Adds the bonus only to a direct player melee hit outside ability damage, on the attempt's
     * tick and against its entity; the attempt is cleared first so it applies once. The source is
     * filed in INJURIES, up to 64 entries, for damaged.
     */
    @SubscribeEvent public static void incoming(LivingIncomingDamageEvent event) { if (!(event.getSource().getEntity() instanceof ServerPlayer p) || !event.getSource().is(DamageTypes.PLAYER_ATTACK) || event.getSource().getDirectEntity() != p || !PowerDamage.ability().isEmpty()) return; State s = STATES.get(p); if (s == null || s.attempt == null || s.attempt.at != RevampSupport.now(p) || !s.attempt.actor.equals(event.getEntity().getUUID()) || !s.context.valid(p)) return; Attack attempt = s.attempt; s.attempt = null; event.setAmount(event.getAmount() + attempt.strike.damage); if (INJURIES.size() < 64) INJURIES.put(event.getSource(), new Injury(p, event.getEntity(), attempt.strike, RevampSupport.now(p))); }
    /**
     * The Injury is removed for any matching source, and the wound confirmed only if the recorded
     * target lost health. For melee hits outside ability damage, each player within 20 who owns
     * the weakness skill, sees the attacker and counts it an enemy records the tick; that map
     * keeps 24 entries, evicting the first inserted, and feeds the 16-tick rule in exposed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void damaged(LivingDamageEvent.Post event) { Injury receipt = INJURIES.remove(event.getSource()); if (receipt != null && event.getHealthDamage() > 0 && receipt.target == event.getEntity()) confirm(receipt.owner, receipt.target, receipt.strike); if (event.getHealthDamage() <= 0 || !(event.getEntity().level() instanceof ServerLevel level)) return; LivingEntity victim = event.getEntity(); DamageSource source = event.getSource(); if (source.getEntity() instanceof LivingEntity attacker && source.getDirectEntity() == attacker && (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.PLAYER_ATTACK)) && PowerDamage.ability().isEmpty()) for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, attacker.getBoundingBox().inflate(20), viewer -> RevampModules.acquired(PlayerService.state(viewer), "revamp_sacerdote_vermelho_fraqueza") && RevampSupport.visible(viewer, attacker, 20) && MartialPowers.enemy(viewer, attacker))) { State s = state(p); if (s.attacks.size() >= 24) s.attacks.remove(s.attacks.keySet().iterator().next()); s.attacks.put(attacker.getUUID(), RevampSupport.now(p)); }
        // Damage interrupts the victim's channel. In plan mode 2 at stage 0, the first node fires
        // when the player is hurt by a living enemy within 3 blocks (9 squared) of the spot above
        // it.
        if (victim instanceof ServerPlayer p) { State s = STATES.get(p); if (s != null) { cancel(p); if (s.plan != null && s.plan.mode == 2 && s.plan.stage == 0 && source.getEntity() instanceof LivingEntity attacker) { BlockPos floor = s.plan.nodes.getFirst(); if (attacker.position().distanceToSqr(Vec3.atBottomCenterOf(floor.above())) <= 9.0D && MartialPowers.enemy(p, attacker)) fire(p, s, floor, attacker); } } } }
    /**
     * Healing drops by 15% plus 10% per amplifier level, clamped to 0..2: at amplifier 2 a heal of
     * 10 becomes 6.5.
     */
    @SubscribeEvent public static void heal(LivingHealEvent e) { MobEffectInstance f = e.getEntity().getEffect(WarpathContent.WOUND); if (f != null && e.getAmount() > 0) e.setAmount(e.getAmount() * (1.0F - (0.15F + 0.10F * Math.clamp(f.getAmplifier(), 0, 2)))); }
    /**
     * Left-clicking a block drops an armed strike without a message.
     */
    @SubscribeEvent public static void attackBlock(PlayerInteractEvent.LeftClickBlock e) { if (e.getEntity() instanceof ServerPlayer p) { State s = STATES.get(p); if (s != null) s.armed = null; } }
    /**
     * Returns true on every path; its only effect is ending the plan when the floor belongs to it
     * but is not the current node, or when the plan is mode 1 or 2 and still at stage 0.
     */
    public static boolean trapGate(ServerPlayer p, BlockPos floor, Entity trigger) { State s = STATES.get(p); if (s == null || s.plan == null || !s.plan.nodes.contains(floor)) return true; Plan plan = s.plan; if (!plan.nodes.get(plan.stage).equals(floor) || plan.mode != 0 && plan.stage == 0) { s.plan = null; say(p, "chain_broken"); } return true; }
    /**
     * Advances only when floor is the current node; after the last node the plan ends, otherwise
     * the next stage gets 60 ticks. Example: in a three-node plan the first firing sets stage 1
     * and reports node 2.
     */
    public static void triggered(ServerPlayer p, BlockPos floor) { State s = STATES.get(p); if (s == null || s.plan == null) return; Plan plan = s.plan; if (!plan.nodes.get(plan.stage).equals(floor)) return; plan.stage++; if (plan.stage >= plan.nodes.size()) { s.plan = null; say(p, "plan_done"); } else { plan.window = RevampSupport.now(p) + 60L; say(p, "next", plan.stage + 1); } }
    /**
     * ownedFire runs first in every case; the stage advances only if the plan is still on this
     * floor and HuntNocturne no longer reports it prepared afterwards.
     */
    private static void fire(ServerPlayer p, State s, BlockPos floor, LivingEntity target) { if (ownedFire(p, floor, target) && s.plan != null && s.plan.nodes.get(s.plan.stage).equals(floor) && !HuntNocturne.prepared(p, floor)) triggered(p, floor); }
    /** Verifica se o movimento de old para at cruzou o segmento horizontal entre a e b. */
    private static boolean crossed(Vec3 old, Vec3 at, Vec3 a, Vec3 b) { if (old == null || old.distanceToSqr(at) > 8.0D * 8.0D || Math.abs(at.y - a.y) > 2.0D) return false; Vec3 axis = b.subtract(a).multiply(1, 0, 1); double length = axis.lengthSqr(); if (length < 0.50D * 0.50D) return false; double side0 = axis.x * (old.z - a.z) - axis.z * (old.x - a.x); double side1 = axis.x * (at.z - a.z) - axis.z * (at.x - a.x); double t = at.subtract(a).dot(axis) / length; return side0 * side1 <= 0.0D && Math.abs(side0 - side1) > 0.02D && t >= 0 && t <= 1 && Math.abs(side1) / Math.sqrt(length) <= 1.0D; }
    /**
     * Stops navigation only for mobs whose current path is the very path the bait gave, compared
     * by reference, so a mob that has since chosen another path keeps it.
     */
    private static void endLure(State s) { if (s.lure == null) return; for (Visit v : s.lure.visits) if (v.mob.getNavigation().getPath() == v.path) v.mob.getNavigation().stop(); s.lure = null; }
    /**
     * Without the plan skill the state is dropped. Injuries this player filed over a tick ago and
     * attack records older than 200 ticks are pruned. A channel is lost if its target stops being
     * an enemy within 20. A completed, charged weakness channel places a node for 120 ticks at 30%
     * of width aside and 60% of height, and locks the target for 240 ticks. A completed reaping
     * channel arms for 80 ticks only if the node still belongs to that target and the cost is
     * charged.
     */
    public static void tick(ServerPlayer p) { State s = STATES.get(p); if (!RevampModules.acquired(PlayerService.state(p), "revamp_sacerdote_vermelho_plano")) { if (s != null) clear(p); return; } s = state(p); long n = RevampSupport.now(p); INJURIES.entrySet().removeIf(entry -> entry.getValue().owner == p && entry.getValue().at < n - 1L); s.attacks.entrySet().removeIf(e -> n - e.getValue() > 200L); if (s.prep != null) { Prep prep = s.prep; LivingEntity target = actor(p, prep.target); if (target == null || !enemy(p, target, 20)) { s.prep = null; CastingFocus.clear(p); say(p, "lost"); } else if (n >= prep.until) { s.prep = null; CastingFocus.clear(p); if (prep.id.equals("revamp_sacerdote_vermelho_fraqueza")) { if (ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) { double side = target.getBbWidth() * 0.30D; double high = target.getBbHeight() * 0.60D; s.node = new Node(target.getUUID(), n + 120L, new Vec3(side, high, 0), target.getArmorValue() > 0 ? "joint" : "posture"); lockRead(p, target); say(p, "node", Component.translatable("lotm.warpath.node." + s.node.kind)); } } else if (s.node != null && s.node.actor.equals(target.getUUID()) && s.node.until > n && ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) { s.armed = new Armed(n + 80L, s.wound); say(p, "armed"); } } }
        // The node survives out to 24 blocks, past the 20 needed to cast; every third tick its dot
        // is drawn pale when exposed and dark otherwise.
        if (s.node != null) { LivingEntity e = actor(p, s.node.actor); if (e == null || s.node.until <= n || !enemy(p, e, 24)) s.node = null; else if (n % 3L == 0L) dot(p, point(e, s.node), exposed(p, s, e) ? 0xFFF0CC : 0x8D5148); }
        // An unused arming expires after its 80 ticks as a miss.
        if (s.armed != null && s.armed.until <= n) { s.armed = null; say(p, "miss"); }
        // The chain breaks past its 600-tick cap, past the current window, or when any node not
        // yet fired is no longer prepared. Every eighth tick the remaining nodes and the threads
        // between them are drawn.
        if (s.plan != null) { Plan plan = s.plan; if (n >= plan.until || n > plan.window || plan.nodes.subList(plan.stage, plan.nodes.size()).stream().anyMatch(f -> !prepared(p, f))) { s.plan = null; say(p, "chain_broken"); } else { BlockPos current = plan.nodes.get(plan.stage); Vec3 at = Vec3.atBottomCenterOf(current.above()); if (n % 8L == 0L) for (int i = plan.stage; i < plan.nodes.size(); i++) { dot(p, Vec3.atBottomCenterOf(plan.nodes.get(i).above()).add(0, 0.15D, 0), 0xDD9669); if (i + 1 < plan.nodes.size()) thread(p, Vec3.atBottomCenterOf(plan.nodes.get(i).above()).add(0, 0.08D, 0), Vec3.atBottomCenterOf(plan.nodes.get(i + 1).above()).add(0, 0.08D, 0)); }
            // Enemies in a 16 by 5 by 16 box around the current node are checked; positions keeps
            // 24 entries, evicting the first inserted. After stage 0, and in mode 0 always,
            // overlapping the space 1 to 1.5 blocks above the node's block triggers it; mode 1 at
            // stage 0 needs a crossing of the line from the first node to the second; mode 2 never
            // triggers here. Only the first triggering entity fires per tick.
            for (LivingEntity target : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at.add(-8, -2, -8), at.add(8, 3, 8)), e -> enemy(p, e, 24))) { Vec3 old = plan.positions.put(target.getUUID(), target.position()); if (plan.positions.size() > 24) plan.positions.remove(plan.positions.keySet().iterator().next()); boolean step = target.getBoundingBox().intersects(new AABB(current).move(0, 1, 0).setMaxY(current.getY() + 1.5D)); boolean trigger = plan.stage > 0 || plan.mode == 0 ? step : plan.mode == 1 && crossed(old, target.position(), at, Vec3.atBottomCenterOf(plan.nodes.get(1).above())); if (trigger) { fire(p, s, current, target); break; } } } }
        // Bait ends when the item is gone, after 120 ticks, when its spot fails
        // WorldService.mayUse, or when its owner is not this player. On first landing a sound
        // plays, and each audience mob still without a target, unable to see the player and with a
        // line from its eyes to the item is sent there at speed 0.8 if the path is allowed.
        if (s.lure != null) { Lure lure = s.lure; if (!lure.item.isAlive() || n >= lure.until || !WorldService.mayUse(p, lure.item.blockPosition()) || lure.item.getOwner() != p) endLure(s); else if (lure.item.onGround() && !lure.heard) { lure.heard = true; p.level().playSound(null, lure.item.blockPosition(), SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.7F, 0.8F); for (Mob m : lure.audience) if (m.isAlive() && m.getTarget() == null && !m.hasLineOfSight(p) && ArcaneGeometry.line(p, m.getEyePosition(), lure.item.position().add(0, 0.2D, 0))) { Path path = m.getNavigation().createPath(lure.item.blockPosition(), 1); if (ArcaneGeometry.pathAllowed(p, path)) { m.getNavigation().moveTo(path, 0.8D); lure.visits.add(new Visit(m, path)); } } say(p, "bait_reacted", lure.visits.size()); } } }
    /**
     * Cancels only a pending channel; plan, node, arming and bait stay.
     */
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s != null && s.prep != null) { s.prep = null; CastingFocus.clear(p); } }
    /**
     * Stops bait paths before dropping the state and discards this player's pending injuries;
     * CastingFocus is cleared even when there was no state.
     */
    public static void clear(ServerPlayer p) { State s = STATES.remove(p); if (s != null) endLure(s); INJURIES.entrySet().removeIf(e -> e.getValue().owner == p); CastingFocus.clear(p); }
    /**
     * Writes nothing without a state. stage is one-based, 0 meaning no plan; window is clamped at
     * 0 and, before the first node fires, equals the plan's remaining total. Target fields appear
     * only when the node's entity is found, with the label cut to 100 characters.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) { State s = STATES.get(p); if (s == null) return; JsonObject o = new JsonObject(); o.addProperty("selected", s.selection.size()); o.addProperty("trigger", s.trigger); o.addProperty("plan", s.plan != null); o.addProperty("stage", s.plan == null ? 0 : s.plan.stage + 1); o.addProperty("window", s.plan == null ? 0L : Math.max(0L, s.plan.window - RevampSupport.now(p))); o.addProperty("armed", s.armed != null); o.addProperty("woundMode", s.wound); LivingEntity e = s.node == null ? null : actor(p, s.node.actor); if (e != null) { o.addProperty("target", e.getId()); o.addProperty("uuid", e.getUUID().toString()); o.addProperty("label", e.getDisplayName().getString().substring(0, Math.min(100, e.getDisplayName().getString().length()))); o.addProperty("ticks", Math.max(0L, s.node.until - RevampSupport.now(p))); o.addProperty("exposed", exposed(p, s, e)); o.addProperty("kind", s.node.kind); } out.add("warpath", o); }
    private WarpathTactics() {}
}
