// Stand-in for Minecraft's BellBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BellBlock extends Block {
    public BellBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Rings when this bell stands at the position (no sound is played); false otherwise. */
    public boolean attemptToRing(Entity entity, Level level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).is(this);
    }
}
