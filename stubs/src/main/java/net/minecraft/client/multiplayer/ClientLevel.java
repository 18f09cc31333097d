// Stand-in for Minecraft's ClientLevel: only what this mod calls. The client's own level: blocks
// and entities are kept by Level; the start decides what it holds (at least the local player).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(WritableLevelData levelData, ResourceKey<Level> dimension) {
        super(levelData, dimension, true);
    }

    public ClientLevel(ResourceKey<Level> dimension) { this(new ClientLevelData(), dimension); }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** Adds an entity the client knows about (no join checks beyond the level's own). */
    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public long getOverworldClockTime() { return getDayTime(); }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {}

    /** The client's copy of the level data: times and weather as the server last sent them. */
    public static class ClientLevelData implements WritableLevelData {
        private long gameTime;
        private long dayTime;
        private boolean raining;
        private boolean thundering;
        private boolean hardcore;
        private Difficulty difficulty = Difficulty.NORMAL;
        private RespawnData respawnData = new RespawnData(GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO), 0.0F, 0.0F);

        @Override public long getGameTime() { return gameTime; }
        @Override public long getDayTime() { return dayTime; }
        @Override public boolean isRaining() { return raining; }
        @Override public boolean isThundering() { return thundering; }
        @Override public boolean isHardcore() { return hardcore; }
        @Override public Difficulty getDifficulty() { return difficulty; }
        @Override public RespawnData getRespawnData() { return respawnData; }
        @Override public void setRespawnData(RespawnData data) { respawnData = data; }
        public void setGameTime(long time) { gameTime = time; }
        public void setDayTime(long time) { dayTime = time; }
        public void setRaining(boolean raining) { this.raining = raining; }
        public void setThundering(boolean thundering) { this.thundering = thundering; }
        public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    }
}
