// Stand-in for Minecraft's RedstoneWireBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RedstoneWireBlock extends Block {

    public RedstoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
