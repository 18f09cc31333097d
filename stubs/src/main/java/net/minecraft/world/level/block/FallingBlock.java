// Stand-in for Minecraft's FallingBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FallingBlock extends Block {

    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
