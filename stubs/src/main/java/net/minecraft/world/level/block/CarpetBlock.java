// Stand-in for Minecraft's CarpetBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CarpetBlock extends Block {

    public CarpetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
