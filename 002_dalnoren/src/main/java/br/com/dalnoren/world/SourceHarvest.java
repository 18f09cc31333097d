package br.com.dalnoren.world;

import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Mining rules for renewable sources, which have no loot table, and the sight check used before a
 * click on a source or a city board acts.
 */
public final class SourceHarvest {
    /**
     * True when nothing solid stands between the player's eyes and the block's centre, or when the
     * first block the ray meets is the block itself.
     */
    public static boolean visible(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(eye, Vec3.atCenterOf(pos), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }

    /**
     * Runs last, after other handlers had their say. A protected or reserved source is not broken.
     * A mature one pays its own portion through the same receipt as a right-click before it
     * breaks; a depleted one breaks and yields nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mined(BreakBlockEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer player)) return;
        BlockEntity node = event.getLevel().getBlockEntity(event.getPos());
        if (!(node instanceof ResourceEntity) && !(node instanceof ExpansionSourceEntity)) return;
        boolean allowed = node instanceof ResourceEntity legacy ? legacy.mayMine(player) : ((ExpansionSourceEntity) node).mayMine(player);
        if (!allowed || !WorldService.mayUse(player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!mature(event.getState())) return;
        if (node instanceof ResourceEntity legacy) legacy.harvestNow(player, InteractionHand.MAIN_HAND);
        else ((ExpansionSourceEntity) node).harvestNow(player, InteractionHand.MAIN_HAND);
    }

    private static boolean mature(BlockState state) {
        return state.getBlock() instanceof ResourceBlock ? state.getValue(ResourceBlock.MATURE)
                : state.getValue(ExpansionSourceBlock.GROWTH) == 3;
    }

    private SourceHarvest() {}
}
