// Stand-in for NeoForge's CropGrowEvent: only what this mod calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class CropGrowEvent extends BlockEvent {
    protected CropGrowEvent(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    @Override public Level getLevel() { return (Level) super.getLevel(); }

    /** Fired before a crop grows; a listener may force or forbid the growth. */
    public static class Pre extends CropGrowEvent {
        private Result result = Result.DEFAULT;

        public Pre(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }

        public void setResult(Result result) { this.result = result; }

        public Result getResult() { return result; }

        public enum Result {
            GROW, DEFAULT, DO_NOT_GROW
        }
    }
}
