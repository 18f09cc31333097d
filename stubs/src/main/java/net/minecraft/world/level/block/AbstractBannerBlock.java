// Stand-in for Minecraft's AbstractBannerBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractBannerBlock extends Block {

    public AbstractBannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
