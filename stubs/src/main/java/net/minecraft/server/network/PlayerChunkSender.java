// Stand-in for Minecraft's PlayerChunkSender: only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** Sends chunk batches to a client. There is no client connection, so there is nothing to send. */
public class PlayerChunkSender {
    private float desiredChunksPerTick = 9.0F;

    public void onChunkBatchReceivedByClient(float desiredChunksPerTick) { this.desiredChunksPerTick = desiredChunksPerTick; }
    public void sendNextChunks(ServerPlayer player) {}
    public float desiredChunksPerTick() { return desiredChunksPerTick; }
}
