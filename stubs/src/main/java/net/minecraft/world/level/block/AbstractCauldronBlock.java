// Stand-in for Minecraft's AbstractCauldronBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractCauldronBlock extends Block {

    public AbstractCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
