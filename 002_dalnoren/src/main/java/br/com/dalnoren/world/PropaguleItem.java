/*
 * Turns a held item into a planted source block. The stack's source-variant component selects a
 * Source, and only plant sources are accepted. On the server the block is placed on the face next
 * to the one clicked, after a permission check, and one item is used up.
 */
package br.com.dalnoren.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public final class PropaguleItem extends Item {
    public PropaguleItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        String id = context.getItemInHand().get(WorldContent.SOURCE_VARIANT.get());
        WorldContent.Source source = WorldContent.Source.forIngredient(id);
        // An unknown id or a mineral source fails on both client and server before anything is
        // placed.
        if (source == null || !source.plant) return InteractionResult.FAIL;
        // The client answers success without acting, so only the server places the block and
        // consumes the item.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;

        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();
        if (player == null || !WorldService.mayUse(player, target)
                || !WorldService.placeSource(level, target, source, false)) return InteractionResult.FAIL;

        // The item is consumed only after the permission check and the placement have both
        // succeeded, so a refused placement costs nothing.
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
