// Stand-in for Minecraft's FaceAttachedHorizontalDirectionalBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class FaceAttachedHorizontalDirectionalBlock extends Block {

    public FaceAttachedHorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
