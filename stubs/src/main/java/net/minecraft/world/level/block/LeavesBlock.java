// Stand-in for Minecraft's LeavesBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeavesBlock extends Block {

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
