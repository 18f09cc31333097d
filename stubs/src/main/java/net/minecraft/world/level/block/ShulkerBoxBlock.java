// Stand-in for Minecraft's ShulkerBoxBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ShulkerBoxBlock extends Block {

    public ShulkerBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
