// Stand-in for Minecraft's ClientLevel: only what this mod calls. The client's own level: blocks
// and entities are kept by Level; the start decides what it holds (at least the local player, and a
// copy of each entity the server tracks for that player).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    /** The copies of the server's entities, by their network id; entities the client added itself are not among them. */
    private final Map<Integer, Entity> serverCopies = new HashMap<>();

    public ClientLevel(WritableLevelData levelData, ResourceKey<Level> dimension) {
        super(levelData, dimension, true);
    }

    public ClientLevel(ResourceKey<Level> dimension) { this(new ClientLevelData(), dimension); }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /** Adds an entity the client knows about (no join checks beyond the level's own). */
    public void addEntity(Entity entity) { addFreshEntity(entity); }

    /** The client's copy of the server's entity of this id, or null. */
    public Entity getServerCopy(int id) { return serverCopies.get(id); }

    /** Adds a copy of a server entity (with its id and UUID), as the server's add-entity packet does. */
    public void addServerCopy(Entity copy) { if (addFreshEntity(copy)) serverCopies.put(copy.getId(), copy); }

    /** Removes the copies whose id is not among these, as the server's remove-entities packet does. */
    public void keepServerCopies(Collection<Integer> ids) {
        for (Entity copy : new ArrayList<>(serverCopies.values())) {
            if (ids.contains(copy.getId())) continue;
            serverCopies.remove(copy.getId());
            copy.setRemoved(Entity.RemovalReason.DISCARDED);
            removeEntityFromList(copy);
        }
    }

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
