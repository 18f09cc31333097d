// Stand-in for Minecraft's ServerLevelData: only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();
    void setGameTime(long time);
    void setDayTime(long time);
    void setRaining(boolean raining);
    void setThundering(boolean thundering);
    void setDifficulty(net.minecraft.world.Difficulty difficulty);
    GameType getGameType();
}
