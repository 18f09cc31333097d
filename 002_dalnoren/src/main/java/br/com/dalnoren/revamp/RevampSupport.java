/*
 * Provides shared server-side helpers for revamp abilities: a game-time clock, translated messages
 * under the lotm.revamp prefix, checks for whether the player may act, visibility and ray picking
 * of targets, friend tests, destination checks, mana spending and cooldowns. looked casts a block
 * ray, then filters entities through visible, so any target it returns passes the same range,
 * sight and world-permission rules. spend and endCooldown each load the CharacterState, change it
 * and save it through PlayerService.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RevampSupport {
    public static long now(ServerPlayer player) {
        // Reads the overworld clock, so every dimension shares one time base for cooldowns and
        // page lifetimes.
        return player.level().getServer().overworld().getGameTime();
    }

    public static void tell(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.revamp." + key, args));
    }

    public static boolean usable(ServerPlayer player) {
        // The player must have no open container other than their own inventory, must not be
        // uncontrolled, must have sanity above zero, must not be in a spirit session or linked,
        // and must stand where WorldService permits use.
        return player.isAlive() && !player.isSpectator() && player.containerMenu == player.inventoryMenu
                && !OccultService.state(player).uncontrolled() && OccultService.state(player).sanity > 0 && !SpiritSession.entered(player)
                && !OccultService.linked(player) && WorldService.mayUse(player, player.blockPosition());
    }

    public static boolean visible(ServerPlayer player, LivingEntity target, double range) {
        // Compares squared distance against range squared; a range of 16 allows up to 256.
        return target != null && target != player && target.isAlive() && !target.isRemoved()
                && target.level() == player.level() && !target.isSpectator() && !target.isInvisibleTo(player)
                && player.distanceToSqr(target) <= range * range && player.hasLineOfSight(target)
                && WorldService.mayUse(player, target.blockPosition());
    }

    public static LivingEntity looked(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = eye.add(player.getLookAngle().scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(eye, look, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Shortening the ray to the first block hit keeps entities behind that block out of the
        // search.
        if (block.getType() != HitResult.Type.MISS) look = block.getLocation();
        LivingEntity selected = null;
        // Starting at the ray's squared length, only hits strictly nearer than the ray end can be
        // selected, and each new pick tightens this bound.
        double nearest = eye.distanceToSqr(look);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, look).inflate(1), target -> visible(player, target, range))) {
            // Enlarges each hitbox by 0.12 per side so near misses still select the entity.
            Optional<Vec3> hit = target.getBoundingBox().inflate(.12).clip(eye, look);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < nearest) {
                selected = target; nearest = hit.get().distanceToSqr(eye);
            }
        }
        return selected;
    }

    public static boolean friendly(ServerPlayer player, LivingEntity target) {
        // The player counts as friendly to themselves.
        return target == player || player.isAlliedTo(target)
                || target instanceof ServerPlayer ally && !player.canHarmPlayer(ally)
                || target instanceof TamableAnimal pet && pet.isOwnedBy(player);
    }

    public static boolean safe(ServerPlayer player, Vec3 target) {
        BlockPos position = BlockPos.containing(target);
        // The target block must be loaded, inside the border and permitted, stand on a sturdy top
        // face, hold no fluid, and leave the player's bounding box, moved to the target, free of
        // collisions.
        return player.level().hasChunkAt(position) && player.level().getWorldBorder().isWithinBounds(position)
                && WorldService.mayUse(player, position)
                && player.level().getBlockState(position.below()).isFaceSturdy(player.level(), position.below(), Direction.UP)
                && player.level().getFluidState(position).isEmpty()
                && player.level().noCollision(player, player.getBoundingBox().move(target.subtract(player.position())));
    }

    public static boolean spend(ServerPlayer player, double amount) {
        CharacterState state = PlayerService.state(player);
        // When spending is refused, the state is not saved.
        if (!OccultService.spend(player, state, amount).allowed()) return false;
        PlayerService.save(player, state);
        return true;
    }

    public static void endCooldown(ServerPlayer player, String id) {
        CharacterState state = PlayerService.state(player);
        // Only acquired modules get a cooldown, which ends at the current game time plus the
        // module's cooldown.
        if (RevampModules.acquired(state, id)) {
            state.extendCooldown(id, now(player) + RevampModules.get(id).cooldown());
            PlayerService.save(player, state);
        }
    }

    private RevampSupport() {}
}
