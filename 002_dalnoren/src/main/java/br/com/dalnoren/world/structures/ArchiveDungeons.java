/*
 * Decodes six bundled archive blueprints from JSON, checks each for in-bounds, fluid-free,
 * non-overlapping cells and clear anchors, and memoizes the result per variant. Placement builds a
 * plan from the blueprint cells plus a walled entry corridor, rotated about the origin. It can
 * first require a buried natural site, then writes the blocks and fills three chests with loot
 * seeded from the world seed and origin. It can also add guards, and it records the site in
 * per-level saved data. Any runtime failure while writing discards the guards already added and
 * restores every previously seen block. The site entry is written only after every step succeeds.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.ChunkedJsonCodec;
import br.com.dalnoren.world.FormulaAcquisition;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.broker.BrokerContent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Validated underground archive sites, persistence, and bounded guard spawning. */
public final class ArchiveDungeons {
  /** Archive variants; each names a bundled blueprint resource. */
  public static final List<String> IDS =
      List.of("dark_forest", "deep", "desert", "icy", "jungle", "swamp");

  /** Minimum blocks between each column's roof and the surface heightmap. */
  public static final int MIN_COVER = 10;

  /**
   * One shared Gson converts State to and from the stored JSON string by mapping the public sites
   * field directly.
   */
  private static final Gson JSON = new Gson();

  /** Decoded local block list with three cache positions and one to four guard anchors. */
  public record Blueprint(
      String id,
      BlockPos size,
      List<Cell> cells,
      List<BlockPos> chests,
      List<BlockPos> guards) {}

  /**
   * A block state at a position relative to the placement origin; blueprint cells are unrotated,
   * and cells returned by plan are rotated.
   */
  public record Cell(BlockPos at, BlockState state) {}

  /**
   * One placed archive. {@code origin} is the packed placement origin; {@code rank} is Sequence 5 to 8.
   */
  public record Site(String id, long origin, String path, int rank) {}

  /** Registry of placed sites, saved with the level. */
  public static final class State extends SavedData {
    /** Stored as size-checked JSON. */
    public static final SavedDataType<State> TYPE =
        new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "archive_dungeons"),
            State::new,
            ChunkedJsonCodec.STORAGE.xmap(State::read, JSON::toJson));

    /**
     * Keyed by the caller's site key; insertion order is kept, place refuses a key already
     * present, and place stops adding at 8192 entries, the same cap read enforces.
     */
    public Map<String, Site> sites = new LinkedHashMap<>();

    /**
     * Rejects input over 4,000,000 characters before parsing; a null parse gives an empty State, a
     * missing sites field becomes an empty map, and more than 8192 sites fails the load.
     */
    private static State read(String raw) {
      if (raw.length() > 4_000_000) {
        throw new IllegalArgumentException("dungeon_save_bounds");
      }
      State state = JSON.fromJson(raw, State.class);
      if (state == null) {
        return new State();
      }
      if (state.sites == null) {
        state.sites = new LinkedHashMap<>();
      }
      if (state.sites.size() > 8192) {
        throw new IllegalArgumentException("dungeon_site_limit");
      }
      return state;
    }

    /**
     * Returns the level's stored instance, creating an empty State through State::new on first
     * access.
     */
    public static State get(ServerLevel level) {
      return level.getDataStorage().computeIfAbsent(TYPE);
    }
  }

  /** Decoded blueprints, memoized per variant. */
  private static final Map<String, Blueprint> CACHE = new ConcurrentHashMap<>();

  private static final Map<ServerLevel, Map<String, Long>> RETRIES = new WeakHashMap<>();

  private static final Set<String> NATURAL =
      Set.of(
          "stone",
          "deepslate",
          "andesite",
          "diorite",
          "granite",
          "tuff",
          "calcite",
          "dripstone_block",
          "pointed_dripstone",
          "dirt",
          "coarse_dirt",
          "rooted_dirt",
          "gravel",
          "clay",
          "sand",
          "sandstone",
          "red_sand",
          "red_sandstone",
          "terracotta",
          "moss_block",
          "mud",
          "packed_mud",
          "snow_block",
          "ice",
          "packed_ice",
          "blue_ice",
          "glow_lichen",
          "hanging_roots",
          "cave_vines",
          "cave_vines_plant",
          "brown_mushroom",
          "red_mushroom");

  private ArchiveDungeons() {}

  /**
   * Reads the first three array elements as x, y, z; an array with fewer than three elements
   * throws, and extra elements are ignored.
   */
  private static BlockPos pos(JsonArray values) {
    return new BlockPos(
        values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt());
  }

  /**
   * Raw types are needed because the property's value type is only known at runtime; the
   * property's own parser decides which strings are valid, and an unparseable value throws.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static BlockState property(BlockState state, Property property, String raw) {
    Optional parsed = property.getValue(raw);
    if (parsed.isEmpty()) {
      throw new IllegalStateException("dungeon_property");
    }
    return (BlockState) state.setValue(property, (Comparable) parsed.get());
  }

  /** Loads and validates a bundled blueprint, rejecting unknown blocks, block entities, fluids and bad anchors. */
  public static Blueprint blueprint(String id) {
    // A successful decode is stored once per id; when the loader throws, no entry is recorded, so
    // the next call decodes again and fails the same way.
    return CACHE.computeIfAbsent(
        id,
        key -> {
          // Only listed ids are ever spliced into the resource path.
          if (!IDS.contains(key)) {
            throw new IllegalArgumentException("dungeon_identity");
          }
          try (InputStream input =
              ArchiveDungeons.class.getResourceAsStream("/lotm/dungeons/archive_" + key + ".json")) {
            if (input == null) {
              throw new IllegalStateException("dungeon_resource");
            }
            JsonObject root =
                JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            BlockPos size = pos(root.getAsJsonArray("size"));
            // Each axis is limited to 1..32, and height needs at least 3, because every anchor
            // needs a support cell below it and two air cells at and above it.
            if (size.getX() < 1
                || size.getY() < 3
                || size.getZ() < 1
                || size.getX() > 32
                || size.getY() > 32
                || size.getZ() > 32) {
              throw new IllegalStateException("dungeon_size");
            }
            List<Cell> cells = new ArrayList<>();
            Map<BlockPos, BlockState> occupied = new HashMap<>();
            // Each entry must name a registered block in the minecraft namespace that has no block
            // entity and is not TNT; its properties are applied over the default state.
            for (JsonElement raw : root.getAsJsonArray("blocks")) {
              JsonObject cell = raw.getAsJsonObject();
              BlockPos at = pos(cell.getAsJsonArray("pos"));
              JsonObject stateJson = cell.getAsJsonObject("state");
              Identifier blockId = Identifier.parse(stateJson.get("id").getAsString());
              if (!blockId.getNamespace().equals("minecraft")
                  || !BuiltInRegistries.BLOCK.containsKey(blockId)) {
                throw new IllegalStateException("dungeon_block");
              }
              BlockState state = BuiltInRegistries.BLOCK.getValue(blockId).defaultBlockState();
              if (state.hasBlockEntity() || state.is(Blocks.TNT)) {
                throw new IllegalStateException("dungeon_unsafe_payload");
              }
              if (stateJson.has("properties")) {
                // Each property is set independently on the state, so entry order does not matter;
                // an unknown property name throws.
                for (var property : stateJson.getAsJsonObject("properties").entrySet()) {
                  Property<?> definition =
                      state.getBlock().getStateDefinition().getProperty(property.getKey());
                  if (definition == null) {
                    throw new IllegalStateException("dungeon_unknown_property");
                  }
                  state = property(state, definition, property.getValue().getAsString());
                }
              }
              // A state carrying fluid, such as one made waterlogged by its properties, is
              // rejected. putIfAbsent runs last, so it only records cells that passed the bounds
              // checks, and a second entry at the same position finds the first and throws.
              if (!state.getFluidState().isEmpty()
                  || at.getX() < 0
                  || at.getY() < 0
                  || at.getZ() < 0
                  || at.getX() >= size.getX()
                  || at.getY() >= size.getY()
                  || at.getZ() >= size.getZ()
                  || occupied.putIfAbsent(at, state) != null) {
                throw new IllegalStateException("dungeon_cell");
              }
              cells.add(new Cell(at, state));
            }
            List<BlockPos> chests = new ArrayList<>();
            for (JsonElement raw : root.getAsJsonArray("chests")) {
              chests.add(pos(raw.getAsJsonArray()));
            }
            List<BlockPos> guards = new ArrayList<>();
            for (JsonElement raw : root.getAsJsonArray("guards")) {
              guards.add(pos(raw.getAsJsonArray()));
            }
            // The loader requires exactly three distinct chest anchors and between one and four
            // guard anchors.
            if (chests.size() != 3
                || guards.isEmpty()
                || guards.size() > 4
                || new HashSet<>(chests).size() != chests.size()) {
              throw new IllegalStateException("dungeon_anchors");
            }
            // Anchors must be listed cells, so an anchor outside the block list fails; for
            // example, anchor (4,1,4) needs air cells at (4,1,4) and (4,2,4) and a non-air cell at
            // (4,0,4).
            for (BlockPos anchor : Stream.concat(chests.stream(), guards.stream()).toList()) {
              // Every anchor needs a clear two-block body above a non-air support.
              if (!occupied.containsKey(anchor)
                  || !occupied.get(anchor).isAir()
                  || !occupied.containsKey(anchor.above())
                  || !occupied.get(anchor.above()).isAir()
                  || !occupied.containsKey(anchor.below())
                  || occupied.get(anchor.below()).isAir()) {
                throw new IllegalStateException("dungeon_obstructed_anchor");
              }
            }
            // Immutable copies let the cached blueprint be shared between callers.
            return new Blueprint(key, size, List.copyOf(cells), List.copyOf(chests), List.copyOf(guards));
          } catch (IOException error) {
            // Read and close failures surface as an unchecked error, so computeIfAbsent stores
            // nothing.
            throw new IllegalStateException("dungeon_decode", error);
          }
        });
  }

  /** Converts an authoring-local position to one of the four allowed right-angle orientations. */
  public static BlockPos rotate(BlockPos local, Rotation rotation) {
    // Rotates about the vertical axis through the local origin, keeping Y; for example, (3,1,2)
    // becomes (-2,1,3) at 90 degrees clockwise and (-3,1,-2) at 180 degrees, so rotated offsets
    // can be negative.
    return switch (rotation) {
      case NONE -> local;
      case CLOCKWISE_90 -> new BlockPos(-local.getZ(), local.getY(), local.getX());
      case CLOCKWISE_180 -> new BlockPos(-local.getX(), local.getY(), -local.getZ());
      case COUNTERCLOCKWISE_90 -> new BlockPos(local.getZ(), local.getY(), -local.getX());
    };
  }

  /** Appends the walled entry corridor in front of the chamber and rotates every cell. */
  static List<Cell> plan(Blueprint blueprint, Rotation rotation) {
    // Copies the cells so the cached blueprint list is never changed.
    List<Cell> all = new ArrayList<>(blueprint.cells());
    // The corridor is centred on the chamber's middle column; a width of 9 gives a centre of 4 and
    // a corridor spanning x 2..6.
    int center = blueprint.size().getX() / 2;
    // The corridor occupies local z -3..-1, in front of chamber cells, which all have z of at
    // least 0, so its cells never share a position with the chamber.
    for (int z = -3; z < 0; z++) {
      for (int x = center - 2; x <= center + 2; x++) {
        for (int y = 0; y <= 4; y++) {
          // The floor row, the roof row and both side columns become stone bricks, leaving a
          // 3-by-3 air passage; over three slices that gives 48 brick cells and 27 air cells, with
          // both ends open.
          boolean wall = y == 0 || y == 4 || x == center - 2 || x == center + 2;
          all.add(
              new Cell(
                  new BlockPos(x, y, z),
                  wall
                      ? Blocks.STONE_BRICKS.defaultBlockState()
                      : Blocks.CAVE_AIR.defaultBlockState()));
        }
      }
    }
    // Each block state is rotated as well, so directional blocks keep facing the same way relative
    // to the chamber.
    return all.stream()
        .map(cell -> new Cell(rotate(cell.at(), rotation), cell.state().rotate(rotation)))
        .toList();
  }

  /** Air, vanilla ores and the listed vanilla terrain blocks count as natural. */
  private static boolean naturalMaterial(BlockState state) {
    // Air of any kind passes first; otherwise the block must be in the minecraft namespace and
    // either be in NATURAL or end in "_ore", so "deepslate_iron_ore" passes by its suffix.
    Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
    return state.isAir()
        || id.getNamespace().equals("minecraft")
            && (NATURAL.contains(id.getPath()) || id.getPath().endsWith("_ore"));
  }

  /**
   * Also requires a sturdy top face and no fluid, so a waterlogged natural block does not count as
   * footing.
   */
  private static boolean naturalSolid(ServerLevel level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    return naturalMaterial(state)
        && state.isFaceSturdy(level, pos, Direction.UP)
        && state.getFluidState().isEmpty();
  }

  /**
   * Probes the two cells just beyond the corridor's open end, at local z -5 and -4 in the centre
   * column, at the height of the corridor's air. Each needs a loaded chunk, two air blocks and
   * natural solid footing, so the corridor opens onto a walkable cave. hasChunkAt is tested first
   * so the probe does not force unloaded chunks to load.
   */
  private static boolean caveMouth(
      ServerLevel level, Blueprint blueprint, BlockPos origin, Rotation rotation) {
    for (int z = -5; z <= -4; z++) {
      BlockPos feet =
          origin.offset(
              rotate(new BlockPos(blueprint.size().getX() / 2, 1, z), rotation));
      if (!level.hasChunkAt(feet)
          || !level.getBlockState(feet).isAir()
          || !level.getBlockState(feet.above()).isAir()
          || !naturalSolid(level, feet.below())) {
        return false;
      }
    }
    return true;
  }

  /** Checks an unrotated site. */
  public static boolean naturalSite(ServerLevel level, Blueprint blueprint, BlockPos origin) {
    return naturalSite(level, blueprint, origin, Rotation.NONE);
  }

  /** Rotation-aware clearance plus natural mouth and local floor/ceiling support. */
  public static boolean naturalSite(
      ServerLevel level, Blueprint blueprint, BlockPos origin, Rotation rotation) {
    // The cheap checks run before the full scan: Overworld only, the origin at least 8 above the
    // world floor, the top below the build limit, and a valid cave mouth.
    if (level.dimension() != Level.OVERWORLD
        || origin.getY() < level.getMinY() + 8
        || origin.getY() + blueprint.size().getY() >= level.getMaxY()
        || !caveMouth(level, blueprint, origin, rotation)) {
      return false;
    }
    // Any planned cell inside a chunk listed in the persistent touchedChunks set rejects the site.
    WorldState durable = WorldState.get(level);
    int replaceable = 0;
    int plannedCount = 0;
    Map<BlockPos, Integer> columns = new HashMap<>();
    // Every planned cell must be allowed to generate, lie in an untouched chunk, hold no block
    // entity, and currently be a fluid-free natural block; non-air cells are counted as
    // replaceable.
    for (Cell cell : plan(blueprint, rotation)) {
      BlockPos at = origin.offset(cell.at());
      if (!WorldService.mayGenerate(level, at)
          || durable.touchedChunks.contains(ChunkPos.containing(at).pack())
          || level.getBlockEntity(at) != null) {
        return false;
      }
      BlockState current = level.getBlockState(at);
      if (!naturalMaterial(current) || !current.getFluidState().isEmpty()) {
        return false;
      }
      if (!current.isAir()) {
        replaceable++;
      }
      plannedCount++;
      // Groups cells by world column at the origin's height and keeps the highest local Y per
      // column; rotation keeps Y, so this is the column's top.
      columns.merge(
          new BlockPos(at.getX(), origin.getY(), at.getZ()), cell.at().getY(), Math::max);
    }
    int supported = 0;
    int sealed = 0;
    for (var column : columns.entrySet()) {
      BlockPos floor = column.getKey();
      // The ceiling is the block just above the column's highest cell; for example, a highest
      // local Y of 5 at origin Y -20 puts the ceiling at -14.
      BlockPos ceiling = floor.above(column.getValue() + 1);
      // The surface must lie at least MIN_COVER above the ceiling, so a ceiling at -14 needs a
      // heightmap value of at least -4.
      if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, floor.getX(), floor.getZ())
          < ceiling.getY() + MIN_COVER) {
        return false;
      }
      // A column counts as supported when the block at the origin's height or the one below it is
      // natural solid footing.
      if (naturalSolid(level, floor) || naturalSolid(level, floor.below())) supported++;
      if (naturalSolid(level, ceiling)) sealed++;
    }
    // Integer thresholds avoid division: at least 45% of planned cells must already be non-air (90
    // of 200), at least 90% of columns supported, and at least 75% sealed.
    return replaceable * 100 >= plannedCount * 45
        && supported * 100 >= columns.size() * 90
        && sealed * 100 >= columns.size() * 75;
  }

  /**
   * Deterministic, thematically distinct contents for one of the three clustered caches.
   *
   * @param path the site's Beyonder pathway
   * @param rank Sequence rank of the recipe
   * @param siteSeed stable value derived for the site
   * @param role 0 recipe book and writing supplies, 1 provisions, or 2 ingredients
   */
  public static List<net.minecraft.world.item.ItemStack> cacheLoot(
      String path, int rank, long siteSeed, int role) {
    // Seeding from the site seed and role gives each chest its own reproducible stream; draws
    // happen in a fixed order, so reordering any call below changes every later quantity.
    Random random = new Random(WorldRules.mix(siteSeed, role, 51822L));
    List<net.minecraft.world.item.ItemStack> loot = new ArrayList<>();
    // The recipe for this pathway and rank supplies the book for role 0 and the ingredient pool
    // for role 2.
    Catalog.Recipe upgrade = Catalog.INSTANCE.recipe("potion_" + path + "_" + rank);
    switch (role) {
      case 0 -> {
        loot.add(new net.minecraft.world.item.ItemStack(LotmMod.item(upgrade.bookItemId())));
        // Paper 3..8, ink 1..3, SOLI 1..3, and, half the time, 1..2 books.
        loot.add(new net.minecraft.world.item.ItemStack(Items.PAPER, 3 + random.nextInt(6)));
        loot.add(
            new net.minecraft.world.item.ItemStack(
                random.nextBoolean() ? Items.INK_SAC : Items.GLOW_INK_SAC, 1 + random.nextInt(3)));
        loot.add(
            new net.minecraft.world.item.ItemStack(
                BrokerContent.SOLI.get(), 1 + random.nextInt(3)));
        if (random.nextBoolean()) {
          loot.add(new net.minecraft.world.item.ItemStack(Items.BOOK, 1 + random.nextInt(2)));
        }
      }
      case 1 -> {
        // Food 3..7, torches 8..16, iron 2..6, arrows or string 3..9, and a golden apple with a
        // one-in-four chance.
        loot.add(
            new net.minecraft.world.item.ItemStack(
                random.nextBoolean() ? Items.BREAD : Items.COOKED_BEEF, 3 + random.nextInt(5)));
        loot.add(new net.minecraft.world.item.ItemStack(Items.TORCH, 8 + random.nextInt(9)));
        loot.add(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 2 + random.nextInt(5)));
        loot.add(
            new net.minecraft.world.item.ItemStack(
                random.nextBoolean() ? Items.ARROW : Items.STRING, 3 + random.nextInt(7)));
        if (random.nextInt(4) == 0) {
          loot.add(new net.minecraft.world.item.ItemStack(Items.GOLDEN_APPLE));
        }
      }
      case 2 -> {
        // Keeps only recipe inputs without a namespace separator, without repeats; for example,
        // inputs a, b, a and "minecraft:x" leave the pool a, b.
        List<String> catalystPool =
            new ArrayList<>(
                upgrade.inputItemIds().stream().filter(id -> !id.contains(":")).distinct().toList());
        // Shuffles with the same stream and takes at most two ingredients, 1..2 each, so an empty
        // pool adds none.
        Collections.shuffle(catalystPool, random);
        for (int i = 0; i < Math.min(2, catalystPool.size()); i++) {
          loot.add(
              new net.minecraft.world.item.ItemStack(
                  LotmMod.item(catalystPool.get(i)), 1 + random.nextInt(2)));
        }
        // Bottles 2..6, amethyst or lapis 2..6, redstone or glowstone 2..5.
        loot.add(new net.minecraft.world.item.ItemStack(Items.GLASS_BOTTLE, 2 + random.nextInt(5)));
        loot.add(
            new net.minecraft.world.item.ItemStack(
                random.nextBoolean() ? Items.AMETHYST_SHARD : Items.LAPIS_LAZULI,
                2 + random.nextInt(5)));
        loot.add(
            new net.minecraft.world.item.ItemStack(
                random.nextBoolean() ? Items.REDSTONE : Items.GLOWSTONE_DUST, 2 + random.nextInt(4)));
      }
      // Only roles 0, 1 and 2 are defined.
      default -> throw new IllegalArgumentException("dungeon_cache_role");
    }
    return List.copyOf(loot);
  }

  /** Places the unrotated archive without the natural-site check, then fills its caches and optionally adds guards. */
  public static boolean place(
      ServerLevel level, String id, BlockPos origin, String siteKey, boolean spawnGuards) {
    // Uses Rotation.NONE and skips naturalSite, though it still refuses blocked positions and
    // nearby creatures.
    return place(level, id, origin, siteKey, spawnGuards, Rotation.NONE, false);
  }

  /** Places the rotated archive only where naturalSite accepts it. */
  public static boolean placeNatural(
      ServerLevel level, String id, BlockPos origin, String siteKey, boolean spawnGuards, Rotation rotation) {
    return place(level, id, origin, siteKey, spawnGuards, rotation, true);
  }

  private static boolean place(
      ServerLevel level,
      String id,
      BlockPos origin,
      String siteKey,
      boolean spawnGuards,
      Rotation rotation,
      boolean requireNatural) {
    // Refuses when the registry is full or the key is already recorded, before any blueprint work.
    State data = State.get(level);
    if (data.sites.size() >= 8192 || data.sites.containsKey(siteKey)) return false;
    Blueprint blueprint = blueprint(id);
    if (requireNatural && !naturalSite(level, blueprint, origin, rotation)) return false;
    List<Cell> all = plan(blueprint, rotation);
    // Computes the world-space box of all planned cells with exclusive upper corners; starting
    // from the origin keeps the origin inside the box.
    BlockPos min = origin, max = origin;
    for (Cell cell : all) {
      BlockPos at = origin.offset(cell.at());
      min = new BlockPos(Math.min(min.getX(), at.getX()), Math.min(min.getY(), at.getY()), Math.min(min.getZ(), at.getZ()));
      max = new BlockPos(Math.max(max.getX(), at.getX() + 1), Math.max(max.getY(), at.getY() + 1), Math.max(max.getZ(), at.getZ() + 1));
    }
    AABB bounds = new AABB(min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ());
    // Refuses placement when any living creature is within one block of the box, so blocks are
    // never written around or inside one.
    if (!level.getEntitiesOfClass(LivingEntity.class, bounds.inflate(1.0), LivingEntity::isAlive).isEmpty()) return false;
    // A pre-pass checks every position before any write, so the common refusals leave the world
    // untouched.
    for (Cell cell : all) {
      BlockPos position = origin.offset(cell.at());
      if (!WorldService.mayGenerate(level, position) || level.getBlockEntity(position) != null) return false;
    }
    // The seed depends only on the world seed and packed origin, so the same origin always gives
    // the same pathway, rank, loot and guard rolls.
    long seed = WorldRules.mix(level.getSeed(), origin.asLong(), 130L);
    Random random = new Random(seed);
    String path = FormulaAcquisition.path(random.nextLong());
    int roll = random.nextInt(10);
    // A roll of 0-3 gives rank 8 (40%), 4-6 gives 7 (30%), 7-8 gives 6 (20%), and 9 gives 5 (10%).
    int rank = roll < 4 ? 8 : roll < 7 ? 7 : roll < 9 ? 6 : 5;
    // Keeps only the first state seen per position in write order, so rollback restores the
    // original block even where a chest overwrites an anchor cell already written.
    Map<BlockPos, BlockState> prior = new LinkedHashMap<>();
    List<Entity> actors = new ArrayList<>();
    try {
      for (Cell cell : all) {
        BlockPos position = origin.offset(cell.at());
        prior.putIfAbsent(position, level.getBlockState(position));
        // Permission is checked again at write time; a refusal throws into the rollback.
        if (!WorldService.mayGenerate(level, position)) throw new IllegalStateException("dungeon_permission_changed");
        // These flags send the change to clients without notifying neighbours or updating
        // neighbour shapes.
        level.setBlock(position, cell.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // Rereading the block confirms the write took effect; a mismatch throws into the rollback.
        if (!level.getBlockState(position).equals(cell.state())) {
          throw new IllegalStateException("dungeon_block_write");
        }
      }
      for (int index = 0; index < blueprint.chests().size(); index++) {
        // Chest anchors are rotated the same way as cells, and each chest replaces the anchor's
        // air.
        BlockPos chestPos = origin.offset(rotate(blueprint.chests().get(index), rotation));
        prior.putIfAbsent(chestPos, level.getBlockState(chestPos));
        // Both the chest position and the clear block above it must be allowed, or the placement
        // fails.
        if (!WorldService.mayGenerate(level, chestPos)
            || !WorldService.mayGenerate(level, chestPos.above())) throw new IllegalStateException("dungeon_cache_denied");
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState().rotate(rotation), Block.UPDATE_CLIENTS);
        if (!(level.getBlockEntity(chestPos) instanceof ChestBlockEntity chest)) throw new IllegalStateException("dungeon_chest_missing");
        // Each chest's slots are shuffled with a seed from its index, so items land in scattered
        // but reproducible slots; the largest role list has five stacks, well within a chest.
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < chest.getContainerSize(); slot++) slots.add(slot);
        Collections.shuffle(slots, new Random(WorldRules.mix(seed, index, 20743L)));
        // The chest index is the loot role: the first anchor gets writing supplies and the book,
        // the second provisions, the third ingredients.
        List<net.minecraft.world.item.ItemStack> loot = cacheLoot(path, rank, seed, index);
        for (int item = 0; item < loot.size(); item++) chest.setItem(slots.get(item), loot.get(item));
        chest.setChanged();
      }
      // Guards are added only when requested, outside Peaceful difficulty, and while the
      // mob-spawning game rule is on.
      if (spawnGuards
          && level.getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL
          && level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.SPAWN_MOBS)) {
        for (BlockPos localGuard : blueprint.guards()) {
          WildBeyonderEntity guard = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.STRUCTURE);
          if (guard == null) throw new IllegalStateException("dungeon_actor");
          // Guard settings continue the same seeded stream after the rank roll, so they are
          // reproducible per origin.
          guard.configure(path, Math.max(5, rank), random.nextInt(8), random.nextBoolean());
          guard.configureDungeonGuard(siteKey);
          BlockPos guardPos = origin.offset(rotate(localGuard, rotation));
          // Centres the guard on its anchor block with a random facing from the same stream.
          guard.snapTo(guardPos.getX() + 0.5, guardPos.getY(), guardPos.getZ() + 0.5, random.nextFloat() * 360f, 0f);
          // A rejected spawn throws, and the rollback discards the guards already added.
          if (!level.addFreshEntity(guard)) throw new IllegalStateException("dungeon_guard_add");
          actors.add(guard);
        }
      }
      // The site is recorded only after every block, cache and guard was placed; any failure above
      // discards the guards and restores the previous blocks.
      data.sites.put(siteKey, new Site(id, origin.asLong(), path, rank));
      data.setDirty();
      return true;
    } catch (RuntimeException error) {
      // Rollback discards the guards and then restores blocks in reverse write order, removing
      // block entities first so a restored block does not keep a chest's inventory.
      for (Entity actor : actors) actor.discard();
      for (var entry : new ArrayList<>(prior.entrySet()).reversed()) {
        level.removeBlockEntity(entry.getKey());
        level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
      }
      return false;
    }
  }

  /**
   * The first matching substring wins, checked in order desert, icy, jungle, swamp, dark forest;
   * for example, "minecraft:frozen_peaks" gives "icy", and any unmatched biome gives "deep".
   */
  static String variant(String biome) {
    return biome.contains("desert") || biome.contains("badlands")
        ? "desert"
        : biome.contains("snow") || biome.contains("frozen") || biome.contains("grove")
            ? "icy"
            : biome.contains("jungle")
                ? "jungle"
                : biome.contains("swamp")
                    ? "swamp"
                    : biome.contains("dark_forest") ? "dark_forest" : "deep";
  }

  private static String region(BlockPos pos) {
    return Math.floorDiv(pos.getX(), 384) + ":" + Math.floorDiv(pos.getZ(), 384);
  }

  /** Level tick hook; intentionally does nothing. */
  public static void tick(LevelTickEvent.Post event) {}
}
