// The stand-in host's start: does the loader's and the game's part and no more. It finds and constructs the
// mods' @Mod classes, fires the registration events, starts a server with an overworld, logs one player in
// (with a client playing as that player), then runs lines: "/command" as that player, "tick [n]", a key
// mapping's name or key, then [n], to hold it n ticks (one by default), "use [n]" for a right click held n
// ticks, "sneak" to hold the sneak key down and "unsneak" to let it go, "respawn" after a death, "quit".
// After each line it prints what the player was shown.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.GameData;

public final class StandInLauncher {
    public static final String PLAYER_NAME = "Dev";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    /** The game's bootstrap: the vanilla constants register themselves as these classes initialise. */
    private static final String[] BOOTSTRAP = {
            "net.minecraft.core.component.DataComponents", "net.minecraft.sounds.SoundEvents", "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.inventory.MenuType", "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.item.crafting.RecipeType", "net.minecraft.world.item.enchantment.Enchantments",
            "net.minecraft.world.damagesource.DamageTypes", "net.minecraft.world.level.biome.Biomes", "net.minecraft.world.clock.WorldClocks",
            "net.minecraft.world.level.gamerules.GameRules", "net.minecraft.server.level.TicketType", "net.minecraft.world.entity.ai.village.poi.PoiTypes",
            "net.minecraft.world.entity.npc.villager.VillagerProfession", "net.minecraft.world.entity.ai.attributes.DefaultAttributes"};

    private static boolean started;

    static {
        // The bus logs through log4j's API; the host has no log4j backend, so log4j's simple logger is chosen up front.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private StandInLauncher() {
    }

    /** Starts the host in the folder (its world under world/) and logs the player in; the session runs lines. Once per process, as the game. */
    public static synchronized Session start(Path gameDir) {
        if (started) throw new IllegalStateException("The host has already started in this process");
        if (!StandInMixinService.applying()) throw new IllegalStateException("The mods' mixins are not applied: start the JVM with -javaagent:<the stubs jar>");
        started = true;
        FMLPaths.setGameDir(gameDir);
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        for (String name : BOOTSTRAP) load(name, true, loader);

        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> mods = findMods(loader);
        if (mods.isEmpty()) throw new IllegalStateException("No @Mod class on the class path (no META-INF/neoforge.mods.toml root holds one)");
        for (Class<?> mod : mods) ModList.get().add(mod.getAnnotation(Mod.class).value());
        for (Class<?> mod : mods) construct(mod, modBus);

        GameData.postRegisterEvents(modBus);
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.suppliers()));
        modBus.post(new RegisterPayloadHandlersEvent());

        Minecraft mc = Minecraft.getInstance();
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterMenuScreensEvent());
        EntityRenderersEvent.RegisterLayerDefinitions layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.getLayers().forEach((location, definition) -> mc.getEntityModels().register(location, definition.get()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getRenderers().forEach(StandInLauncher::registerRenderer);
        modBus.post(new RegisterParticleProvidersEvent()).getSpriteSets().forEach((type, registration) -> mc.particleEngine.registerSpriteSet(type, registration::create));
        modBus.post(new RegisterColorHandlersEvent.Block());
        modBus.post(new RegisterRenderPipelinesEvent());
        mc.getEntityRenderDispatcher().addModifiers(modBus.post(new RegisterRenderStateModifiersEvent()).getModifiers());
        Map<PlayerModelType, EntityRenderer<?, ?>> skins = new java.util.EnumMap<>(PlayerModelType.class);
        skins.putAll(mc.getEntityRenderDispatcher().getPlayerRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().buildRenderers(), skins, mc.getEntityRenderDispatcher().context()));

        IntegratedServer server = new IntegratedServer(gameDir.resolve("world"));
        mc.setSingleplayerServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), Commands.CommandSelection.INTEGRATED));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        Session session = new Session(server, mc, mods.stream().map(m -> m.getAnnotation(Mod.class).value()).distinct().toList(), keys.getKeyMappings());
        // A server halted while it started (e.g. by the smoke harness) stops there, as the game's server loop ends: no player joins.
        if (!server.isRunning()) session.close();
        else session.login();
        return session;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerRenderer(net.minecraft.world.entity.EntityType<?> type, net.minecraft.client.renderer.entity.EntityRendererProvider<?> provider) {
        Minecraft.getInstance().getEntityRenderDispatcher().register((net.minecraft.world.entity.EntityType) type, (net.minecraft.client.renderer.entity.EntityRendererProvider) provider);
    }

    private static Class<?> load(String name, boolean initialise, ClassLoader loader) {
        try {
            return Class.forName(name, initialise, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing class " + name, e);
        }
    }

    /** As the loader does: in each mod file (a class-path root with META-INF/neoforge.mods.toml), the classes annotated @Mod; common ones first. */
    private static List<Class<?>> findMods(ClassLoader loader) {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) scanRoot(tomls.nextElement(), names);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan the mod files", e);
        }
        List<Class<?>> common = new ArrayList<>();
        List<Class<?>> client = new ArrayList<>();
        for (String name : names) {
            Class<?> type = load(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            List<Dist> dists = Arrays.asList(mod.dist());
            if (dists.contains(Dist.DEDICATED_SERVER)) common.add(type);
            else if (dists.contains(Dist.CLIENT)) client.add(type);
        }
        common.addAll(client);
        return common;
    }

    private static void scanRoot(URL toml, Set<String> names) throws IOException {
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (annotated(in.readAllBytes())) names.add(className(entry.getName()));
                    }
                }
            }
            return;
        }
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException("Bad mod file location " + toml, e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                if (annotated(Files.readAllBytes(file))) names.add(className(root.relativize(file).toString().replace('\\', '/')));
            }
        }
    }

    private static String className(String entry) { return entry.substring(0, entry.length() - ".class".length()).replace('/', '.'); }

    private static boolean annotated(byte[] bytes) {
        byte[] marker = MOD_ANNOTATION.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i + marker.length <= bytes.length; i++) {
            for (int j = 0; j < marker.length; j++) if (bytes[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Constructs a mod class with what its constructor asks for: the mod bus, the side. */
    private static void construct(Class<?> type, IEventBus modBus) {
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(type.getName() + " must have one public constructor");
        Class<?>[] parameters = constructors[0].getParameterTypes();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) args[i] = modBus;
            else if (parameters[i] == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException(type.getName() + ": the host has no " + parameters[i].getName() + " to give its constructor");
        }
        try {
            constructors[0].newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException("Constructing " + type.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + type.getName(), e);
        }
    }

    /** The running host: one server, one client, one player. */
    public static final class Session implements AutoCloseable {
        private final IntegratedServer server;
        private final Minecraft mc;
        private final List<String> modIds;
        private final List<KeyMapping> modKeys;
        private final List<String> startLog = new ArrayList<>();
        private ServerPlayer player;
        private final List<ServerPlayer> others = new ArrayList<>();
        private int chatSeen;
        private Component overlaySeen;
        private Screen screenSeen;
        private boolean closed;

        private Session(IntegratedServer server, Minecraft mc, List<String> modIds, List<KeyMapping> modKeys) {
            this.server = server;
            this.mc = mc;
            this.modIds = modIds;
            this.modKeys = List.copyOf(modKeys);
        }

        public MinecraftServer server() { return server; }
        public ServerPlayer player() { return player; }
        public Minecraft client() { return mc; }
        public List<String> modIds() { return modIds; }
        public List<KeyMapping> modKeys() { return modKeys; }
        public boolean isClosed() { return closed; }

        /** A player of this name connects at the world spawn: its saved data loaded, a server-side connection, listed by the server. */
        private ServerPlayer connect(String name) {
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            ServerLevel overworld = server.overworld();
            ServerPlayer joined = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
            BlockPos spawn = overworld.getRespawnData().globalPos().pos();
            joined.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            server.getPlayerList().getPlayerIo().load(new NameAndId(profile))
                    .ifPresent(tag -> joined.load(TagValueInput.create(ProblemReporter.DISCARDING, joined.registryAccess(), tag)));
            new ServerGamePacketListenerImpl(server, joined);
            server.getPlayerList().placeNewPlayer(joined);
            return joined;
        }

        private void login() {
            player = connect(PLAYER_NAME);
            GameProfile profile = player.getGameProfile();
            server.getPlayerList().op(new NameAndId(profile), PermissionLevel.OWNERS);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

            ClientLevel level = new ClientLevel(Level.OVERWORLD);
            ClientPacketListener connection = new ClientPacketListener();
            connection.addPlayer(profile);
            mc.setConnection(connection);
            mc.level = level;
            LocalPlayer local = new LocalPlayer(level, profile);
            // The login packet gives the client its player's entity id, so the server's entity ids name it on the client too.
            local.setId(player.getId());
            local.setPos(player.getX(), player.getY(), player.getZ());
            level.addEntity(local);
            mc.player = local;
            mc.gameMode.setButtonSink(this::clickButton);
            mc.gameMode.setUseItemSink(this::useItem);
            mc.gameMode.setReleaseUsingItemSink(() -> server.execute(() -> player.releaseUsingItem()));
            mc.gameMode.setSlotSink(this::clickSlot);
            mc.gameMode.setCarriedItemSink(slot -> server.execute(() -> player.getInventory().setSelectedSlot(slot)));
            player.connection.setMenuSink((id, type, title) -> MenuScreens.create(type, mc, id, title));
            player.connection.setContainerSink(new ServerGamePacketListenerImpl.ContainerSink() {
                @Override public void slot(int containerId, int slot, ItemStack stack) { if (clientMenu(containerId) != null) mc.player.containerMenu.setItem(slot, 0, stack); }
                @Override public void data(int containerId, int index, int value) { if (clientMenu(containerId) != null) mc.player.containerMenu.setData(index, value); }
                @Override public void close(int containerId) { if (clientMenu(containerId) != null) mc.player.clientSideCloseContainer(); }
            });
            connection.setContainerCloseSink(id -> server.execute(() -> player.connection.handleContainerClose(id)));
            syncInventory();
            syncHealth();
            syncTime();
            player.connection.markClientLoaded();
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
            // The client ticks as the joined player before any input reaches it, as the game does while the level loads, and takes what the server sent.
            mc.tick();
            mc.runTasks();
            startLog.add("[login] " + PLAYER_NAME + " joined " + player.level().dimension().identifier() + " at " + player.blockPosition().toShortString()
                    + "; inventory: " + String.join(", ", inventory()));
            startLog.addAll(shown());
        }

        /** Another player joins at the spawn: a server-side connection with no client, not an operator. Lines still run as the first player. */
        public ServerPlayer join(String name) {
            ServerPlayer other = connect(name);
            other.connection.markClientLoaded();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(other));
            others.add(other);
            return other;
        }

        /** The player's non-empty inventory slots, as item id and count. */
        public List<String> inventory() {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                var stack = player.getInventory().getItem(i);
                if (!stack.isEmpty()) out.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
            }
            return out;
        }

        /** A container button click from the client reaches the player's open menu, as the game's packet handler does. */
        private void clickButton(int containerId, int buttonId) {
            server.execute(() -> {
                if (player.containerMenu.containerId == containerId && player.containerMenu.stillValid(player)
                        && player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
            });
        }

        /** A slot click from the client reaches the player's open menu, which then sends what changed, as the game's packet handler does. */
        private void clickSlot(int containerId, int slotId, int button, net.minecraft.world.inventory.ContainerInput input) {
            server.execute(() -> {
                if (player.containerMenu.containerId != containerId || !player.containerMenu.stillValid(player)
                        || !player.containerMenu.isValidSlotIndex(slotId)) return;
                player.containerMenu.clicked(slotId, button, input, player);
                player.containerMenu.broadcastChanges();
            });
        }

        /** The client's open menu of this window (not its inventory menu), or null: where the server's container packets land. */
        private net.minecraft.world.inventory.AbstractContainerMenu clientMenu(int containerId) {
            if (mc.player == null || mc.player.containerMenu == mc.player.inventoryMenu || mc.player.containerMenu.containerId != containerId) return null;
            return mc.player.containerMenu;
        }

        /** A use-item packet from the client reaches the server's game mode, as the game's packet handler does. */
        private void useItem(InteractionHand hand) {
            server.execute(() -> player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand));
        }

        /** The client's copy of the player's inventory and selected slot, as the server sends the changes after a tick. */
        private void syncInventory() {
            if (mc.player == null) return;
            Inventory from = player.getInventory(), to = mc.player.getInventory();
            for (int i = 0; i < from.getContainerSize(); i++)
                if (!ItemStack.matches(from.getItem(i), to.getItem(i))) to.setItem(i, from.getItem(i).copy());
            to.setSelectedSlot(from.getSelectedSlot());
        }

        /** The client's copy of the player's maximum health and absorption, health and absorption, as the game's attribute and health packets carry them. */
        private void syncHealth() {
            if (mc.player == null) return;
            mc.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(player.getMaxHealth());
            mc.player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(player.getMaxAbsorption());
            mc.player.setHealth(player.getHealth());
            mc.player.setAbsorptionAmount(player.getAbsorptionAmount());
        }

        /**
         * The client's copies of the entities the server tracks for the player (those of its level in its tracked chunks),
         * as the game's entity packets keep them: made with the entity's type (another player as a remote player), id and
         * UUID, moved, turned and given its health each tick, and removed when the server's is gone or out of view.
         */
        private void syncEntities() {
            if (mc.level == null) return;
            ChunkTrackingView view = player.getChunkTrackingView();
            Set<Integer> tracked = new HashSet<>();
            for (Entity from : player.level().getAllEntities()) {
                if (from == player || view == null || !view.contains(from.chunkPosition())) continue;
                Entity to = mc.level.getServerCopy(from.getId());
                if (to == null) {
                    to = from instanceof Player other ? new RemotePlayer(mc.level, other.getGameProfile())
                            : from.getType().create(mc.level, EntitySpawnReason.LOAD);
                    if (to == null) continue;
                    to.setId(from.getId());
                    to.setUUID(from.getUUID());
                    mc.level.addServerCopy(to);
                }
                to.snapTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
                if (from instanceof LivingEntity living && to instanceof LivingEntity copy) {
                    copy.setYHeadRot(living.getYHeadRot());
                    copy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(living.getMaxHealth());
                    copy.setHealth(living.getHealth());
                }
                tracked.add(from.getId());
            }
            mc.level.keepServerCopies(tracked);
        }

        /** What the start printed before the first line (the login). */
        public List<String> startOutput() { return List.copyOf(startLog); }

        /**
         * One game tick: the server (its levels and players), then the client; between ticks the server takes what the
         * client sent, then a frame takes what the server sent and is drawn.
         */
        public void tick() {
            server.tickServer(() -> true);
            syncTime();
            syncInventory();
            syncHealth();
            syncEntities();
            mc.tick();
            server.runAllTasks();
            mc.runTasks();
            mc.renderFrame();
        }

        private void syncTime() {
            if (mc.level != null && mc.level.getLevelData() instanceof ClientLevel.ClientLevelData data) {
                data.setGameTime(server.overworld().getGameTime());
                data.setDayTime(server.overworld().getDayTime());
            }
        }

        /** Runs one line and returns what it printed. */
        public List<String> run(String line) {
            if (closed) throw new IllegalStateException("The session is closed");
            String text = line.strip();
            List<String> out = new ArrayList<>();
            if (text.isEmpty()) return out;
            if (text.equals("quit")) {
                close();
                out.add("Stopped.");
                return out;
            }
            if (text.startsWith("/")) {
                // The command reaches the server after what the client sent before it, as the game's command packet does.
                server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text));
                server.runAllTasks();
            } else if (text.equals("respawn")) {
                // The death screen's Respawn button: the client asks, the server's player list replaces the dead player.
                if (player.isAlive()) {
                    out.add("The player is alive: nothing to respawn.");
                    return out;
                }
                out.addAll(shown());
                server.execute(player.connection::handleRespawn);
                server.runAllTasks();
                player = player.connection.player;
            } else if (text.matches("(use|tick)( .*)?")) {
                // "use": the right mouse button, held for n ticks (in play, the item in hand is used; an item held in use is
                // released at the tick after); "tick": n ticks.
                String[] words = text.split(" ", 2);
                int n;
                try {
                    n = words.length == 1 ? 1 : Integer.parseInt(words[1].strip());
                } catch (NumberFormatException e) {
                    out.add("Usage: " + words[0] + " [n]");
                    return out;
                }
                boolean use = words[0].equals("use");
                if (use) mc.mouseHandler.onButton(InputConstants.MOUSE_BUTTON_RIGHT, KeyboardHandler.PRESS, 0);
                for (int i = 0; i < n; i++) tick();
                if (use) mc.mouseHandler.onButton(InputConstants.MOUSE_BUTTON_RIGHT, KeyboardHandler.RELEASE, 0);
            } else if (text.equals("sneak") || text.equals("unsneak")) {
                // The sneak key held down from now on, or let go; the tick after sends it to the server with the player's input.
                mc.keyboardHandler.keyPress(new KeyEvent(mc.options.keyShift.getKey().getValue()), text.equals("sneak") ? KeyboardHandler.PRESS : KeyboardHandler.RELEASE);
                tick();
            } else {
                // "<key> [n]": the key held for n ticks (one by default); a key's own name may end in a number ("Key 100").
                String[] words = keyNamed(text) < 0 ? text.split(" (?=\\d{1,9}$)") : new String[] {text};
                int key = keyNamed(words[0]);
                if (key < 0) {
                    out.add("Unknown line. Lines: /command, tick [n], use [n], sneak, unsneak, respawn, quit, or a key [n], held n ticks"
                            + " (a key name such as Escape, or a mapping): " + String.join(", ", modKeys.stream().map(k -> k.getName() + " (" + k.getDefaultKey().getName() + ")").toList()));
                    return out;
                }
                KeyEvent event = new KeyEvent(key);
                mc.keyboardHandler.keyPress(event, KeyboardHandler.PRESS);
                for (int i = 0, n = words.length == 1 ? 1 : Integer.parseInt(words[1]); i < n; i++) tick();
                mc.keyboardHandler.keyPress(event, KeyboardHandler.RELEASE);
            }
            // The client takes what the server sent it.
            mc.runTasks();
            out.addAll(shown());
            return out;
        }

        /** The key of the mod's mapping with this name or default key name, else of any mapping with this name, else the key with this name; -1 if none. */
        private int keyNamed(String text) {
            for (KeyMapping k : modKeys) if (k.getName().equals(text)) return k.getKey().getValue();
            for (KeyMapping k : modKeys) if (k.getDefaultKey().getName().equalsIgnoreCase(text)) return k.getKey().getValue();
            KeyMapping any = KeyMapping.get(text);
            if (any != null && any.getKey().getType() == InputConstants.Type.KEYSYM) return any.getKey().getValue();
            for (int code = 0; code < 512; code++) if (InputConstants.Type.KEYSYM.getOrCreate(code).getName().equalsIgnoreCase(text)) return code;
            return -1;
        }

        /** What the player was shown since the last call: the server's lines, then the client's chat, action bar and screen. */
        public List<String> shown() {
            List<String> out = new ArrayList<>();
            if (player != null) {
                out.addAll(player.shown);
                player.shown.clear();
            }
            List<Component> chat = mc.gui.hud.getChat().messages();
            if (chat.size() < chatSeen) chatSeen = 0;
            for (Component message : chat.subList(chatSeen, chat.size())) out.add("[client chat] " + message.getString());
            chatSeen = chat.size();
            Component overlay = mc.gui.hud.overlayMessage();
            if (overlay != null && overlay != overlaySeen) out.add("[client action bar] " + overlay.getString());
            overlaySeen = overlay;
            Screen screen = mc.gui.screen();
            if (screen != screenSeen) {
                String title = screen == null || screen.getTitle() == null ? "" : screen.getTitle().getString();
                out.add(screen == null ? "[client screen] closed"
                        : "[client screen] " + screen.getClass().getSimpleName() + (title.isEmpty() ? "" : ": " + title));
            }
            screenSeen = screen;
            return out;
        }

        /** The player logs out, the server stops and saves. */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
            mc.gui.setScreen(null);
            for (ServerPlayer other : others) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(other));
                server.getPlayerList().getPlayerIo().save(other);
                server.getPlayerList().remove(other);
                other.discard();
            }
            if (player != null) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayerIo().save(player);
            }
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.getPlayerList().saveAll();
            if (player != null) {
                server.getPlayerList().remove(player);
                player.discard();
            }
            for (ServerLevel level : server.getAllLevels()) level.save(true);
            server.stopServer();
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            mc.player = null;
            mc.level = null;
            mc.setConnection(null);
            mc.setSingleplayerServer(null);
        }
    }

    /** Whether standard input is a terminal (then the typed line is already on screen; otherwise it is echoed). */
    private static boolean interactive() {
        java.io.Console console = System.console();
        if (console == null) return false;
        try {
            return (Boolean) java.io.Console.class.getMethod("isTerminal").invoke(console);
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    /** The folder is the first argument, else the system property fml.gameDir, else run/ in the working folder. */
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : System.getProperty("fml.gameDir", "run"));
        PrintStream out = System.out;
        Session session = start(dir);
        if (session.isClosed()) {
            out.println("Stand-in host: the server halted while it started; stopped and saved.");
            return;
        }
        out.println("Stand-in host: mods " + String.join(", ", session.modIds()) + " started; world in " + dir.toAbsolutePath().normalize().resolve("world")
                + ", playing as " + PLAYER_NAME + ". Type /command, tick [n], use [n], sneak, unsneak, a key [n] (" + String.join(", ", session.modKeys().stream().map(KeyMapping::getName).toList()) + ") or quit.");
        session.startOutput().forEach(out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean echo = !interactive();
        out.print("> ");
        out.flush();
        String line;
        while (!session.isClosed() && (line = in.readLine()) != null) {
            if (echo) out.println(line);
            try {
                session.run(line).forEach(out::println);
            } catch (RuntimeException e) {
                out.println("[error] " + e);
                e.printStackTrace();
            }
            if (!session.isClosed()) {
                out.print("> ");
                out.flush();
            }
        }
        session.close();
        out.println();
    }
}
