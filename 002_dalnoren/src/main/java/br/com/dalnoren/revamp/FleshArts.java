/*
 * Runs four flesh powers for server players. The powers are a reserve filled by kills and spent on
 * a timed heal, a temporary body form, a flesh projectile that can bind or splash, and a tissue
 * anchor placed on the floor. cast and secondary start, toggle or command these powers. cast
 * stores a windup in Prep, and tick resolves it through finish, which charges the cost, spends
 * reserve quarters and spawns display entities. tick and the event handlers share the static maps
 * of player state, bolts, bindings and guarded targets, and each ends an effect once its
 * conditions fail. CLIENT_COMPACT mirrors the compressed form on the client so hitbox sizing
 * matches the server.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.revamp.mixin.DisplayAccess;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;

import com.google.gson.JsonObject;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3f;

public final class FleshArts {
    /**
     * Persistent-data key for the reserve, counted in quarters and always clamped to 0..12, so the
     * most it can hold is three whole units.
     */
    private static final String RESOURCE = "lotm_flesh_reserve";
    /**
     * Stores the player epoch that the reserve belongs to. When the stored value differs from the
     * current epoch, reserve() zeroes the count before reading it.
     */
    private static final String EPOCH = "lotm_flesh_epoch";
    /**
     * Flag set on every spawned display, handle and projectile. loaded() discards any flagged
     * entity that is read back from disk.
     */
    private static final String VISUAL = "lotm_flesh_visual";
    /**
     * Each modifier id is reused on every apply, so attribute() replaces the existing modifier
     * instead of stacking a second one.
     */
    private static final Identifier ARM = key("flesh_reach");
    private static final Identifier ARMOR = key("flesh_armor");
    private static final Identifier PACE = key("flesh_pace");
    private static final Identifier BOUND = key("flesh_bound");
    /**
     * Weak keys let a player's State go once the player object is unreachable. state() also
     * rebuilds the entry whenever its captured context stops being valid.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by projectile UUID so impact() can find the bolt from the event's projectile and
     * remove it in the same step.
     */
    private static final Map<UUID, Bolt> BOLTS = new HashMap<>();
    /**
     * Holds at most one binding per target, because binding() refuses any target that already has
     * an entry.
     */
    private static final Map<LivingEntity, Binding> BINDINGS = new WeakHashMap<>();
    /**
     * Maps each entity slowed by a mode-0 tissue to the player whose tissue slows it. tick uses
     * this so two tissues never claim the same target.
     */
    private static final Map<LivingEntity, ServerPlayer> GUARDS = new WeakHashMap<>();
    private static final Identifier GUARD = key("flesh_guard");
    /**
     * Client-side record of which entity UUIDs are in the compressed form. Only the presence of a
     * key is ever checked.
     */
    private static final Map<UUID, Boolean> CLIENT_COMPACT = new HashMap<>();

    /**
     * A pending cast. It keeps the windup end tick, the look direction at cast time (later used as
     * the bolt aim), the floor block for tissue, and the mode chosen at cast time, so cycling
     * modes during the windup does not change the result.
     */
    private record Prep(String id, long until, Vec3 aim, BlockPos floor, int mode) {}

    /**
     * Per-player state. form is -1 when no form is active, and finish sets it to 0 (arm), 1
     * (plate) or 2 (compressed body). humanSafe is the last position where a full-size player
     * fits, and endForm uses it. armTip and armUntil aim the arm display after a melee swing.
     */
    private static final class State {
        final RevampRuntime.Context context; Prep prep; int shapeMode, boltMode, tissueMode = 0;
        int form = -1; long formUntil, healUntil, healPulse, commandAt; float healRemaining; Vec3 humanSafe, armTip; long armUntil;
        Display.ItemDisplay body; Tissue tissue;
        State(ServerPlayer player) { context = RevampRuntime.Context.capture(player); humanSafe = player.position(); }
    }
    /**
     * The anchor owns an interaction handle, a hand display and four cord displays. It expires 240
     * ticks after creation. paid marks the last upkeep charge, thrust and thrustUntil drive the
     * strike animation, item is the drop being pulled in, and slowed lists the targets it
     * currently guards.
     */
    private static final class Tissue {
        final Vec3 at; final Interaction handle; final Display.ItemDisplay body; final List<Display.ItemDisplay> links = new ArrayList<>();
        final int mode; final long until; long paid, thrustUntil; Vec3 thrust; ItemEntity item; final Set<LivingEntity> slowed = new HashSet<>();
        Tissue(ServerPlayer player, Vec3 at, int mode) {
            this.at = at; this.mode = mode; until = now(player) + 240L; paid = now(player);
            handle = FleshArts.handle(player, at, 0.8F, 1F); body = FleshArts.visual(player, "hand", at.add(0, 0.45, 0), 0.8F);
            for (int index = 0; index < 4; index++) links.add(FleshArts.visual(player, "cord", at, 0.2F));
        }
        /**
         * Besides discarding its entities, removal drops every slowed target from GUARDS and
         * removes its speed modifier, so no slow outlasts the tissue.
         */
        void remove() { FleshArts.remove(handle); FleshArts.remove(body); links.forEach(FleshArts::remove); slowed.forEach(target -> { GUARDS.remove(target); FleshArts.modifier(target, GUARD, 0); }); slowed.clear(); }
    }
    /**
     * Tracks the projectile's last sampled position and the total distance travelled. tick and
     * impact cap that distance at 16 blocks, and the bolt lives at most 60 ticks.
     */
    private static final class Bolt {
        final ServerPlayer owner; final RevampRuntime.Context context; final Snowball body; final int mode; Vec3 last; double distance; final long until;
        Bolt(ServerPlayer player, Snowball body, int mode) { owner = player; context = RevampRuntime.Context.capture(player); this.body = body; this.mode = mode; last = body.position(); until = now(player) + 60L; }
    }
    /**
     * A binding pairs the owner and target with an expiry tick, an interaction knot that can be
     * cut and an optional knot display.
     */
    private record Binding(ServerPlayer owner, LivingEntity target, long until, Interaction knot, Display.ItemDisplay image) {}
    private static Identifier key(String path) { return Identifier.fromNamespaceAndPath("lotm", path); }
    private static long now(ServerPlayer player) { return RevampSupport.now(player); }
    public static Set<String> ids() { return Set.of("revamp_hanged_man_carne", "revamp_hanged_man_reserva", "revamp_hanged_man_massa", "revamp_hanged_man_tecido"); }
    public static void register() { NeoForge.EVENT_BUS.register(FleshArts.class); }
    /**
     * Every message key gets the "lotm.flesh." prefix, so "empty" becomes "lotm.flesh.empty".
     */
    private static void say(ServerPlayer player, String key, Object... args) { player.sendSystemMessage(Component.translatable("lotm.flesh." + key, args)); }
    /**
     * Creates state lazily. An existing state whose context is no longer valid for the player is
     * fully cleared and replaced with a fresh one.
     */
    private static State state(ServerPlayer player) { State state = STATES.get(player); if (state != null && !state.context.valid(player)) { clear(player); state = null; } if (state == null) STATES.put(player, state = new State(player)); return state; }
    /**
     * True while a windup is pending or a heal is running. secondary ignores input during this
     * time.
     */
    public static boolean busy(ServerPlayer player) { State state = STATES.get(player); return state != null && (state.prep != null || state.healUntil > 0L); }
    /**
     * Reports whether anything of the player's is still running, including bolts in flight and
     * bindings the player owns, not only the State fields.
     */
    public static boolean sustained(ServerPlayer player) { State state = STATES.get(player); return busy(player) || state != null && (state.form >= 0 || state.tissue != null) || BOLTS.values().stream().anyMatch(bolt -> bolt.owner == player) || BINDINGS.values().stream().anyMatch(binding -> binding.owner == player); }
    /**
     * The gate that casting, finish and every tick check. Among other things it rejects sleeping
     * players and players whose silence timestamp is still in the future.
     */
    private static boolean permitted(ServerPlayer player, String id) { return RevampSupport.usable(player) && RevampModules.acquired(PlayerService.state(player), id) && !RevampTransfers.blocked(player, id) && !RevampLaw.blocks(player, id) && !player.isSleeping() && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= now(player); }
    // The reserve is kept in quarters and resets whenever the player's epoch changes.
    public static int reserve(ServerPlayer player) { CompoundTag data = player.getPersistentData(); long era = PlayerService.state(player).epoch(); if (data.getLongOr(EPOCH, -1L) != era) { data.putInt(RESOURCE, 0); data.putLong(EPOCH, era); } return Math.clamp(data.getIntOr(RESOURCE, 0), 0, 12); }
    /**
     * Calls the getter first so that an epoch change resets the count before the write. The value
     * is clamped, so adding 4 to 10 stores 12.
     */
    private static void reserve(ServerPlayer player, int quarters) { reserve(player); player.getPersistentData().putInt(RESOURCE, Math.clamp(quarters, 0, 12)); }
    /**
     * All or nothing: asking for 4 quarters while holding 3 returns false and leaves the 3
     * untouched.
     */
    private static boolean consume(ServerPlayer player, int quarters) { int value = reserve(player); if (value < quarters) return false; reserve(player, value - quarters); return true; }

    /**
     * Accepts only hostile-to-the-player animals, spiders and illagers that are mobs, not undead
     * and not tamed. It also rejects entities carrying any service, ownership, summon or training
     * tag, or combat-actor and other marker data.
     */
    static boolean biological(ServerPlayer player, LivingEntity target) { return target instanceof Mob && target != player && !target.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD) && (target instanceof Animal || target instanceof Spider || target instanceof AbstractIllager) && !RevampSupport.friendly(player, target) && !(target instanceof TamableAnimal tame && tame.isTame()) && Collections.disjoint(target.entityTags(), Set.of("lotm_service_npc", "lotm_owned", "lotm_summoned", "lotm_training")) && !target.getPersistentData().getBooleanOr("lotm_combat_actor", false) && !target.getPersistentData().contains("lotm_revamp_threads_prior") && !target.getPersistentData().contains("lotm_funeral_echo"); }
    /**
     * Runs at lowest priority so cancellations by other handlers are seen. The killer must be
     * within 16 blocks. Each corpse is marked processed so it credits only once, adding 4 quarters
     * (one whole unit). The message and sync are sent only if the clamped value actually rose, so
     * kills at 12 quarters stay silent.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void harvested(LivingDeathEvent event) { if (event.isCanceled() || !(event.getSource().getEntity() instanceof ServerPlayer player) || !permitted(player, "revamp_hanged_man_reserva") || !biological(player, event.getEntity()) || player.distanceToSqr(event.getEntity()) > 256 || !WorldService.mayUse(player, event.getEntity().blockPosition())) return; CompoundTag data = event.getEntity().getPersistentData(); if (data.getBooleanOr("lotm_flesh_processed", false)) return; data.putBoolean("lotm_flesh_processed", true); int previous = reserve(player); reserve(player, previous + 4); if (reserve(player) > previous) { say(player, "reserve", reserve(player) / 4d); OccultService.sync(player, false, ""); } }

    /**
     * A foe must be visible within range, not invulnerable, and an enemy according to
     * MartialPowers.
     */
    private static boolean foe(ServerPlayer player, LivingEntity target, double range) { return target != null && RevampSupport.visible(player, target, range) && !target.isInvulnerable() && MartialPowers.enemy(player, target); }
    /**
     * The target's sequence level must be at least the caster's. For example, with the caster at
     * level 5, a player target at 7 passes and one at 3 fails. Players without a sequence and mobs
     * that are not ranked always pass.
     */
    private static boolean rank(ServerPlayer player, LivingEntity target) { if (!ArcaneGeometry.ordinaryTarget(player, target)) return false; int rank = PlayerService.state(player).currentSequence().level(); if (target instanceof ServerPlayer other) { Catalog.Sequence sequence = PlayerService.state(other).currentSequence(); return sequence == null || sequence.level() >= rank; } return !(target instanceof Mob mob) || !BeyonderActors.ranked(mob) || BeyonderActors.sequence(mob) >= rank; }

    /**
     * Recasting an active form, tissue or heal ends it at once, with no availability or cooldown
     * check. Otherwise the reserve is checked: the heal needs 4 quarters and missing health, the
     * bolt needs 1 and tissue needs 4. Nothing is charged here; only a Prep with the module's
     * windup is stored. Any id in the set returns true even when refused, and only foreign ids
     * return false.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!ids().contains(id)) return false; State state = state(player);
        if (id.equals("revamp_hanged_man_carne") && state.form >= 0) { endForm(player, state); return true; }
        if (id.equals("revamp_hanged_man_tecido") && state.tissue != null) { endTissue(player, state); return true; }
        if (id.equals("revamp_hanged_man_reserva") && state.healUntil > 0L) { endHeal(player, state, false); return true; }
        if (!ArcaneGeometry.canCast(player, id)) { RevampSupport.tell(player, "unavailable"); return true; }
        if (id.equals("revamp_hanged_man_reserva") && (reserve(player) < 4 || player.getHealth() >= player.getMaxHealth())) { say(player, "treatment"); return true; }
        if ((id.equals("revamp_hanged_man_massa") && reserve(player) < 1) || (id.equals("revamp_hanged_man_tecido") && reserve(player) < 4)) { say(player, "empty"); return true; }
        // Form casting is refused while riding, gliding, under another PowerForms form, or in an
        // animal body. finish repeats this check after the windup.
        if (id.equals("revamp_hanged_man_carne") && (player.isPassenger() || player.isFallFlying() || PowerForms.remaining(player.getUUID()) > 0L || RevampBodies.animal(player))) { say(player, "body"); return true; }
        BlockPos floor = null;
        if (id.equals("revamp_hanged_man_tecido")) {
            // Tissue needs a floor within 8 blocks whose top is visible, tested at 0.5 above the
            // standing position on that block.
            floor = ArcaneGeometry.floor(player, 8); if (floor == null || !ArcaneGeometry.line(player, player.getEyePosition(), Vec3.atBottomCenterOf(floor.above()).add(0, 0.5, 0))) { say(player, "point"); return true; }
        }
        if (PlayerService.state(player).cooldownRemaining(id, now(player)) > 0L) { RevampSupport.tell(player, "denied", "COOLDOWN"); return true; }
        // Captures the mode active for the power now. The bolt takes boltMode, the form takes
        // shapeMode and anything else takes tissueMode.
        int mode = id.equals("revamp_hanged_man_carne") ? state.shapeMode : id.equals("revamp_hanged_man_massa") ? state.boltMode : state.tissueMode;
        state.prep = new Prep(id, now(player) + RevampModules.get(id).windup(), player.getLookAngle(), floor, mode); SkillFeedback.begin(player, id, RevampModules.get(id).windup()); return true;
    }

    /**
     * Secondary use never starts a cast. For the form it ends the active form or cycles the shape
     * 0, 1, 2, 0. For the bolt it flips the mode between 0 and 1. For tissue it issues a command
     * if tissue exists, or else cycles its mode. For the reserve it shows the count in units, so 6
     * quarters reads as 1.5.
     */
    public static void secondary(ServerPlayer player, String id) {
        if (!ids().contains(id)) return; State state = state(player); if (busy(player)) return;
        if (id.equals("revamp_hanged_man_carne")) { if (state.form >= 0) endForm(player, state); else { state.shapeMode = (state.shapeMode + 1) % 3; say(player, "shape", Component.translatable("lotm.flesh.shape." + state.shapeMode)); } }
        if (id.equals("revamp_hanged_man_massa")) { state.boltMode = 1 - state.boltMode; say(player, "shot", Component.translatable("lotm.flesh.shot." + state.boltMode)); }
        if (id.equals("revamp_hanged_man_tecido")) { if (state.tissue != null) command(player, state); else { state.tissueMode = (state.tissueMode + 1) % 3; say(player, "tissue", Component.translatable("lotm.flesh.tissue." + state.tissueMode)); } }
        if (id.equals("revamp_hanged_man_reserva")) say(player, "reserve", reserve(player) / 4d);
    }

    /**
     * The prep and casting focus are cleared before any check, so every early return still ends
     * the windup. Each branch re-validates its preconditions because they may have changed during
     * the windup.
     */
    private static void finish(ServerPlayer player, State state) {
        Prep action = state.prep; state.prep = null; CastingFocus.clear(player); if (!permitted(player, action.id)) return;
        if (action.id.equals("revamp_hanged_man_carne")) {
            // The compressed body also requires that a full-size player fits where the caster
            // stands now, so humanSafe starts at a valid spot.
            if (player.isPassenger() || player.isFallFlying() || PowerForms.remaining(player.getUUID()) > 0L || RevampBodies.animal(player) || (action.mode == 2 && !humanFits(player, player.position()))) { say(player, "body"); return; }
            // The display is spawned before the cost is charged, and a failed charge removes it
            // again.
            Display.ItemDisplay model = visual(player, action.mode == 0 ? "arm" : action.mode == 1 ? "plate" : "body", player.position().add(0, 1, 0), action.mode == 2 ? 1.1F : 1F); if (model == null) return;
            if (!ArcaneGeometry.charge(player, action.id, RevampModules.get(action.id).cost())) { remove(model); return; }
            // A form lasts 200 ticks unless it is ended earlier.
            state.form = action.mode; state.formUntil = now(player) + 200L; state.humanSafe = player.position(); state.body = model;
            // The arm adds 2 to interaction reach. The plate adds 6 armor and multiplies speed by
            // 0.9. The compressed body multiplies speed by 0.85, refreshes dimensions so size()
            // applies the small box, and sets a 40-tick PowerForms effect that tick keeps
            // renewing.
            if (action.mode == 0) attribute(player, Attributes.ENTITY_INTERACTION_RANGE, ARM, 2, AttributeModifier.Operation.ADD_VALUE);
            if (action.mode == 1) { attribute(player, Attributes.ARMOR, ARMOR, 6, AttributeModifier.Operation.ADD_VALUE); modifier(player, PACE, -0.1); }
            if (action.mode == 2) { modifier(player, PACE, -0.15); player.refreshDimensions(); PowerForms.set(player, "flesh_compressed", now(player) + 40L); PowerForms.refresh(player.level()); }
            say(player, "formed", Component.translatable("lotm.flesh.shape." + action.mode));
        } else if (action.id.equals("revamp_hanged_man_reserva")) {
            if (reserve(player) < 4 || player.getHealth() >= player.getMaxHealth() || !ArcaneGeometry.charge(player, action.id, RevampModules.get(action.id).cost())) return;
            // The heal restores 8 health in pulses of at most 1 every 10 ticks over 80 ticks, so
            // all eight pulses fit in the window. The 4 quarters are spent only after the charge
            // succeeds.
            consume(player, 4); state.healRemaining = 8F; state.healUntil = now(player) + 80L; state.healPulse = now(player) + 10L; SkillFeedback.begin(player, action.id, 80); say(player, "healing");
        } else if (action.id.equals("revamp_hanged_man_massa")) {
            // The projectile reuses the aim captured at cast time, with speed 1.15 and no spread,
            // and shows the flesh item model.
            if (reserve(player) < 1) return; Snowball shot = new Snowball(player.level(), player, new ItemStack(Items.SNOWBALL)); shot.setItem(item("shot")); shot.shoot(action.aim.x, action.aim.y, action.aim.z, 1.15F, 0);
            // The flag is set before spawning, so a saved copy of the projectile would be
            // discarded on load.
            shot.getPersistentData().putBoolean(VISUAL, true); if (!ArcaneGeometry.charge(player, action.id, RevampModules.get(action.id).cost())) return;
            consume(player, 1); if (player.level().addFreshEntity(shot)) BOLTS.put(shot.getUUID(), new Bolt(player, shot, action.mode));
        } else if (action.id.equals("revamp_hanged_man_tecido")) {
            // The floor is checked again, and the anchor must be within 8 blocks (64 squared) and
            // visible.
            if (reserve(player) < 4 || !ArcaneGeometry.floor(player, action.floor)) return; Vec3 at = Vec3.atBottomCenterOf(action.floor.above());
            if (player.distanceToSqr(at) > 64 || !ArcaneGeometry.line(player, player.getEyePosition(), at.add(0, 0.5, 0))) return; Tissue tissue = new Tissue(player, at, action.mode);
            // If any part failed to spawn or the charge fails, every part already spawned is
            // removed and no reserve is spent.
            if (tissue.handle == null || tissue.body == null || tissue.links.stream().anyMatch(Objects::isNull) || !ArcaneGeometry.charge(player, action.id, RevampModules.get(action.id).cost())) { tissue.remove(); return; }
            consume(player, 4); state.tissue = tissue; say(player, "extended");
        }
        // The heal reports success only when it completes in endHeal, so it is skipped here. Every
        // resolved cast syncs the client.
        if (!action.id.equals("revamp_hanged_man_reserva")) SkillFeedback.success(player, action.id, player.position()); OccultService.sync(player, false, "");
    }

    /**
     * Commands are rate-limited by commandAt. Mode 0 dismisses the tissue. Mode 1 grabs a
     * droppable item the player looks at within 8 blocks that lies within 4 blocks of the anchor
     * and can be seen from it, with a 20-tick delay. Mode 2 strikes a foe under the same distance
     * rules.
     */
    private static void command(ServerPlayer player, State state) { Tissue tissue = state.tissue; if (tissue == null || now(player) < state.commandAt || !permitted(player, "revamp_hanged_man_tecido")) return;
        if (tissue.mode == 0) { endTissue(player, state); return; }
        if (tissue.mode == 1) { ItemEntity item = PhysicalTools.lookedItem(player, 8); if (!ownItem(player, item) || item.position().distanceToSqr(tissue.at) > 16 || !ArcaneGeometry.line(player, tissue.at.add(0, 0.5, 0), item.position().add(0, 0.1, 0))) { say(player, "item"); return; } tissue.item = item; state.commandAt = now(player) + 20L; return; }
        // The strike costs 2.5 through spend and sets a 30-tick delay. It starts an 8-tick thrust
        // animation toward the target's centre and deals 4 damage to players or 6 to others.
        LivingEntity target = ArcaneGeometry.target(player, player.getLookAngle(), 8); if (!foe(player, target, 8) || target.position().distanceToSqr(tissue.at) > 16 || !ArcaneGeometry.line(player, tissue.at.add(0, 0.5, 0), target.getBoundingBox().getCenter())) { say(player, "target"); return; }
        if (!RevampSupport.spend(player, 2.5)) return; state.commandAt = now(player) + 30L; tissue.thrustUntil = now(player) + 8L; tissue.thrust = target.getBoundingBox().getCenter(); hit(player, "revamp_hanged_man_tecido", target, target instanceof ServerPlayer ? 4F : 6F, null); ArcaneGeometry.particles(player, tissue.at.add(0, 0.5, 0), target.getBoundingBox().getCenter(), 0x9C4559);
    }
    /**
     * Accepts a live item with no owner or owned by the player, with no target or targeted at the
     * player, in an area the player may use.
     */
    private static boolean ownItem(ServerPlayer player, ItemEntity item) { return item != null && item.isAlive() && (item.getOwner() == null || item.getOwner() == player) && (item.getTarget() == null || item.getTarget().equals(player.getUUID())) && WorldService.mayUse(player, item.blockPosition()); }
    /**
     * Damage is dealt inside PowerDamage.tagged with the power id. The source is a thrown source
     * when a projectile is given, or a player attack otherwise. Impact feedback reports the health
     * actually lost, so a fully absorbed hit reports nothing.
     */
    private static void hit(ServerPlayer player, String id, LivingEntity target, float damage, Snowball source) { float before = target.getHealth(); PowerDamage.tagged(id, () -> target.hurtServer(player.level(), source == null ? player.level().damageSources().playerAttack(player) : player.level().damageSources().thrown(source, player), damage)); if (target.getHealth() < before) SkillFeedback.impact(player, id, target, before - target.getHealth()); }
    /**
     * Refused when the rank check fails, the target is already bound, or its resist timestamp lies
     * ahead. The binding lasts 20 ticks on players and 40 on others. The -0.6 multiplier leaves
     * 0.4 of the total speed. The resist timestamp is set 120 ticks ahead, which blocks a rebind
     * for that span.
     */
    private static void binding(ServerPlayer player, LivingEntity target) { if (!rank(player, target) || BINDINGS.containsKey(target) || target.getPersistentData().getLongOr("lotm_flesh_resist", 0L) > now(player)) return; Interaction knot = handle(player, target.position(), 0.7F, 0.6F); if (knot == null) return; Display.ItemDisplay image = visual(player, "knot", target.position().add(0, 0.35, 0), 0.6F); BINDINGS.put(target, new Binding(player, target, now(player) + (target instanceof ServerPlayer ? 20L : 40L), knot, image)); modifier(target, BOUND, -0.6); target.getPersistentData().putLong("lotm_flesh_resist", now(player) + 120L); }
    /**
     * Removing the modifier with value 0 undoes the binding slow. Both entities are discarded,
     * with null skipped.
     */
    private static void release(Binding binding) { BINDINGS.remove(binding.target); modifier(binding.target, BOUND, 0); remove(binding.knot); remove(binding.image); }
    /**
     * Runs at highest priority and removes the bolt entry first, so each projectile resolves once,
     * and cancels the default impact. An effect applies only if the owner is still valid and
     * permitted, the total path stays within 16 blocks, and the final segment has line of sight.
     * For block hits that segment's end is pulled 0.02 back toward the last position so it does
     * not end inside the block.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void impact(ProjectileImpactEvent event) { Bolt bolt = BOLTS.remove(event.getProjectile().getUUID()); if (bolt == null) return; event.setCanceled(true); HitResult result = event.getRayTraceResult(); boolean ordered = bolt.context.valid(bolt.owner) && permitted(bolt.owner, "revamp_hanged_man_massa") && bolt.distance + bolt.last.distanceTo(result.getLocation()) <= 16 && ArcaneGeometry.line(bolt.owner, bolt.last, result instanceof BlockHitResult ? result.getLocation().subtract(result.getLocation().subtract(bolt.last).normalize().scale(0.02)) : result.getLocation());
        // On a direct hit against a foe, mode 0 binds the target if it took damage and survived.
        // Otherwise, mode 1 on a block hit damages up to three foes within 1.5 blocks (2.25
        // squared), nearest first, for 2 to players or 3 to others. Each foe must be visible from
        // a point 0.05 off the struck face.
        if (ordered && result instanceof EntityHitResult direct && direct.getEntity() instanceof LivingEntity target && foe(bolt.owner, target, 18)) { float before = target.getHealth(); hit(bolt.owner, "revamp_hanged_man_massa", target, target instanceof ServerPlayer ? 4F : 6F, bolt.body); if (bolt.mode == 0 && target.isAlive() && target.getHealth() < before) binding(bolt.owner, target); }
        else if (ordered && bolt.mode == 1 && result instanceof BlockHitResult) { int count = 0; for (LivingEntity target : bolt.owner.level().getEntitiesOfClass(LivingEntity.class, new AABB(result.getLocation(), result.getLocation()).inflate(1.5), target -> foe(bolt.owner, target, 18) && target.distanceToSqr(result.getLocation()) <= 2.25 && ArcaneGeometry.line(bolt.owner, result.getLocation().add(Vec3.atLowerCornerOf(((BlockHitResult) result).getDirection().getUnitVec3i()).scale(0.05)), target.getBoundingBox().getCenter())).stream().sorted(Comparator.comparingDouble(target -> target.distanceToSqr(result.getLocation()))).toList()) { if (count++ == 3) break; hit(bolt.owner, "revamp_hanged_man_massa", target, target instanceof ServerPlayer ? 2F : 3F, bolt.body); } }
        // Particles and discarding happen whether or not any effect applied.
        ArcaneGeometry.particles(bolt.owner, bolt.body.position(), result.getLocation(), 0xA85C6B); bolt.body.discard(); }

    /**
     * Called once per player per tick. Bolts and bindings are processed before the State null
     * check, so they still advance and expire for a player without State.
     */
    public static void tick(ServerPlayer player) {
        State state = STATES.get(player);
        // Each tick adds the distance moved since the last sample. For example, a bolt at 15.2
        // that moves 1.0 would reach 16.2, which exceeds 16, so it is removed and discarded
        // instead of being advanced. Losing the context or permission, dying, passing 60 ticks or
        // a disallowed path also end it.
        for (Bolt bolt : List.copyOf(BOLTS.values())) if (bolt.owner == player) { Vec3 next = bolt.body.position(); double segment = bolt.last.distanceTo(next); if (!bolt.context.valid(player) || !permitted(player, "revamp_hanged_man_massa") || !bolt.body.isAlive() || now(player) >= bolt.until || bolt.distance + segment > 16 || !ArcaneGeometry.allowed(player, bolt.last, next)) { BOLTS.remove(bolt.body.getUUID()); bolt.body.discard(); } else { bolt.distance += segment; bolt.last = next; } }
        // A binding is released when the owner loses permission or State, when it expires, or when
        // the target dies, leaves the dimension, stops being a visible foe within 18 blocks or
        // fails the rank check. Otherwise the knot and image follow the target.
        for (Binding binding : List.copyOf(BINDINGS.values())) if (binding.owner == player) { if (!permitted(player, "revamp_hanged_man_massa") || state == null || !state.context.valid(player) || now(player) >= binding.until || !binding.target.isAlive() || binding.target.level() != player.level() || !foe(player, binding.target, 18) || !rank(player, binding.target)) release(binding); else { binding.knot.setPos(binding.target.position()); if (binding.image != null) binding.image.setPos(binding.target.position().add(0, 0.35, 0)); } }
        if (state == null) return; if (!state.context.valid(player)) { clear(player); return; }
        // A pending windup is cancelled if permission is lost, and resolved once its end tick is
        // reached.
        if (state.prep != null) { if (!permitted(player, state.prep.id)) { cancel(player); return; } if (now(player) >= state.prep.until) finish(player, state); }
        // Each pulse heals min(1, remaining) but lowers remaining by a full 1, so the count ends
        // after eight pulses whatever was actually restored. Fire or lost permission interrupts
        // the heal, and it completes on time-out, when remaining is used up, or at full health.
        if (state.healUntil > 0L) { if (!permitted(player, "revamp_hanged_man_reserva") || player.isOnFire()) endHeal(player, state, false); else if (now(player) >= state.healPulse) { state.healPulse = now(player) + 10L; float before = player.getHealth(); player.heal(Math.min(1F, state.healRemaining)); float value = player.getHealth() - before; state.healRemaining -= 1F; if (value > 0) { SkillFeedback.healing(player, "revamp_hanged_man_reserva", player, value); ArcaneGeometry.particles(player, player.position().add(0, 0.4, 0), player.getEyePosition(), 0xC28A98); } if (now(player) >= state.healUntil || state.healRemaining <= 0 || player.getHealth() >= player.getMaxHealth()) endHeal(player, state, true); } }
        // While a form lasts, humanSafe follows every position where a full-size player fits, and
        // the compressed effect is renewed for another 40 ticks each tick.
        if (state.form >= 0) { if (now(player) >= state.formUntil || !permitted(player, "revamp_hanged_man_carne") || player.isPassenger() || player.isFallFlying()) endForm(player, state); else { if (humanFits(player, player.position())) state.humanSafe = player.position(); pose(player, state); if (state.form == 2) PowerForms.set(player, "flesh_compressed", now(player) + 40L); } }
        // Tissue ends if it expires, loses permission, or loses its handle. It also ends when the
        // owner is beyond 8 blocks or out of sight from the chest point, or when the floor under
        // the anchor stops counting as floor. Upkeep of 0.5 is spent every 20 ticks, and a failed
        // payment ends it.
        if (state.tissue != null) { Tissue tissue = state.tissue; if (now(player) >= tissue.until || !permitted(player, "revamp_hanged_man_tecido") || !tissue.handle.isAlive() || player.distanceToSqr(tissue.at) > 64 || !ArcaneGeometry.line(player, root(player), tissue.at.add(0, 0.5, 0)) || !ArcaneGeometry.floor(player, BlockPos.containing(tissue.at).below())) { endTissue(player, state); return; } if (now(player) - tissue.paid >= 20L) { tissue.paid = now(player); if (!RevampSupport.spend(player, 0.5)) { endTissue(player, state); return; } }
            // The thrust follows sin((8 - remaining) * PI / 8) over 8 ticks. At 4 ticks remaining
            // the value is 1, placing the hand 60% of the way to the target. Otherwise the hand
            // bobs 0.04 around its rest height.
            if (tissue.body != null) { double thrust = tissue.thrustUntil > now(player) ? Math.sin((8 - (tissue.thrustUntil - now(player))) * Math.PI / 8) : 0; Vec3 body = tissue.thrust == null || thrust <= 0 ? tissue.at.add(0, 0.45 + Math.sin(now(player) * 0.16) * 0.04, 0) : tissue.at.add(0, 0.45, 0).lerp(tissue.thrust, thrust * 0.6); tissue.body.setPos(body); tissue.body.setYRot(player.getYRot()); }
            // Each of the four cords sits at the middle of its quarter of the owner-to-anchor
            // line, at fractions 0.125, 0.375, 0.625 and 0.875, turned along the line. Its length
            // scale is the total length divided by four, so a 6-block line gives four 1.5-block
            // cords.
            Vec3 link = tissue.at.add(0, 0.5, 0).subtract(root(player)); for (int index = 0; index < tissue.links.size(); index++) { Vec3 at = root(player).add(link.scale((index + 0.5) / tissue.links.size())); Display.ItemDisplay display = tissue.links.get(index); if (display != null) { display.setPos(at); display.setYRot((float) Math.toDegrees(Math.atan2(-link.x, link.z))); display.setXRot((float) -Math.toDegrees(Math.atan2(link.y, Math.max(0.001, link.horizontalDistance())))); ((DisplayAccess) display).lotm$transform(new Transformation(null, null, new Vector3f(0.18F, 0.18F, (float) link.length() / tissue.links.size()), null)); } }
            // Every 5 ticks, mode 0 slows up to three ranked, visible foes near the handle (box
            // inflated by 1.2) to 0.65 of their speed. Targets guarded by another player are
            // skipped, and targets that drop out of the set have their guard and slow removed.
            if (tissue.mode == 0 && now(player) % 5L == 0L) { Set<LivingEntity> current = new HashSet<>(); for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, tissue.handle.getBoundingBox().inflate(1.2), target -> foe(player, target, 9) && rank(player, target) && ArcaneGeometry.line(player, tissue.at.add(0, 0.5, 0), target.getBoundingBox().getCenter()))) { if (current.size() == 3) break; if (GUARDS.containsKey(target) && GUARDS.get(target) != player) continue; current.add(target); GUARDS.put(target, player); modifier(target, GUARD, -0.35); } for (LivingEntity old : tissue.slowed) if (!current.contains(old)) { GUARDS.remove(old); modifier(old, GUARD, 0); } tissue.slowed.clear(); tissue.slowed.addAll(current); }
            // The pulled item is dropped from control beyond 5 blocks from the anchor or 9 from
            // the player, or without sight. It is pushed 0.35 per tick toward the player's chest
            // point and released once within 1 block.
            if (tissue.item != null) { ItemEntity item = tissue.item; if (!ownItem(player, item) || item.position().distanceToSqr(tissue.at) > 25 || player.distanceToSqr(item) > 81 || !ArcaneGeometry.line(player, item.position().add(0, 0.1, 0), root(player))) tissue.item = null; else if (player.distanceToSqr(item) > 1) { Vec3 movement = root(player).subtract(item.position()).normalize().scale(0.35); if (ArcaneGeometry.allowed(player, item.position(), item.position().add(movement))) { item.setDeltaMovement(movement); item.syncVelocity = true; } } else tissue.item = null; }
        }
    }

    /**
     * Chest height is 60% of the hitbox height, capped at 1.1. A 1.8-tall player gives 1.08 and
     * the 0.85-tall compressed box gives 0.51.
     */
    private static Vec3 root(ServerPlayer player) { return player.position().add(0, Math.min(1.1, player.getBbHeight() * 0.6), 0); }
    /**
     * The compressed display sits 0.425 up, half the compact height. The arm runs from the chest
     * point to the swing target for 8 ticks after an attack, and otherwise to one block ahead. It
     * is placed at the midpoint, turned along the span and stretched to the span's length, never
     * shorter than 0.5.
     */
    private static void pose(ServerPlayer player, State state) { if (state.body == null) return; Vec3 forward = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z).normalize(); Vec3 position = state.form == 2 ? player.position().add(0, 0.425, 0) : root(player).add(forward.scale(state.form == 0 ? 0.6 : 0.2)); state.body.setPos(position); state.body.setYRot(player.getYRot()); if (state.form == 0) { Vec3 target = state.armUntil > now(player) && state.armTip != null ? state.armTip : root(player).add(forward.scale(1)); Vec3 delta = target.subtract(root(player)); state.body.setPos(root(player).lerp(target, 0.5)); state.body.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z))); state.body.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, Math.max(0.001, delta.horizontalDistance())))); ((DisplayAccess) state.body).lotm$transform(new Transformation(null, null, new Vector3f(0.3F, 0.35F, (float) Math.max(0.5, delta.length())), null)); } }
    /**
     * Speed modifiers use ADD_MULTIPLIED_TOTAL, so -0.35 multiplies the final speed by 0.65, and 0
     * removes the modifier.
     */
    private static void modifier(LivingEntity target, Identifier id, double value) { attribute(target, Attributes.MOVEMENT_SPEED, id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); }
    /**
     * Returns early when the same amount is already present, so calling this every tick does not
     * churn modifiers. Any other value replaces the old modifier, and 0 only removes it.
     */
    private static void attribute(LivingEntity target, Holder<Attribute> attribute, Identifier id, double value, AttributeModifier.Operation operation) { AttributeInstance instance = target.getAttribute(attribute); if (instance == null) return; AttributeModifier existing = instance.getModifier(id); if (existing != null && existing.amount() == value) return; instance.removeModifier(id); if (value != 0) instance.addTransientModifier(new AttributeModifier(id, value, operation)); }
    /**
     * Tests a standard 0.6 by 1.8 player box at the position, requiring a loaded chunk and a
     * usable area.
     */
    private static boolean humanFits(ServerPlayer player, Vec3 position) { return player.level().hasChunkAt(BlockPos.containing(position)) && WorldService.mayUse(player, BlockPos.containing(position)) && player.level().noCollision(player, EntityDimensions.scalable(0.6F, 1.8F).makeBoundingBox(position)); }
    /**
     * When a compressed form ends in the captured dimension at a spot too tight for a full-size
     * player, the player is moved. The remembered humanSafe is tried first if it lies within 16
     * blocks. Otherwise a 5 by 5 grid up to 3 blocks higher is searched for the first visible spot
     * that fits. If nothing fits, the player is put in the swimming pose.
     */
    private static void endForm(ServerPlayer player, State state) { if (state.form < 0) return; boolean compact = state.form == 2; if (compact && player.isAlive() && state.context.dimension().equals(player.level().dimension().identifier().toString()) && !humanFits(player, player.position())) { Vec3 target = null; if (player.position().distanceToSqr(state.humanSafe) <= 256 && humanFits(player, state.humanSafe)) target = state.humanSafe; for (int up = 0; up <= 3 && target == null; up++) for (int x = -2; x <= 2 && target == null; x++) for (int z = -2; z <= 2 && target == null; z++) { Vec3 position = player.position().add(x, up, z); if (humanFits(player, position) && ArcaneGeometry.line(player, player.getEyePosition(), position.add(0, 0.6, 0))) target = position; } if (target != null) player.teleportTo(player.level(), target.x, target.y, target.z, Set.of(), player.getYRot(), player.getXRot(), false); else player.setPose(Pose.SWIMMING); }
        // Every form modifier is cleared whichever form was active, while dimensions and
        // PowerForms are reset only for the compressed form.
        state.form = -1; state.formUntil = 0L; remove(state.body); state.body = null; attribute(player, Attributes.ENTITY_INTERACTION_RANGE, ARM, 0, AttributeModifier.Operation.ADD_VALUE); attribute(player, Attributes.ARMOR, ARMOR, 0, AttributeModifier.Operation.ADD_VALUE); modifier(player, PACE, 0); if (compact) { player.refreshDimensions(); PowerForms.clear(player.getUUID()); PowerForms.refresh(player.level()); } RevampSupport.endCooldown(player, "revamp_hanged_man_carne"); }
    /**
     * A zero healUntil makes repeat calls do nothing. complete selects success feedback or the
     * interrupted message.
     */
    private static void endHeal(ServerPlayer player, State state, boolean complete) { if (state.healUntil == 0L) return; state.healUntil = 0L; state.healRemaining = 0F; CastingFocus.clear(player); RevampSupport.endCooldown(player, "revamp_hanged_man_reserva"); if (complete) SkillFeedback.success(player, "revamp_hanged_man_reserva", player.position()); else SkillFeedback.cancel(player, "revamp_hanged_man_reserva", "lotm.flesh.interrupted"); }
    private static void endTissue(ServerPlayer player, State state) { if (state.tissue == null) return; state.tissue.remove(); state.tissue = null; RevampSupport.endCooldown(player, "revamp_hanged_man_tecido"); }
    /**
     * True when the owner's current sequence level is at least the given denial level.
     */
    private static boolean authority(ServerPlayer owner, int denial) { Catalog.Sequence sequence = PlayerService.state(owner).currentSequence(); return sequence != null && sequence.level() >= denial; }
    /**
     * Also answers for the ShepherdArts and BodyRefuge effects. A binding or guard counts only
     * when its owner passes the authority check at this denial level.
     */
    public static boolean harmful(LivingEntity target, int denial) { if (ShepherdArts.harmful(target, denial) || BodyRefuge.harmful(target, denial)) return true; Binding binding = BINDINGS.get(target); ServerPlayer guard = GUARDS.get(target); return binding != null && authority(binding.owner, denial) || guard != null && authority(guard, denial); }
    /**
     * Purging a guarded target ends the guard owner's entire tissue, not only the slow on this
     * target.
     */
    public static void purge(LivingEntity target, int denial) { ShepherdArts.purge(target, denial); BodyRefuge.purge(target, denial); Binding binding = BINDINGS.get(target); if (binding != null && authority(binding.owner, denial)) release(binding); ServerPlayer guard = GUARDS.get(target); State state = guard == null ? null : STATES.get(guard); if (state != null && authority(guard, denial)) endTissue(guard, state); }

    /**
     * Any health damage interrupts a running heal, and a single hit of 4 or more health frees a
     * bound target.
     */
    @SubscribeEvent public static void wounded(LivingDamageEvent.Post event) { if (event.getHealthDamage() <= 0) return; Binding binding = BINDINGS.get(event.getEntity()); if (binding != null && event.getHealthDamage() >= 4) release(binding); if (event.getEntity() instanceof ServerPlayer player) { State state = STATES.get(player); if (state != null && state.healUntil > 0L) endHeal(player, state, false); } }
    /**
     * Attacking a knot or tissue handle cuts it and cancels the attack. An arm-form swing at a foe
     * in reach points the arm at the target for 8 ticks.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent event) { if (!(event.getEntity() instanceof ServerPlayer player)) return; if (cut(player, event.getTarget())) { event.setCanceled(true); return; } State state = STATES.get(player); if (state != null && state.form == 0 && event.getTarget() instanceof LivingEntity target && foe(player, target, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE))) { state.armTip = target.getBoundingBox().getCenter(); state.armUntil = now(player) + 8L; } }
    /**
     * Sneak-interacting with a knot or handle also cuts it and reports success to the client.
     */
    @SubscribeEvent public static void touch(PlayerInteractEvent.EntityInteract event) { if (event.getEntity() instanceof ServerPlayer player && player.isShiftKeyDown() && cut(player, event.getTarget())) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); } }
    /**
     * Cutting needs the entity within 4 blocks, visible and in a usable area. Cutting someone
     * else's tissue handle ends it and deals 2 damage to its owner when the two are enemies.
     */
    private static boolean cut(ServerPlayer player, Entity display) { if (display.level() != player.level() || player.distanceToSqr(display) > 16 || !WorldService.mayUse(player, display.blockPosition()) || !ArcaneGeometry.line(player, player.getEyePosition(), display.position().add(0, 0.3, 0))) return false; for (Binding binding : List.copyOf(BINDINGS.values())) if (binding.knot == display) { release(binding); return true; } for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet())) { State state = entry.getValue(); if (state.tissue != null && state.tissue.handle == display) { ServerPlayer owner = entry.getKey(); endTissue(owner, state); if (owner != player && owner.isAlive() && MartialPowers.enemy(owner, player)) owner.hurtServer(owner.level(), owner.level().damageSources().playerAttack(player), 2); return true; } } return false; }
    /**
     * The server decides from STATES whether form 2 is active, while the client uses
     * CLIENT_COMPACT. Either way the compact box is 0.6 by 0.85 with eye height 0.6.
     */
    @SubscribeEvent public static void size(EntityEvent.Size event) { boolean compact = event.getEntity().level().isClientSide() ? CLIENT_COMPACT.containsKey(event.getEntity().getUUID()) : event.getEntity() instanceof ServerPlayer player && STATES.containsKey(player) && STATES.get(player).form == 2; if (compact) event.setNewSize(EntityDimensions.scalable(0.6F, 0.85F).withEyeHeight(0.6F)); }
    /**
     * Client only. Dimensions are refreshed only when the compact flag actually changes.
     */
    public static void visualShape(LivingEntity target, String effect) { if (!target.level().isClientSide()) return; boolean compact = effect.equals("flesh_compressed"); if (compact == CLIENT_COMPACT.containsKey(target.getUUID())) return; if (compact) CLIENT_COMPACT.put(target.getUUID(), true); else CLIENT_COMPACT.remove(target.getUUID()); target.refreshDimensions(); }
    public static void resetVisuals() { CLIENT_COMPACT.clear(); }
    /**
     * Builds a stick stack whose item model is overridden with the flesh model for the given name.
     */
    private static ItemStack item(String name) { ItemStack stack = new ItemStack(Items.STICK); stack.set(DataComponents.ITEM_MODEL, key("flesh_" + name)); return stack; }
    /**
     * The 16 floats form a matrix with the scale on its first three diagonal entries and 1 on the
     * last, giving a uniform scale. Returns null if creation or spawning fails, and callers treat
     * null as a failed spawn.
     */
    private static Display.ItemDisplay visual(ServerPlayer player, String name, Vec3 position, float scale) { Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(player.level(), EntitySpawnReason.EVENT); if (display == null) return null; CompoundTag tag = new CompoundTag(); ListTag values = new ListTag(); for (float value : new float[] { scale, 0F, 0F, 0F, 0F, scale, 0F, 0F, 0F, 0F, scale, 0F, 0F, 0F, 0F, 1F }) values.add(FloatTag.valueOf(value)); tag.put("transformation", values); tag.putFloat("view_range", 2F); tag.putInt("interpolation_duration", 2); tag.putInt("teleport_duration", 1); display.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag)); display.setPos(position); display.getPersistentData().putBoolean(VISUAL, true); display.getSlot(0).set(item(name)); return player.level().addFreshEntity(display) ? display : null; }
    /**
     * Reuses NightmareVisuals' handle but swaps its marker for VISUAL, so this class's load
     * handler owns its cleanup.
     */
    private static Interaction handle(ServerPlayer player, Vec3 position, float width, float height) { Interaction handle = NightmareVisuals.handle(player, position, width, height); if (handle != null) { handle.getPersistentData().remove("lotm_night_visual"); handle.getPersistentData().putBoolean(VISUAL, true); } return handle; }
    private static void remove(Entity entity) { if (entity != null) entity.discard(); }
    /**
     * Flagged entities read back from disk are cancelled and discarded, so visuals saved with a
     * chunk never come back.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) { if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) { event.setCanceled(true); event.getEntity().discard(); } }
    /**
     * Ends everything the player owns here: the windup, heal, form, tissue, bolts in flight and
     * bindings.
     */
    public static void cancel(ServerPlayer player) { State state = STATES.get(player); if (state != null) { if (state.prep != null) SkillFeedback.cancel(player, state.prep.id, "lotm.flesh.interrupted"); state.prep = null; endHeal(player, state, false); endForm(player, state); endTissue(player, state); } CastingFocus.clear(player); for (Bolt bolt : List.copyOf(BOLTS.values())) if (bolt.owner == player) { BOLTS.remove(bolt.body.getUUID()); bolt.body.discard(); } for (Binding binding : List.copyOf(BINDINGS.values())) if (binding.owner == player) release(binding); }
    /**
     * Casting any of these three spells ends an active flesh form.
     */
    public static void otherCast(ServerPlayer player, String spell) { State state = STATES.get(player); if (state != null && state.form >= 0 && Set.of("revamp_hanged_man_penumbra", "revamp_mother_formas", "revamp_fool_persona").contains(spell)) endForm(player, state); }

    /**
     * Besides cancelling and dropping the player's state, this frees any binding in which the
     * player is the bound target.
     */
    public static void clear(ServerPlayer player) { cancel(player); STATES.remove(player); Binding binding = BINDINGS.get(player); if (binding != null) release(binding); }

    /**
     * Labels every flesh power with the reserve in quarters. Cost shows as 0 when a recast would
     * only end the active effect, matching the toggle path in cast.
     */
    public static void describe(ServerPlayer player, String id, JsonObject action) { if (ids().contains(id)) action.addProperty("mechanicLabel", "lotm.flesh.resource." + reserve(player)); State state = STATES.get(player); if (state != null && ((id.equals("revamp_hanged_man_carne") && state.form >= 0) || (id.equals("revamp_hanged_man_tecido") && state.tissue != null) || (id.equals("revamp_hanged_man_reserva") && state.healUntil > 0L))) action.addProperty("cost", 0); }
    /**
     * Reports the reserve in units, the three modes, the active form, whether healing is running,
     * the tissue handle's entity id or -1, and counts of owned bindings and bolts.
     */
    public static void snapshot(ServerPlayer player, JsonObject root) { State state = STATES.get(player); JsonObject data = new JsonObject(); data.addProperty("reserve", reserve(player) / 4d); data.addProperty("shapeMode", state == null ? 0 : state.shapeMode); data.addProperty("shotMode", state == null ? 0 : state.boltMode); data.addProperty("tissueMode", state == null ? 0 : state.tissueMode); data.addProperty("form", state == null ? -1 : state.form); data.addProperty("healing", state != null && state.healUntil > 0L); data.addProperty("tissue", state == null || state.tissue == null ? -1 : state.tissue.handle.getId()); data.addProperty("bindings", BINDINGS.values().stream().filter(binding -> binding.owner == player).count()); data.addProperty("projectiles", BOLTS.values().stream().filter(bolt -> bolt.owner == player).count()); root.add("fleshArts", data); }
    private FleshArts() {}
}
