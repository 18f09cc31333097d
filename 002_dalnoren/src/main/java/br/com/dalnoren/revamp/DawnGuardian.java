/*
 * Runs six related server-side combat abilities for a player. Their ids are listed in IDS: a hand
 * armament with three modes (bare blade, shield, or a coated held weapon), four directional armor
 * plates, a timed spinning sweep, a standing wall, a short dash that ends in a small wall, and a
 * pressure-fed riposte. cast starts or toggles an ability, and the public tick advances its
 * timers, upkeep costs, windups, movement and display entities for that player. Event handlers on
 * the NeoForge bus, subscribed by register, replace bare-hand attacks, raise coated hits, track
 * projectiles near walls and cut incoming physical damage. They also record what a wall or shield
 * blocked, so the post-damage event can turn it into riposte pressure. Per-player State lives in a
 * weak map; blocked hits and credit are held in identity maps keyed by the DamageSource instance,
 * and both are pruned on the next tick.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class DawnGuardian {
    /**
     * Only these ids are handled; cast returns false for any other id, so the caller can route it
     * elsewhere.
     */
    private static final Set<String> IDS = Set.of("revamp_gigante_crepusculo_armamento",
            "revamp_gigante_crepusculo_armadura", "revamp_gigante_crepusculo_furacao",
            "revamp_gigante_crepusculo_protecao", "revamp_gigante_crepusculo_interpor",
            "revamp_gigante_crepusculo_riposta");
    /**
     * Attribute modifier id for the +0.5 interaction range that reach() adds while blade mode
     * (mode 0) armament is active.
     */
    private static final Identifier REACH = Identifier.fromNamespaceAndPath("lotm", "dawn_blade_reach");
    /**
     * Attribute modifier id for the -70% total movement speed that speed() applies while a wall
     * stands.
     */
    private static final Identifier SLOW = Identifier.fromNamespaceAndPath("lotm", "dawn_committed_speed");

    /**
     * Per-player runtime state. mode is 0 (blade), 1 (shield) or 2 (coated weapon). armament is
     * the tick the armament expires, or 0 when it is off. paid is the last upkeep tick, attack is
     * the earliest tick for the next replaced strike, and shield is the tick until which a shield
     * block stays primed.
     */
    private static final class State {
        final RevampRuntime.Context context;
        int mode;
        long armament;
        long paid;
        long attack;
        long shield;
        ItemStack coated = ItemStack.EMPTY;
        Armor armor;
        Wall wall;
        Spin spin;
        Prep prep;
        Motion motion;
        UUID pressureTarget;
        float pressure;
        long pressureAt;
        final Map<UUID, Threat> threats = new LinkedHashMap<>();
        final Map<String, Display.ItemDisplay> images = new HashMap<>();

        State(ServerPlayer player) {
            context = RevampRuntime.Context.capture(player);
            // The mode persists in player data and is clamped, so a stored value such as 5 loads
            // as 2 and a negative one as 0.
            mode = Math.clamp(player.getPersistentData().getIntOr("lotm_dawn_arm_mode", 0), 0, 2);
        }
    }

    /**
     * Four absorb pools of 3 points each, indexed by sector(): 0 front, 2 back, and 1 and 3 the
     * two flanks; a plate at or below .01 no longer shows.
     */
    private static final class Armor {
        final long until;
        final float[] plates = {3.0F, 3.0F, 3.0F, 3.0F};

        Armor(long until) {
            this.until = until;
        }
    }

    /**
     * One standing wall: a front panel plus, for a full wall, two side panels. The full wall lasts
     * 200 ticks with a 30-point budget; the mini wall from the dash lasts 20 ticks with 8. friends
     * holds the bodies it shields, fixed when the wall is raised.
     */
    private static final class Wall {
        final String id;
        final Vec3 at;
        final Vec3 face;
        final Vec3 side;
        final BlockPos floor;
        final long until;
        final boolean mini;
        long paid;
        float budget;
        boolean ownsPose;
        final Set<UUID> friends = new HashSet<>();

        Wall(String id, Vec3 at, Vec3 face, BlockPos floor, long now, boolean mini) {
            this.id = id;
            this.at = at;
            this.face = face;
            // side is face turned a quarter turn in the horizontal plane: face (0,0,1) gives side
            // (1,0,0), and face (1,0,0) gives side (0,0,-1).
            this.side = new Vec3(face.z, 0, -face.x);
            this.floor = floor;
            this.mini = mini;
            until = now + (mini ? 20 : 200);
            // paid starts at creation, so the first upkeep charge for a full wall falls 20 ticks
            // after it is raised.
            paid = now;
            budget = mini ? 8 : 30;
        }
    }

    /**
     * Spin bookkeeping. safe is the horizontal aim at cast time, used to spare targets behind it.
     * count and last cap the hits per target, and tips keeps each shard's previous position so the
     * next tick can sweep from it.
     */
    private static final class Spin {
        final Vec3 safe;
        final long start;
        final Map<UUID, Integer> count = new LinkedHashMap<>();
        final Map<UUID, Long> last = new HashMap<>();
        final Map<Integer, Vec3> tips = new HashMap<>();

        Spin(Vec3 safe, long start) {
            this.safe = safe;
            this.start = start;
        }
    }

    /**
     * A windup awaiting resolution in tick; hand is a copy of the held stack, compared afterwards
     * to detect a weapon swap.
     */
    private record Prep(String id, long until, Vec3 aim, Vec3 destination, ItemStack hand, UUID ally) {}
    /**
     * An interpose dash toward destination that ends by the tick until; face becomes the mini
     * wall's facing.
     */
    private record Motion(Vec3 destination, Vec3 face, long until) {}
    /**
     * Latest attacker seen hitting an ally, with the tick it happened; interpose only trusts it
     * for 60 ticks.
     */
    private record Threat(UUID attacker, long at) {}
    /**
     * Damage a guard's wall or shield removed from one hit, held until the post-damage event
     * confirms the hit landed.
     */
    private record Blocked(ServerPlayer guard, LivingEntity victim, LivingEntity attacker, float amount, long at) {}
    /**
     * Marks a damage source as already turned into pressure, so two paths cannot credit the same
     * hit twice.
     */
    private record Credit(UUID owner, long at) {}
    /**
     * One sampled projectile position and the overworld game tick it was taken at.
     */
    private record Point(Vec3 at, long tick) {}

    /**
     * Keys are player objects held weakly, so an entry can disappear once nothing else references
     * the player; clear() removes it explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Keyed by identity because one DamageSource instance carries a hit from the incoming event to
     * the post event; entries older than one tick are pruned in tick.
     */
    private static final Map<DamageSource, Blocked> BLOCKED = new IdentityHashMap<>();
    private static final Map<DamageSource, Credit> CREDIT = new IdentityHashMap<>();
    /**
     * At most 8 recent points per projectile, only recorded while some wall stands within 12
     * blocks of it.
     */
    private static final Map<Projectile, Deque<Point>> TRACKS = new WeakHashMap<>();

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * Only players who have acquired the wall ability count as supported.
     */
    public static boolean supports(ServerPlayer player) {
        return RevampModules.acquired(PlayerService.state(player), "revamp_gigante_crepusculo_protecao");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(DawnGuardian.class);
    }

    /**
     * Returns existing state, or makes fresh state, including a new captured context; stale state
     * is fully cleared first so its modifiers, visuals and wall do not leak into the new one.
     */
    private static State state(ServerPlayer player) {
        State state = STATES.get(player);
        if (state != null && !state.context.valid(player)) {
            clear(player);
            state = null;
        }
        if (state == null) {
            state = new State(player);
            STATES.put(player, state);
        }
        return state;
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.dawn." + key, args));
    }

    /**
     * Drops the vertical part and normalizes. A look straight up or down normalizes to a near-zero
     * vector, which falls back to +Z so callers always get a usable unit direction.
     */
    private static Vec3 horizontal(Vec3 raw) {
        Vec3 value = raw.multiply(1, 0, 1).normalize();
        return value.lengthSqr() < 0.5 ? new Vec3(0, 0, 1) : value;
    }

    /**
     * An enemy must both pass the shared hostility rule and be visible within range.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity target, double range) {
        return MartialPowers.enemy(player, target) && RevampSupport.visible(player, target, range);
    }

    /**
     * Allies are the player, tamed animals they own, and players who gave consent; && binds
     * tighter than ||, so each test stands alone.
     */
    private static boolean ally(ServerPlayer player, LivingEntity entity) {
        return entity == player || entity instanceof TamableAnimal pet && pet.isOwnedBy(player)
                || entity instanceof ServerPlayer && MentalPowers.consent(player, entity);
    }

    /**
     * True only while a blade-mode armament is running and the main hand is empty; armedWeapon
     * treats this as holding a weapon.
     */
    public static boolean blade(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && state.armament > RevampSupport.now(player) && state.mode == 0
                && player.getMainHandItem().isEmpty();
    }

    /**
     * States that lock out other stances: a wall, a spin or a dash; cast and attack refuse while
     * any is active.
     */
    public static boolean exclusive(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && (state.wall != null || state.spin != null || state.motion != null);
    }

    /**
     * Active or pending actions; a prep (windup) counts here but not in exclusive.
     */
    public static boolean busy(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && (state.prep != null || state.spin != null || state.motion != null);
    }

    /**
     * Anything ongoing, including a running armament or armor, even when nothing is busy.
     */
    public static boolean sustained(ServerPlayer player) {
        State state = STATES.get(player);
        return busy(player) || state != null && (state.armament > 0 || state.armor != null || state.wall != null);
    }

    /**
     * Corrosion from another art (the Black Knight's corroding region): every guardian wall of
     * another, unallied player whose origin lies within radius of at, where the corroder may act,
     * loses amount of its budget, and a wall left with none breaks as if struck. Returns the number
     * of walls corroded.
     */
    public static int corrode(ServerPlayer corroder, Vec3 at, double radius, float amount) {
        // Counts only the walls actually weakened, so the caller knows how many were hit.
        int corroded = 0;
        // Iterates over a copy of the entries rather than the live weak map while walls take
        // damage and may end.
        for (var entry : List.copyOf(STATES.entrySet())) {
            ServerPlayer guard = entry.getKey();
            State state = entry.getValue();
            // Skips the corroder's own wall, stale states, other dimensions, allies, walls out of
            // range and positions the corroder may not act on.
            if (guard == corroder || state.wall == null || !state.context.valid(guard) || guard.level() != corroder.level()
                    || corroder.isAlliedTo(guard) || state.wall.at.distanceToSqr(at) > radius * radius
                    || !WorldService.mayUse(corroder, BlockPos.containing(state.wall.at))) continue;
            state.wall.budget -= amount;
            corroded++;
            guard.level().sendParticles(new DustParticleOptions(0x5a4a6e, .8f), state.wall.at.x, state.wall.at.y + 1, state.wall.at.z,
                    8, .4, .4, .4, 0);
            // The same tolerance as a blocked hit, for float leftovers.
            if (state.wall.budget <= .001) endWall(guard, state, true);
        }
        return corroded;
    }

    /**
     * Whether the hands still fit the current mode. Coating needs the very same stack instance
     * (identity, not equality) that was coated, and it must be in a recognized family other than a
     * bow. The other modes need an empty main hand, and shield mode also an empty offhand.
     */
    private static boolean armHand(ServerPlayer player, State state) {
        if (state.mode == 2) {
            return player.getMainHandItem() == state.coated
                    && !DawnArts.family(state.coated).isEmpty()
                    && !DawnArts.family(state.coated).equals("bow");
        }
        return player.getMainHandItem().isEmpty()
            && (state.mode != 1 || player.getOffhandItem().isEmpty());
    }

    /**
     * A weapon counts if a blade armament is running or the held item belongs to the sword, spear
     * or heavy family.
     */
    private static boolean armedWeapon(ServerPlayer player) {
        return blade(player) || Set.of("sword", "spear", "heavy")
                .contains(DawnArts.family(player.getMainHandItem()));
    }

    /**
     * Extra blade-mode damage spread from a main hit to nearby enemies; it does nothing unless
     * blade() holds.
     */
    public static void masterSweep(ServerPlayer player, LivingEntity primary) {
        if (!blade(player)) return;
        // Candidates lie within 3.5 blocks, in front (a horizontal dot above .5 means within 60
        // degrees of the look), and inside the player's attack range.
        var targets = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(3.5),
                target -> target != primary && enemy(player, target, 3.5)
                        && horizontal(target.position().subtract(player.position()))
                                .dot(horizontal(player.getLookAngle())) > .5
                        && player.getAttackRangeWith(player.getMainHandItem())
                                .isInRange(player, target.getBoundingBox(), 0));
        // Sorts by distance to the primary target, so the two foes nearest it take the splash.
        targets.sort(Comparator.comparingDouble(target -> target.distanceToSqr(primary)));
        for (LivingEntity target : targets.subList(0, Math.min(2, targets.size()))) {
            float before = target.getHealth();
            // Tagging the damage with the armament id lets physical() count it, so walls and
            // plates treat it as a physical hit; it deals 1 to players and 2 to others.
            PowerDamage.tagged("revamp_gigante_crepusculo_armamento", () -> target.hurtServer(player.level(),
                    player.level().damageSources().playerAttack(player),
                    target instanceof ServerPlayer ? 1 : 2));
            // Feedback only reports damage that actually landed, measured by health before and
            // after.
            if (before > target.getHealth()) {
                SkillFeedback.impact(player, "revamp_gigante_crepusculo_armas",
                        target, before - target.getHealth());
            }
        }
    }

    /**
     * Handles one ability press and returns true for every handled id, even when the press is
     * refused.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!IDS.contains(id)) return false;
        State state = state(player);
        // The toggle-off branches come before the availability check, so an active armament, wall
        // or armor can be ended even when casting is otherwise unavailable.
        if (id.equals("revamp_gigante_crepusculo_armamento") && state.armament > 0) {
            // A shield-mode press without sneaking primes the shield block for 20 ticks instead of
            // ending the armament; a sneaking press, or any other mode, ends it.
            if (state.mode == 1 && !player.isShiftKeyDown()) {
                state.shield = RevampSupport.now(player) + 20;
                say(player, "shield_ready");
            } else endArmament(player, state);
            return true;
        }
        if (id.equals("revamp_gigante_crepusculo_protecao") && state.wall != null) {
            endWall(player, state, false);
            return true;
        }
        // Armor is only shed on a sneaking press; a normal press while it is up falls through and
        // does nothing further.
        if (id.equals("revamp_gigante_crepusculo_armadura") && state.armor != null
                && player.isShiftKeyDown()) {
            state.armor = null;
            // Re-applies the slow only if a wall still stands, since armor and wall share the one
            // speed modifier slot.
            speed(player, state.wall != null);
            say(player, "armor_shed");
            return true;
        }
        if (!ArcaneGeometry.canCast(player, id)) {
            RevampSupport.tell(player, "unavailable");
            return true;
        }
        // Riposte is handled before the stance check, so it can fire out of a wall, and riposte()
        // then ends that wall.
        if (id.equals("revamp_gigante_crepusculo_riposta")) {
            riposte(player, state);
            return true;
        }
        if (exclusive(player) || MartialPowers.guarding(player)) {
            say(player, "stance_busy");
            return true;
        }
        // Armament checks the hands, charges the cost, then records the start time; nothing is
        // charged when the hands are wrong.
        if (id.equals("revamp_gigante_crepusculo_armamento")) {
            // Coating needs a real held weapon (a running blade alone does not count, because
            // blade() needs an empty hand). Blade needs an empty main hand, and shield also an
            // empty offhand.
            if (state.mode == 2 && !(armedWeapon(player) && !player.getMainHandItem().isEmpty())
                    || state.mode != 2 && (!player.getMainHandItem().isEmpty()
                            || state.mode == 1 && !player.getOffhandItem().isEmpty())) {
                say(player, "armament_hands");
                return true;
            }
            if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) return true;
            // The held stack instance itself is kept, so armHand ends the coating once that exact
            // stack leaves the main hand.
            state.coated = state.mode == 2 ? player.getMainHandItem() : ItemStack.EMPTY;
            // Armament lasts 240 ticks, with upkeep charged in tick every 20 ticks starting from
            // now.
            state.armament = RevampSupport.now(player) + 240;
            state.paid = RevampSupport.now(player);
            // Only blade mode gains extra reach.
            reach(player, state.mode == 0);
            say(player, "armament_on");
            return true;
        }
        if (id.equals("revamp_gigante_crepusculo_armadura")) {
            // Armor cannot be recast while plates are up; the cost is charged only when new armor
            // is made.
            if (state.armor == null && ArcaneGeometry.charge(player, id,
                    RevampModules.get(id).cost())) {
                state.armor = new Armor(RevampSupport.now(player) + 200);
                say(player, "armor_on");
            }
            return true;
        }
        // The spin is not charged here: it prepares a 20-tick windup, and tick charges and starts
        // the spin when the windup ends.
        if (id.equals("revamp_gigante_crepusculo_furacao")) {
            if (!armedWeapon(player) || !player.onGround() || player.isPassenger()) {
                say(player, "weapon_ground");
                return true;
            }
            // The look direction at cast becomes Spin.safe, and the held stack is copied so a swap
            // during the windup can be detected.
            state.prep = new Prep(id, RevampSupport.now(player) + 20, horizontal(player.getLookAngle()),
                    null, player.getMainHandItem().copy(), null);
            CastingFocus.begin(player, 20, .55);
            SkillFeedback.begin(player, id, 20);
            say(player, "spin_warning");
            return true;
        }
        // The wall is built and validated before charging, so a blocked placement costs nothing.
        if (id.equals("revamp_gigante_crepusculo_protecao")) {
            if (!armedWeapon(player) || !supported(player, player.position())) {
                say(player, "weapon_ground");
                return true;
            }
            // The wall is anchored at the player's feet, facing the horizontal look, with the
            // block below recorded as the floor it must keep resting on.
            Wall wall = new Wall(id, player.position(), horizontal(player.getLookAngle()),
                    player.blockPosition().below(), RevampSupport.now(player), false);
            if (!wallAllowed(player, wall)) {
                say(player, "interpose_route");
                return true;
            }
            if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) return true;
            // Ends any martial technique, then installs the wall, takes in nearby allies, forces
            // the crouch pose and applies the slow, in that order.
            MartialPowers.cancel(player);
            state.wall = wall;
            friends(player, wall);
            wallPose(player, wall);
            speed(player, true);
            say(player, "wall_on");
            return true;
        }
        if (id.equals("revamp_gigante_crepusculo_interpor")) {
            if (!armedWeapon(player) || player.isPassenger() || player.isInWater()) {
                say(player, "weapon_ground");
                return true;
            }
            // Interpose first tries a looked-at ally within 8 blocks; with none, it targets a
            // floor spot instead.
            LivingEntity ally = RevampSupport.looked(player, 8);
            Vec3 destination = null;
            Vec3 face = horizontal(player.getLookAngle());
            UUID allyId = null;
            if (ally != null && ally(player, ally)) {
                // An ally needs an attacker recorded within the last 60 ticks who is still loaded,
                // alive as a living entity and a visible enemy within 16 blocks.
                Threat threat = state.threats.get(ally.getUUID());
                if (threat == null || RevampSupport.now(player) - threat.at > 60
                        || !(player.level().getEntity(threat.attacker)
                                instanceof LivingEntity attacker) || !enemy(player, attacker, 16)) {
                    say(player, "observed_threat");
                    return true;
                }
                // The destination sits 1.5 blocks from the ally toward the attacker. With the ally
                // at (0,64,0) and the attacker at (10,64,0), face is (1,0,0) and the destination
                // is (1.5,64,0).
                face = horizontal(attacker.position().subtract(ally.position()));
                destination = ally.position().add(face.scale(1.5));
                allyId = ally.getUUID();
            } else {
                // Without an ally, the destination is the bottom center of the block above the
                // floor found within 8 blocks.
                BlockPos floor = ArcaneGeometry.floor(player, 8);
                if (floor != null) destination = Vec3.atBottomCenterOf(floor.above());
            }
            // The dash path must be at most 8 blocks and clear of unsafe points, forbidden spots
            // and other bodies.
            if (destination == null || player.position().distanceTo(destination) > 8
                    || !route(player, player.position(), destination)) {
                say(player, "interpose_route");
                return true;
            }
            // An 8-tick windup; tick re-checks the route and charges the cost before any movement
            // starts.
            state.prep = new Prep(id, RevampSupport.now(player) + 8, face, destination,
                    player.getMainHandItem().copy(), allyId);
            CastingFocus.begin(player, 8, .35);
            SkillFeedback.begin(player, id, 8);
        }
        return true;
    }

    /**
     * The secondary press cycles the armament mode 0 to 1 to 2 and back to 0; it is refused while
     * busy.
     */
    public static void secondary(ServerPlayer player, String id) {
        if (!id.equals("revamp_gigante_crepusculo_armamento")
                || !RevampModules.acquired(PlayerService.state(player), id) || busy(player)) return;
        State state = state(player);
        if (state.armament > 0) endArmament(player, state);
        // A running armament is ended first so the new mode never inherits the old mode's coating,
        // reach or shield.
        state.mode = (state.mode + 1) % 3;
        player.getPersistentData().putInt("lotm_dawn_arm_mode", state.mode);
        say(player, "armament_mode", Component.translatable("lotm.dawn.armament." + state.mode));
        OccultService.sync(player, false, "");
    }

    /**
     * Spends built-up pressure on a riposte against the last pressuring attacker.
     */
    private static void riposte(ServerPlayer player, State state) {
        LivingEntity target = state.pressureTarget != null
                && player.level().getEntity(state.pressureTarget) instanceof LivingEntity entity
                ? entity : null;
        // Needs at least 8 pressure gained within the last 60 ticks, and the same target still an
        // enemy within 4 blocks, with a weapon in hand.
        if (state.pressure < 8 || RevampSupport.now(player) - state.pressureAt > 60
                || target == null || !enemy(player, target, 4) || !armedWeapon(player)) {
            say(player, "pressure_required");
            return;
        }
        // A running cooldown or a refused technique setup reports the same message as missing
        // pressure.
        if (PlayerService.state(player).cooldownRemaining("revamp_gigante_crepusculo_riposta",
                RevampSupport.now(player)) > 0
                || !DawnArts.armRiposte(player, target)) {
            say(player, "pressure_required");
            return;
        }
        String id = "revamp_gigante_crepusculo_riposta";
        // If the cost cannot be paid, the technique already armed by armRiposte is cancelled so it
        // does not fire unpaid.
        if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) {
            DawnArts.cancelTechnique(player);
            return;
        }
        // Pressure is consumed, and the wall is ended as unbroken, so its cooldown extension is
        // the shorter 400 ticks.
        state.pressure = 0;
        endWall(player, state, false);
        MartialPowers.cancel(player);
        say(player, "riposte_ready");
    }

    /**
     * Removes before adding, so repeated calls never stack a second modifier under the same id,
     * and off leaves none.
     */
    private static void reach(ServerPlayer player, boolean on) {
        AttributeInstance attribute = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (attribute == null) return;
        attribute.removeModifier(REACH);
        if (on) attribute.addTransientModifier(new AttributeModifier(REACH, .5,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * ADD_MULTIPLIED_TOTAL with -.70 leaves 30% speed, so a base of 0.1 becomes 0.03.
     */
    private static void speed(ServerPlayer player, boolean slow) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        attribute.removeModifier(SLOW);
        if (slow) attribute.addTransientModifier(new AttributeModifier(SLOW, -.70,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Safe to call when off; it resets the shield prime and coating, drops the reach, the cooldown
     * and the weapon image.
     */
    private static void endArmament(ServerPlayer player, State state) {
        if (state.armament <= 0) return;
        state.armament = 0;
        state.shield = 0;
        state.coated = ItemStack.EMPTY;
        reach(player, false);
        RevampSupport.endCooldown(player, "revamp_gigante_crepusculo_armamento");
        remove(state, "weapon");
        say(player, "armament_off");
    }

    /**
     * Ends the wall; broken is true only when its budget ran out.
     */
    private static void endWall(ServerPlayer player, State state, boolean broken) {
        if (state.wall == null) return;
        Wall wall = state.wall;
        state.wall = null;
        // The pose is restored only if this wall forced it and it is still crouching, so a pose
        // forced elsewhere is left alone.
        if (wall.ownsPose && player.getForcedPose() == Pose.CROUCHING) {
            player.setForcedPose(null);
            // The player stands only if alive, not sneaking and the standing box fits; otherwise
            // the pose is left for normal updates.
            if (player.isAlive() && !player.isShiftKeyDown()
                    && player.level().noCollision(player, player.getDimensions(Pose.STANDING)
                            .makeBoundingBox(player.position()))) {
                player.setPose(Pose.STANDING);
            }
            player.refreshDimensions();
        }
        speed(player, false);
        // Only the full wall extends its cooldown: 600 ticks after breaking, 400 after ending
        // otherwise. The dash's mini wall adds none.
        if (wall.id.equals("revamp_gigante_crepusculo_protecao")
                && RevampModules.acquired(PlayerService.state(player), wall.id)) {
            CharacterState character = PlayerService.state(player);
            character.extendCooldown(wall.id, RevampSupport.now(player) + (broken ? 600 : 400));
            PlayerService.save(player, character);
        }
        // All wall panel images are removed, including side ones a mini wall never had.
        for (String key : List.of("front", "left", "right")) remove(state, key);
        say(player, broken ? "wall_broken" : "wall_off");
    }

    /**
     * Checks, from the wall origin raised 1 block, the two outer edges of each panel at a low and
     * a high height. That is 12 checks for a full wall (3 panels) and 4 for a mini wall.
     */
    private static boolean wallAllowed(ServerPlayer player, Wall wall) {
        for (int i = 0; i < (wall.mini ? 1 : 3); i++) {
            // The front panel center is 2 blocks ahead (0.7 for mini); the side panels sit 2
            // blocks to each side and 0.5 behind, running along face.
            Vec3 center = i == 0 ? wall.at.add(wall.face.scale(wall.mini ? .7 : 2))
                    : wall.at.add(wall.side.scale(i == 1 ? 2 : -2)).add(wall.face.scale(-.5));
            Vec3 span = i == 0 ? wall.side : wall.face;
            for (int side : new int[]{-1, 1}) {
                for (double y : new double[]{.05, wall.mini ? 2.25 : 2.95}) {
                    if (!ArcaneGeometry.allowed(player, wall.at.add(0, 1, 0),
                            center.add(span.scale(side * (wall.mini ? 1.2 : 2))).add(0, y, 0))) return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes over the pose only when nothing else is forcing one, and remembers that through
     * ownsPose for endWall.
     */
    private static void wallPose(ServerPlayer player, Wall wall) {
        if (player.getForcedPose() == null) {
            wall.ownsPose = true;
            player.setForcedPose(Pose.CROUCHING);
            player.setPose(Pose.CROUCHING);
            player.refreshDimensions();
        }
    }

    /**
     * While a wall stands, knockback on its owner drops to 15%, so a strength of 0.4 becomes 0.06.
     */
    @SubscribeEvent
    public static void anchoredKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player);
        if (state != null && state.wall != null && state.context.valid(player)) {
            event.setStrength(event.getStrength() * .15f);
        }
    }

    /**
     * A wall needs a safe spot with the player on the ground and not riding anything.
     */
    private static boolean supported(ServerPlayer player, Vec3 at) {
        return RevampSupport.safe(player, at) && player.onGround() && !player.isPassenger();
    }

    /**
     * Walks the segment in steps of 0.125 blocks. An 8-block route gives 64 steps and 65 checked
     * points, and any unsafe point, forbidden point, or other living body overlapping the player's
     * box placed there fails it.
     */
    private static boolean route(ServerPlayer player, Vec3 start, Vec3 end) {
        double length = start.distanceTo(end);
        // The small margin over 8 lets a destination measured at exactly 8 pass despite rounding.
        if (length > 8.01) return false;
        // At least one step, so a zero-length route still checks both ends.
        int steps = Math.max(1, (int) Math.ceil(length / 0.125));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.lerp(end, i / (double) steps);
            if (!RevampSupport.safe(player, point)
                    || !ArcaneGeometry.allowed(player, start, point)
                    || !player.level().getEntitiesOfClass(LivingEntity.class,
                            player.getBoundingBox().move(point.subtract(player.position())),
                            target -> target != player && target.isAlive()
                                    && !target.isSpectator()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Replaces bare-hand strikes in blade and shield mode, and blocks any attack while a stance or
     * windup is active.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player);
        if (state == null) return;
        if (exclusive(player) || state.prep != null) {
            event.setCanceled(true);
            return;
        }
        // Coating mode and inactive armament fall through to the normal attack; coating() boosts
        // that hit instead.
        if (state.armament <= RevampSupport.now(player) || state.mode == 2 || !armHand(player, state)) return;
        // From here the vanilla attack is always cancelled, even if the custom strike below is
        // refused.
        event.setCanceled(true);
        Entity raw = event.getTarget();
        // The custom strike needs a living enemy within 3.5 (blade) or 3 (shield) blocks, the
        // 24-tick gap passed, attack strength at 90%, and the target in attack range.
        if (!(raw instanceof LivingEntity target) || !enemy(player, target, state.mode == 0 ? 3.5 : 3.0)
                || RevampSupport.now(player) < state.attack
                || player.getAttackStrengthScale(0) < .9
                || !player.getAttackRangeWith(player.getMainHandItem())
                        .isInRange(player, target.getBoundingBox(), 0)) return;
        state.attack = RevampSupport.now(player) + 24;
        float before = target.getHealth();
        // Blade deals 8, or 5 against players; shield deals 4.
        PowerDamage.tagged("revamp_gigante_crepusculo_armamento", () -> target.hurtServer(player.level(),
                player.level().damageSources().playerAttack(player),
                state.mode == 0 ? (target instanceof ServerPlayer ? 5f : 8f) : 4f));
        if (before > target.getHealth()) SkillFeedback.impact(player,
                "revamp_gigante_crepusculo_armamento", target, before - target.getHealth());
        // Resets the attack strength and swings by hand, since the cancelled vanilla attack does
        // neither.
        player.resetAttackStrengthTicker();
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        SkillActions.start(player, "revamp_gigante_crepusculo_armamento",
                ActionVisual.Profile.IMPACT, "impact", player.getEyePosition(),
                target.getEyePosition(), 8);
    }

    /**
     * Raises a coated weapon's direct hit early, before other handlers scale it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void coating(LivingIncomingDamageEvent event) {
        // Only direct player-attack hits count, and not damage already tagged by an ability, so
        // the splash and spin are not boosted.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || event.getSource().getDirectEntity() != player
                || !PowerDamage.ability().isEmpty()) return;
        State state = STATES.get(player);
        if (state == null || state.armament <= RevampSupport.now(player)
                || state.mode != 2 || !armHand(player, state)
                || !enemy(player, event.getEntity(), 4)
                || !player.getAttackRangeWith(player.getMainHandItem())
                        .isInRange(player, event.getEntity().getBoundingBox(), 0)) return;
        // Adds 2 but caps the result at 10, without ever lowering the hit: 5 becomes 7, 9 becomes
        // 10, and 12 stays 12.
        event.setAmount(Math.max(event.getAmount(), Math.min(10f, event.getAmount() + 2)));
    }

    /**
     * Besides the shared physical test, armament-tagged player attacks also count as physical.
     */
    private static boolean physical(DamageSource source) {
        return MartialPowers.physical(source) || PowerDamage.ability()
                .equals("revamp_gigante_crepusculo_armamento")
                && source.is(DamageTypes.PLAYER_ATTACK);
    }

    /**
     * The owner plus up to three of the nearest allies standing inside the wall footprint become
     * protected. The list does not change later, even if others step in.
     */
    private static void friends(ServerPlayer player, Wall wall) {
        wall.friends.add(player.getUUID());
        var nearby = player.level().getEntitiesOfClass(LivingEntity.class,
            player.getBoundingBox().inflate(5), target -> target != player
                && ally(player, target)
                && WorldService.mayUse(player, target.blockPosition()));
        nearby.sort(Comparator.comparingDouble(target -> target.distanceToSqr(player)));
        for (LivingEntity ally : nearby) {
            // The owner is already in the set, so a size of 4 means three allies.
            if (wall.friends.size() >= 4) break;
            Vec3 delta = ally.position().subtract(wall.at);
            // The footprint reaches 1.8 blocks to each side, from 2.5 behind the origin to 1.8
            // ahead, within 1.5 blocks of height.
            if (Math.abs(delta.dot(wall.side)) <= 1.8 && delta.dot(wall.face) >= -2.5
                    && delta.dot(wall.face) <= 1.8 && Math.abs(delta.y) < 1.5) {
                wall.friends.add(ally.getUUID());
            }
        }
    }

    /**
     * A listed friend is shielded only while still an ally, in the same level, at a usable
     * position and inside the footprint.
     */
    private static boolean protectedBody(ServerPlayer player, Wall wall, LivingEntity target) {
        if (!wall.friends.contains(target.getUUID()) || !ally(player, target)
                || target.level() != player.level() || !WorldService.mayUse(player,
                        target.blockPosition())) return false;
        Vec3 delta = target.position().subtract(wall.at);
        return Math.abs(delta.dot(wall.side)) <= 1.8 && delta.dot(wall.face) >= -2.5
            && delta.dot(wall.face) <= 1.8 && Math.abs(delta.y) < 1.5;
    }

    /**
     * Finds where a segment passes through a wall panel and returns the crossing nearest the
     * segment's start, or null.
     */
    private static Vec3 crossing(Wall wall, Vec3 start, Vec3 end) {
        Vec3 best = null;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < (wall.mini ? 1 : 3); i++) {
            Vec3 center = i == 0 ? wall.at.add(wall.face.scale(wall.mini ? .7 : 2))
                    : wall.at.add(wall.side.scale(i == 1 ? 2 : -2)).add(wall.face.scale(-.5));
            Vec3 plane = i == 0 ? wall.face : wall.side;
            Vec3 span = i == 0 ? wall.side : wall.face;
            // Signed distances of each end from the panel plane along its normal.
            double firstSide = start.subtract(center).dot(plane);
            double secondSide = end.subtract(center).dot(plane);
            // both ends on the same side of the panel, or the segment runs parallel to it
            if (firstSide * secondSide > 0 || Math.abs(firstSide - secondSide) < 1.0E-6) continue;
            // The fraction of the way from start to the plane: firstSide 2 and secondSide -1 give
            // 2/3.
            double ratio = firstSide / (firstSide - secondSide);
            if (ratio < 0 || ratio > 1) continue;
            Vec3 point = start.lerp(end, ratio);
            // The crossing must lie within the panel's half-width (2, or 1.2 for mini) and between
            // the wall base and 3 blocks up (2.3 for mini).
            if (Math.abs(point.subtract(center).dot(span)) > (wall.mini ? 1.2 : 2)
                    || point.y < wall.at.y
                    || point.y > wall.at.y + (wall.mini ? 2.3 : 3)) continue;
            // Keeping the smallest ratio picks the panel the segment meets first from its start.
            if (ratio < nearest) { nearest = ratio; best = point; }
        }
        return best;
    }

    /**
     * Returns where an attack passes through this wall toward the protected victim, or null when
     * it does not count.
     */
    private static Vec3 intersection(ServerPlayer guard, Wall wall, LivingEntity victim,
            DamageSource source) {
        if (!protectedBody(guard, wall, victim)) return null;
        Entity entity = source.getEntity();
        if (!(entity instanceof LivingEntity attacker) || !enemy(guard, attacker, 24)) return null;
        // Projectiles are judged by their recorded path, not by the attacker's line of sight.
        if (source.getDirectEntity() instanceof Projectile projectile) {
            Deque<Point> trail = TRACKS.get(projectile);
            // At least two points are needed to form a segment.
            if (trail == null || trail.size() < 2) return null;
            Point previous = null;
            for (Point point : trail) {
                // Only segments ending within the last 3 ticks count, and the oldest qualifying
                // crossing with a clear line is returned.
                if (previous != null && RevampSupport.now(guard) - point.tick <= 3) {
                    Vec3 crossing = crossing(wall, previous.at, point.at);
                    if (crossing != null && ArcaneGeometry.line(guard, previous.at, point.at)) return crossing;
                }
                previous = point;
            }
            return null;
        }
        // Melee must come directly from the attacker; the eye-to-eye line must be clear and must
        // cross a panel.
        if (source.getDirectEntity() == attacker
                && ArcaneGeometry.line(guard, attacker.getEyePosition(), victim.getEyePosition())) {
            return crossing(wall, attacker.getEyePosition(), victim.getEyePosition());
        }
        return null;
    }

    /**
     * Records projectile positions only within 12 blocks (144 squared) of a standing wall, to keep
     * the tracking cheap.
     */
    @SubscribeEvent
    public static void projectileTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Projectile projectile)
                || !(projectile.level() instanceof ServerLevel level)
                || STATES.entrySet().stream().noneMatch(entry -> entry.getKey().level() == level
                && entry.getValue().wall != null
                && entry.getKey().distanceToSqr(projectile) < 144)) return;
        Deque<Point> trail = TRACKS.computeIfAbsent(projectile, ignored -> new ArrayDeque<>());
        // Overworld game time stamps the points, so all dimensions share one clock for the age
        // checks.
        long now = level.getServer().overworld().getGameTime();
        trail.addLast(new Point(projectile.position(), now));
        while (trail.size() > 8) trail.removeFirst();
    }

    /**
     * At HIGHEST priority, the impact point joins the trail before damage is handled, so the last
     * segment reaches the actual hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projectileImpact(ProjectileImpactEvent event) {
        Deque<Point> trail = TRACKS.get(event.getProjectile());
        if (trail == null || !(event.getProjectile().level() instanceof ServerLevel level)) return;
        trail.addLast(new Point(event.getRayTraceResult().getLocation(),
                level.getServer().overworld().getGameTime()));
        while (trail.size() > 8) trail.removeFirst();
    }

    /**
     * Runs last, so reductions by earlier handlers show up as the gap between the original and
     * current amounts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Client-side calls, zero damage, non-physical damage and damage that bypasses
        // invulnerability are left untouched.
        if (target.level().isClientSide() || event.getAmount() <= 0
                || !physical(event.getSource())
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        DamageSource source = event.getSource();
        // A living attacker is required, and self-inflicted damage is ignored.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == target) return;
        float original = event.getOriginalAmount();
        float current = event.getAmount();
        float already = Math.max(0, original - current);
        // total reduction from all sources is capped at three quarters of the original damage
        float remaining = Math.max(0, original * .75f - already);
        // Example: original 20, already cut to 14 by others, gives a cap of 15 minus 6, so 9
        // remains to remove.
        if (remaining <= 0) return;
        ServerPlayer chosen = null;
        State chosenState = null;
        Vec3 point = null;
        double best = Double.MAX_VALUE;
        // Among all standing walls, the one whose crossing point is nearest the attacker takes the
        // hit.
        for (var entry : STATES.entrySet()) {
            ServerPlayer guard = entry.getKey();
            State state = entry.getValue();
            // An exhausted or stale wall is skipped, even if it has not yet been removed.
            if (state.wall == null || !state.context.valid(guard) || state.wall.budget <= 0) continue;
            Vec3 hit = intersection(guard, state.wall, target, source);
            if (hit != null && hit.distanceToSqr(attacker.position()) < best) {
                best = hit.distanceToSqr(attacker.position());
                chosen = guard;
                chosenState = state;
                point = hit;
            }
        }
        float blocked = 0;
        if (chosen != null) {
            // A wall takes at most 70% of what is left, its budget, and the cap. In the example,
            // 70% of 14 is 9.8, so it blocks 9 and 5 gets through.
            blocked = Math.min(remaining, Math.min(current * .70f, chosenState.wall.budget));
            chosenState.wall.budget -= blocked;
            current -= blocked;
            remaining -= blocked;
            // The block is recorded against this source so damaged() can credit pressure once the
            // hit lands.
            BLOCKED.put(source, new Blocked(chosen, target, attacker, blocked,
                    RevampSupport.now(chosen)));
            chosen.level().sendParticles(new DustParticleOptions(0xf4d58e, .8f), point.x, point.y, point.z,
                    8, .15, .15, .15, 0);
            if (chosenState.wall.budget <= .001) endWall(chosen, chosenState, true);
        }
        // A defender who is a guard also uses their own primed shield and armor plates.
        if (target instanceof ServerPlayer defender) {
            State state = STATES.get(defender);
            if (state != null && state.context.valid(defender) && enemy(defender, attacker, 24)) {
                // The shield needs shield-mode armament, a prime still pending, the attacker in
                // front and the hands still empty.
                if (state.armament > RevampSupport.now(defender) && state.mode == 1
                        && state.shield > RevampSupport.now(defender) && front(defender, attacker)
                        && armHand(defender, state)) {
                    // The shield takes up to 4, or half of what remains, and is used up by the hit
                    // even if it absorbs nothing.
                    float absorbed = Math.min(remaining, Math.min(4f, current * .5f));
                    current -= absorbed;
                    remaining -= absorbed;
                    state.shield = 0;
                    // The shield's block is recorded only when no wall blocked, since one source
                    // keys one entry and would otherwise overwrite the wall's.
                    if (absorbed > 0 && chosen == null) BLOCKED.put(source, new Blocked(defender,
                            target, attacker, absorbed, RevampSupport.now(defender)));
                }
                // Only the plate facing the attacker absorbs, up to half of what remains or what
                // the plate holds.
                if (state.armor != null && state.armor.until > RevampSupport.now(defender)
                        && remaining > 0) {
                    int sector = sector(defender, attacker.position());
                    float absorbed = Math.min(remaining, Math.min(current * .5f,
                            state.armor.plates[sector]));
                    state.armor.plates[sector] -= absorbed;
                    current -= absorbed;
                    defender.level().sendParticles(new DustParticleOptions(0xeacd8d, .6f),
                            defender.getX(), defender.getY() + 1, defender.getZ(),
                            4, .35, .4, .35, 0);
                }
            }
        }
        // The floor uses the amount as it entered this handler, so this handler never brings it
        // under a quarter of that: 14 can drop no lower than 3.5.
        event.setAmount(Math.max(event.getAmount() * .25f, current));
    }

    /**
     * Front means within about 69.5 degrees of the horizontal look (a dot above .35).
     */
    private static boolean front(ServerPlayer player, LivingEntity attacker) {
        return horizontal(player.getLookAngle()).dot(horizontal(attacker.position()
                .subtract(player.position()))) > .35;
    }

    /**
     * Picks the plate by the dominant axis: an attacker directly behind gives front -1, so sector
     * 2. Exact ties favor front or back.
     */
    private static int sector(ServerPlayer player, Vec3 source) {
        Vec3 direction = horizontal(source.subtract(player.position()));
        Vec3 forward = horizontal(player.getLookAngle());
        Vec3 side = new Vec3(forward.z, 0, -forward.x);
        double front = direction.dot(forward);
        double lateral = direction.dot(side);
        if (Math.abs(front) >= Math.abs(lateral)) return front >= 0 ? 0 : 2;
        return lateral >= 0 ? 1 : 3;
    }

    /**
     * Entry point for other martial code to credit a guard; it yields when a different guard
     * already recorded the block of this same source.
     */
    public static void martialCredit(ServerPlayer guard, LivingEntity attacker,
            float amount, DamageSource source) {
        Blocked blocked = BLOCKED.get(source);
        if (blocked != null && blocked.guard != guard) return;
        credit(guard, attacker, amount, source);
    }

    /**
     * Turns blocked damage into riposte pressure for the guard, at most once per damage source.
     */
    private static void credit(ServerPlayer guard, LivingEntity attacker, float amount,
            DamageSource source) {
        if (amount <= 0 || !RevampModules.acquired(PlayerService.state(guard),
                "revamp_gigante_crepusculo_riposta") || !enemy(guard, attacker, 24)
                || CREDIT.containsKey(source)) return;
        CREDIT.put(source, new Credit(guard.getUUID(), RevampSupport.now(guard)));
        State state = state(guard);
        // Pressure restarts at 0 when the attacker changes or 60 ticks have passed since the last
        // credit.
        if (state.pressureTarget == null || !state.pressureTarget.equals(attacker.getUUID())
                || RevampSupport.now(guard) - state.pressureAt > 60) state.pressure = 0;
        state.pressureTarget = attacker.getUUID();
        // Pressure is capped at 12. Blocking 5 and then 4 from the same attacker within 60 ticks
        // gives 9, enough to riposte.
        state.pressure = Math.min(12, state.pressure + amount);
        state.pressureAt = RevampSupport.now(guard);
        if (state.pressure >= 8) say(guard, "pressure_ready");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent.Post event) {
        // Removing the entry whatever happens next keeps the source from being credited again
        // later.
        Blocked blocked = BLOCKED.remove(event.getSource());
        // The credit goes through only if the hit reached the recorded victim and dealt some
        // damage.
        if (blocked != null && blocked.victim == event.getEntity()
                && event.getInflictedDamage() > 0) {
            credit(blocked.guard, blocked.attacker, blocked.amount, event.getSource());
        }
        // The threat recording and interruption below only happen when health was actually lost.
        if (event.getHealthDamage() <= 0 || !(event.getEntity().level() instanceof ServerLevel level)) return;
        // Only direct attacks, where the attacker is also the direct source, are recorded as
        // threats for interpose.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && event.getSource().getDirectEntity() == attacker) {
            // Every player within 12 blocks who has interpose, is allied with the victim and can
            // see the attacker within 16 blocks records the threat.
            for (ServerPlayer guard : level.getEntitiesOfClass(ServerPlayer.class,
                    event.getEntity().getBoundingBox().inflate(12),
                    player -> RevampModules.acquired(PlayerService.state(player),
                            "revamp_gigante_crepusculo_interpor")
                            && ally(player, event.getEntity())
                            && RevampSupport.visible(player, attacker, 16)
                            && MartialPowers.enemy(player, attacker))) {
                State state = state(guard);
                // At most 8 threats are kept; the first key in insertion order is evicted.
                // Re-recording an existing ally updates its value but not its position.
                if (state.threats.size() >= 8) state.threats.remove(state.threats.keySet().iterator().next());
                state.threats.put(event.getEntity().getUUID(), new Threat(attacker.getUUID(),
                        RevampSupport.now(guard)));
            }
        }
        // Taking health damage interrupts the player's own windup, spin and dash, but not a wall
        // or armament.
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.get(player);
            if (state != null) {
                state.prep = null;
                if (state.spin != null) endSpin(player, state);
                if (state.motion != null) {
                    state.motion = null;
                    CastingFocus.clear(player);
                }
            }
        }
    }

    private static void remove(State state, String key) {
        DawnVisuals.remove(state.images.remove(key));
    }

    /**
     * Reuses a live display entity per key, making a new one when it is missing or dead, then
     * moves it to the given pose.
     */
    private static void image(ServerPlayer player, State state, String key, String model,
            Vec3 at, float sx, float sy, float sz, float yaw, float roll) {
        Display.ItemDisplay display = state.images.get(key);
        if (display == null || !display.isAlive()) {
            display = DawnVisuals.create(player, model, at, sx, sy, sz);
            if (display != null) state.images.put(key, display);
        }
        DawnVisuals.update(display, model, at, yaw, roll);
    }

    /**
     * Clears the spin and its three shard images, and releases the casting focus.
     */
    private static void endSpin(ServerPlayer player, State state) {
        state.spin = null;
        for (int i = 0; i < 3; i++) remove(state, "shard" + i);
        CastingFocus.clear(player);
    }

    /**
     * Rebuilds or repositions every display from the current state; it runs at the end of each
     * tick.
     */
    private static void visuals(ServerPlayer player, State state) {
        float yaw = player.getYRot();
        Vec3 forward = horizontal(player.getLookAngle());
        Vec3 side = new Vec3(forward.z, 0, -forward.x);
        // The weapon image sits right-of-forward at hand height; the blade swings up to 65 degrees
        // with the swing animation, while the shield stays still.
        if (state.armament > 0) {
            Vec3 hand = player.position().add(side.scale(.48))
                    .add(forward.scale(.35)).add(0, .55, 0);
            image(player, state, "weapon", state.mode == 1 ? "shield" : "blade", hand, .75f, .75f, .75f,
                    yaw + (state.mode == 1 ? 0 : (float) Math.sin(player.getSwingAnimation(1)
                            * Math.PI) * 65), 0);
        } else remove(state, "weapon");
        for (int i = 0; i < 4; i++) {
            String key = "plate" + i;
            // Missing armor or an emptied plate removes that plate's image.
            if (state.armor == null || state.armor.plates[i] <= .01) {
                remove(state, key);
                continue;
            }
            // Plates sit 0.38 ahead or behind and 0.42 to either side, in the same order as the
            // sectors.
            Vec3 local = i == 0 ? forward.scale(.38) : i == 1 ? side.scale(.42)
                    : i == 2 ? forward.scale(-.38) : side.scale(-.42);
            // A plate at or below 1.5 of its 3 points shows the cracked model.
            image(player, state, key, state.armor.plates[i] > 1.5 ? "plate" : "plate_cracked",
                    player.position().add(local).add(0, .85, 0), .65f, .8f, .65f,
                    yaw + i * 90, 0);
        }
        if (state.wall != null) {
            Wall wall = state.wall;
            // Yaw from the facing: face (0,0,1) gives 0 degrees, and face (1,0,0) gives -90.
            float wallYaw = (float) Math.toDegrees(Math.atan2(-wall.face.x, wall.face.z));
            image(player, state, "front", "wall", wall.at.add(wall.face.scale(wall.mini ? .7 : 2))
                    .add(0, wall.mini ? 1.15 : 1.5, 0), wall.mini ? 2.4f : 4f,
                    wall.mini ? 2.3f : 3f, .1f, wallYaw, 0);
            // Side panels are drawn only for a full wall; a mini wall removes them.
            for (int i = 0; i < 2; i++) {
                String key = i == 0 ? "left" : "right";
                if (wall.mini) remove(state, key);
                else image(player, state, key, "wall", wall.at.add(wall.side.scale(i == 0 ? 2 : -2))
                        .add(wall.face.scale(-.5)).add(0, 1.5, 0), 4f, 3f, .1f,
                        wallYaw + 90, 0);
            }
        }
    }

    /**
     * Advances the spin by one tick: it moves three shards and damages enemies their paths sweep
     * through.
     */
    private static void spin(ServerPlayer player, State state) {
        Spin spin = state.spin;
        long age = RevampSupport.now(player) - spin.start;
        // The spin ends after 40 ticks, or early if the weapon is lost.
        if (age >= 40 || !armedWeapon(player)) {
            endSpin(player, state);
            return;
        }
        // The radius grows from 1.8 at age 0 to 6.0 at age 39.
        double radius = 1.8 + 4.2 * age / 39.0;
        // The angle advances a tenth of pi per tick, a full turn every 20 ticks, with the three
        // shards 120 degrees apart.
        double base = age * Math.PI / 10.0;
        for (int i = 0; i < 3; i++) {
            double angle = base + i * Math.PI * 2 / 3;
            Vec3 tip = player.position().add(Math.cos(angle) * radius,
                    1 + Math.sin(angle * 2) * .25, Math.sin(angle) * radius);
            // put returns the previous tip, so each shard sweeps from where it was one tick
            // earlier.
            Vec3 old = spin.tips.put(i, tip);
            image(player, state, "shard" + i, "shard", tip, .9f, .9f, .9f,
                    (float) -Math.toDegrees(angle), 0);
            // The first tick has no previous tip; a jump over 3 blocks is skipped rather than
            // sweeping a long chord.
            if (old == null || old.distanceTo(tip) > 3) continue;
            ArcaneGeometry.particles(player, old, tip, 0xf0d6a2);
            var targets = player.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(old, tip).inflate(.5), target -> enemy(player, target, 7)
                            && target.getBoundingBox().inflate(.25).clip(old, tip).isPresent());
            for (LivingEntity target : targets) {
                int count = spin.count.getOrDefault(target.getUUID(), 0);
                // Each target takes at most 2 hits, 10 ticks apart, with at most 6 different
                // targets. Anyone within 30 degrees of directly opposite the cast aim is spared,
                // as is anyone out of line of sight.
                if (count >= 2 || RevampSupport.now(player)
                        - spin.last.getOrDefault(target.getUUID(), Long.MIN_VALUE / 2) < 10
                        || count == 0 && spin.count.size() >= 6
                        || horizontal(target.position().subtract(player.position())).dot(spin.safe) < -.866
                        || !ArcaneGeometry.line(player, player.getEyePosition(),
                                target.getEyePosition())) continue;
                float before = target.getHealth();
                // Deals 5, or 3 to players, as indirect magic from the player.
                PowerDamage.tagged("revamp_gigante_crepusculo_furacao",
                        () -> target.hurtServer(player.level(),
                    player.level().damageSources().indirectMagic(player, player),
                    target instanceof ServerPlayer ? 3 : 5));
                // Only hits that lowered health use up a target's allowance.
                if (target.getHealth() < before) {
                    spin.count.put(target.getUUID(), count + 1);
                    spin.last.put(target.getUUID(), RevampSupport.now(player));
                    SkillFeedback.impact(player, "revamp_gigante_crepusculo_furacao",
                            target, before - target.getHealth());
                }
            }
        }
    }

    /**
     * Per-tick driver for one player. It prunes shared records, applies silence, then resolves
     * armament, armor, windups, the dash, the wall and the spin, and finally refreshes visuals.
     */
    public static void tick(ServerPlayer player) {
        State state = STATES.get(player);
        // Losing the armament ability drops all state, since it gates the whole set.
        if (!RevampModules.acquired(PlayerService.state(player), "revamp_gigante_crepusculo_armamento")) {
            if (state != null) clear(player);
            return;
        }
        state = state(player);
        if (!state.context.valid(player)) {
            clear(player);
            return;
        }
        long now = RevampSupport.now(player);
        // Blocks not confirmed within a tick are dropped, for this guard only; credits are dropped
        // for all owners.
        BLOCKED.entrySet().removeIf(entry -> entry.getValue().guard == player
                && entry.getValue().at < now - 1);
        CREDIT.entrySet().removeIf(entry -> entry.getValue().at < now - 1);
        // Tracks go once the projectile is dead or no point was added in the last 4 ticks.
        TRACKS.entrySet().removeIf(entry -> !entry.getKey().isAlive() || entry.getValue().isEmpty()
                || now - entry.getValue().getLast().tick > 4);
        state.threats.entrySet().removeIf(entry -> now - entry.getValue().at > 60);
        // While silenced, every action and the armament and wall are ended each tick; armor is
        // kept.
        if (player.getPersistentData().getLongOr("lotm_spell_silence_until", 0) > now) {
            cancel(player);
            endArmament(player, state);
            endWall(player, state, false);
        }
        if (state.armament > 0) {
            // Armament ends on expiry or once the hands no longer fit the mode; otherwise upkeep
            // is charged every 20 ticks.
            if (now >= state.armament || !armHand(player, state)) endArmament(player, state);
            else if (now - state.paid >= 20) {
                state.paid = now;
                if (!RevampSupport.spend(player, RevampModules.referenceCost(6, .6)))
                    endArmament(player, state);
            }
        }
        // Armor ends on expiry, or when all four plates together hold .01 or less.
        if (state.armor != null && (now >= state.armor.until || Arrays.stream(new double[]{state.armor.plates[0],
                state.armor.plates[1], state.armor.plates[2], state.armor.plates[3]})
                .sum() <= .01)) state.armor = null;
        // The prep is cleared before it resolves, so a failed resolution never repeats.
        if (state.prep != null && now >= state.prep.until) {
            Prep prep = state.prep;
            state.prep = null;
            CastingFocus.clear(player);
            // A held stack that changed since the windup, or a lost weapon, cancels without
            // charging.
            if (!ItemStack.isSameItemSameComponents(prep.hand, player.getMainHandItem())
                    || !armedWeapon(player)) say(player, "weapon_changed");
            else if (prep.id.equals("revamp_gigante_crepusculo_furacao")) {
                // The spin is charged only if the player is still on the ground; it then runs 40
                // ticks aimed along the cast look.
                if (player.onGround() && ArcaneGeometry.charge(player, prep.id,
                        RevampModules.get(prep.id).cost())) {
                    state.spin = new Spin(prep.aim, now);
                    CastingFocus.begin(player, 40, .55);
                }
            } else if (!route(player, player.position(), prep.destination)
                || !ArcaneGeometry.charge(player, "revamp_gigante_crepusculo_interpor",
                RevampModules.get("revamp_gigante_crepusculo_interpor").cost())) say(player, "interpose_route");
            else state.motion = new Motion(prep.destination, prep.aim, now + 24);
        }
        // The dash moves up to 0.5 blocks a tick for at most 24 ticks; 3.2 blocks takes 7 ticks
        // (six of 0.5 and one of 0.2).
        if (state.motion != null) {
            Motion motion = state.motion;
            Vec3 delta = motion.destination.subtract(player.position());
            double distance = delta.length();
            // It stops on timeout, or when the next step is blocked; the route check is skipped
            // once the player is practically there.
            if (now >= motion.until || distance > .01
                    && !route(player, player.position(), player.position()
                        .add(delta.normalize().scale(Math.min(.5, distance))))) {
                state.motion = null;
                CastingFocus.clear(player);
                say(player, "interpose_stopped");
            } else if (distance < .02) {
                state.motion = null;
                state.wall = new Wall("revamp_gigante_crepusculo_interpor", player.position(),
                        motion.face, player.blockPosition().below(), now, true);
                friends(player, state.wall);
                wallPose(player, state.wall);
                speed(player, true);
                CastingFocus.clear(player);
            } else {
                Vec3 step = delta.normalize().scale(Math.min(.5, distance));
                player.move(MoverType.SELF, step);
                Vec3 position = player.position();
                // The resulting position is sent to the client and velocity is zeroed, so the
                // client does not drift or snap back.
                player.connection.teleport(position.x, position.y, position.z,
                        player.getYRot(), player.getXRot());
                player.setDeltaMovement(Vec3.ZERO);
                player.level().sendParticles(ParticleTypes.END_ROD, position.x, position.y + .2,
                        position.z, 2, .15, .1, .15, 0);
            }
        }
        if (state.wall != null) {
            Wall wall = state.wall;
            // The wall ends on expiry, if any panel becomes disallowed, if the player leaves 0.6
            // blocks of its origin or 0.2 of its height, if the floor stops being sturdy, or if
            // the weapon is lost.
            if (now >= wall.until || !wallAllowed(player, wall)
                    || player.position().distanceToSqr(wall.at) > .36
                    || !RevampSupport.safe(player, wall.at)
                    || Math.abs(player.getY() - wall.at.y) > .2
                    || !player.level().getBlockState(wall.floor).isFaceSturdy(player.level(),
                            wall.floor, Direction.UP) || !armedWeapon(player)) {
                endWall(player, state, false);
            } else if (!wall.mini && now - wall.paid >= 20) {
                // Only the full wall pays upkeep, every 20 ticks; failing to pay ends it.
                wall.paid = now;
                if (!RevampSupport.spend(player, RevampModules.referenceCost(5, 1)))
                    endWall(player, state, false);
            }
        }
        if (state.spin != null) spin(player, state);
        visuals(player, state);
    }

    /**
     * Stops any windup, dash and spin, but leaves armament, armor and wall running.
     */
    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null) return;
        state.prep = null;
        state.motion = null;
        endSpin(player, state);
        CastingFocus.clear(player);
    }

    /**
     * Tears down everything for the player. With no state, it still strips both attribute
     * modifiers in case any were left behind.
     */
    public static void clear(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null) {
            reach(player, false);
            speed(player, false);
            return;
        }
        cancel(player);
        endArmament(player, state);
        endWall(player, state, false);
        // Any remaining display entities are removed before the state is dropped.
        state.images.values().forEach(DawnVisuals::remove);
        STATES.remove(player);
        reach(player, false);
        speed(player, false);
        // Pending blocks and credits owned by this player are discarded, so nothing later credits
        // a cleared guard.
        BLOCKED.entrySet().removeIf(entry -> entry.getValue().guard == player);
        CREDIT.entrySet().removeIf(entry -> entry.getValue().owner.equals(player.getUUID()));
        // With no guards left, no wall can need a projectile trail.
        if (STATES.isEmpty()) TRACKS.clear();
    }

    /**
     * Writes a status summary under "dawn"; a player without state adds nothing.
     */
    public static void snapshot(ServerPlayer player, JsonObject object) {
        State state = STATES.get(player);
        if (state == null) return;
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("armament", state.armament > RevampSupport.now(player));
        snapshot.addProperty("mode", state.mode);
        snapshot.addProperty("armamentTicks", Math.max(0, state.armament - RevampSupport.now(player)));
        snapshot.addProperty("wall", state.wall != null);
        snapshot.addProperty("guard", state.wall == null ? 0f : state.wall.budget);
        // Reports the full budget of 30 as the maximum when no wall stands.
        snapshot.addProperty("guardMax", state.wall != null && state.wall.mini ? 8 : 30);
        // Pressure older than 60 ticks is reported as 0, matching what riposte would accept.
        snapshot.addProperty("pressure", RevampSupport.now(player) - state.pressureAt <= 60 ? state.pressure : 0f);
        snapshot.addProperty("spin", state.spin != null);
        snapshot.addProperty("moving", state.motion != null);
        JsonArray plates = new JsonArray();
        // Missing armor reports four empty plates, so readers always get four values.
        for (float value : state.armor == null ? new float[]{0, 0, 0, 0} : state.armor.plates) {
            plates.add(value);
        }
        snapshot.add("plates", plates);
        object.add("dawn", snapshot);
    }

    public static int visualCount(ServerPlayer player) {
        State state = STATES.get(player);
        return state == null ? 0 : state.images.size();
    }

    private DawnGuardian() {}
}
