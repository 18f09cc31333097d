// Stand-in for Minecraft's Minecraft: only what this mod calls. One client instance holding its
// player, level, options, font and GUI (current screen); the start sets player, level and server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public File gameDirectory = new File(".");
    public LocalPlayer player;
    public ClientLevel level;
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private DeltaTracker deltaTracker = DeltaTracker.ONE;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean windowActive = true;
    private boolean paused;
    private boolean running = true;
    private boolean useHeld;

    protected Minecraft() { gui = new Gui(this); }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void setScreen(Screen screen) { gui.setScreen(screen); }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityRenderDispatcher.getModelSet(); }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public void setDeltaTracker(DeltaTracker tracker) { deltaTracker = tracker; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean active) { windowActive = active; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    /** Left or right Alt held (SDL scancodes 226 and 230). */
    public boolean hasAltDown() { return keyboardHandler.isKeyDown(226) || keyboardHandler.isKeyDown(230); }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }

    public CompletableFuture<Void> reloadResourcePacks() { return CompletableFuture.completedFuture(null); }

    /**
     * One client tick: ClientTickEvent.Pre is posted, the screen ticks (or, in play, the hotbar keys
     * select their slot, the use key's clicks are handled and letting it go releases the item in
     * use), particles tick, the player's input is read and sent to the server, then ClientTickEvent.Post
     * is posted. Queued tasks (what the server sent) run in the frame, with runTasks().
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        else if (player != null) {
            for (int i = 0; i < options.keyHotbarSlots.length; i++) while (options.keyHotbarSlots[i].consumeClick()) gameMode.selectHotbarSlot(player, i);
            while (options.keyUse.consumeClick()) startUseItem();
            if (useHeld && !options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            useHeld = options.keyUse.isDown();
        }
        particleEngine.tick();
        if (player != null && player.input != null) {
            player.input.tick();
            player.sendInput();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The use key in play: the held item is used, main hand first (there is no crosshair target to use it on). */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (!player.getItemInHand(hand).isEmpty() && gameMode.useItem(player, hand).consumesAction()) return;
        }
    }

    /** One frame after a tick: the entities' render states in the level, the HUD while in a world, then the open screen at the pointer. */
    public void renderFrame() {
        if (level != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            for (Entity entity : level.entitiesForRendering()) entityRenderDispatcher.extractEntity(entity, partialTick);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (level != null && player != null) gui.render(graphics, deltaTracker);
        Screen screen = gui.screen();
        if (screen != null) screen.extractRenderState(graphics, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    /** Queues a task for the client thread; the start runs them with runTasks(). */
    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }

    public void runTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) { next = tasks.poll(); }
            if (next == null) return;
            next.run();
        }
    }
}
