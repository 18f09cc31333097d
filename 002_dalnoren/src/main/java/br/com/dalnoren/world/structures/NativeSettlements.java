/*
 * Registers a surface village and an underground archive as structure types under the "lotm"
 * namespace, plus one piece type that builds either of them. Each start's findGenerationPoint
 * samples the chunk generator's noise before any chunk exists, rejects unsuitable ground, and
 * yields a single Piece that carries a kind flag, a theme, an origin and a rotation. The world
 * then calls Piece.postProcess once per chunk the piece overlaps: each call writes only the blocks
 * and mobs inside that chunk's clip box and records the chunk in a saved set, so a repeat call for
 * the same chunk does nothing. register must run on the mod event bus before any holder here is
 * read, because both Piece constructors call PIECE.get().
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.FormulaAcquisition;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.mojang.serialization.MapCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Villages and cave archives generated as native structures with their pieces and inhabitants. */
public final class NativeSettlements {
  /**
   * Deferred registers resolve their entries only once register(bus) has attached them to the mod
   * event bus.
   */
  private static final DeferredRegister<StructureType<?>> TYPES =
      DeferredRegister.create(Registries.STRUCTURE_TYPE, "lotm");
  private static final DeferredRegister<StructurePieceType> PIECES =
      DeferredRegister.create(Registries.STRUCTURE_PIECE, "lotm");

  public static final DeferredHolder<StructureType<?>, StructureType<Village>> VILLAGE =
      TYPES.register("beyonder_village", () -> () -> Village.CODEC);
  public static final DeferredHolder<StructureType<?>, StructureType<Archive>> ARCHIVE =
      TYPES.register("cave_archive", () -> () -> Archive.CODEC);
  /**
   * The piece type is contextless, so saved pieces are rebuilt through the Piece(CompoundTag)
   * constructor alone.
   */
  public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
      PIECES.register("settlement", () -> (StructurePieceType.ContextlessType) Piece::new);

  public static void register(IEventBus bus) {
    TYPES.register(bus);
    PIECES.register(bus);
  }

  private NativeSettlements() {}

  /**
   * Reads the generator's worldgen surface heightmap (WORLD_SURFACE_WG), which predicts terrain
   * height from noise without needing generated chunks.
   */
  private static int height(Structure.GenerationContext c, int x, int z) {
    return c.chunkGenerator()
        .getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, c.heightAccessor(),
            c.randomState());
  }

  /**
   * Samples the noise biome at quart coordinates (block coordinates divided by 4) and returns its
   * identifier string, or an empty string when the biome holder has no key.
   */
  private static String biome(Structure.GenerationContext c, BlockPos p) {
    return c.biomeResolver()
        .getNoiseBiome(
            QuartPos.fromBlock(p.getX()), QuartPos.fromBlock(p.getY()), QuartPos.fromBlock(p.getZ()))
        .unwrapKey()
        .map(k -> k.identifier().toString())
        .orElse("");
  }

  /** Surface village start. */
  public static final class Village extends Structure {
    public static final MapCodec<Village> CODEC = simpleCodec(Village::new);

    public Village(StructureSettings settings) {
      super(settings);
    }

    @Override
    public StructureType<?> type() {
      return VILLAGE.get();
    }

    /**
     * The origin is the chunk's minimum corner, but its Y is the surface height at the chunk
     * centre. The start is rejected when no building lists the biome, the surface is below sea
     * level, the layout top reaches the build limit, or the ground under the layout is uneven, wet
     * or missing.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext c) {
      int x = c.chunkPos().getMinBlockX();
      int z = c.chunkPos().getMinBlockZ();
      int y = height(c, x + 8, z + 8);
      BlockPos origin = new BlockPos(x, y, z);
      String biome = biome(c, origin);
      List<OrganizationStructureCatalog.Building> options =
          OrganizationStructureCatalog.buildings().stream().filter(b -> b.biomes().contains(biome)).toList();
      if (options.isEmpty()) return Optional.empty();
      // The chosen building's pathway id becomes the piece theme, which later selects the hall
      // blueprint, the contact type and the organization.
      String path = options.get(c.random().nextInt(options.size())).pathwayId();
      ExpansionStructures.Blueprint hall = ExpansionStructures.blueprint(path);
      BeyonderVillages.Layout layout = BeyonderVillages.layout(origin, hall);
      if (y < c.chunkGenerator().getSeaLevel() || layout.max().getY() >= c.heightAccessor().getMaxY()) {
        return Optional.empty();
      }
      // Terrain is sampled on a 3-block grid from the layout minimum. For example, with y = 70, a
      // sample of 75 differs by 5, which exceeds the limit of 4 and rejects the site.
      for (int xx = layout.min().getX(); xx <= layout.max().getX(); xx += 3) {
        for (int zz = layout.min().getZ(); zz <= layout.max().getZ(); zz += 3) {
          int h = height(c, xx, zz);
          if (Math.abs(h - y) > 4) return Optional.empty();
          NoiseColumn column = c.chunkGenerator().getBaseColumn(xx, zz, c.heightAccessor(), c.randomState());
          // The block at the first occupied height must be neither fluid nor air, so villages are
          // not placed over water.
          if (!column.getBlock(h).getFluidState().isEmpty() || column.getBlock(h).isAir())
            return Optional.empty();
        }
      }
      return Optional.of(
          new GenerationStub(origin, builder -> builder.addPiece(new Piece(false, path, origin, Rotation.NONE))));
    }
  }

  /** Underground archive start. */
  public static final class Archive extends Structure {
    public static final MapCodec<Archive> CODEC = simpleCodec(Archive::new);

    public Archive(StructureSettings settings) {
      super(settings);
    }

    @Override
    public StructureType<?> type() {
      return ARCHIVE.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext c) {
      // Archives are centred on the chunk, eight blocks in from its minimum corner on both axes.
      int x = c.chunkPos().getMinBlockX() + 8;
      int z = c.chunkPos().getMinBlockZ() + 8;
      Noise noise = new Noise(c);
      String id = ArchiveDungeons.variant(biome(c, new BlockPos(x, height(c, x, z), z)));
      ArchiveDungeons.Blueprint blueprint = ArchiveDungeons.blueprint(id);
      // The budget counts only depths that pass the mouth test but fail caveFits; after 12 such
      // failures the search gives up. Depths with a blocked mouth cost nothing.
      int budget = 12;
      // A random first rotation is chosen, and then all four rotations are tried in turn, wrapping
      // with modulo 4.
      int first = c.random().nextInt(4);
      for (int r = 0; r < 4; r++) {
        Rotation rotation = Rotation.values()[(first + r) % 4];
        // The search starts no higher than Y 40 and at least the blueprint height plus 10 below
        // the surface. For example, a surface at 64 with a blueprint height of 7 gives min(40, 47)
        // = 40, while a surface at 50 gives 33.
        int start = Math.min(40, height(c, x, z) - blueprint.size().getY() - 10);
        for (int y = start; y >= c.heightAccessor().getMinY() + 9; y--) {
          BlockPos origin = new BlockPos(x, y, z);
          boolean mouth = true;
          // The two mouth cells sit at local x 12, y 1 and z -5 or -4 after rotation. Each needs
          // two air blocks above a solid block, so a player can stand there; the tunnel in
          // archivePlan also occupies local z -5 to -4.
          for (int dz = -5; dz <= -4; dz++) {
            BlockPos feet = origin.offset(ArchiveDungeons.rotate(new BlockPos(12, 1, dz), rotation));
            if (!noise.at(feet).isAir() || !noise.at(feet.above()).isAir()
                || !noise.solid(feet.below())) {
              mouth = false;
              break;
            }
          }
          if (!mouth) continue;
          if (caveFits(noise, blueprint, origin, rotation))
            return Optional.of(
                new GenerationStub(origin, builder -> builder.addPiece(new Piece(true, id, origin, rotation))));
          if (--budget == 0) return Optional.empty();
        }
      }
      return Optional.empty();
    }
  }

  /**
   * Caches base noise columns by an (x, z) key packed into a long, so repeated probes of one
   * column during a single search reuse the same column instead of asking the generator again.
   */
  private static final class Noise {
    final Structure.GenerationContext context;
    final Map<Long, NoiseColumn> columns = new HashMap<>();

    Noise(Structure.GenerationContext c) {
      context = c;
    }

    BlockState at(BlockPos p) {
      long key = ChunkPos.pack(p.getX(), p.getZ());
      return columns
          .computeIfAbsent(key,
              k -> context.chunkGenerator().getBaseColumn(p.getX(), p.getZ(), context.heightAccessor(),
                  context.randomState()))
          .getBlock(p.getY());
    }

    /**
     * Counts as solid only a non-air, non-fluid state whose top face is sturdy. The face is judged
     * against an empty block getter, so it depends on the block state alone.
     */
    boolean solid(BlockPos p) {
      BlockState s = at(p);
      return !s.isAir() && s.getFluidState().isEmpty()
          && s.isFaceSturdy(EmptyBlockGetter.INSTANCE, p, Direction.UP);
    }
  }

  /**
   * Three tests must all pass, and any fluid cell rejects at once. At least 45% of the plan cells
   * must already be rock. Every plan column must have at least 10 blocks of terrain above its
   * roof. At least 90% of columns need solid ground at or just below the floor, and at least 75%
   * need a solid roof.
   */
  private static boolean caveFits(Noise n, ArchiveDungeons.Blueprint bp, BlockPos origin,
      Rotation rotation) {
    int solid = 0;
    int total = 0;
    int supported = 0;
    int roofed = 0;
    HashMap<BlockPos, Integer> columns = new HashMap<>();
    for (ArchiveDungeons.Cell cell : ArchiveDungeons.plan(bp, rotation)) {
      BlockPos p = origin.offset(cell.at());
      BlockState s = n.at(p);
      if (!s.getFluidState().isEmpty()) return false;
      if (!s.isAir()) solid++;
      total++;
      // The key flattens each cell to the origin's Y, so all cells sharing an x and z merge into
      // one column whose value is the highest local cell Y.
      columns.merge(new BlockPos(p.getX(), origin.getY(), p.getZ()), cell.at().getY(), Math::max);
    }
    // Integer percentages avoid division. For example, with 200 cells, 89 solid gives 8900 < 9000
    // and is rejected, while 90 solid gives exactly 9000 and passes.
    if (solid * 100 < total * 45) return false;
    for (Map.Entry<BlockPos, Integer> col : columns.entrySet()) {
      BlockPos floor = col.getKey();
      // The roof is taken one block above the highest plan cell in that column.
      BlockPos roof = floor.above(col.getValue() + 1);
      if (height(n.context, floor.getX(), floor.getZ()) < roof.getY() + 10) return false;
      if (n.solid(floor) || n.solid(floor.below())) supported++;
      if (n.solid(roof)) roofed++;
    }
    // For example, 40 columns need at least 36 supported and at least 30 roofed.
    return supported * 100 >= columns.size() * 90 && roofed * 100 >= columns.size() * 75;
  }

  /** Archive plan plus a stone-brick framed entrance tunnel in front of it. */
  private static List<ArchiveDungeons.Cell> archivePlan(ArchiveDungeons.Blueprint bp,
      Rotation rotation) {
    // The shared plan is copied into a new list before the tunnel cells are appended.
    ArrayList<ArchiveDungeons.Cell> cells = new ArrayList<>(ArchiveDungeons.plan(bp, rotation));
    int middle = bp.size().getX() / 2;
    // The tunnel is 5 wide (middle ± 2), 2 deep (local z -5 and -4) and 5 high. Its floor, ceiling
    // and side walls are stone bricks around a 3 by 3 core of cave air, and both positions and
    // block states are turned by the same rotation.
    for (int z = -5; z <= -4; z++) {
      for (int x = middle - 2; x <= middle + 2; x++) {
        for (int y = 0; y <= 4; y++) {
          BlockState state =
              y == 0 || y == 4 || x == middle - 2 || x == middle + 2
                  ? Blocks.STONE_BRICKS.defaultBlockState()
                  : Blocks.CAVE_AIR.defaultBlockState();
          cells.add(new ArchiveDungeons.Cell(ArchiveDungeons.rotate(new BlockPos(x, y, z), rotation),
              state.rotate(rotation)));
        }
      }
    }
    return cells;
  }

  /** Builds a village or archive chunk by chunk, remembering the chunks already done. */
  public static final class Piece extends StructurePiece {
    /**
     * true selects the archive build, and false the village build.
     */
    final boolean archive;
    final String theme;
    final BlockPos origin;
    final Rotation rotation;
    /**
     * Holds the packed positions of chunks already built. It is saved under "Placed" so that a
     * reloaded piece still skips them.
     */
    final Set<Long> placed = new HashSet<>();

    public Piece(boolean archive, String theme, BlockPos origin, Rotation rotation) {
      super(PIECE.get(), 0, bounds(archive, theme, origin, rotation));
      this.archive = archive;
      this.theme = theme;
      this.origin = origin.immutable();
      this.rotation = rotation;
    }

    /**
     * Missing tags fall back to defaults, and floorMod maps any stored turn value into the four
     * rotation ordinals.
     */
    Piece(CompoundTag tag) {
      super(PIECE.get(), tag);
      archive = tag.getBooleanOr("Archive", false);
      theme = tag.getStringOr("Theme", "fool");
      origin = BlockPos.of(tag.getLongOr("Origin", 0L));
      rotation = Rotation.values()[Math.floorMod(tag.getIntOr("Turn", 0), 4)];
      for (long c : tag.getLongArray("Placed").orElse(new long[0])) placed.add(c);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
      tag.putBoolean("Archive", archive);
      tag.putString("Theme", theme);
      tag.putLong("Origin", origin.asLong());
      tag.putInt("Turn", rotation.ordinal());
      tag.putLongArray("Placed", placed.stream().mapToLong(Long::longValue).toArray());
    }

    /**
     * The village box reaches 8 blocks below the layout to cover the dirt fill in village(). The
     * archive box starts from zero offsets, so it always includes the origin column, and it is
     * fixed at origin Y to origin Y + 6; write() drops any plan cell outside that box.
     */
    private static BoundingBox bounds(boolean archive, String theme, BlockPos origin, Rotation r) {
      if (!archive) {
        BeyonderVillages.Layout layout =
            BeyonderVillages.layout(origin, ExpansionStructures.blueprint(theme));
        return new BoundingBox(layout.min().getX(), layout.min().getY() - 8, layout.min().getZ(),
            layout.max().getX(), layout.max().getY(), layout.max().getZ());
      }
      int x0 = 0;
      int z0 = 0;
      int x1 = 0;
      int z1 = 0;
      for (ArchiveDungeons.Cell cell : archivePlan(ArchiveDungeons.blueprint(theme), r)) {
        x0 = Math.min(x0, cell.at().getX());
        x1 = Math.max(x1, cell.at().getX());
        z0 = Math.min(z0, cell.at().getZ());
        z1 = Math.max(z1, cell.at().getZ());
      }
      return new BoundingBox(origin.getX() + x0, origin.getY(), origin.getZ() + z0,
          origin.getX() + x1, origin.getY() + 6, origin.getZ() + z1);
    }

    /**
     * Synchronized so that the check of placed and the later add act as one step when chunks of
     * the same piece are processed concurrently.
     */
    @Override
    public synchronized void postProcess(WorldGenLevel world, StructureManager manager,
        ChunkGenerator generator, RandomSource random, BoundingBox clip, ChunkPos chunk,
        BlockPos reference) {
      if (placed.contains(chunk.pack())) return;
      if (archive) archive(world, clip);
      else village(world, clip);
      placed.add(chunk.pack());
    }

    /**
     * A block is written only when it lies in both the current chunk's clip box and the piece's
     * own box. Flags 2 | 16 notify clients and skip neighbour shape updates.
     */
    private void write(WorldGenLevel world, BoundingBox clip, BlockPos at, BlockState state) {
      if (clip.isInside(at) && boundingBox.isInside(at)) world.setBlock(at, state, 2 | 16);
    }

    /**
     * Identifies this settlement by kind, origin and theme. It feeds both mob UUIDs and the
     * settlement tags.
     */
    private String key() {
      return (archive ? "archive-native:" : "village:native:") + origin.asLong() + ":" + theme;
    }

    private void add(WorldGenLevel world, BoundingBox clip, Mob mob, BlockPos at, String role,
        int index) {
      if (!clip.isInside(at)) return;
      // The name-based UUID comes from a string such as "5:village:native:123:fool:villager:2", so
      // the same settlement mob gets the same UUID for the same seed.
      mob.setUUID(UUID.nameUUIDFromBytes(
          (world.getSeed() + ":" + key() + ":" + role + ":" + index).getBytes(StandardCharsets.UTF_8)));
      // Places the mob at the block centre and makes it persistent so it does not despawn.
      mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
      mob.setPersistenceRequired();
      world.addFreshEntity(mob);
    }

    private void tagVillage(Mob mob, BlockPos home, BlockPos meeting) {
      BeyonderVillageLife.tag(mob, key(), theme, origin, home, meeting);
    }

    private void village(WorldGenLevel world, BoundingBox clip) {
      ExpansionStructures.Blueprint hall = ExpansionStructures.blueprint(theme);
      BeyonderVillages.Layout v = BeyonderVillages.layout(origin, hall);
      // Insertion order sets priority: the altar replaces any hall block at its offset, and the
      // layout blocks override both.
      LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
      for (ExpansionStructures.PlacedBlock cell : hall.blocks())
        plan.put(origin.offset(cell.offset()), cell.state());
      plan.put(origin.offset(hall.altar()), LotmMod.ALTAR.get().defaultBlockState());
      plan.putAll(v.blocks());
      for (int x = Math.max(clip.minX(), v.min().getX()); x <= Math.min(clip.maxX(), v.max().getX()); x++) {
        for (int z = Math.max(clip.minZ(), v.min().getZ());
            z <= Math.min(clip.maxZ(), v.max().getZ()); z++) {
          // Any unplanned cell becomes dirt below the origin's Y, grass at it and air above it,
          // which flattens the terrain across the whole layout.
          for (int y = v.min().getY(); y <= v.max().getY(); y++) {
            BlockPos at = new BlockPos(x, y, z);
            write(world, clip, at,
                plan.getOrDefault(at,
                    (y < origin.getY() ? Blocks.DIRT
                        : y == origin.getY() ? Blocks.GRASS_BLOCK : Blocks.AIR)
                        .defaultBlockState()));
          }
          // Fills up to 8 blocks of dirt downward under each column until a sturdy top face is
          // met, closing gaps beneath the platform.
          for (int y = v.min().getY() - 1; y >= v.min().getY() - 8; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (world.getBlockState(at).isFaceSturdy(world, at, Direction.UP)) break;
            if (clip.isInside(at)) world.setBlock(at, Blocks.DIRT.defaultBlockState(), 2 | 16);
          }
        }
      }
      ServerLevel level = world.getLevel();
      int i = 0;
      for (BeyonderVillages.Home home : v.homes()) {
        // The index advances even for homes outside this chunk, so each villager's UUID index
        // stays the same whichever chunk spawns it.
        int index = i++;
        if (!clip.isInside(home.spawn())) continue;
        Villager npc = EntityTypes.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
        if (npc == null) continue;
        // Each villager is set to level 1 with the home's profession and finalized data. Its brain
        // is given its bed, job site and the shared meeting point, and it carries six bread.
        npc.setVillagerData(
            npc.getVillagerData().withProfession(world.registryAccess(), home.profession()).withLevel(1));
        npc.setVillagerDataFinalized(true);
        npc.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), home.bed()));
        npc.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), home.job()));
        npc.getBrain().setMemory(MemoryModuleType.MEETING_POINT, GlobalPos.of(level.dimension(), v.meeting()));
        npc.getInventory().addItem(new ItemStack(Items.BREAD, 6));
        tagVillage(npc, home.bed(), v.meeting());
        add(world, clip, npc, home.spawn(), "villager", index);
      }
      for (i = 0; i < 2; i++) {
        // Reads entrances 2 and 3. The first wild beyonder stands 2 blocks east of its entrance
        // with its bed 6 west, and the second is mirrored.
        BlockPos at = v.entrances().get(i + 2).relative(i == 0 ? Direction.EAST : Direction.WEST, 2);
        if (clip.isInside(at)) {
          WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.STRUCTURE);
          if (npc != null) {
            // The second argument is 9 for the first and 8 for the second; floorMod keeps the
            // key-hash value in 0 to 7 even when the hash is negative.
            npc.configure(theme, 9 - i, Math.floorMod(key().hashCode() + i, 8), i == 1);
            npc.getInventory().addItem(new ItemStack(Items.BREAD, 6));
            BlockPos bed = v.entrances().get(i + 2).relative(i == 0 ? Direction.WEST : Direction.EAST, 6);
            tagVillage(npc, bed, v.meeting());
            npc.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
            add(world, clip, npc, at, "beyonder", i);
          }
        }
      }
      BlockPos contactAt = origin.offset(hall.npc());
      if (clip.isInside(contactAt)) {
        // The contact entity type is looked up by theme, and its persistent data records this
        // branch key, the organization id and its home position.
        ExpansionOrganizations.ContactNpc npc =
            ExpansionOrganizations.CONTACTS.get(theme).get().create(level, EntitySpawnReason.STRUCTURE);
        if (npc != null) {
          tagVillage(npc, contactAt, v.meeting());
          npc.getPersistentData().putString("lotm_organization_branch", key());
          npc.getPersistentData()
              .putString("lotm_organization",
                  ExpansionWorldCatalog.INSTANCE.organization(theme).id());
          npc.getPersistentData().putLong("lotm_city_home", contactAt.asLong());
          add(world, clip, npc, contactAt, "contact", 0);
        }
      }
      // The golem's post is offset 4 blocks west and 4 south of the meeting point.
      BlockPos gate = v.meeting().offset(-4, 0, 4);
      if (clip.isInside(gate)) {
        IronGolem golem = EntityTypes.IRON_GOLEM.create(level, EntitySpawnReason.STRUCTURE);
        if (golem != null) {
          tagVillage(golem, gate, v.meeting());
          add(world, clip, golem, gate, "golem", 0);
        }
      }
    }

    private void archive(WorldGenLevel world, BoundingBox clip) {
      ArchiveDungeons.Blueprint bp = ArchiveDungeons.blueprint(theme);
      for (ArchiveDungeons.Cell cell : archivePlan(bp, rotation))
        write(world, clip, origin.offset(cell.at()), cell.state());
      // Every chunk call derives the same seed from the world seed and origin, so each archive
      // gets one formula path and rank.
      long seed = WorldRules.mix(world.getSeed(), origin.asLong(), 130L);
      Random roll = new Random(seed);
      String path = FormulaAcquisition.path(roll.nextLong());
      int n = roll.nextInt(10);
      // n is in 0 to 9: 0–3 gives rank 8 (40%), 4–6 gives 7 (30%), 7–8 gives 6 (20%) and 9 gives 5
      // (10%).
      int rank = n < 4 ? 8 : n < 7 ? 7 : n < 9 ? 6 : 5;
      for (int i = 0; i < bp.chests().size(); i++) {
        BlockPos at = origin.offset(ArchiveDungeons.rotate(bp.chests().get(i), rotation));
        if (!clip.isInside(at)) continue;
        write(world, clip, at, Blocks.CHEST.defaultBlockState().rotate(rotation));
        if (world.getBlockEntity(at) instanceof ChestBlockEntity chest) {
          ArrayList<Integer> slots = new ArrayList<>();
          for (int j = 0; j < 27; j++) slots.add(j);
          // A per-chest seed shuffles the 27 slot indices, so each loot stack lands in a distinct,
          // repeatable random slot.
          Collections.shuffle(slots, new Random(WorldRules.mix(seed, i, 20743L)));
          List<ItemStack> loot = ArchiveDungeons.cacheLoot(path, rank, seed, i);
          for (int j = 0; j < loot.size(); j++) chest.setItem(slots.get(j), loot.get(j));
          chest.setChanged();
        }
      }
      // On peaceful difficulty the chests are still placed but no guards spawn.
      if (world.getDifficulty() == Difficulty.PEACEFUL) return;
      for (int i = 0; i < bp.guards().size(); i++) {
        BlockPos at = origin.offset(ArchiveDungeons.rotate(bp.guards().get(i), rotation));
        if (!clip.isInside(at)) continue;
        WildBeyonderEntity npc =
            WildBeyonderContent.TYPE.get().create(world.getLevel(), EntitySpawnReason.STRUCTURE);
        if (npc != null) {
          // Guards share the archive's path and rank, and each uses its list index for the third
          // argument and its UUID.
          npc.configure(path, rank, i, false);
          npc.configureDungeonGuard(key());
          add(world, clip, npc, at, "guard", i);
        }
      }
    }
  }
}
