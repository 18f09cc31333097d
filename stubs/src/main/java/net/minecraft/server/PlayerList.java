// Stand-in for Minecraft's PlayerList: only what this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** The players online, their operator levels and advancement trackers. */
public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PermissionLevel> ops = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    public MinecraftServer getServer() { return server; }
    public PlayerDataStorage getPlayerIo() { return playerIo; }

    /** A player joins: listed here and added to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (playersByUUID.containsKey(player.getUUID())) throw new IllegalStateException("Player already online: " + player.getUUID());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        getPlayerAdvancements(player);
        player.level().addNewPlayer(player);
    }

    /** A player leaves: its advancements are saved and it is no longer listed. */
    public void remove(ServerPlayer player) {
        PlayerAdvancements a = advancements.remove(player.getUUID());
        if (a != null) { a.save(); a.stopListening(); }
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /**
     * A dead player comes back: a new player object, restored from the old one, takes its place (same id) at
     * the world spawn in the overworld, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        player.level().removePlayerImmediately(player, reason);
        net.minecraft.server.level.ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        fresh.connection = player.connection;
        fresh.restoreFrom(player, keepAllPlayerData);
        fresh.setId(player.getId());
        net.minecraft.core.BlockPos spawn = level.getRespawnData().globalPos().pos();
        fresh.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        level.addNewPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        getPlayerAdvancements(fresh);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return 8; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().name()).toArray(String[]::new); }

    public synchronized PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements a = advancements.get(player.getUUID());
        if (a == null) {
            Path file = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(player.getUUID() + ".json");
            a = new PlayerAdvancements(server.getFixerUpper(), this, server.getAdvancements(), file, player);
            advancements.put(player.getUUID(), a);
        }
        a.setPlayer(player);
        return a;
    }

    public void op(NameAndId who) { op(who, PermissionLevel.OWNERS); }
    public void op(NameAndId who, PermissionLevel level) { ops.put(who.id(), level); }
    public void deop(NameAndId who) { ops.remove(who.id()); }
    public boolean isOp(NameAndId who) { return ops.containsKey(who.id()); }

    /** The permissions a profile has: its operator level, or none. */
    public LevelBasedPermissionSet permissionsOf(NameAndId who) {
        return LevelBasedPermissionSet.forLevel(ops.getOrDefault(who.id(), PermissionLevel.ALL));
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void saveAll() { for (PlayerAdvancements a : advancements.values()) a.save(); }

    public void removeAll() { for (ServerPlayer p : List.copyOf(players)) remove(p); }
}
