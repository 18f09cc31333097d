// Stand-in for Minecraft's ClientPacketListener: only what this mod calls. There is no socket: it
// keeps the player list and the advancements the client knows.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private final ClientAdvancements advancements = new ClientAdvancements();

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }

    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfo.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
    }

    public void removePlayer(UUID id) { playerInfo.remove(id); }
    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfo.values(); }
    public ClientAdvancements getAdvancements() { return advancements; }
}
