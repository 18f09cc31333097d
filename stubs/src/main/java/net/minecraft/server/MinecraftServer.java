// Stand-in for Minecraft's MinecraftServer: only what this mod calls.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.ClasspathData;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels (an overworld from the start, and an empty level for each dimension of the data packs,
 * every data/<ns>/dimension/<path>.json on the class path) by dimension key, the player list, a world folder
 * for saved files, the tick count and the clocks, the command dispatcher, tasks queued for the next tick.
 * No network: players are placed in the player list by the start.
 */
public class MinecraftServer implements CommandSource {
    private static final DataFixer FIXER = new DataFixer() {};
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final ServerClockManager clockManager = new ServerClockManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final RecipeManager recipes = new RecipeManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int tickCount;
    private volatile boolean running = true;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;
    private boolean usesAuthentication = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.worldFolder);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create world folder " + this.worldFolder, e);
        }
        this.playerList = new PlayerList(this, new PlayerDataStorage(getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile()));
        addLevel(new ServerLevel(this, Level.OVERWORLD));
        for (Identifier dimension : ClasspathData.entries("dimension").keySet()) addLevel(new ServerLevel(this, ResourceKey.create(Registries.DIMENSION, dimension)));
    }

    /** Adds a level (the constructor makes the overworld and the data packs' dimensions). */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public Set<ResourceKey<Level>> levelKeys() { return Set.copyOf(levels.keySet()); }

    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ServerClockManager clockManager() { return clockManager; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public DataFixer getFixerUpper() { return FIXER; }
    public Commands getCommands() { return commands; }
    public RecipeManager recipeAccess() { return recipes; }
    public RecipeManager getRecipeManager() { return recipes; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }
    /**
     * The world folder again; in Minecraft the server directory is the run folder, apart from the
     * world.
     */
    public Path getServerDirectory() { return worldFolder; }

    // ----- ticks and tasks -----
    public int getTickCount() { return tickCount; }

    /**
     * One server tick: queued tasks run, the tick events are posted around the levels' ticks and the players'
     * ticks (a level does not tick its players: their connections do), the clocks advance.
     */
    public void tickServer(BooleanSupplier haveTime) {
        // Unlike Minecraft, this tick runs the queued tasks itself and never autosaves.
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        runAllTasks();
        for (ServerLevel level : getAllLevels()) level.tick(haveTime);
        for (ServerPlayer player : playerList.getPlayers()) if (!player.isRemoved()) player.tick();
        clockManager.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public Thread getRunningThread() { return serverThread; }

    /**
     * The task is always queued, even when called on the server thread, where Minecraft runs it at
     * once.
     */
    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        // Only a RuntimeException fails the future; an Error escapes pollTask and leaves the
        // future pending, where Minecraft's future would fail.
        execute(() -> { try { task.run(); f.complete(null); } catch (RuntimeException e) { f.completeExceptionally(e); } });
        return f;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> f = new CompletableFuture<>();
        execute(() -> { try { f.complete(task.get()); } catch (RuntimeException e) { f.completeExceptionally(e); } });
        return f;
    }

    public boolean pollTask() {
        Runnable task;
        synchronized (tasks) { task = tasks.poll(); }
        if (task == null) return false;
        task.run();
        return true;
    }

    public void runAllTasks() { while (pollTask()) { } }

    /** Runs queued tasks until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (!pollTask()) Thread.onSpinWait();
        }
    }

    public boolean isRunning() { return running; }
    /**
     * The argument is ignored; Minecraft also joins the server thread when it is true.
     */
    public void halt(boolean waitForShutdown) { running = false; }

    public void stopServer() {
        // Only player data is saved; Minecraft's stopServer also saves and closes the levels.
        running = false;
        playerList.saveAll();
    }

    // ----- settings -----
    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // Only the stored value changes; Minecraft also forces hard on hardcore worlds and sends
        // the new difficulty to the players.
        if (forced || !difficultyLocked) this.difficulty = difficulty;
    }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficultyLocked(boolean locked) { this.difficultyLocked = locked; }
    public boolean isDifficultyLocked() { return difficultyLocked; }
    public boolean isHardcore() { return false; }
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public boolean usesAuthentication() { return usesAuthentication; }
    public void setUsesAuthentication(boolean uses) { this.usesAuthentication = uses; }

    /** There is no network: the server cannot be opened to others. */
    public boolean publishServer(MultiplayerScope scope, boolean allowCommands, int port) { return false; }
    public boolean isPublished() { return false; }

    public enum MultiplayerScope { LOCAL, LAN }

    // ----- commands and permissions -----
    public LevelBasedPermissionSet getProfilePermissions(NameAndId profile) { return playerList.permissionsOf(profile); }

    /** The server console as a command source, at the overworld's origin, with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        // Minecraft places the console at the overworld spawn point rather than the origin.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), LevelBasedPermissionSet.OWNER, "Server", Component.literal("Server"), this, null);
    }

    /** What the console was told (one line each). */
    public List<String> consoleLog() { return log; }

    /**
     * The message is kept in the list behind consoleLog, where Minecraft writes it to the server
     * logger.
     */
    @Override public void sendSystemMessage(Component message) { log.add(message.getString()); }
    @Override public boolean shouldInformAdmins() { return false; }
}
