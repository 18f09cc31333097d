// Stand-in for Minecraft's ObserverBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ObserverBlock extends Block {

    public ObserverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
