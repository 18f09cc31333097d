// Stand-in for Minecraft's BaseTorchBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseTorchBlock extends Block {

    public BaseTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
