// Stand-in for Minecraft's ServerPlayer: only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    /** What this player has been shown, one line each: "[chat] ", "[action bar] ", "[title] " or "[screen] " and the text. */
    public final List<String> shown = new ArrayList<>();
    private final ClientInformation clientInformation;
    private Entity camera;
    private Input lastClientInput = Input.EMPTY;
    private int containerCounter;
    private ChunkTrackingView chunkTrackingView;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        this.camera = this;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }

    // ----- game mode -----
    public boolean setGameMode(GameType type) {
        if (type == gameMode.getGameModeForPlayer()) return false;
        var event = NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(this, gameMode.getGameModeForPlayer(), type));
        if (event.isCanceled()) return false;
        type = event.getNewGameMode();
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        var abilities = getAbilities();
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.flying = type == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
        abilities.mayBuild = !type.isBlockPlacingRestricted();
        onUpdateAbilities();
        return true;
    }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    // ----- what the player is shown -----
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { shown.add((overlay ? "[action bar] " : "[chat] ") + message.getString()); }
    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }
    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    // ----- menus -----
    @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> { }); }
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        shown.add("[screen] " + provider.getDisplayName().getString());
        if (connection != null) connection.openScreen(menu.containerId, menu.getType(), provider.getDisplayName());
        containerMenu = menu;
        menu.setSynchronizer(synchronizer);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }
    /** The client is told to close its copy of the menu, then the server's closes. */
    @Override public void closeContainer() {
        if (connection != null && containerMenu != inventoryMenu) connection.sendContainerClose(containerMenu.containerId);
        doCloseContainer();
    }
    /** The open menu's changes go to this player's client through the connection. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            if (connection != null) connection.sendContainerSlot(menu.containerId, slot, stack);
        }
        @Override public void sendDataChange(AbstractContainerMenu menu, int index, int value) {
            if (connection != null) connection.sendContainerData(menu.containerId, index, value);
        }
    };
    /**
     * The entity tick, its tracked chunks follow it, then the open menu sends what changed, as the game's
     * player tick does; and the inventory's criteria are checked (the game checks them on each change of
     * the inventory).
     */
    @Override public void tick() {
        super.tick();
        level().getChunkSource().move(this);
        containerMenu.broadcastChanges();
        CriteriaTriggers.INVENTORY_CHANGED.trigger(this, getInventory(), ItemStack.EMPTY);
    }
    /** The server does not move a player by its motion: the player's client moves it. */
    @Override public void aiStep() { }

    // ----- camera, input, tracking -----
    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity entity) { this.camera = entity == null ? this : entity; }
    public Input getLastClientInput() { return lastClientInput; }
    public void setLastClientInput(Input input) { this.lastClientInput = input; }
    public ChunkTrackingView getChunkTrackingView() { return chunkTrackingView; }
    public void setChunkTrackingView(ChunkTrackingView view) { this.chunkTrackingView = view; }

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    /**
     * Takes over from the player object this one replaces: everything when kept (back from the End), after a
     * death only the ender chest and game mode; then the attachments (after a death only the copyOnDeath ones)
     * and the Clone event.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        if (keepEverything) {
            getInventory().replaceWith(that.getInventory());
            setHealth(that.getHealth());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        for (int i = 0; i < that.getEnderChestInventory().getContainerSize(); i++)
            getEnderChestInventory().setItem(i, that.getEnderChestInventory().getItem(i));
        if (gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer())) {
            getAbilities().mayfly = that.getAbilities().mayfly;
            getAbilities().instabuild = that.getAbilities().instabuild;
            getAbilities().invulnerable = that.getAbilities().invulnerable;
            getAbilities().mayBuild = that.getAbilities().mayBuild;
        }
        net.neoforged.neoforge.attachment.AttachmentInternals.copyEntityAttachments(that, this, !keepEverything);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** Moves the player, into the target level when it differs. */
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (isSleeping()) stopSleeping();
        if (resetCamera) setCamera(this);
        return super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
    }
    @Override protected void changeLevel(ServerLevel target) {
        ServerLevel from = level();
        super.changeLevel(target);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
    }
    /** Marks the player as having just changed level; nothing is resent here. */
    public void hasChangedDimension() { }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot, true);
    }

    /** A command source that runs as this player (its position, level and operator permissions); feedback goes to this player. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()), level(),
                server.getProfilePermissions(new net.minecraft.server.players.NameAndId(getGameProfile())), getName().getString(), getDisplayName(), server, this);
    }
}
