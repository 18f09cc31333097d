// Stand-in for Minecraft's LevelData: only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.Difficulty;

public interface LevelData {
    long getGameTime();
    long getDayTime();
    boolean isRaining();
    boolean isThundering();
    boolean isHardcore();
    Difficulty getDifficulty();
    RespawnData getRespawnData();

    /** Where players respawn by default. */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public BlockPos pos() { return globalPos.pos(); }
        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() { return globalPos.dimension(); }
    }
}
