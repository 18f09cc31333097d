// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** A player's connection. There is no socket: packets sent are kept in {@link #sent}; disconnecting removes the player. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    public final List<Packet<?>> sent = new CopyOnWriteArrayList<>();
    protected final MinecraftServer server;
    private boolean clientLoaded;
    private Component disconnectReason;
    private MenuSink menuSink;
    private ContainerSink containerSink;

    /** The client side of the connection that shows a menu the server opened (the start connects it). */
    @FunctionalInterface
    public interface MenuSink {
        void open(int containerId, MenuType<?> type, Component title);
    }

    /** The client side of the connection that applies an open menu's slot and data changes, and its closing (the start connects it). */
    public interface ContainerSink {
        void slot(int containerId, int slot, ItemStack stack);

        void data(int containerId, int index, int value);

        void close(int containerId);
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) { sent.add(packet); }

    public void setMenuSink(MenuSink sink) { menuSink = sink; }

    /** The open-screen packet: the client builds its menu of this type under the same window id, and its screen. */
    public void openScreen(int containerId, MenuType<?> type, Component title) {
        if (menuSink != null) menuSink.open(containerId, type, title);
    }

    public void setContainerSink(ContainerSink sink) { containerSink = sink; }

    /** The set-slot packet: the client's menu of this window takes the stack. */
    public void sendContainerSlot(int containerId, int slot, ItemStack stack) {
        if (containerSink != null) containerSink.slot(containerId, slot, stack);
    }

    /** The set-data packet: the client's menu of this window takes the data slot's value. */
    public void sendContainerData(int containerId, int index, int value) {
        if (containerSink != null) containerSink.data(containerId, index, value);
    }

    /** The close packet: the client closes its menu of this window and its screen. */
    public void sendContainerClose(int containerId) {
        if (containerSink != null) containerSink.close(containerId);
    }

    /** The client closed its menu: the server's menu of that window closes too (without telling the client back). */
    public void handleContainerClose(int containerId) {
        if (player.containerMenu != player.inventoryMenu && player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    /** The client's player-input packet: the player keeps the keys held, and sneaks while shift is held. */
    public void handlePlayerInput(Input input) {
        player.setLastClientInput(input);
        player.setShiftKeyDown(input.shift());
    }

    /** The client's respawn request (the death screen's button): a dead player is replaced by the one the player list respawns. */
    public void handleRespawn() {
        if (player.getHealth() > 0.0F) return;
        player = server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
    }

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
