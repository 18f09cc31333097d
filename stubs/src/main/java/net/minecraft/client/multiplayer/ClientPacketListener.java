// Stand-in for Minecraft's ClientPacketListener: only what this mod calls. There is no socket: it
// keeps the player list and the advancements the client knows, and sends the player's input.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private final ClientAdvancements advancements = new ClientAdvancements();
    private IntConsumer containerCloseSink;

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }

    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfo.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
    }

    public void removePlayer(UUID id) { playerInfo.remove(id); }
    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfo.values(); }
    public ClientAdvancements getAdvancements() { return advancements; }

    /** Where the container-close packet goes (the start connects it to the server side). */
    public void setContainerCloseSink(IntConsumer sink) { containerCloseSink = sink; }

    /** The container-close packet: the server closes its menu of this window. */
    public void sendContainerClose(int containerId) { if (containerCloseSink != null) containerCloseSink.accept(containerId); }

    /** The player-input packet: the server's player of this client takes the keys held, in the same process, as payloads go. */
    public void sendPlayerInput(Input input) {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        UUID id = minecraft.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) player.connection.handlePlayerInput(input);
        });
    }
}
