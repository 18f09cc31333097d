// Stand-in for Minecraft's ServerLevel: only what this mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A level of a running server. Each {@link #tick} advances the game time if this level keeps the time (the
 * server advances the world clocks), runs the block ticks that fell due, the block entities' tickers and
 * the entities other than players.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final boolean tickTime;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager(this);
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final WeatherData weatherData = new WeatherData();
    private final GameRules gameRules = new GameRules();
    private final net.minecraft.world.level.entity.PersistentEntitySectionManager<Entity> entityManager = new net.minecraft.world.level.entity.PersistentEntitySectionManager<>();
    public boolean noSave;

    /**
     * @param levelData  the world data this level reads and writes (shared by a server's levels)
     * @param tickTime   whether this level advances the game time and clocks (the overworld does)
     * @param dataFolder where saved data is read and written ({@code null}: kept in memory only)
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerLevelData levelData, boolean tickTime, long seed, Path dataFolder) {
        super(levelData, dimension, false);
        this.server = server;
        this.serverLevelData = levelData;
        this.tickTime = tickTime;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.chunkSource = new ServerChunkCache(this);
        if (tickTime && server != null) server.clockManager().setAdvanceCondition(() -> getGameRules().get(GameRules.ADVANCE_TIME));
    }

    /**
     * A level of the server, its saved data under the server's world folder. The first (the overworld) has its
     * own world data and keeps the time; later ones share the overworld's data and time.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, sharedData(server, dimension), server == null || server.overworld() == null, 0L, dataFolder(server, dimension));
    }

    private static ServerLevelData sharedData(MinecraftServer server, ResourceKey<Level> dimension) {
        ServerLevel overworld = server == null ? null : server.overworld();
        return overworld != null ? overworld.getLevelData() : new PrimaryLevelData(dimension.identifier().getPath());
    }

    /** {@code <world>/data} for the overworld, {@code <world>/dimensions/<namespace>/<path>/data} for the others. */
    public static Path dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        if (server == null) return null;
        Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        return dimension == Level.OVERWORLD ? root.resolve("data")
                : root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath()).resolve("data");
    }

    /** Writes the saved data that changed (unless saving is off for this level). */
    public void save(boolean flush) { if (!noSave) dataStorage.saveAndJoin(); }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    @Override public RegistryAccess registryAccess() { return server != null ? server.registryAccess() : super.registryAccess(); }
    @Override public ServerLevelData getLevelData() { return serverLevelData; }
    /** The world's game rules: kept by the overworld, shared by the other levels of its server. */
    public GameRules getGameRules() {
        ServerLevel overworld = server == null ? null : server.overworld();
        return overworld == null || overworld == this ? gameRules : overworld.getGameRules();
    }
    public ServerClockManager clockManager() { return server.clockManager(); }
    @Override public ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public PoiManager getPoiManager() { return poiManager; }
    public StructureManager structureManager() { return structureManager; }
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    public WeatherData getWeatherData() { return weatherData; }
    public LevelData.RespawnData getRespawnData() { return serverLevelData.getRespawnData(); }
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() { return server.recipeAccess(); }

    /** Ticks of the overworld clock (the time of day counts from it). */
    @Override public long getOverworldClockTime() { return clockManager().overworldTicks(); }
    /** Ticks of this dimension's default clock (the overworld clock). */
    public long getDefaultClockTime() { return clockManager().overworldTicks(); }
    @Override public long getDayTime() { return getOverworldClockTime(); }
    /** Dark from dusk to dawn, by the overworld clock. */
    public void updateSkyBrightness() {
        long time = Math.floorMod(getOverworldClockTime(), 24000L);
        setSkyDarken(time >= 13000L && time < 23000L ? 11 : 0);
    }
    public boolean isDay() { long t = Math.floorMod(getOverworldClockTime(), 24000L); return t < 13000L || t >= 23000L; }
    public boolean isNight() { return !isDay(); }

    @Override public boolean isRaining() { return weatherData.isRaining() || super.isRaining(); }
    @Override public boolean isThundering() { return weatherData.isThundering() || super.isThundering(); }

    // ----- ticking -----
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos.immutable(), block, getGameTime() + Math.max(delay, 0)); }

    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, this));
        if (tickTime) serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
        updateSkyBrightness();
        for (LevelTicks.Due<Block> due : blockTicks.takeDue(getGameTime())) {
            BlockState state = getBlockState(due.pos());
            if (state.is(due.type())) state.tick(this, due.pos(), getRandom());
        }
        tickBlockEntities();
        purgeRemoved();
        for (Entity entity : liveEntities()) {
            if (entity instanceof ServerPlayer || entity.isRemoved() || entity.isPassenger()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        purgeRemoved();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, this));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity entity : allBlockEntities()) {
            if (entity.isRemoved()) continue;
            BlockState state = getBlockState(entity.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
    }

    // ----- players and entities -----
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof ServerPlayer player) out.add(player);
        return out;
    }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : players()) if (predicate.test(player)) out.add(player);
        return out;
    }
    @Override public ServerPlayer getPlayerByUUID(UUID uuid) { return getEntity(uuid) instanceof ServerPlayer player ? player : null; }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityFromList(player);
    }
    public Entity getEntityInAnyDimension(UUID uuid) {
        Entity here = getEntity(uuid);
        if (here != null || server == null) return here;
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(uuid);
            if (found != null) return found;
        }
        return null;
    }
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && predicate.test(cast)) out.add(cast);
        }
        return out;
    }
    public void waitForEntities(ChunkPos center, int radius) {}
    public boolean isVillage(BlockPos pos) {
        return poiManager.getInRange(type -> true, pos, 32, PoiManager.Occupancy.ANY).findAny().isPresent();
    }

    /** The nearest position (searched in steps around the origin) whose biome matches, with that biome. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> predicate, BlockPos origin, int radius, int horizontalStep, int verticalStep) {
        Holder<Biome> here = getBiome(origin);
        if (predicate.test(here)) return Pair.of(origin, here);
        BlockPos best = null;
        Holder<Biome> bestBiome = null;
        double bestDist = Double.MAX_VALUE;
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            ChunkPos cp = chunk.getPos();
            for (int s = 0; s < chunk.getSections().length; s++)
                for (int qx = 0; qx < 4; qx++) for (int qy = 0; qy < 4; qy++) for (int qz = 0; qz < 4; qz++) {
                    Holder<Biome> biome = chunk.getSections()[s].getNoiseBiome(qx, qy, qz);
                    if (!predicate.test(biome)) continue;
                    BlockPos at = new BlockPos(cp.getMinBlockX() + qx * 4, getMinY() + s * 16 + qy * 4, cp.getMinBlockZ() + qz * 4);
                    if (Math.abs(at.getX() - origin.getX()) > radius || Math.abs(at.getZ() - origin.getZ()) > radius) continue;
                    double d = at.distSqr(origin);
                    if (d < bestDist) { bestDist = d; best = at; bestBiome = biome; }
                }
        }
        return best == null ? null : Pair.of(best, bestBiome);
    }

    // ----- effects (nothing is drawn) -----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }

    @Override public String toString() { return "ServerLevel[" + dimension().identifier() + "]"; }
}
