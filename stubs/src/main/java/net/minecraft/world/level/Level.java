// Stand-in for Minecraft's Level: only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level: the blocks placed in it (per position, in chunks made on first use; air elsewhere), the block
 * entities their blocks created, and its entities (by id and UUID, found by box). No lighting, fluids,
 * generation or loading: every chunk is present and holds only what was placed.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    static {
        // The vanilla blocks, fluids, block entity types, game rules, clocks and biomes are registered before any level exists.
        bootstrap(Blocks.class, net.minecraft.world.level.material.Fluids.class, net.minecraft.world.level.block.entity.BlockEntityType.class,
                net.minecraft.world.level.gamerules.GameRules.class, net.minecraft.world.clock.WorldClocks.class, Biomes.class);
    }

    private static void bootstrap(Class<?>... classes) {
        for (Class<?> c : classes) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    protected final WritableLevelData levelData;
    protected final RandomSource random = RandomSource.create();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();
    private RegistryAccess registryAccess;
    private float rainLevel;
    private float thunderLevel;
    private int skyDarken;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public MinecraftServer getServer() { return null; }
    @Override public RegistryAccess registryAccess() {
        if (registryAccess == null) registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return registryAccess;
    }
    @Override public WritableLevelData getLevelData() { return levelData; }
    @Override public RandomSource getRandom() { return random; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }
    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }
    @Override public long getGameTime() { return levelData.getGameTime(); }
    @Override public long getDayTime() { return levelData.getDayTime(); }
    /** Ticks of the overworld clock (the time of day counts from it). */
    public long getOverworldClockTime() { return getDayTime(); }
    /**
     * A new set on every call; Minecraft keeps one per level.
     */
    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(registryAccess()); }
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The moon's brightness is passed as zero, so the moon phase never raises the difficulty;
        // Minecraft uses it when the chunk is loaded.
        return new DifficultyInstance(getDifficulty(), getDayTime(), getChunkAt(pos).getInhabitedTime(), 0.0F);
    }
    @Override public void close() {}

    // ----- weather and sky -----
    public float getRainLevel(float partialTick) { return rainLevel; }
    public void setRainLevel(float level) { rainLevel = Math.clamp(level, 0.0F, 1.0F); }
    /**
     * The partial tick is ignored here and in getRainLevel; Minecraft blends the previous and
     * current levels by it.
     */
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }
    public void setThunderLevel(float level) { thunderLevel = Math.clamp(level, 0.0F, 1.0F); }
    public boolean isRaining() { return getRainLevel(1.0F) > 0.2F; }
    /**
     * No dimension check: Minecraft answers false in a dimension without sky light or with a
     * ceiling.
     */
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }
    /**
     * Only the sky is checked; Minecraft also rules out spots under the motion-blocking heightmap
     * and biomes where it does not rain there.
     */
    public boolean isRainingAt(BlockPos pos) { return isRaining() && canSeeSky(pos); }
    @Override public int getSkyDarken() { return skyDarken; }
    protected void setSkyDarken(int darken) { skyDarken = Math.clamp(darken, 0, 15); }
    /**
     * One of these two is always true here; Minecraft makes both false in a dimension with fixed
     * time.
     */
    public boolean isBrightOutside() { return skyDarken < 4; }
    public boolean isDarkOutside() { return !isBrightOutside(); }

    // ----- chunks -----
    /** The chunk at chunk coordinates, made (empty, with the default biome) on first use. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ), defaultBiome()));
    }
    @Override public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos); }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) { return getChunk(chunkX, chunkZ); }
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    protected java.util.Collection<LevelChunk> loadedChunks() { return chunks.values(); }

    protected Holder<Biome> defaultBiome() {
        return registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }
    /**
     * Reads the chunk's stored biome at the quarter-block cell directly, without Minecraft's biome
     * zoom that jitters the cell boundaries.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) {
        return getChunk(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z); }

    // ----- blocks -----
    @Override public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air; Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunk(pos).getBlockState(pos);
    }

    /**
     * Places the state: the old block entity goes when the block changes (told first, so it can drop its
     * contents), a block entity is made when the new block has one, and the new block is told it was placed.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunk(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        BlockEntity oldEntity = chunk.getBlockEntity(pos);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (oldEntity != null && !sameBlock) {
            oldEntity.preRemoveSideEffects(pos, old);
            oldEntity.setRemoved();
            chunk.removeBlockEntity(pos);
        }
        // Of the flags only the piston bit is read; no neighbour or shape updates, lighting or
        // client sync follow, and recursionLeft is ignored, all of which Minecraft drives from
        // them.
        chunk.setBlockState(pos, state);
        if (oldEntity != null && sameBlock) oldEntity.setBlockState(state);
        if (!sameBlock && !isClientSide && old.getBlock() != Blocks.AIR && this instanceof net.minecraft.server.level.ServerLevel server)
            old.affectNeighborsAfterRemoval(server, pos, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockEntity(pos) == null) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        // onPlace runs only when the block itself changes; Minecraft also calls it for a new state
        // of the same block, leaving each block to compare the old state.
        if (!isClientSide && !sameBlock) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    @Override public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    /** Breaks the block: it becomes air (or its fluid); with drops, the block's drops are thrown into the level. */
    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        // No break particles or sound, no block-destroy game event and no spawnAfterBreak extras
        // such as experience, which Minecraft adds here.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            BlockEntity entity = getBlockEntity(pos);
            for (ItemStack stack : Block.getDrops(state, server, pos, entity, breaker, ItemStack.EMPTY)) Block.popResource(this, pos, stack);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }
    /**
     * Both do nothing: no tick is ever scheduled and neighbours are never told, unlike Minecraft.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {}
    public void updateNeighborsAt(BlockPos pos, Block block) {}
    public boolean hasNeighborSignal(BlockPos pos) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos next = pos.relative(d);
            // Reads only each neighbour's own signal toward this block; Minecraft also counts
            // strong power passed through a conducting neighbour.
            if (getBlockState(next).getSignal(this, next, d) > 0) return true;
        }
        return false;
    }
    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    // ----- block entities -----
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return isOutsideBuildHeight(pos) ? null : getChunk(pos).getBlockEntity(pos); }
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        LevelChunk chunk = getChunk(pos);
        BlockEntity old = chunk.getBlockEntity(pos);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.clearRemoved();
        chunk.setBlockEntity(entity);
        entity.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = getChunk(pos).removeBlockEntity(pos);
        if (old != null) old.setRemoved();
    }
    /** A block entity said its data changed. */
    public void blockEntityChanged(BlockPos pos) {}
    protected List<BlockEntity> allBlockEntities() {
        List<BlockEntity> out = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) out.addAll(chunk.getBlockEntities().values());
        return out;
    }

    // ----- entities -----
    /** Adds the entity (unless removed, already here, or its join event is cancelled). */
    @Override public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        Entity present = entitiesByUuid.get(entity.getUUID());
        if (present != null) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setAddedToLevel(true);
        return true;
    }
    /** Takes the entity out of this level's lists (the entity itself is left as it is). */
    public void removeEntityFromList(Entity entity) {
        if (entitiesById.get(entity.getId()) != entity) return;
        entitiesById.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID());
        entity.setAddedToLevel(false);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }
    /** Drops entities that were removed since the last look. */
    protected void purgeRemoved() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) if (entity.isRemoved()) removeEntityFromList(entity);
    }
    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>(entitiesById.size());
        for (Entity entity : entitiesById.values()) if (!entity.isRemoved()) out.add(entity);
        return out;
    }
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }
    public Entity getEntity(UUID uuid) {
        Entity entity = uuid == null ? null : entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }
    public Iterable<Entity> getAllEntities() { return liveEntities(); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : liveEntities())
            if (entity != except && entity.getBoundingBox().intersects(box) && (predicate == null || predicate.test(entity))) out.add(entity);
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && (predicate == null || predicate.test(cast))) out.add(cast);
        }
        return out;
    }
    @Override public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : liveEntities()) if (entity instanceof Player player) out.add(player);
        return out;
    }

    // ----- effects (nothing is drawn or played) -----
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, BlockPos pos, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, double x, double y, double z, Holder<SoundEvent> sound, SoundSource category, float volume, float pitch) {}
    public void playSound(Entity source, Entity at, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
    /** A server level posts the event on the game bus, as NeoForge does before listeners hear it; nothing else hears it here. */
    public void gameEvent(Entity source, Holder<net.minecraft.world.level.gameevent.GameEvent> event, Vec3 pos) {
        if (!isClientSide) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.VanillaGameEvent(this, event, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(source)));
    }
    public void gameEvent(Entity source, Holder<net.minecraft.world.level.gameevent.GameEvent> event, BlockPos pos) { gameEvent(source, event, Vec3.atCenterOf(pos)); }
}
