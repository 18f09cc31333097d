/*
 * Runs three mundane tool actions for a player plus a sprint-jump ledge climb, using the
 * persistent tag "lotm_physical_tool" to choose between them. Modes 0 and 1 throw a tagged
 * Snowball, track it in SHOTS, and resolve it either in tick (a hook catching a dropped item) or
 * in impact (damage, or pressing wooden buttons and plates). Mode 2 starts a timed door pick held
 * in PICKS, which tick finishes or cancels. cast starts an action, tick must run per player to
 * advance it, and cancel or clear end it.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class PhysicalTools {
    /**
     * State for one thrown tool: the captured context must stay valid, origin bounds the flight
     * range, until is the expiry time, and item is the UUID of the hooked ItemEntity, set only in
     * mode 1.
     */
    private record Shot(ServerPlayer owner, RevampRuntime.Context context, Snowball actor, int mode,
                        Vec3 origin, long until, UUID item) {
    }

    /**
     * at is always the lower half of the door, and state is a snapshot of it that tick compares
     * against, so any change to the block cancels the pick.
     */
    private record Pick(RevampRuntime.Context context, BlockPos at, BlockState state, long until) {
    }

    /**
     * Both maps hold their keys weakly, so entries can disappear once the entity or player is no
     * longer referenced elsewhere; tick, impact, cancel and clear also remove entries explicitly.
     */
    private static final Map<Snowball, Shot> SHOTS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Pick> PICKS = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(PhysicalTools.class);
    }

    /**
     * A missing tag reads as 0, and out-of-range stored values are clamped, so a stored 5 is
     * treated as mode 2.
     */
    public static int mode(ServerPlayer player) {
        return Math.clamp(player.getPersistentData().getIntOr("lotm_physical_tool", 0), 0, 2);
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, reports the new mode's translation key, then syncs the
     * player.
     */
    public static void next(ServerPlayer player) {
        int next = (mode(player) + 1) % 3;
        player.getPersistentData().putInt("lotm_physical_tool", next);
        ErrorArts.say(player, "tool_mode", Component.translatable("lotm.error.tool." + next));
        OccultService.sync(player, false, "");
    }

    /**
     * True only while a door pick is pending, meaning from cast in mode 2 until tick completes it
     * or cancel removes it.
     */
    public static boolean busy(ServerPlayer player) {
        return PICKS.containsKey(player);
    }

    /**
     * Casts a ray from the eyes to the first block hit, or to the full range on a miss, and
     * returns the nearest live stack of at most 16 items whose slightly enlarged box the ray
     * crosses. best starts at the squared distance to the end point, so items behind the wall are
     * never chosen; with range 10 and no block hit it starts at 100.
     */
    public static ItemEntity lookedItem(ServerPlayer player, double range) {
        Vec3 from = player.getEyePosition();
        BlockHitResult wall = ArcaneGeometry.block(player, player.getLookAngle(), range);
        Vec3 to = wall.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? from.add(player.getLookAngle().scale(range) )
                : wall.getLocation();
        double best = from.distanceToSqr(to);
        ItemEntity found = null;
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class,
                new AABB(from, to).inflate(.4), e -> e.isAlive() && e.getItem().getCount() <= 16)) {
            var cross = item.getBoundingBox().inflate(.18).clip(from, to);
            if (cross.isPresent() && cross.get().distanceToSqr(from) < best
                    && ArcaneGeometry.allowed(player, from, cross.get())) {
                best = cross.get().distanceToSqr(from);
                found = item;
            }
        }
        return found;
    }

    /**
     * An item qualifies when it has no owner or its owner is this player, and also has no target
     * or targets this player's UUID.
     */
    private static boolean own(ServerPlayer player, ItemEntity item) {
        return item != null
                && (item.getOwner() == null || item.getOwner() == player)
                && (item.getTarget() == null || item.getTarget().equals(player.getUUID()));
    }

    public static void cast(ServerPlayer player) {
        // The cadence stamp is set only after a successful throw, at now + 6, so throws are at
        // least 6 time units apart and failed attempts never start the wait.
        if (player.getPersistentData().getLongOr("lotm_tool_cadence", 0L) > RevampSupport.now(player)) return;
        int mode = mode(player);
        // A door pick needs a closed, unpowered door within 4 blocks, an allowed line to the hit
        // point, and at least one tripwire hook; the hook is only checked here and is taken when
        // the pick completes.
        if (mode == 2) {
            BlockHitResult hit = ArcaneGeometry.block(player, player.getLookAngle(), 4);
            BlockState state = player.level().getBlockState(hit.getBlockPos());
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK || !(state.getBlock() instanceof DoorBlock)
                    || state.getValue(DoorBlock.OPEN) || state.getValue(DoorBlock.POWERED)
                    || !ArcaneGeometry.allowed(player, player.getEyePosition(), hit.getLocation())
                    || ArcaneGeometry.count(player, Items.TRIPWIRE_HOOK) < 1) {
                ErrorArts.say(player, "pick_door");
                return;
            }
            // Hitting the upper half is moved down one block, so at and at.above() always cover
            // both halves for the permission checks.
            BlockPos at = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? hit.getBlockPos().below() : hit.getBlockPos();
            if (!WorldService.mayUse(player, at) || !WorldService.mayUse(player, at.above()))
                return;
            // The pick lasts 40 time units, the same length given to CastingFocus and
            // SkillFeedback, and stores the lower-half state for tick's change check.
            PICKS.put(player, new Pick(RevampRuntime.Context.capture(player), at.immutable(),
                    player.level().getBlockState(at), RevampSupport.now(player) + 40));
            CastingFocus.begin(player, 40, .45);
            SkillFeedback.begin(player, "revamp_error_ferramentas", 40);
            return;
        }
        // Only mode 1 targets an item, and it must pass own before any materials are checked; in
        // mode 0 item stays null.
        ItemEntity item = mode == 1 ? lookedItem(player, 10) : null;
        if (mode == 1 && !own(player, item)) {
            ErrorArts.say(player, "hook_target");
            return;
        }
        // Both modes need an iron nugget; mode 1 also needs a string.
        if (ArcaneGeometry.count(player, Items.IRON_NUGGET) < 1
                || (mode == 1 && ArcaneGeometry.count(player, Items.STRING) < 1)) {
            ErrorArts.say(player, "tool_materials");
            return;
        }
        // Caps each player at 3 tool projectiles in flight at once.
        if (SHOTS.values().stream().filter(s -> s.owner == player).count() >= 3) {
            ErrorArts.say(player, "tool_flight");
            return;
        }
        Snowball projectile = new Snowball(player.level(), player,
                new ItemStack(mode == 0 ? Items.IRON_NUGGET : Items.TRIPWIRE_HOOK));
        projectile.setDeltaMovement(player.getLookAngle().scale(mode == 0 ? 1.5 : 1.1));
        projectile.getPersistentData().putBoolean("lotm_mundane_tool", true);
        // Materials are taken and the cadence is set only after the world accepts the entity, so a
        // failed spawn costs nothing.
        if (!player.level().addFreshEntity(projectile)) return;
        ArcaneGeometry.take(player, Items.IRON_NUGGET, 1);
        if (mode == 1) ArcaneGeometry.take(player, Items.STRING, 1);
        player.getPersistentData().putLong("lotm_tool_cadence", RevampSupport.now(player) + 6);
        // The shot expires 40 time units after launch. Storing the item's UUID rather than the
        // entity lets tick look it up again on each pass.
        SHOTS.put(projectile, new Shot(player, RevampRuntime.Context.capture(player), projectile,
                mode, player.getEyePosition(), RevampSupport.now(player) + 40,
                item == null ? null : item.getUUID()));
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        BehaviorPowers.threatened(player);
        SkillFeedback.success(player, "revamp_error_ferramentas", player.getEyePosition());
    }

    /**
     * Passes when the collider ray from the eyes to the door center hits nothing, or when the
     * first block it hits is either half of the door.
     */
    private static boolean pickVisible(ServerPlayer player, BlockPos at) {
        BlockHitResult hit = player.level().clip(new ClipContext(
                player.getEyePosition(), Vec3.atCenterOf(at),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.getBlockPos().equals(at) || hit.getBlockPos().equals(at.above());
    }

    /**
     * Advances this player's pending door pick, then checks each of the player's shots for expiry
     * or a hook catch.
     */
    public static void tick(ServerPlayer player) {
        Pick pick = PICKS.get(player);
        if (pick != null) {
            // Any failed condition cancels the pick. The distance limit of 25 is 5 blocks squared,
            // and comparing against the stored state means a door opened, powered or replaced in
            // the meantime ends the pick.
            if (!pick.context.valid(player)
                    || !RevampModules.acquired(PlayerService.state(player), "revamp_error_ferramentas")
                    || RevampLaw.blocks(player, "revamp_error_ferramentas")
                    || RevampTransfers.blocked(player, "revamp_error_ferramentas")
                    || !WorldService.mayUse(player, pick.at) || !pickVisible(player, pick.at)
                    || player.distanceToSqr(Vec3.atCenterOf(pick.at)) > 25
                    || !player.level().getBlockState(pick.at).equals(pick.state)
                    || !WorldService.mayUse(player, pick.at.above())
                    || ArcaneGeometry.count(player, Items.TRIPWIRE_HOOK) < 1) {
                cancel(player);
                return;
            } else if (RevampSupport.now(player) >= pick.until) {
                // The pick is removed before the door is opened so it cannot complete twice, and
                // the hook is taken only at this point.
                PICKS.remove(player);
                CastingFocus.clear(player);
                ArcaneGeometry.take(player, Items.TRIPWIRE_HOOK, 1);
                ((DoorBlock) pick.state.getBlock()).setOpen(player, player.level(), pick.state, pick.at, true);
                SkillFeedback.success(player, "revamp_error_ferramentas",
                        Vec3.atCenterOf(pick.at));
                ErrorArts.say(player, "picked");
            }
        }
        // The entries are copied first because matching shots are removed from SHOTS inside the
        // loop.
        for (var entry : List.copyOf(SHOTS.entrySet())) {
            Shot shot = entry.getValue();
            if (shot.owner != player) continue;
            Snowball actor = entry.getKey();
            // Squared range limits are 256 for mode 0 and 100 for mode 1, meaning 16 and 10 blocks
            // from the launch point. The projectile's next movement step must also be allowed,
            // otherwise it is discarded.
            if (!shot.context.valid(player)
                    || !RevampModules.acquired(PlayerService.state(player), "revamp_error_ferramentas")
                    || !actor.isAlive() || actor.level() != player.level()
                    || RevampSupport.now(player) >= shot.until
                    || actor.position().distanceToSqr(shot.origin) > (shot.mode == 0 ? 256 : 100)
                    || !ArcaneGeometry.allowed(player, actor.position(),
                    actor.position().add(actor.getDeltaMovement()))) {
                actor.discard();
                SHOTS.remove(actor);
            } else if (shot.item != null
                    && player.level().getEntity(shot.item) instanceof ItemEntity item
                    && own(player, item)
                    && item.getItem().getCount() <= 16
                    && item.getBoundingBox().inflate(.3).clip(actor.position(),
                    actor.position().add(actor.getDeltaMovement())).isPresent()) {
                // The pull is a fixed 0.5 toward the player's eyes and is applied only if the line
                // to the eyes is clear and the first step is allowed. The snowball is discarded
                // either way, so a blocked pull still spends the throw.
                Vec3 pull = player.getEyePosition().subtract(item.position()).normalize().scale(.5);
                if (ArcaneGeometry.line(player, item.position().add(0, .1, 0),
                        player.getEyePosition())
                        && ArcaneGeometry.allowed(player, item.position(),
                        item.position().add(pull))) {
                    item.setDeltaMovement(item.getDeltaMovement().add(pull));
                    // Marks the velocity change so it is sent to clients.
                    item.syncVelocity = true;
                    ArcaneGeometry.particles(player, item.position(), player.getEyePosition(), 0xC8C2AB);
                }
                actor.discard();
                SHOTS.remove(actor);
            }
        }
    }

    /**
     * Runs at highest priority and removes the shot from SHOTS first, so each tool projectile
     * resolves once and snowballs not in the map pass through untouched. Cancelling the event
     * stops the default snowball impact.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof Snowball actor)) return;
        Shot shot = SHOTS.remove(actor);
        if (shot == null) return;
        event.setCanceled(true);
        ServerPlayer player = shot.owner;
        HitResult hit = event.getRayTraceResult();
        if (!shot.context.valid(player)
                || !RevampModules.acquired(PlayerService.state(player), "revamp_error_ferramentas")
                || !ArcaneGeometry.allowed(player, actor.position(), hit.getLocation())) {
            actor.discard();
            return;
        }
        // Mode 0 deals 2 thrown damage to a living enemy, checked with a range of 16, and reports
        // the actual health lost; if health goes from 20 to 18, 2 is reported, and nothing is
        // reported when no health is lost.
        if (shot.mode == 0 && hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity target
                && ArcaneGeometry.enemy(player, target, 16)) {
            float hp = target.getHealth();
            PowerDamage.tagged("revamp_error_ferramentas", () ->
                    target.hurtServer(player.level(),
                            player.level().damageSources().thrown(actor, player), 2));
            if (target.getHealth() < hp) SkillFeedback.impact(player, "revamp_error_ferramentas", target, hp - target.getHealth());
        } else if (shot.mode == 0 && hit instanceof BlockHitResult blockHit) {
            BlockPos at = blockHit.getBlockPos();
            BlockState state = player.level().getBlockState(at);
            if (state.getBlock() instanceof ButtonBlock button && state.is(BlockTags.WOODEN_BUTTONS)) {
                button.press(state, player.level(), at, player);
            } else if (state.getBlock() instanceof PressurePlateBlock && state.is(BlockTags.WOODEN_PRESSURE_PLATES)
                    && !state.getValue(PressurePlateBlock.POWERED)) {
                // Flag 3 both notifies neighbors and sends the change to clients.
                player.level().setBlock(at, state.setValue(PressurePlateBlock.POWERED, true), 3);
                player.level().updateNeighborsAt(at, state.getBlock());
                player.level().scheduleTick(at, state.getBlock(), 20);
            }
            player.level().playSound(null, at, SoundEvents.STONE_STEP, SoundSource.PLAYERS, .4f, 1.3f);
        }
        player.level().sendParticles(ParticleTypes.CRIT, hit.getLocation().x, hit.getLocation().y,
                hit.getLocation().z, 4, .1, .1, .1, .02);
        actor.discard();
    }

    /**
     * Tool snowballs reloaded from disk are removed because SHOTS is only kept in memory and would
     * not track them.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk()
                && event.getEntity().getPersistentData().getBooleanOr("lotm_mundane_tool", false)) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    /**
     * Ledge climb: right-clicking a block with an empty hand while sprinting, airborne, fallen no
     * more than 2 blocks and off the 120-unit cooldown.
     */
    @SubscribeEvent
    public static void ledge(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getItemStack().isEmpty()
                || !RevampModules.acquired(PlayerService.state(player), "revamp_error_destreza")
                || !RevampSupport.usable(player) || !player.isSprinting() || player.onGround()
                || player.fallDistance > 2 || PlayerService.channeling(player)
                || player.getPersistentData().getLongOr("lotm_ledge_until", 0L) > RevampSupport.now(player))
            return;
        BlockPos at = event.getPos();
        // rise is the height from the player's feet to the top of the clicked block, so feet at
        // 64.3 and a block at y 64 give 0.7. It must be between 0.25 and 1.5, the block center
        // must be within 2.5 blocks (6.25 squared), and the raised hitbox must be free.
        double rise = at.getY() + 1 - player.getY();
        if (rise < .25 || rise > 1.5
                || player.distanceToSqr(Vec3.atCenterOf(at)) > 6.25
                || !ArcaneGeometry.floor(player, at)
                || !player.level().noCollision(player, player.getBoundingBox().move(0, rise + .1, 0))) return;
        Vec3 delta = Vec3.atBottomCenterOf(at.above()).subtract(player.position());
        if (!ArcaneGeometry.allowed(player, player.position(), player.position().add(0, rise + .1, 0))
                || !ArcaneGeometry.allowed(player, player.position().add(0, rise + .1, 0),
                Vec3.atBottomCenterOf(at.above()))) return;
        // Cost is paid only after every geometric check passes, so a refused climb costs nothing.
        if (!OccultService.pay(player, 1.0)) return;
        player.getPersistentData().putLong("lotm_ledge_until", RevampSupport.now(player) + 120);
        // The boost is 0.35 horizontally toward the top of the block plus 0.55 upward, and the
        // event is cancelled so the normal block interaction does not run.
        player.setDeltaMovement(delta.normalize().multiply(.35, 0, .35).add(0, .55, 0));
        player.syncVelocity = true;
        player.swing(event.getHand(), SwingAnimation.DEFAULT, true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        ErrorArts.say(player, "ledge");
    }

    /**
     * Ends only a pending door pick, reporting the interruption; shots in flight keep going.
     */
    public static void cancel(ServerPlayer player) {
        if (PICKS.remove(player) != null) {
            CastingFocus.clear(player);
            SkillFeedback.cancel(player, "revamp_error_ferramentas", "lotm.error.interrupted");
        }
    }

    /**
     * Also discards every projectile this player still has in flight.
     */
    public static void clear(ServerPlayer player) {
        cancel(player);
        for (var entry : List.copyOf(SHOTS.entrySet()))
            if (entry.getValue().owner == player) {
                entry.getKey().discard();
                SHOTS.remove(entry.getKey());
            }
    }

    private PhysicalTools() {
    }
}
