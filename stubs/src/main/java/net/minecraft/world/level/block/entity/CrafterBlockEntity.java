// Stand-in for Minecraft's CrafterBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends BaseContainerBlockEntity {
    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CRAFTER, pos, state, 9); }
}
