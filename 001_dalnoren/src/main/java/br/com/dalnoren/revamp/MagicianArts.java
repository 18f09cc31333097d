/*
 * Implements four player skills picked by id string: a delayed air bolt, a fire skill whose three
 * modes jump beside a fire, move a fire block or put one out, an air link that refills breath
 * underwater at an upkeep cost, and a short guard that catches an incoming projectile and holds it
 * before it is thrown back or dropped. Per-player State lives in a weak map; cast and secondary
 * change it, and tick resolves pending bolts, scans for projectiles, carries the held one and
 * bills the link. Event handlers cancel everything on real damage, stop impacts of held or
 * guard-caught projectiles, and restore held projectiles loaded from disk. describe and snapshot
 * report the current modes as JSON.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.ProphetCasting;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class MagicianArts {
    /**
     * A pending bolt: the tick at which tick fires it, the look direction captured at cast time
     * (so turning afterwards does not change the aim), and whether it was charged.
     */
    private record Prep(long until, Vec3 aim, boolean charged) {
    }

    /**
     * A held projectile plus the gravity, physics and pickup settings it had before capture, so
     * restore can put them back; until is the tick when the hold runs out.
     */
    private record Catch(
            Projectile body,
            boolean gravity,
            boolean physics,
            AbstractArrow.Pickup pickup,
            long until
    ) {
    }

    /**
     * Mutable per-player state; every tick comparison uses RevampSupport.now for the same player.
     */
    private static final class State {
        final RevampRuntime.Context context;
        /**
         * 0 jumps to a fire, 1 moves a marked fire, 2 puts a fire out; secondary cycles it.
         */
        int flameMode;
        boolean charged;
        Prep prep;
        /**
         * Tick until which catching is armed; 0 or any past tick means off.
         */
        long guard;
        Catch caught;
        /**
         * Fire marked with shift; the fallback destination for the jump and the source for the
         * move.
         */
        BlockPos flame;
        BlockPos air;
        boolean tube;
        /**
         * Tick when the next air-link upkeep is due.
         */
        long fee;
        /**
         * Last tick processed, so a second tick call in the same game tick does nothing.
         */
        long last;

        State(ServerPlayer player) {
            // When this captured context later fails its valid check, tick clears the player's
            // whole state.
            this.context = RevampRuntime.Context.capture(player);
        }
    }

    /**
     * Weak keys let an entry go once its player object is no longer referenced elsewhere; clear
     * also removes it directly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    /**
     * cast returns false for any id outside this set, so its caller knows the skill was not
     * handled here.
     */
    public static Set<String> ids() {
        return Set.of("revamp_fool_ar", "revamp_fool_chamas", "revamp_fool_tubo", "revamp_fool_malabarismo");
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(MagicianArts.class);
    }

    /**
     * Creates the state on first use; read-only callers use STATES.get so they never create one.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player, State::new);
    }

    private static void say(ServerPlayer player, String key, Object... arguments) {
        player.sendSystemMessage(Component.translatable("lotm.stage." + key, arguments));
    }

    /**
     * True only while a bolt is waiting to fire.
     */
    public static boolean busy(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && state.prep != null;
    }

    /**
     * True while the link is on, a projectile is held or the guard is still armed.
     */
    public static boolean sustained(ServerPlayer player) {
        State state = STATES.get(player);
        return state != null && (state.tube
                || state.caught != null
                || state.guard > RevampSupport.now(player));
    }

    /**
     * Every handled id returns true even when it fails, since a message was already sent. The link
     * switch-off and the release of a held projectile come before the canCast check, so both can
     * be ended even when casting is otherwise refused.
     */
    public static boolean cast(ServerPlayer player, String skillId) {
        if (!ids().contains(skillId)) {
            return false;
        }
        State state = state(player);
        if (skillId.equals("revamp_fool_tubo") && state.tube) {
            state.tube = false;
            say(player, "tube_off");
            return true;
        }
        if (skillId.equals("revamp_fool_malabarismo") && state.caught != null) {
            // Unshifted use throws the held projectile forward; shift use just drops it.
            throwCaught(player, state, !player.isShiftKeyDown());
            return true;
        }
        if (!ArcaneGeometry.canCast(player, skillId) || !state.context.valid(player)) {
            say(player, "unavailable");
            return true;
        }
        if (skillId.equals("revamp_fool_ar")) {
            if (!SpellBolts.room(player)) {
                say(player, "missile_budget");
                return true;
            }
            // A charged bolt waits 14 ticks, a plain one 3; no cost is taken here, tick charges it
            // when the bolt actually fires.
            state.prep = new Prep(
                    RevampSupport.now(player) + (state.charged ? 14 : 3),
                    player.getLookAngle(),
                    state.charged
            );
            SkillFeedback.begin(player, skillId, state.charged ? 14 : 3);
            return true;
        }
        if (skillId.equals("revamp_fool_malabarismo")) {
            // The guard needs an empty main hand and cannot be re-armed while still active.
            if (!player.getMainHandItem().isEmpty() || state.guard > RevampSupport.now(player)) {
                say(player, "free_hand");
                return true;
            }
            if (ArcaneGeometry.charge(
                    player,
                    skillId,
                    RevampModules.get(skillId).cost()
            )) {
                // The guard is armed for 12 ticks; both tick and impact test it.
                state.guard = RevampSupport.now(player) + 12L;
                say(player, "guard_on");
                SkillFeedback.success(player, skillId, player.getEyePosition());
            }
            return true;
        }
        if (skillId.equals("revamp_fool_tubo")) {
            // Shift marks the first free air block along the look; unshifted use switches the link
            // on for the mark made earlier.
            if (player.isShiftKeyDown()) {
                BlockPos marked = airEndpoint(player);
                if (marked == null) {
                    say(player, "clean_air");
                    return true;
                }
                state.air = marked;
                say(player, "air_mark", marked.getX(), marked.getY(), marked.getZ());
                return true;
            }
            if (!airValid(player, state.air)) {
                say(player, "clean_air");
                return true;
            }
            if (ArcaneGeometry.charge(
                    player,
                    skillId,
                    RevampModules.get(skillId).cost()
            )) {
                state.tube = true;
                // The first upkeep is due 20 ticks later because the activation charge covers that
                // first period.
                state.fee = RevampSupport.now(player) + 20L;
                say(player, "tube_on");
                SkillFeedback.success(player, skillId, Vec3.atCenterOf(state.air));
            }
            return true;
        }

        // Only the fire skill is left here; the fire in view is found once and used by the marking
        // and by every mode.
        BlockPos visible = findFire(player);
        if (player.isShiftKeyDown()) {
            if (visible == null) {
                say(player, "real_fire");
                return true;
            }
            state.flame = visible;
            say(player, "fire_mark", visible.getX(), visible.getY(), visible.getZ());
            return true;
        }
        // Put-out mode needs a fire in view that is in range, usable and removable by this player.
        if (state.flameMode == 2) {
            if (visible == null || !fireAllowed(player, visible)
                    || !ArcaneGeometry.mayRemove(player, visible)) {
                say(player, "real_fire");
                return true;
            }
            if (chargeFlame(player, state)) {
                player.level().removeBlock(visible, false);
                say(player, "extinguished");
                SkillFeedback.success(player, skillId, Vec3.atCenterOf(visible));
            }
            return true;
        }
        // Move mode copies the marked fire onto the air block beside the face the player looks at,
        // e.g. looking at the top face of a block at (0,64,0) gives (0,65,0).
        if (state.flameMode == 1) {
            BlockPos from = state.flame;
            BlockHitResult hit = ArcaneGeometry.block(
                    player,
                    player.getLookAngle(),
                    flameRange(player)
            );
            BlockPos destination = hit.getBlockPos().relative(hit.getDirection());
            // The move fails if nothing was hit, nothing is marked, the target is the source
            // itself, the source is no longer a usable fire or cannot be seen, or the target
            // cannot hold that fire.
            if (hit.getType() != HitResult.Type.BLOCK
                    || from == null
                    || from.equals(destination)
                    || !fireAllowed(player, from)
                    || !flamePath(player, player.getEyePosition(), Vec3.atCenterOf(from))
                    || !freeFire(player, destination, player.level().getBlockState(from))) {
                say(player, "move_fire");
                return true;
            }
            BlockState fireState = player.level().getBlockState(from);
            // A refused permission ends the cast without a message and before any charge.
            if (!ArcaneGeometry.mayRemove(player, from)
                    || !ArcaneGeometry.mayPlace(player, destination, fireState)) {
                return true;
            }
            if (!chargeFlame(player, state)) {
                return true;
            }
            // The copy is placed first and the source removed after, and only if the source still
            // holds the same state; if either step fails, no fire is removed without a copy having
            // been placed.
            if (player.level().setBlock(destination, fireState, 3)) {
                if (player.level().getBlockState(from).equals(fireState)
                        && player.level().removeBlock(from, false)) {
                    state.flame = null;
                    say(player, "fire_moved");
                    SkillFeedback.success(player, skillId, Vec3.atCenterOf(destination));
                } else if (player.level().getBlockState(destination).equals(fireState)) {
                    // The source could not be removed, so undo the copy.
                    player.level().removeBlock(destination, false);
                }
            }
            return true;
        }

        // Jump mode prefers the fire in view and falls back to the marked one.
        BlockPos destination = visible != null ? visible : state.flame;
        if (destination == null
                || !fireAllowed(player, destination)
                || !flamePath(player, player.getEyePosition(), Vec3.atCenterOf(destination))) {
            say(player, "real_fire");
            return true;
        }
        // The mana charge comes after the landing check, so an unsafe jump costs nothing.
        Vec3 landing = landing(player, destination);
        if (landing == null || !BizarroPowers.teleportAllowed(player, landing)) {
            say(player, "landing");
            return true;
        }
        if (!chargeFlame(player, state)) {
            return true;
        }
        Vec3 from = player.position();
        // An empty relative set makes every coordinate absolute; a refused teleport reports the
        // landing failure after the charge was already taken.
        if (!player.teleportTo(
                player.level(),
                landing.x,
                landing.y,
                landing.z,
                Set.of(),
                player.getYRot(),
                player.getXRot(),
                false
        )) {
            say(player, "landing");
            return true;
        }
        // Clearing velocity and fall distance keeps the jump from carrying momentum or fall damage
        // to the landing spot.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0D;
        ArcaneGeometry.particles(
                player,
                from.add(0.0D, 1.0D, 0.0D),
                Vec3.atCenterOf(destination),
                0xECA15D
        );
        SkillFeedback.success(player, skillId, landing);
        say(player, "jumped");
        return true;
    }

    /**
     * Charges the fire skill by mode and then sets its cooldown: the jump costs referenceCost(7,
     * 5.0) with a 160-tick cooldown, move and put-out cost referenceCost(7, 2.0) with 40 ticks. A
     * failed charge sets no cooldown.
     */
    private static boolean chargeFlame(ServerPlayer player, State state) {
        if (!ArcaneGeometry.charge(
                player,
                "revamp_fool_chamas",
                RevampModules.referenceCost(7, state.flameMode == 0 ? 5.0D : 2.0D)
        )) {
            return false;
        }
        CharacterState character = PlayerService.state(player);
        character.extendCooldown(
                "revamp_fool_chamas",
                RevampSupport.now(player) + (state.flameMode == 0 ? 160 : 40)
        );
        PlayerService.save(player, character);
        return true;
    }

    /**
     * The secondary action switches modes or ends sustained effects; it never charges.
     */
    public static void secondary(ServerPlayer player, String skillId) {
        State state = state(player);
        if (skillId.equals("revamp_fool_ar")) {
            state.charged = !state.charged;
            say(player, "mode", Component.translatable(
                    "lotm.stage.air." + (state.charged ? 1 : 0)
            ));
        } else if (skillId.equals("revamp_fool_chamas")) {
            // Cycles 0 to 1 to 2 and back to 0.
            state.flameMode = (state.flameMode + 1) % 3;
            say(player, "mode", Component.translatable(
                    "lotm.stage.flame." + state.flameMode
            ));
        } else if (skillId.equals("revamp_fool_malabarismo") && state.caught != null) {
            throwCaught(player, state, false);
        } else if (skillId.equals("revamp_fool_tubo")) {
            // Unlike the primary switch-off, this also forgets the air mark, so the link cannot be
            // restarted without marking again.
            state.tube = false;
            state.air = null;
            say(player, "tube_off");
        }
    }

    /**
     * Walks the look ray in 0.25-block steps from 1 to 24 blocks and returns the first block with
     * no block and no fluid, e.g. with eyes three blocks under water the first sample above the
     * surface is returned. Any disallowed or blocked step returns null.
     */
    private static BlockPos airEndpoint(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        for (double distance = 1.0D; distance <= 24.0D; distance += 0.25D) {
            Vec3 target = start.add(player.getLookAngle().scale(distance));
            BlockPos position = BlockPos.containing(target);
            if (!ArcaneGeometry.allowed(player, start, target)
                    || !ArcaneGeometry.line(player, start, target)) {
                return null;
            }
            if (player.level().getBlockState(position).isAir()
                    && player.level().getFluidState(position).isEmpty()) {
                return position.immutable();
            }
        }
        return null;
    }

    /**
     * Re-checked every tick while the link is on: the mark must be within 24 blocks (576 is 24
     * squared), loaded, still empty of blocks and fluid, and in line of sight.
     */
    private static boolean airValid(ServerPlayer player, BlockPos position) {
        return position != null
                && player.distanceToSqr(Vec3.atCenterOf(position)) <= 576.0D
                && player.level().hasChunkAt(position)
                && player.level().getBlockState(position).isAir()
                && player.level().getFluidState(position).isEmpty()
                && ArcaneGeometry.line(player, player.getEyePosition(), Vec3.atCenterOf(position));
    }

    /**
     * Players for whom BizarroAbilities.acquired holds reach 96 blocks instead of 24, which also
     * widens fireAllowed and findFire.
     */
    private static int flameRange(ServerPlayer player) {
        return BizarroAbilities.acquired(PlayerService.state(player)) ? 96 : 24;
    }

    /**
     * The clip tests only colliding blocks and ignores fluids, so fire can be reached through
     * water and through fire, which has no collision shape, but not through solid blocks.
     */
    private static boolean flamePath(ServerPlayer player, Vec3 from, Vec3 to) {
        return BizarroPowers.allowedPath(player, from, to)
                && player.level().clip(new ClipContext(
                        from,
                        to,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                )).getType() == HitResult.Type.MISS;
    }

    private static boolean fire(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE);
    }

    /**
     * Walks the look ray in 0.25-block steps up to flameRange and returns the first fire block
     * with a clear path. Fire is tested before the collision stop, and the walk ends at the first
     * block with a collision shape, so fires behind a wall are never found.
     */
    private static BlockPos findFire(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        for (double distance = 0.25D; distance <= flameRange(player); distance += 0.25D) {
            Vec3 point = start.add(player.getLookAngle().scale(distance));
            BlockPos position = BlockPos.containing(point);
            if (!BizarroPowers.allowedPath(player, start, point)) {
                return null;
            }
            if (fire(player.level().getBlockState(position))
                    && flamePath(player, start, Vec3.atCenterOf(position))) {
                return position.immutable();
            }
            if (!player.level().getBlockState(position).getCollisionShape(player.level(), position).isEmpty()) {
                break;
            }
        }
        return null;
    }

    /**
     * Distance is compared squared: 24 blocks gives 576, 96 gives 9216.
     */
    private static boolean fireAllowed(ServerPlayer player, BlockPos position) {
        return player.level().hasChunkAt(position)
                && player.distanceToSqr(Vec3.atCenterOf(position))
                <= flameRange(player) * flameRange(player)
                && WorldService.mayUse(player, position)
                && fire(player.level().getBlockState(position));
    }

    /**
     * The target must be inside the world border, usable, free of blocks and fluid, reachable
     * along an allowed path, and able to support the given fire state.
     */
    private static boolean freeFire(
            ServerPlayer player,
            BlockPos position,
            BlockState fire
    ) {
        return player.level().hasChunkAt(position)
                && player.level().getWorldBorder().isWithinBounds(position)
                && WorldService.mayUse(player, position)
                && player.level().getBlockState(position).isAir()
                && player.level().getFluidState(position).isEmpty()
                && fire.canSurvive(player.level(), position)
                && BizarroPowers.allowedPath(
                        player,
                        player.getEyePosition(),
                        Vec3.atCenterOf(position)
                );
    }

    /**
     * Tries the four horizontal neighbours of the fire in Direction.Plane order and returns the
     * bottom centre of the first one that is safe, not blocked by RevampLaw at either end, free of
     * living entities within the player's box moved there, empty of blocks and not above magma;
     * null when none fits.
     */
    private static Vec3 landing(ServerPlayer player, BlockPos fire) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Vec3 position = Vec3.atBottomCenterOf(fire.relative(side));
            if (!RevampSupport.safe(player, position)
                    || RevampLaw.teleportBlocked(player, player.position())
                    || RevampLaw.teleportBlocked(player, position)
                    || !player.level().getEntities(
                            player,
                            player.getBoundingBox().move(position.subtract(player.position())),
                            entity -> entity instanceof LivingEntity
                    ).isEmpty()) {
                continue;
            }
            BlockPos stand = fire.relative(side);
            if (!player.level().getBlockState(stand).isAir()
                    || player.level().getBlockState(stand.below()).is(Blocks.MAGMA_BLOCK)) {
                continue;
            }
            return position;
        }
        return null;
    }

    /**
     * Only plain snowballs, eggs and non-piercing arrows can be caught; an arrow's pickup item
     * must be a plain unenchanted arrow and its weapon, if any, unenchanted. Projectiles already
     * held or carrying any of the excluded persistent tags are refused.
     */
    private static boolean eligible(Projectile projectile) {
        return projectile.isAlive()
                && !projectile.isPassenger()
                && !projectile.isNoGravity()
                && (projectile instanceof Snowball snow && snow.getItem().is(Items.SNOWBALL)
                || projectile instanceof ThrownEgg
                || projectile instanceof Arrow arrow
                && arrow.getPierceLevel() == 0
                && !arrow.isNoPhysics()
                && arrow.getPickupItemStackOrigin().is(Items.ARROW)
                && arrow.getPickupItemStackOrigin().getOrDefault(
                        DataComponents.ENCHANTMENTS,
                        ItemEnchantments.EMPTY
                ).isEmpty()
                && (arrow.getWeaponItem() == null
                || arrow.getWeaponItem().getOrDefault(
                        DataComponents.ENCHANTMENTS,
                        ItemEnchantments.EMPTY
                ).isEmpty()))
                && !projectile.getPersistentData().contains("lotm_juggle")
                && !projectile.getPersistentData().getBooleanOr("lotm_committed_stone", false)
                && !projectile.getPersistentData().getBooleanOr("lotm_mundane_tool", false)
                && !projectile.getPersistentData().getBooleanOr("lotm_paper_card", false);
    }

    /**
     * A worked case: projectile 2 blocks straight ahead, toward = (0,0,2), look (0,0,1) gives a
     * dot of 1 > 0.4, and velocity (0,0,-1) gives velocity·toward = -2 < -0.02, so it counts.
     * Distance must be within 2.5 blocks but over 0.2 (0.04 squared), speed over about 0.14 per
     * tick, in line of sight, and not owned by this player.
     */
    private static boolean incoming(ServerPlayer player, Projectile projectile) {
        Vec3 toward = projectile.position().subtract(player.getEyePosition());
        Vec3 velocity = projectile.getDeltaMovement();
        return toward.lengthSqr() <= 2.5D * 2.5D
                && toward.lengthSqr() > 0.04D
                && toward.normalize().dot(player.getLookAngle()) > 0.4D
                && velocity.lengthSqr() > 0.02D
                && velocity.dot(toward) < -0.02D
                && ArcaneGeometry.line(
                        player,
                        player.getEyePosition(),
                        projectile.position()
                )
                && projectile.getOwner() != player;
    }

    /**
     * Freezes the projectile in place and copies its original settings into persistent data as
     * well as into the Catch, so loaded can undo the freeze if the world is saved while it is
     * held. Clearing guard means one armed guard catches at most one projectile.
     */
    private static void capture(
            ServerPlayer player,
            State state,
            Projectile projectile
    ) {
        boolean physics = projectile instanceof AbstractArrow arrow && arrow.isNoPhysics();
        AbstractArrow.Pickup pickup = projectile instanceof AbstractArrow arrow
                ? arrow.pickup
                : AbstractArrow.Pickup.DISALLOWED;
        Catch held = new Catch(
                projectile,
                projectile.isNoGravity(),
                physics,
                pickup,
                RevampSupport.now(player) + 60L
        );
        projectile.getPersistentData().putBoolean("lotm_juggle", true);
        projectile.getPersistentData().putBoolean("lotm_juggle_gravity", held.gravity);
        projectile.getPersistentData().putBoolean("lotm_juggle_physics", held.physics);
        projectile.getPersistentData().putInt("lotm_juggle_pickup", held.pickup.ordinal());
        projectile.setNoGravity(true);
        if (projectile instanceof AbstractArrow arrow) {
            arrow.setNoPhysics(true);
            // Pickup is disallowed while held so the frozen arrow cannot be collected.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.syncVelocity = true;
        state.guard = 0L;
        state.caught = held;
        say(player, "caught");
    }

    /**
     * Undoes capture using the stored settings and removes every juggle tag, which also makes the
     * projectile eligible again.
     */
    private static void restore(Catch held) {
        Projectile projectile = held.body;
        projectile.setNoGravity(held.gravity);
        if (projectile instanceof AbstractArrow arrow) {
            arrow.setNoPhysics(held.physics);
            arrow.pickup = held.pickup;
        }
        projectile.getPersistentData().remove("lotm_juggle");
        projectile.getPersistentData().remove("lotm_juggle_gravity");
        projectile.getPersistentData().remove("lotm_juggle_physics");
        projectile.getPersistentData().remove("lotm_juggle_pickup");
    }

    /**
     * The held slot is emptied and the projectile restored before any check, so a dead projectile
     * is simply released. It is placed 0.7 blocks ahead of the eyes; if that point is blocked it
     * goes just above the feet and is always dropped there.
     */
    private static void throwCaught(
            ServerPlayer player,
            State state,
            boolean thrown
    ) {
        Catch held = state.caught;
        if (held == null) {
            return;
        }
        state.caught = null;
        restore(held);
        if (!held.body.isAlive()) {
            return;
        }
        Vec3 position = player.getEyePosition().add(player.getLookAngle().scale(0.7D));
        if (!ArcaneGeometry.line(player, player.getEyePosition(), position)) {
            position = player.position().add(0.0D, 0.3D, 0.0D);
            thrown = false;
        }
        held.body.setPos(position);
        if (thrown) {
            // A thrown projectile becomes the player's own, which incoming then rejects, and
            // leaves at speed 1.5 with no spread.
            held.body.setOwner(player);
            Vec3 look = player.getLookAngle();
            held.body.shoot(look.x, look.y, look.z, 1.5F, 0.0F);
        } else {
            // A drop gives only a small downward push.
            held.body.setDeltaMovement(0.0D, -0.08D, 0.0D);
        }
        held.body.syncVelocity = true;
        say(player, thrown ? "rethrown" : "dropped");
    }

    /**
     * Meant to run every game tick; the last check makes repeated calls within one tick harmless,
     * and a failed context clears everything.
     */
    public static void tick(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null) {
            return;
        }
        if (state.last == RevampSupport.now(player)) {
            return;
        }
        state.last = RevampSupport.now(player);
        if (!state.context.valid(player)) {
            clear(player);
            return;
        }

        // The label lets a failed check skip the rest of the bolt while the guard, hold and link
        // sections still run.
        bolt:
        if (state.prep != null && RevampSupport.now(player) >= state.prep.until) {
            Prep prep = state.prep;
            // The pending bolt is cleared before the checks, so a refused or unpaid bolt is gone
            // rather than retried.
            state.prep = null;
            CastingFocus.clear(player);
            if (!ArcaneGeometry.canCast(player, "revamp_fool_ar") || !SpellBolts.room(player)) {
                break bolt;
            }
            double cost = RevampModules.referenceCost(7, prep.charged ? 4.0D : 2.0D);
            if (!ArcaneGeometry.charge(player, "revamp_fool_ar", cost)) {
                break bolt;
            }
            CharacterState character = PlayerService.state(player);
            character.extendCooldown(
                    "revamp_fool_ar",
                    RevampSupport.now(player) + (prep.charged ? 60 : 24)
            );
            PlayerService.save(player, character);
            boolean blessed = BizarroAbilities.acquired(PlayerService.state(player));
            // Damage is 4.5 plain or 8 charged, rising to 18 and 28 when BizarroAbilities.acquired
            // holds; range rises from 24 to 32.
            float damage = blessed ? (prep.charged ? 28.0F : 18.0F) : (prep.charged ? 8.0F : 4.5F);
            double range = blessed ? 32.0D : 24.0D;
            CastAim aim = new CastAim(
                    null,
                    player.getEyePosition().add(prep.aim.scale(range)),
                    prep.aim
            );
            // Charged bolts travel at 2.3 instead of 1.8; living targets go to airImpact, and
            // block hits press a button if the player may use that position.
            SpellBolts.launch(
                    player,
                    "revamp_fool_ar",
                    aim,
                    range,
                    prep.charged ? 2.3D : 1.8D,
                    target -> airImpact(
                            player,
                            target,
                            damage
                    ),
                    hit -> {
                        BlockPos position = hit.getBlockPos();
                        BlockState blockState = player.level().getBlockState(position);
                        if (blockState.getBlock() instanceof ButtonBlock button
                                && WorldService.mayUse(player, position)) {
                            button.press(blockState, player.level(), position, player);
                        }
                    }
            );
            SkillFeedback.resolved(player, "revamp_fool_ar");
            if (prep.charged) {
                player.level().playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.FIREWORK_ROCKET_BLAST,
                        SoundSource.PLAYERS,
                        0.7F,
                        1.5F
                );
            }
        }

        // The guard scans only while the main hand is empty; holding anything ends it at once. The
        // first eligible incoming projectile is caught.
        if (state.guard > RevampSupport.now(player) && player.getMainHandItem().isEmpty()) {
            for (Projectile projectile : player.level().getEntitiesOfClass(
                    Projectile.class,
                    player.getBoundingBox().inflate(2.5D),
                    MagicianArts::eligible
            )) {
                if (incoming(player, projectile)) {
                    capture(player, state, projectile);
                    break;
                }
            }
        } else if (state.guard > RevampSupport.now(player)) {
            state.guard = 0L;
        }

        if (state.caught != null) {
            Catch held = state.caught;
            // Any of these drops the held projectile: 60 ticks passed, it died, it is in another
            // level, the hand holds an item, the player is in water, or a law or transfer rule
            // blocks the skill.
            if (RevampSupport.now(player) >= held.until
                    || !held.body.isAlive()
                    || held.body.level() != player.level()
                    || !player.getMainHandItem().isEmpty()
                    || player.isInWater()
                    || RevampLaw.blocks(player, "revamp_fool_malabarismo")
                    || RevampTransfers.blocked(player, "revamp_fool_malabarismo")) {
                throwCaught(player, state, false);
            } else {
                Vec3 target = player.getEyePosition().add(player.getLookAngle().scale(0.65D));
                if (!ArcaneGeometry.line(player, player.getEyePosition(), target)) {
                    throwCaught(player, state, false);
                    // Returning here skips the link upkeep until the next tick.
                    return;
                }
                // The held projectile is moved to 0.65 blocks ahead of the eyes every tick and
                // kept still.
                held.body.setPos(target);
                held.body.setDeltaMovement(Vec3.ZERO);
                if (player.tickCount % 4 == 0) {
                    player.level().sendParticles(
                            ParticleTypes.CRIT,
                            target.x,
                            target.y,
                            target.z,
                            1,
                            0.0D,
                            0.0D,
                            0.0D,
                            0.0D
                    );
                }
            }
        }

        if (state.tube) {
            if (!airValid(player, state.air)
                    || RevampLaw.blocks(player, "revamp_fool_tubo")
                    || RevampTransfers.blocked(player, "revamp_fool_tubo")) {
                state.tube = false;
                say(player, "tube_off");
                return;
            }
            // Upkeep of referenceCost(7, 0.2) is due every 20 ticks; failing to pay switches the
            // link off.
            if (RevampSupport.now(player) >= state.fee) {
                if (!OccultService.pay(player, RevampModules.referenceCost(7, 0.2D))) {
                    state.tube = false;
                    say(player, "tube_off");
                    return;
                }
                state.fee = RevampSupport.now(player) + 20L;
            }
            if (player.isInWater()) {
                // Underwater the link adds 4 air per tick, capped at the maximum.
                player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + 4));
            }
            if (player.tickCount % 10 == 0) {
                Vec3 mouth = player.getEyePosition();
                player.level().sendParticles(
                        ParticleTypes.BUBBLE,
                        mouth.x,
                        mouth.y,
                        mouth.z,
                        2,
                        0.1D,
                        0.1D,
                        0.1D,
                        0.0D
                );
            }
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() > 0.0F
                && event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)) {
            return;
        }
        for (Map.Entry<ServerPlayer, State> row : List.copyOf(STATES.entrySet())) {
            State state = row.getValue();
            if (state.caught != null && state.caught.body == event.getEntity()) {
                event.setCanceled(true);
                return;
            }
            ServerPlayer player = row.getKey();
            if (state.guard <= RevampSupport.now(player)
                    || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                    || hit.getEntity() != player
                    || !eligible(projectile)
                    || !incoming(player, projectile)
                    || !player.getMainHandItem().isEmpty()) {
                continue;
            }
            capture(player, state, projectile);
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // A projectile saved while held gets its original physics back and falls.
        if (event.loadedFromDisk()
                && event.getEntity() instanceof Projectile projectile
                && projectile.getPersistentData().getBooleanOr("lotm_juggle", false)) {
            CompoundTag data = projectile.getPersistentData();
            // The stored pickup ordinal is clamped into the enum's range before indexing; the
            // Catch's until value is unused because it only feeds restore.
            int pickupIndex = Math.clamp(
                    data.getIntOr("lotm_juggle_pickup", 0),
                    0,
                    AbstractArrow.Pickup.values().length - 1
            );
            Catch held = new Catch(
                    projectile,
                    data.getBooleanOr("lotm_juggle_gravity", false),
                    data.getBooleanOr("lotm_juggle_physics", false),
                    AbstractArrow.Pickup.values()[pickupIndex],
                    0L
            );
            restore(held);
            projectile.setDeltaMovement(0.0D, -0.08D, 0.0D);
        }
    }

    /**
     * Ends the pending bolt and guard and drops, never throws, a held projectile; the link keeps
     * running.
     */
    public static void cancel(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null) {
            return;
        }
        if (state.prep != null) {
            state.prep = null;
            CastingFocus.clear(player);
        }
        state.guard = 0L;
        throwCaught(player, state, false);
    }

    public static void clear(ServerPlayer player) {
        cancel(player);
        STATES.remove(player);
    }

    /**
     * When BizarroAbilities.acquired holds, bolt and fire rows get upgrade text and range. Cost
     * and cooldown follow the current mode, falling back to uncharged and jump mode when the
     * player has no state yet.
     */
    public static void describe(
            ServerPlayer player,
            String skillId,
            JsonObject row
    ) {
        if (BizarroAbilities.acquired(PlayerService.state(player))) {
            if (skillId.equals("revamp_fool_ar")) {
                row.addProperty("description", "lotm.bizarro.air_upgrade_help");
                row.addProperty("range", 32);
            } else if (skillId.equals("revamp_fool_chamas")) {
                row.addProperty("description", "lotm.bizarro.flame_upgrade_help");
                row.addProperty("range", 96);
            }
        }
        State state = STATES.get(player);
        if (skillId.equals("revamp_fool_ar")) {
            boolean charged = state != null && state.charged;
            row.addProperty(
                    "cost",
                    RevampModules.referenceCost(7, charged ? 4.0D : 2.0D)
            );
            row.addProperty("cooldownTicks", charged ? 60 : 24);
        } else if (skillId.equals("revamp_fool_chamas")) {
            int flameMode = state == null ? 0 : state.flameMode;
            row.addProperty(
                    "cost",
                    RevampModules.referenceCost(7, flameMode == 0 ? 5.0D : 2.0D)
            );
            row.addProperty("cooldownTicks", flameMode == 0 ? 160 : 40);
        }
    }

    /**
     * Remaining guard and hold ticks are clamped at zero, so an expired guard reports 0 rather
     * than a negative count.
     */
    public static void snapshot(ServerPlayer player, JsonObject root) {
        State state = STATES.get(player);
        if (state == null) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("charged", state.charged);
        data.addProperty("flameMode", state.flameMode);
        data.addProperty("tube", state.tube);
        data.addProperty("caught", state.caught != null);
        data.addProperty("guardTicks", Math.max(0L, state.guard - RevampSupport.now(player)));
        if (state.caught != null) {
            data.addProperty("holdTicks", Math.max(0L, state.caught.until - RevampSupport.now(player)));
        }
        root.add("stage", data);
    }

    /**
     * The hit is credited to ProphetCasting.body as both direct and causing entity inside a
     * PowerDamage tag. Feedback is sent only when health really fell, with the amount lost, e.g.
     * health 20 dropping to 16 reports 4.
     */
    public static void airImpact(
            ServerPlayer player,
            LivingEntity target,
            float damage
    ) {
        float before = target.getHealth();
        LivingEntity originalOwner = ProphetCasting.body(player);
        PowerDamage.tagged("revamp_fool_ar", () -> target.hurtServer(
            player.level(),
            player.damageSources().thrown(originalOwner, originalOwner),
            damage
        ));
        if (target.getHealth() < before) {
            SkillFeedback.impact(
                    player,
                    "revamp_fool_ar",
                    target,
                    before - target.getHealth()
            );
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private MagicianArts() {
    }
}
