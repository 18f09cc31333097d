// Stand-in for Minecraft's PrimaryLevelData: only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A world's data: name, game time and day time, weather, difficulty, default game mode and respawn point. */
public class PrimaryLevelData implements ServerLevelData {
    /**
     * Each value is a plain field with a fixed start (time 0, no weather, NORMAL, SURVIVAL, spawn
     * at the origin). Unlike Minecraft's PrimaryLevelData, nothing here is read from or written to
     * saved level data.
     */
    private final String levelName;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private boolean hardcore;
    private Difficulty difficulty = Difficulty.NORMAL;
    private GameType gameType = GameType.SURVIVAL;
    private RespawnData respawnData = new RespawnData(GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO), 0.0F, 0.0F);

    public PrimaryLevelData(String levelName) { this.levelName = levelName; }

    @Override public String getLevelName() { return levelName; }
    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setDayTime(long time) { dayTime = time; }
    @Override public boolean isRaining() { return raining; }
    @Override public void setRaining(boolean raining) { this.raining = raining; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public boolean isHardcore() { return hardcore; }
    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    @Override public GameType getGameType() { return gameType; }
    public void setGameType(GameType type) { gameType = type; }
    @Override public RespawnData getRespawnData() { return respawnData; }
    @Override public void setRespawnData(RespawnData data) { respawnData = data; }
}
