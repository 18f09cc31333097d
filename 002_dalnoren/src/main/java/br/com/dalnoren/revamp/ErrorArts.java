/*
 * Runs a set of string-keyed abilities for server players: a few act at once, and the rest store a
 * timed Plan that tick completes once its windup ends. Each player's pending Plan, active Ruse and
 * feint mode live in a State held in a weak map and rebuilt whenever its captured context stops
 * being valid. Item thefts from players do not move the stack; they add a Lock, keyed by the
 * target, which tick and the highest-priority event handlers enforce by blocking every use of that
 * item until it expires. register must run before the handlers fire, tick is expected once per
 * server tick for each player, and damage events cancel plans and end ruses. clear drops
 * everything tied to a player.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ErrorArts {
    /**
     * Id of the transient movement-speed modifier; complete adds it and endRuse removes it by this
     * same id, so the two must match.
     */
    private static final Identifier HESITATE = Identifier.fromNamespaceAndPath("lotm", "directed_deception");

    /**
     * What a deciphering or cipher cast fixed on: signature is compared again by sameEvidence at
     * completion, kind is "illusion", a seal formula or "technique", counter is stored in the
     * clue, entity is null for seals and rank is compared with the caster's sequence level.
     */
    private record Evidence(String signature, String kind, String counter, BlockPos floor, java.util.UUID entity, int rank) {
    }

    /**
     * A cast waiting out its windup; until is the game time when tick completes it, and target,
     * item, evidence and aim are frozen at cast time so complete can check them against the world.
     */
    private record Plan(String id, long until, java.util.UUID target, ItemStack item, Evidence evidence, Vec3 aim) {
    }

    /**
     * An active deception on one target: origin measures how far the target later moves, and prior
     * is the mob's attack target at the start, whose change ends the ruse. opening is 0 before any
     * reaction, then the game time at which the feint window closes, and -1 once a feint has spent
     * it.
     */
    private static final class Ruse {
        final LivingEntity target;
        final Vec3 origin;
        final Vec3 falseAt;
        final long until;
        final LivingEntity prior;
        long opening;

        Ruse(LivingEntity t, Vec3 at, long until) {
            this.target = t;
            this.prior = t instanceof Mob m ? m.getTarget() : null;
            this.origin = t.position();
            this.falseAt = at;
            this.until = until;
        }
    }

    /**
     * Per-player record; feintMode holds only 0 (attack) or 1 (steal), because secondary flips it
     * with 1 - x.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Plan plan;
        Ruse ruse;
        int feintMode;

        State(ServerPlayer p) {
            this.context = RevampRuntime.Context.capture(p);
        }
    }

    /**
     * A pending theft from a player: owner cast it, item is the copied stack being withheld and
     * until is its end time. LOCKS is keyed by the target, so a second theft from the same player
     * replaces the first lock.
     */
    private record Lock(ServerPlayer owner, RevampRuntime.Context context, ServerPlayer target, ItemStack item,
            long until) {
    }

    /**
     * Weak keys let entries for players that are no longer referenced fall away without an
     * explicit clear.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Lock> LOCKS = new WeakHashMap<>();

    /**
     * The ids this class answers; cast returns false for anything else so the caller can route it
     * elsewhere.
     */
    public static Set<String> ids() {
        return Set.of("revamp_error_destreza", "revamp_error_furto", "revamp_error_ferramentas", "revamp_error_engodo",
                "revamp_error_finta",
                "revamp_error_decifrar", "revamp_error_cifra", "revamp_error_padrao");
    }

    /**
     * Subscribes this class's static event handlers and registers the tool helper; meant to run
     * once at startup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.register(ErrorArts.class);
        PhysicalTools.register();
    }

    /**
     * Creates state on demand. A stored State whose context no longer validates is torn down
     * through clear, which also ends its ruse and drops its locks, before a fresh State captures a
     * new context.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) {
            clear(p);
            s = null;
        }
        if (s == null) {
            s = new State(p);
            STATES.put(p, s);
        }
        return s;
    }

    /**
     * Prefixes the key with "lotm.error.", so say(p, "returned") sends the translation
     * "lotm.error.returned".
     */
    public static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.error." + key, args));
    }

    /**
     * True while a tool action or a windup plan is pending; it only reads the map and never
     * creates state.
     */
    public static boolean busy(ServerPlayer p) {
        if (PhysicalTools.busy(p)) {
            return true;
        }
        State s = STATES.get(p);
        return s != null && s.plan != null;
    }

    /**
     * Also counts an active ruse or any lock this player owns; the lock check scans every lock in
     * the map.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return busy(p) || (s != null && s.ruse != null) || LOCKS.values().stream().anyMatch(l -> l.owner == p);
    }

    /**
     * Scans only the 36 main inventory slots, 0 to 35; armor and offhand slots are not counted as
     * room.
     */
    private static boolean room(ServerPlayer p) {
        for (int i = 0; i < 36; i++) {
            if (p.getInventory().getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only vanilla-namespace items of at most 16 with no custom data, container or bundle
     * contents. A stack of 17 arrows fails, and so does the cipher paper this class writes,
     * because it carries custom data.
     */
    public static boolean eligible(ItemStack s) {
        return !s.isEmpty() && s.getCount() <= 16
                && BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("minecraft")
                && !s.has(DataComponents.CUSTOM_DATA) && !s.has(DataComponents.CONTAINER)
                && !s.has(DataComponents.BUNDLE_CONTENTS);
    }

    /**
     * opening holds a game time, so the values 0 and -1 never pass the comparison against now.
     */
    private static boolean opening(ServerPlayer p, LivingEntity target) {
        State s = STATES.get(p);
        return s != null && s.ruse != null && s.ruse.target == target && s.ruse.opening > RevampSupport.now(p);
    }

    /**
     * A target counts as distracted during an opening, while mid-swing above .1, or when the dot
     * product of its look vector and the unit vector toward the thief's eyes is below .2, meaning
     * it faces more than about 78 degrees away.
     */
    private static boolean distracted(ServerPlayer p, LivingEntity target) {
        return opening(p, target)
                || target.getLookAngle().dot(p.getEyePosition().subtract(target.getEyePosition()).normalize()) < .2
                || target.getSwingAnimation(0) > .1;
    }

    /**
     * Default check that requires the target to be distracted.
     */
    private static boolean stealable(ServerPlayer p, LivingEntity target) {
        return stealable(p, target, false);
    }

    /**
     * earned skips the distraction test, which feint relies on because it has already required an
     * opening. Mobs also need a free inventory slot, since their item moves into the thief's
     * inventory; players do not, because they are only locked. Any other living type fails.
     */
    private static boolean stealable(ServerPlayer p, LivingEntity target, boolean earned) {
        return target != null && ArcaneGeometry.enemy(p, target, 4)
                && ArcaneGeometry.ordinaryTarget(p, target) && eligible(target.getMainHandItem())
                && (earned || distracted(p, target))
                && target.getPersistentData().getLongOr("lotm_custody_immunity", 0L) <= RevampSupport.now(p)
                && (target instanceof ServerPlayer || (target instanceof Mob && room(p)));
    }

    /**
     * Returns true for every id this class owns, even when the cast is refused; refusals are
     * reported through chat messages. Toggle actions run before the availability and notes checks
     * so they still work when casting is blocked, and the charge is taken only after every
     * precondition passes.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) {
            return false;
        }
        // These two ids do nothing here but still count as handled.
        if (id.equals("revamp_error_destreza") || id.equals("revamp_error_padrao")) {
            return true;
        }
        State s = state(p);
        // Casting engodo while a ruse runs ends it instead of starting a second one.
        if (id.equals("revamp_error_engodo") && s.ruse != null) {
            endRuse(s);
            say(p, "ruse_off");
            return true;
        }
        // Sneaking with furto releases every lock this player owns, giving the withheld items back
        // to their holders.
        if (id.equals("revamp_error_furto") && p.isShiftKeyDown()) {
            LOCKS.entrySet().removeIf(e -> e.getValue().owner == p);
            say(p, "returned");
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        if (!BehaviorNotes.load(p).valid) {
            say(p, "notes_invalid");
            return true;
        }
        // These two act immediately, with no windup plan and no charge taken here.
        if (id.equals("revamp_error_ferramentas")) {
            PhysicalTools.cast(p);
            return true;
        }
        if (id.equals("revamp_error_finta")) {
            feint(p, s);
            return true;
        }
        Evidence evidence = null;
        LivingEntity target = null;
        ItemStack item = ItemStack.EMPTY;
        if (id.equals("revamp_error_furto")) {
            // A loose item within 1.5 blocks that has no owner, or is owned by this player, is
            // picked up at once through playerTouch, with no charge.
            ItemEntity loose = PhysicalTools.lookedItem(p, 1.5);
            if (loose != null && (loose.getTarget() == null || loose.getTarget().equals(p.getUUID()))) {
                loose.playerTouch(p);
                return true;
            }
            target = RevampSupport.looked(p, 4);
            if (!stealable(p, target)) {
                say(p, "exposed_item");
                return true;
            }
            // The snapshot is compared by components and count at completion, so a swapped or
            // split stack during the windup fails with "changed".
            item = target.getMainHandItem().copy();
        } else if (id.equals("revamp_error_engodo")) {
            target = RevampSupport.looked(p, 8);
            if (!ArcaneGeometry.enemy(p, target, 8) || !ArcaneGeometry.ordinaryTarget(p, target)
                    || target.getPersistentData().getLongOr("lotm_ruse_immunity", 0L) > RevampSupport.now(p)
                    || target.getLookAngle().dot(p.getEyePosition().subtract(target.getEyePosition()).normalize()) < .4) {
                say(p, "attention_required");
                return true;
            }
        } else {
            // cifra looks only 4 blocks ahead, while decifrar looks 12.
            evidence = evidence(p, id.equals("revamp_error_cifra") ? 4 : 12);
            if (evidence == null) {
                say(p, "no_evidence");
                return true;
            }
            BehaviorNotes notes = BehaviorNotes.load(p);
            if (id.equals("revamp_error_decifrar") && notes.deciphered(evidence.signature)) {
                say(p, "already_deciphered");
                return true;
            }
            // A cipher needs an alarm seal that is already deciphered and whose rank is not below
            // the caster's current sequence level.
            if (id.equals("revamp_error_cifra") && (!evidence.kind.equals("alarm") || !notes.deciphered(evidence.signature)
                    || evidence.rank < PlayerService.state(p).currentSequence().level())) {
                say(p, "cipher_source");
                return true;
            }
            // Checked here so the charge isn't taken; complete checks again because the windup can
            // change all of these.
            if (id.equals("revamp_error_cifra")
                    && (p.getLastDamageSource(100) != null || ArcaneGeometry.count(p, Items.PAPER) < 1
                            || ArcaneGeometry.count(p, Items.INK_SAC) < 1 || !room(p))) {
                say(p, "cipher_materials");
                return true;
            }
        }
        // If the charge fails, nothing is scheduled, but the cast still counts as handled.
        if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
            return true;
        }
        // The plan completes at now + windup, and CastingFocus and SkillFeedback run for the same
        // number of ticks.
        s.plan = new Plan(id, RevampSupport.now(p) + RevampModules.get(id).windup(),
                target == null ? null : target.getUUID(), item, evidence, p.getLookAngle());
        CastingFocus.begin(p, RevampModules.get(id).windup(), RevampModules.get(id).movementPenalty());
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        return true;
    }

    /**
     * ferramentas cycles the tool mode, and finta flips feintMode 0→1→0; other ids do nothing.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (id.equals("revamp_error_ferramentas")) {
            PhysicalTools.next(p);
            return;
        }
        if (id.equals("revamp_error_finta")) {
            State s = state(p);
            s.feintMode = 1 - s.feintMode;
            say(p, "feint_mode", Component.translatable("lotm.error.feint." + s.feintMode));
        }
    }

    /**
     * Requires an opening on a looked-at target within 3 blocks. Mode 0 attacks and needs attack
     * strength of at least .9 and a held item; mode 1 steals and needs a stealable target and a
     * finished furto cooldown. Mode 1 charges both abilities, matching the combined cost that
     * describe reports.
     */
    private static void feint(ServerPlayer p, State s) {
        LivingEntity target = RevampSupport.looked(p, 3);
        if (target == null || !opening(p, target) || !ArcaneGeometry.enemy(p, target, 3)
                || !ArcaneGeometry.ordinaryTarget(p, target)) {
            say(p, "no_opening");
            return;
        }
        if (s.feintMode == 1 && !stealable(p, target)) {
            say(p, "exposed_item");
            return;
        }
        if (s.feintMode == 0 && (p.getAttackStrengthScale(0) < .9 || p.getMainHandItem().isEmpty())) {
            say(p, "weapon_ready");
            return;
        }
        if (s.feintMode == 1
                && PlayerService.state(p)
                        .cooldownRemaining("revamp_error_furto", RevampSupport.now(p)) > 0) {
            say(p, "custody_recovering");
            return;
        }
        if (!ArcaneGeometry.charge(p, "revamp_error_finta", RevampModules.get("revamp_error_finta").cost())) {
            return;
        }
        // Setting opening to -1 spends the window, and because tick opens a window only while
        // opening is 0, this ruse cannot open another one.
        s.ruse.opening = -1;
        if (s.feintMode == 0) {
            p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            p.attack(target);
            SkillFeedback.success(p, "revamp_error_finta", target.getEyePosition());
        } else if (ArcaneGeometry.charge(p, "revamp_error_furto", RevampModules.get("revamp_error_furto").cost())
                && transfer(p, target, target.getMainHandItem().copy(), true)) {
            SkillFeedback.success(p, "revamp_error_finta", target.getEyePosition());
        }
    }

    /**
     * Plan-completion path, which still requires the target to be distracted.
     */
    private static boolean transfer(ServerPlayer p, LivingEntity target, ItemStack expected) {
        return transfer(p, target, expected, false);
    }

    /**
     * Rechecks eligibility and requires the held stack to match the snapshot exactly in item,
     * components and count. A player target keeps the item but gets a 40-tick lock against using
     * it, while a mob loses it into the thief's inventory.
     */
    private static boolean transfer(ServerPlayer p, LivingEntity target, ItemStack expected, boolean earned) {
        if (!stealable(p, target, earned) || !ItemStack.isSameItemSameComponents(expected, target.getMainHandItem())
                || expected.getCount() != target.getMainHandItem().getCount()) {
            say(p, "changed");
            return false;
        }
        // Set before branching, so either outcome blocks another theft from this target for 200
        // ticks.
        target.getPersistentData().putLong("lotm_custody_immunity", RevampSupport.now(p) + 200);
        if (target instanceof ServerPlayer q) {
            q.stopUsingItem();
            LOCKS.put(q, new Lock(p, RevampRuntime.Context.capture(p), q, expected.copy(), RevampSupport.now(p) + 40));
            say(p, "suspended", q.getDisplayName());
            q.sendSystemMessage(Component.translatable("lotm.error.item_suspended"));
        } else {
            target.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            ItemStack moved = expected.copy();
            // add shrinks moved by what it stored, so any leftover goes back into the mob's hand
            // and nothing is lost.
            p.getInventory().add(moved);
            if (!moved.isEmpty()) {
                target.setItemInHand(InteractionHand.MAIN_HAND, moved);
            }
            p.containerMenu.broadcastChanges();
            say(p, "taken", expected.getHoverName());
        }
        ArcaneGeometry.particles(p, target.getEyePosition(), p.getEyePosition(), 0xC9B18A);
        SkillFeedback.success(p, "revamp_error_furto", target.getEyePosition());
        return true;
    }

    /**
     * Returns the first match in priority order: an illusion display the look ray crosses before
     * the block hit, then a seal on the hit block, then a known actor. On a miss the limit is
     * range², so any crossing within range counts; with range 12 and a wall hit 5 blocks away the
     * limit is 25, and a display crossed at 6 blocks (36) lies behind the wall and is skipped.
     */
    private static Evidence evidence(ServerPlayer p, int range) {
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), range);
        double distance = hit.getType() == HitResult.Type.MISS ? range * range
                : p.getEyePosition().distanceToSqr(hit.getLocation());
        for (Display.BlockDisplay e : p.level().getEntitiesOfClass(Display.BlockDisplay.class,
                p.getBoundingBox().inflate(range), Entity::isAlive)) {
            var view = DoorArcana.inspectVisual(p, e);
            if (view == null) {
                continue;
            }
            // Treats the display as the unit cube at its position; clip yields the point where the
            // look ray enters it.
            Optional<Vec3> cross = new AABB(e.position(), e.position().add(1, 1, 1))
                    .clip(p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(range)));
            if (cross.isPresent() && p.getEyePosition().distanceToSqr(cross.get()) < distance
                    && ArcaneGeometry.allowed(p, p.getEyePosition(), cross.get())) {
                return new Evidence(view.signature(), "illusion", "touch", view.floor(), e.getUUID(), 8);
            }
        }
        if (hit.getType() == HitResult.Type.BLOCK) {
            var view = HermitArts.inspectSeal(p, hit.getBlockPos());
            if (view != null) {
                return new Evidence(view.signature(), view.formula(), "erase", view.floor(), null, view.rank());
            }
        }
        LivingEntity actor = RevampSupport.looked(p, range);
        if (actor != null) {
            var known = BehaviorNotes.load(p).known(actor, "");
            if (known != null) {
                return new Evidence(techniqueSignature(known), "technique", "vary", actor.blockPosition(),
                        actor.getUUID(), 9);
            }
        }
        return null;
    }

    /**
     * A name-based UUID of form and technique gives the same text for the same pattern on every
     * call, so sameEvidence can rebuild and compare the signature.
     */
    private static String techniqueSignature(BehaviorNotes.Pattern p) {
        return "technique:" + p.actor() + ":" + java.util.UUID
                .nameUUIDFromBytes((p.form() + "/" + p.technique()).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                + ":" + p.at();
    }

    /**
     * Revalidates at completion that the noted thing is still there: within 12 blocks (144
     * squared), still matching its signature and still in line of sight. Living actors are
     * re-derived through the notes, displays through their visual, and seals through the stored
     * floor position.
     */
    private static boolean sameEvidence(ServerPlayer p, Evidence evidence) {
        if (evidence.entity != null) {
            Entity e = p.level().getEntity(evidence.entity);
            if (e == null || p.distanceToSqr(e) > 144
                    || !ArcaneGeometry.allowed(p, p.getEyePosition(), e.position())) {
                return false;
            }
            if (e instanceof LivingEntity living) {
                var known = BehaviorNotes.load(p).known(living, "");
                return known != null && evidence.signature.equals(techniqueSignature(known))
                        && RevampSupport.visible(p, living, 12);
            }
            var view = DoorArcana.inspectVisual(p, e);
            return view != null && view.signature().equals(evidence.signature)
                    && ArcaneGeometry.line(p, p.getEyePosition(), e.position().add(.5, .5, .5));
        }
        var view = HermitArts.inspectSeal(p, evidence.floor);
        return view != null && view.signature().equals(evidence.signature)
                && p.distanceToSqr(Vec3.atCenterOf(evidence.floor)) <= 144
                && ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(evidence.floor.above()));
    }

    /**
     * Lock upkeep runs before the module check so locks are enforced and expired even for players
     * without these abilities. Either party's tick can drop a lock once its owner context, level,
     * time or area permission fails, and a live lock stops the target using the locked item.
     */
    public static void tick(ServerPlayer p) {
        PhysicalTools.tick(p);
        // Iterates over a copy because entries are removed inside the loop.
        for (var entry : List.copyOf(LOCKS.entrySet())) {
            Lock lock = entry.getValue();
            if (lock.owner != p && lock.target != p) {
                continue;
            }
            if (!lock.context.valid(lock.owner) || !RevampSupport.usable(lock.target)
                    || lock.owner.level() != lock.target.level() || RevampSupport.now(p) >= lock.until
                    || !WorldService.mayUse(lock.owner, lock.target.blockPosition())) {
                LOCKS.remove(entry.getKey());
                continue;
            }
            if (locked(lock.target, lock.target.getUseItem())) {
                lock.target.stopUsingItem();
            }
        }
        // A player holding none of these abilities loses any leftover state and gets no plan or
        // ruse processing.
        if (ids().stream().noneMatch(id -> RevampModules.acquired(PlayerService.state(p), id))) {
            if (STATES.containsKey(p)) {
                clear(p);
            }
            return;
        }
        State s = state(p);
        if (!s.context.valid(p)) {
            clear(p);
            return;
        }
        // A pending plan is cancelled if the ability was lost, law or transfer rules block it, or
        // a silence is still running.
        if (s.plan != null) {
            Plan plan = s.plan;
            if (!RevampModules.acquired(PlayerService.state(p), plan.id) || RevampLaw.blocks(p, plan.id)
                    || RevampTransfers.blocked(p, plan.id)
                    || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)) {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= plan.until) {
                // The plan and focus are cleared before complete runs, so busy is already false
                // during completion.
                s.plan = null;
                CastingFocus.clear(p);
                complete(p, s, plan);
            }
        }
        if (s.ruse != null) {
            Ruse r = s.ruse;
            // The ruse ends when the target leaves sight within 10 blocks, time runs out, the
            // false point becomes unusable, the target stops being ordinary, or a mob switches
            // attack target.
            if (!RevampSupport.visible(p, r.target, 10) || RevampSupport.now(p) >= r.until
                    || !WorldService.mayUse(p, BlockPos.containing(r.falseAt))
                    || !ArcaneGeometry.ordinaryTarget(p, r.target)
                    || (r.target instanceof Mob m && m.getTarget() != r.prior)) {
                endRuse(s);
                return;
            }
            // A reaction means moving more than .4 blocks (.16 squared) from origin, within about
            // 69 degrees (dot > .35) of the direction to the false point. A move of (0.5,0,0) with
            // the false point along +x gives .25 > .16 and dot 1, so the window opens for 20
            // ticks.
            Vec3 moved = r.target.position().subtract(r.origin);
            boolean reacted = moved.lengthSqr() > .16
                    && moved.normalize().dot(r.falseAt.subtract(r.origin).normalize()) > .35;
            if (r.opening == 0 && reacted) {
                r.opening = RevampSupport.now(p) + 20;
                say(p, "opening", r.target.getDisplayName());
                OccultService.sync(p, false, "");
            }
            // Every fifth game tick a mob is re-pathed toward the false point at speed .55, if the
            // path is allowed.
            if (r.target instanceof Mob mob && RevampSupport.now(p) % 5 == 0) {
                Path path = mob.getNavigation().createPath(BlockPos.containing(r.falseAt), 1);
                if (ArcaneGeometry.pathAllowed(p, path)) {
                    mob.getNavigation().moveTo(path, .55);
                }
            }
        }
    }

    /**
     * Dispatches by id. A theft target that has vanished does nothing, and a deception needs the
     * target still facing the caster. The false point lies 2 blocks beside the caster, along
     * (z,0,-x) of the cast-time aim; aim (1,0,0) gives (0,0,-2).
     */
    private static void complete(ServerPlayer p, State s, Plan plan) {
        if (plan.id.equals("revamp_error_furto")) {
            Entity e = p.level().getEntity(plan.target);
            if (e instanceof LivingEntity target) {
                transfer(p, target, plan.item);
            }
            return;
        }
        if (plan.id.equals("revamp_error_engodo")) {
            Entity e = p.level().getEntity(plan.target);
            if (!(e instanceof LivingEntity target) || !ArcaneGeometry.enemy(p, target, 8)
                    || !ArcaneGeometry.ordinaryTarget(p, target) || target.getLookAngle()
                            .dot(p.getEyePosition().subtract(target.getEyePosition()).normalize()) < .4) {
                say(p, "attention_lost");
                return;
            }
            Vec3 side = new Vec3(plan.aim.z, 0, -plan.aim.x).normalize().scale(2);
            Vec3 falseAt = p.position().add(side);
            if (!RevampSupport.safe(p, falseAt) || !ArcaneGeometry.allowed(p, target.position(), falseAt)) {
                say(p, "changed");
                return;
            }
            // Any previous ruse ends first so its speed modifier is removed. The new one lasts 60
            // ticks, and the target can't be deceived again for 400.
            endRuse(s);
            s.ruse = new Ruse(target, falseAt, RevampSupport.now(p) + 60);
            target.getPersistentData().putLong("lotm_ruse_immunity", RevampSupport.now(p) + 400);
            AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
            // -.65 with ADD_MULTIPLIED_TOTAL multiplies speed by 0.35. Only mobs are slowed;
            // players get a cue instead.
            if (target instanceof Mob && speed != null) {
                speed.addTransientModifier(new AttributeModifier(HESITATE, -.65,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            if (target instanceof ServerPlayer q) {
                // The cue is stored as JSON text and is read back by snapshot until its until time
                // passes.
                JsonObject cue = new JsonObject();
                cue.addProperty("label", p.getDisplayName().getString());
                cue.addProperty("x", falseAt.x);
                cue.addProperty("y", falseAt.y);
                cue.addProperty("z", falseAt.z);
                cue.addProperty("until", RevampSupport.now(p) + 60);
                q.getPersistentData().putString("lotm_suspect_cue", cue.toString());
                OccultService.sync(q, false, "");
            }
            ArcaneGeometry.particles(p, p.getEyePosition(), falseAt.add(0, 1, 0), 0xC8BA83);
            say(p, "ruse_on");
            SkillFeedback.success(p, "revamp_error_engodo", target.getEyePosition());
            return;
        }
        // Both evidence abilities stop here if the target changed during the windup.
        if (!sameEvidence(p, plan.evidence)) {
            say(p, "changed");
            return;
        }
        if (plan.id.equals("revamp_error_decifrar")) {
            Evidence e = plan.evidence;
            // With evidence rank below the caster's level, for example rank 8 against level 9, the
            // clue is stored with the counter "partial" rather than the real one.
            boolean upper = e.rank < PlayerService.state(p).currentSequence().level();
            BehaviorNotes n = BehaviorNotes.load(p);
            n.clue(new BehaviorNotes.Clue(e.signature, ArcaneFieldNotes.dimension(p), e.floor.getX(), e.floor.getY(),
                    e.floor.getZ(), e.kind, upper ? "partial" : e.counter, RevampSupport.now(p)));
            n.save(p);
            say(p, upper ? "partial" : "deciphered", Component.translatable("lotm.error.counter." + (upper ? "partial" : e.counter)));
            ArcaneGeometry.ring(p, e.floor, 1, 0xC8BE94);
            OccultService.sync(p, false, "");
            SkillFeedback.success(p, "revamp_error_decifrar", Vec3.atCenterOf(e.floor.above()));
            return;
        }
        if (plan.id.equals("revamp_error_cifra")) {
            // Rechecked after the windup, plus a 6-block (36 squared) limit to the seal.
            if (p.getLastDamageSource(100) != null || p.distanceToSqr(Vec3.atCenterOf(plan.evidence.floor)) > 36
                    || ArcaneGeometry.count(p, Items.PAPER) < 1 || ArcaneGeometry.count(p, Items.INK_SAC) < 1 || !room(p)) {
                say(p, "cipher_materials");
                return;
            }
            CipherLedger ledger = CipherLedger.get(p.level());
            java.util.UUID token;
            try {
                token = ledger.create(p.getUUID(), plan.evidence.signature, RevampSupport.now(p));
            } catch (IllegalStateException full) {
                say(p, "receipt_full");
                return;
            }
            // The paper carries the ledger token in custom data; the paper and ink are taken only
            // after the token exists.
            ItemStack paper = new ItemStack(Items.PAPER);
            CompoundTag tag = new CompoundTag();
            tag.putString("lotm_cipher_token", token.toString());
            paper.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            paper.set(DataComponents.CUSTOM_NAME, Component.translatable("lotm.error.cipher_item"));
            ArcaneGeometry.take(p, Items.PAPER, 1);
            ArcaneGeometry.take(p, Items.INK_SAC, 1);
            p.getInventory().add(paper);
            say(p, "cipher_written");
            SkillFeedback.success(p, "revamp_error_cifra", p.getEyePosition());
        }
    }

    /**
     * Does nothing without a ruse. Navigation stops only if the mob still has its prior target and
     * is heading within 1 block of the false point, so a mob that has moved on keeps its own path.
     */
    private static void endRuse(State s) {
        Ruse r = s.ruse;
        if (r == null) {
            return;
        }
        AttributeInstance speed = r.target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(HESITATE);
        }
        if (r.target instanceof Mob mob && mob.getTarget() == r.prior && mob.getNavigation().getTargetPos() != null
                && mob.getNavigation().getTargetPos().distSqr(BlockPos.containing(r.falseAt)) <= 1) {
            mob.getNavigation().stop();
        }
        if (r.target instanceof ServerPlayer q) {
            q.getPersistentData().remove("lotm_suspect_cue");
        }
        s.ruse = null;
    }

    /**
     * Matches by components and ignores count; used both by tick and by the event handlers below.
     */
    public static boolean locked(ServerPlayer p, ItemStack item) {
        Lock lock = LOCKS.get(p);
        return lock != null && RevampSupport.now(p) < lock.until && lock.context.valid(lock.owner) && lock.owner.level() == p.level()
                && ItemStack.isSameItemSameComponents(lock.item, item);
    }

    /**
     * Cancels item use with the locked stack at HIGHEST priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof ServerPlayer p && locked(p, e.getItem())) {
            e.setCanceled(true);
        }
    }

    /**
     * Cancels right-clicking the locked item in the air.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p && locked(p, e.getItemStack())) {
            e.setCanceled(true);
        }
    }

    /**
     * Cancels interacting with entities while holding the locked item in that hand.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entityUse(PlayerInteractEvent.EntityInteract e) {
        if (e.getEntity() instanceof ServerPlayer p && locked(p, p.getItemInHand(e.getHand()))) {
            e.setCanceled(true);
        }
    }

    /**
     * Cancels mining with a locked main-hand item.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mine(PlayerInteractEvent.LeftClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p && locked(p, p.getMainHandItem())) {
            e.setCanceled(true);
        }
    }

    /**
     * Cancels attacks with a locked main-hand item.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && locked(p, p.getMainHandItem())) {
            e.setCanceled(true);
        }
    }

    /**
     * Besides enforcing locks, this redeems cipher papers. Any paper with a token is cancelled and
     * marked a success even when the later checks fail, so it never falls through to vanilla
     * handling. The token must parse, the block must be an alarm seal, and the ledger must both
     * validate and accept the use before the paper is consumed and the false alarm fires.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockUse(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (locked(p, e.getItemStack())) {
            e.setCanceled(true);
            return;
        }
        ItemStack item = e.getItemStack();
        if (!item.is(Items.PAPER) || !item.has(DataComponents.CUSTOM_DATA)) {
            return;
        }
        String raw = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("lotm_cipher_token", "");
        if (raw.isEmpty()) {
            return;
        }
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_error_cifra")
                || !WorldService.mayUse(p, e.getPos()) || p.distanceToSqr(Vec3.atCenterOf(e.getPos())) > 36) {
            return;
        }
        try {
            var token = java.util.UUID.fromString(raw);
            var view = HermitArts.inspectSeal(p, e.getPos());
            CipherLedger ledger = CipherLedger.get(p.level());
            if (view == null || !view.formula().equals("alarm")
                    || !ledger.valid(token, p.getUUID(), view.signature(), RevampSupport.now(p))) {
                say(p, "receipt_invalid");
                return;
            }
            if (ledger.use(token, p.getUUID(), view.signature(), RevampSupport.now(p))) {
                item.shrink(1);
                HermitArts.falseAlarm(p, view.signature());
                say(p, "false_alarm");
            }
        } catch (IllegalArgumentException invalid) {
            // A malformed token text makes UUID parsing throw, which is reported like a rejected
            // receipt.
            say(p, "receipt_invalid");
        }
    }

    /**
     * Only damage that reaches health counts. The victim's pending plan is cancelled, and every
     * ruse aimed at the victim ends; damage to a ruse's caster does not end it.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() <= 0) {
            return;
        }
        if (e.getEntity() instanceof ServerPlayer p) {
            cancel(p);
        }
        for (State s : List.copyOf(STATES.values())) {
            if (s.ruse != null && s.ruse.target == e.getEntity()) {
                endRuse(s);
            }
        }
    }

    /**
     * Stops pending work only; the ruse and locks stay.
     */
    public static void cancel(ServerPlayer p) {
        PhysicalTools.cancel(p);
        State s = STATES.get(p);
        if (s != null && s.plan != null) {
            SkillFeedback.cancel(p, s.plan.id, "lotm.error.interrupted");
            s.plan = null;
            CastingFocus.clear(p);
        }
    }

    /**
     * Full teardown, dropping locks where this player is either the target or the owner.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        State s = STATES.remove(p);
        if (s != null) {
            endRuse(s);
        }
        LOCKS.entrySet().removeIf(e -> e.getKey() == p || e.getValue().owner == p);
        PhysicalTools.clear(p);
    }

    /**
     * In steal mode finta shows the summed cost and the larger of the two cooldowns. ferramentas
     * reports a fixed 6-tick cooldown and the time left from lotm_tool_cadence, floored at 0, so
     * cadence 105 at now 100 gives 5.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        State s = STATES.get(p);
        if (id.equals("revamp_error_finta") && s != null && s.feintMode == 1) {
            row.addProperty("cost",
                    RevampModules.get("revamp_error_finta").cost() + RevampModules.get("revamp_error_furto").cost());
            row.addProperty("cooldownRemainingTicks",
                    Math.max(PlayerService.state(p).cooldownRemaining("revamp_error_finta",
                            RevampSupport.now(p)),
                            PlayerService.state(p).cooldownRemaining("revamp_error_furto",
                                    RevampSupport.now(p))));
        }
        if (id.equals("revamp_error_ferramentas")) {
            row.addProperty("cooldownTicks", 6);
            row.addProperty("cooldownRemainingTicks", Math.max(0,
                    p.getPersistentData().getLongOr("lotm_tool_cadence", 0L) - RevampSupport.now(p)));
        }
    }

    /**
     * Feint and tool fields are added only for furto holders, with feintWindow as the ticks left.
     * The suspect cue is sent only until its until time, and unparsable JSON or a missing field is
     * silently skipped.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        if (RevampModules.acquired(PlayerService.state(p), "revamp_error_furto")) {
            State s = STATES.get(p);
            out.addProperty("feintMode", s == null ? 0 : s.feintMode);
            if (s != null && s.ruse != null && s.ruse.opening > RevampSupport.now(p)) {
                out.addProperty("feintWindow", s.ruse.opening - RevampSupport.now(p));
            }
            out.addProperty("physicalTool", PhysicalTools.mode(p));
        }
        String raw = p.getPersistentData().getStringOr("lotm_suspect_cue", "");
        if (!raw.isEmpty()) {
            try {
                JsonObject cue = JsonParser.parseString(raw).getAsJsonObject();
                if (cue.get("until").getAsLong() > RevampSupport.now(p)) {
                    out.add("suspectCue", cue);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Static-only class.
     */
    private ErrorArts() {
    }
}
