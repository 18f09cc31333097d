// Stand-in for Minecraft's VegetationBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class VegetationBlock extends Block {

    public VegetationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
