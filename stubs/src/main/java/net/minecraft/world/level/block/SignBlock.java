// Stand-in for Minecraft's SignBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class SignBlock extends Block {

    public SignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
