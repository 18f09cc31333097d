// Stand-in for Minecraft's ClientPacketListener: only what this mod calls. There is no socket: it
// keeps the player list and the advancements the client knows.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import com.mojang.authlib.GameProfile;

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
}
