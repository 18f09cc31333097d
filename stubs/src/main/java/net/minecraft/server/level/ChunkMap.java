// Stand-in for Minecraft's ChunkMap: only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** Tracks which chunks each player is sent: a square of the view distance around the player's chunk. */
public class ChunkMap {
    protected final ServerLevel level;
    private int viewDistance;
    private final DistanceManager distanceManager = new DistanceManager();

    public ChunkMap(ServerLevel level, int viewDistance) {
        this.level = level;
        this.viewDistance = viewDistance;
    }

    public ServerLevel level() { return level; }
    public DistanceManager getDistanceManager() { return distanceManager; }

    /** The players of this level, other than the entity itself, whose tracked chunks hold the entity's chunk. */
    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        ChunkPos chunk = entity.chunkPosition();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            ChunkTrackingView view = p.getChunkTrackingView();
            if (p != entity && p.level() == level && view != null && view.contains(chunk)) out.add(p);
        }
        return out;
    }
    public int getViewDistance() { return viewDistance; }
    public void setServerViewDistance(int viewDistance) { this.viewDistance = viewDistance; }

    /** A player moved: its tracked chunks follow. */
    public void move(ServerPlayer player) {
        ChunkTrackingView view = player.getChunkTrackingView();
        if (!(view instanceof ChunkTrackingView.Positioned p) || !p.center().equals(player.chunkPosition()) || p.viewDistance() != viewDistance)
            updateChunkTracking(player);
    }

    protected void updateChunkTracking(ServerPlayer player) {
        player.setChunkTrackingView(ChunkTrackingView.of(player.chunkPosition(), viewDistance));
    }
}
