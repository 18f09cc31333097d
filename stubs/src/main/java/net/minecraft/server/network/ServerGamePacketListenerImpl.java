// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. There is no socket: packets sent are kept in {@link #sent}; disconnecting removes the player. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    public final List<Packet<?>> sent = new CopyOnWriteArrayList<>();
    protected final MinecraftServer server;
    private boolean clientLoaded;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) { sent.add(packet); }

    public void markClientLoaded() { clientLoaded = true; }
    public boolean hasClientLoaded() { return clientLoaded; }

    public void teleport(double x, double y, double z, float yRot, float xRot) { player.snapTo(x, y, z, yRot, xRot); }

    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        server.getPlayerList().remove(player);
    }

    public Component disconnectReason() { return disconnectReason; }
    public boolean isAcceptingMessages() { return disconnectReason == null; }
}
