/*
 * Runs a destructive self-test, refusing to start unless the `lotm.smoke` system property is true.
 * It clears a fixed overworld volume to dirt and air, then checks template loading, palette
 * rejection, placement preflight and rollback, block-entity placement, the entrance walkway and
 * tutor registration for every variant. Each `require` call bumps the shared static `checks`
 * counter, which `run` resets first and returns at the end. Before any write it records every
 * block state in the volume and snapshots `touchedChunks`. Its `finally` block discards the
 * spawned entities, removes the probe player and any registered branches, restores the chunk set
 * and writes the saved blocks back.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.altar.PotionAltarEntity;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Destructive isolated structure, progression, and pathfinding-entrance smoke. */
public final class StructureSmoke {
  private static int checks;

  /**
   * Counts the check before testing it, so the value returned by `run` includes every assertion
   * that passed. The first failure aborts with its label.
   */
  private static void require(boolean test, String label) {
    checks++;
    if (!test) {
      throw new IllegalStateException("Imported structure smoke: " + label);
    }
  }

  /**
   * Feeds a hand-built palette entry to the importer at index 999. It returns true only when the
   * importer throws `IOException` and the message names that index. A tag that is accepted returns
   * false, and so does a rejection that does not name the index.
   */
  private static boolean rejectsState(ServerLevel level, CompoundTag tag) {
    try {
      ImportedBranchStructures.importedState(level, tag, 999);
      return false;
    } catch (IOException expected) {
      return expected.getMessage().contains("palette[999]");
    }
  }

  /**
   * The block id must match exactly, and each expected property must equal the value in the
   * serialized state. A property missing from the state reads as "", so it only matches an
   * expected empty string. Properties left out of `expected` are ignored.
   */
  private static boolean hasProperties(BlockState state, String id, Map<String, String> expected) {
    if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(id)) {
      return false;
    }
    CompoundTag properties =
        NbtUtils.writeBlockState(state).getCompoundOrEmpty("properties");
    return expected.entrySet().stream().allMatch(e -> properties.getStringOr(e.getKey(), "").equals(e.getValue()));
  }

  /**
   * A fake player in survival mode with a fresh random UUID, used to trip the near-player check
   * and to look up the tutor by proximity.
   */
  private static final class Probe extends FakePlayer {
    Probe(ServerLevel level) {
      super(level, new GameProfile(UUID.randomUUID(), "LotmChurchProbe"));
      setGameMode(GameType.SURVIVAL);
      connection.markClientLoaded();
    }
  }

  /** Update clients, known shape, suppress drops. */
  private static final int FIXTURE_FLAGS = 50;
  /**
   * Rewrites the 26×26×37 volume from y = -1 up to y = 24 relative to `origin`. Layer -1 becomes
   * dirt as the floor, and every higher layer becomes air.
   */
  private static void fill(ServerLevel level, BlockPos origin) {
    for (int y = 24; y >= -1; y--) {
      for (int x = 0; x < 26; x++) {
        for (int z = 0; z < 37; z++) {
          level.setBlock(
              origin.offset(x, y, z),
              y == -1 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(),
              FIXTURE_FLAGS);
        }
      }
    }
  }

  /**
   * Covers the 26×25×37 block volume from the origin's y up. The dirt layer at y = -1 lies outside
   * it.
   */
  private static AABB box(BlockPos origin) {
    return new AABB(
        origin.getX(),
        origin.getY(),
        origin.getZ(),
        origin.getX() + 26,
        origin.getY() + 25,
        origin.getZ() + 37);
  }

  public static int run(MinecraftServer server) throws Exception {
    // Stops the test from ever clearing blocks on a server that was not started for this smoke
    // run.
    if (!Boolean.getBoolean("lotm.smoke")) {
      throw new IllegalStateException("Isolated smoke server required");
    }
    checks = 0;
    ServerLevel level = server.overworld();
    BlockPos center = new BlockPos(2304, 276, 2304);
    BlockPos origin = ImportedBranchStructures.origin(center);
    // Keyed by position in capture order. The `finally` block replays these states to undo every
    // fixture and placement write.
    LinkedHashMap<BlockPos, BlockState> restore = new LinkedHashMap<>();
    ArrayList<Entity> actors = new ArrayList<>();
    ArrayList<String> branches = new ArrayList<>();
    WorldState state = WorldState.get(level);
    // Copy of the persisted touched-chunk set, written back after the temporary edge-chunk entry
    // and again in `finally`.
    HashSet<Long> touched = new HashSet<>(state.touchedChunks);
    Probe player = new Probe(level);
    boolean playerAdded = false;
    try {
      ImportedBranchStructures.Blueprint dark =
          ImportedBranchStructures.blueprint(level, ImportedBranchStructures.Variant.DARK);
      ImportedBranchStructures.Blueprint flower =
          ImportedBranchStructures.blueprint(level, ImportedBranchStructures.Variant.FLOWER);
      // Both templates must hold exactly 2336 placed blocks, and the dark one must have the
      // dimensions 26×25×37 that the fixture volume uses.
      require(
          dark.blocks().size() == 2336 && flower.blocks().size() == 2336,
          "both hash-pinned templates retain authored geometry");
      require(dark.size().equals(new BlockPos(26, 25, 37)), "source dimensions preserved");
      require(
          dark
              .blocks()
              .stream()
              .allMatch(
                  b -> BuiltInRegistries.BLOCK
                      .getKey(b.state().getBlock())
                      .getNamespace()
                      .equals("minecraft")),
          "no McW dependency remains");
      require(
          dark
                  .blocks()
                  .stream()
                  .anyMatch(
                      b -> BuiltInRegistries.BLOCK
                          .getKey(b.state().getBlock())
                          .getPath()
                          .equals("purple_carpet"))
              && flower
                  .blocks()
                  .stream()
                  .anyMatch(
                      b -> BuiltInRegistries.BLOCK
                          .getKey(b.state().getBlock())
                          .getPath()
                          .equals("green_carpet")),
          "two material variants retain separate identities");
      // The position lists must match element for element, in the same order. The two variants may
      // differ only in block states.
      require(
          dark
              .blocks()
              .stream()
              .map(ImportedBranchStructures.PlacedBlock::position)
              .toList()
              .equals(
                  flower
                      .blocks()
                      .stream()
                      .map(ImportedBranchStructures.PlacedBlock::position)
                      .toList()),
          "variant changes palette rather than inventing geometry");
      require(
          dark
              .blocks()
              .stream()
              .anyMatch(
                  b -> hasProperties(
                      b.state(),
                      "minecraft:deepslate_tile_stairs",
                      Map.of("facing", "south", "half", "top", "shape", "straight", "waterlogged", "false"))),
          "26.3 key bridge retains authored roof orientation and half");
      require(
          dark
              .blocks()
              .stream()
              .anyMatch(
                  b -> hasProperties(
                      b.state(),
                      "minecraft:dark_oak_door",
                      Map.of(
                          "facing",
                          "south",
                          "half",
                          "upper",
                          "hinge",
                          "right",
                          "open",
                          "true",
                          "powered",
                          "false"))),
          "26.3 key bridge retains authored door hinge, half and opening");

      // One tag is mutated through six invalid shapes, and each one must be rejected. The tag is
      // left holding only `Name` and `id`, which are the legacy and current keys together.
      CompoundTag malformed = new CompoundTag();
      malformed.putString("Name", "minecraft:no_such_imported_block");
      require(
          rejectsState(level, malformed),
          "unknown palette ID fails closed with indexed diagnostics");
      malformed.putString("Name", "minecraft:command_block");
      require(rejectsState(level, malformed), "command block palette rejected");
      malformed.putString("Name", "minecraft:dark_oak_stairs");
      CompoundTag invalidProperties = new CompoundTag();
      invalidProperties.putString("facing", "sideways");
      malformed.put("Properties", invalidProperties);
      require(
          rejectsState(level, malformed),
          "invalid property value cannot silently fall back to default");
      invalidProperties.remove("facing");
      invalidProperties.putString("unrecognized_property", "true");
      require(
          rejectsState(level, malformed), "unknown property cannot be silently ignored");
      malformed.putString("Properties", "not_a_compound");
      require(
          rejectsState(level, malformed), "malformed properties rejected before codec");
      malformed.remove("Properties");
      malformed.putString("id", "minecraft:stone");
      require(
          rejectsState(level, malformed),
          "mixed legacy and current palette schemas rejected");

      // Loading each chunk first makes the state read real. A block entity aborts the run because
      // `restore` keeps only `BlockState`, so its data could not be put back. If the abort comes
      // midway, `finally` restores only the positions captured so far.
      for (int x = 0; x < 26; x++) {
        for (int z = 0; z < 37; z++) {
          for (int y = -1; y < 25; y++) {
            BlockPos at = origin.offset(x, y, z);
            level.getChunk(at);
            if (level.getBlockEntity(at) != null) {
              throw new IllegalStateException("Fixture refuses existing block entity");
            }
            restore.put(at, level.getBlockState(at));
          }
        }
      }
      fill(level, origin);
      require(
          ImportedBranchStructures.footprintLoaded(level, center),
          "complete footprint loaded without runtime forced chunks");
      // A permission callback of `(l, p) -> true` grants every position. An empty reason string
      // means the site is accepted.
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true).isEmpty(),
          "flat natural clearing accepted");

      // Denies only one position in the top layer, 24 blocks above the floor. The expected reason
      // `permission` shows that the claim check also covers air cells high above the footprint.
      BlockPos roof = origin.offset(20, 24, 30);
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> !p.equals(roof))
              .equals("permission"),
          "claim check includes distant roof air, not just foundation");
      // Placement under the same veto must return null, and a floor cell inside the footprint must
      // still be air afterwards.
      require(
          ImportedBranchStructures.place(level, center, ImportedBranchStructures.Variant.DARK, (l, p) -> !p.equals(roof)) == null
              && level.getBlockState(origin.offset(7, 0, 17)).isAir(),
          "veto writes no partial building");

      // Marks the chunk holding the far corner (25, 0, 36) as player-touched, then expects the
      // site to stay eligible. The set is restored at once so later checks see the original
      // chunks.
      BlockPos edge = origin.offset(25, 0, 36);
      state.touchedChunks.add(ChunkPos.containing(edge).pack());
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true).isEmpty(),
          "player-touched chunks remain eligible for explicit replacement policy");
      state.touchedChunks.clear();
      state.touchedChunks.addAll(touched);

      // Each obstruction here (leaves, a chest, stone at the far corner) is placed alone, checked,
      // then cleared back to air. The next case therefore starts from the clean fixture.
      BlockPos canopy = origin.offset(12, 12, 18);
      level.setBlock(canopy, Blocks.OAK_LEAVES.defaultBlockState(), 2);
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true).isEmpty(),
          "existing tree canopy does not block placement");
      level.setBlock(canopy, Blocks.AIR.defaultBlockState(), 2);

      BlockPos chest = origin.offset(12, 1, 18);
      level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 2);
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true).isEmpty(),
          "container does not block placement");
      level.setBlock(chest, Blocks.AIR.defaultBlockState(), 2);

      BlockPos uneven = origin.offset(25, 0, 36);
      level.setBlock(uneven, Blocks.STONE.defaultBlockState(), 2);
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true).isEmpty(),
          "uneven and occupied footprint remains eligible");
      level.setBlock(uneven, Blocks.AIR.defaultBlockState(), 2);

      ArmorStand stand = EntityTypes.ARMOR_STAND.create(
          level, EntitySpawnReason.EVENT);
      require(stand != null, "entity obstruction fixture available");
      // The stand stands on the floor at the center column. It is added to `actors` before
      // spawning so that `finally` discards it even if a later check fails.
      stand.snapTo(center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5, 0, 0);
      actors.add(stand);
      require(level.addFreshEntity(stand), "entity obstruction fixture added");
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true)
              .equals("entity"),
          "building does not bury existing entities");
      stand.discard();

      // The probe is 35 blocks east of center, which must give `near_player`. Moving it 80 blocks
      // out afterwards lets the later preflights pass with the player still in the level.
      player.snapTo(center.getX() + 35.5, center.getY() + 1, center.getZ() + 0.5, 0, 0);
      level.addNewPlayer(player);
      playerAdded = true;
      require(
          ImportedBranchStructures.rejection(level, center, (l, p) -> true)
              .equals("near_player"),
          "no building materialization beside a player");
      player.snapTo(center.getX() + 80.5, center.getY() + 1, center.getZ() + 0.5, 0, 0);

      // A one-element array gives the lambda a mutable counter. Permission is granted for the
      // first 25022 calls (25012 + 10) and refused after that, so the refusal lands partway
      // through placement.
      int[] calls = {0};
      int checksBeforeWrites = 25012;
      require(
          ImportedBranchStructures.place(
              level, center, ImportedBranchStructures.Variant.DARK, (l, p) -> ++calls[0] <= checksBeforeWrites + 10)
              == null,
          "late claim veto aborts placement");
      // After the late veto, a cell the structure had written must be air again while the dirt
      // floor below it survives. Rollback touches only blocks the placement owns.
      require(
          level.getBlockState(origin.offset(1, 0, 1)).isAir()
              && level.getBlockState(origin.offset(1, -1, 1)).is(Blocks.DIRT),
          "owned partial writes roll back while terrain remains");

      for (ImportedBranchStructures.Variant variant : ImportedBranchStructures.Variant.values()) {
        // Clears item entities left in the volume by earlier steps. The refill itself must then
        // create no new drops.
        for (var dropped : level.getEntitiesOfClass(ItemEntity.class, box(origin))) {
          dropped.discard();
        }
        fill(level, origin);
        require(
            level.getEntitiesOfClass(ItemEntity.class, box(origin)).isEmpty(),
            "fixture reset creates no decoration or inventory drops before " + variant);
        // On failure, the label includes the rejection reason and up to eight entities in the
        // volume with their type and position.
        String reason =
            ImportedBranchStructures.rejection(level, center, (l, p) -> true);
        require(
            reason.isEmpty(),
            "fixture preflight "
                + variant
                + " reason="
                + reason
                + " entities="
                + level
                        .getEntities(null, box(origin))
                        .stream()
                        .limit(8)
                        .map(
                            e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                                + "@"
                                + e.blockPosition())
                        .toList());
        // The chest and the log sit side by side in the footprint, so placement must overwrite
        // both a block entity and a plain solid block.
        BlockPos overwrite = origin.offset(12, 1, 18);
        level.setBlock(overwrite, Blocks.CHEST.defaultBlockState(), 2);
        BlockPos occupied = origin.offset(11, 1, 18);
        level.setBlock(occupied, Blocks.OAK_LOG.defaultBlockState(), 2);
        ImportedBranchStructures.Placement placed =
            ImportedBranchStructures.place(level, center, variant, (l, p) -> true);
        require(
            placed != null,
            "actual template placement overwrites occupied terrain "
                + variant
                + "; inspect placement rollback diagnostic");
        require(
            !level.getBlockState(overwrite).is(Blocks.CHEST)
                && level.getBlockEntity(overwrite) == null,
            "imported church replaces container and its block entity " + variant);
        require(
            level.getBlockEntity(placed.altar()) instanceof PotionAltarEntity,
            "real LotM altar block entity placed " + variant);
        for (BlockPos source : placed.sources()) {
          require(
              level.getBlockEntity(source) instanceof ResourceEntity,
              "physical source with persisted cycle " + variant);
        }

        // Eleven floor cells, relative to the origin, leading from the entrance at (7, 1, 17) to
        // (14, 1, 18). Each must have no collision at feet and head height and a solid block
        // underneath.
        for (BlockPos step :
            List.of(
                new BlockPos(7, 1, 17),
                new BlockPos(8, 1, 17),
                new BlockPos(8, 1, 16),
                new BlockPos(9, 1, 16),
                new BlockPos(10, 1, 16),
                new BlockPos(11, 1, 16),
                new BlockPos(12, 1, 16),
                new BlockPos(13, 1, 16),
                new BlockPos(14, 1, 16),
                new BlockPos(14, 1, 17),
                new BlockPos(14, 1, 18))) {
          BlockPos at = origin.offset(step);
          require(
              level
                      .getBlockState(at)
                      .getCollisionShape(level, at)
                      .isEmpty()
                  && level
                      .getBlockState(at.above())
                      .getCollisionShape(level, at.above())
                      .isEmpty()
                  && !level
                      .getBlockState(at.below())
                      .getCollisionShape(level, at.below())
                      .isEmpty(),
              "entrance-to-tutor passage has floor and headroom " + variant + " " + step);
        }
        // Places the same variant again over the building just placed. Afterwards the altar
        // position from the first placement must still hold a `PotionAltarEntity`.
        require(
            ImportedBranchStructures.place(level, center, variant, (l, p) -> true) != null,
            "authorized structure replacement succeeds");
        require(
            level.getBlockEntity(placed.altar()) instanceof PotionAltarEntity,
            "replacement retains a working altar");

        // The branch id is recorded at once so `finally` can remove it if a later check throws.
        // The tutor is stored as a UUID string and looked up across dimensions.
        WorldState.Branch branch = WorldService.registerImportedBranch(level, placed);
        branches.add(branch.id);
        Entity tutor = level.getEntityInAnyDimension(UUID.fromString(branch.tutor));
        require(
            tutor instanceof Villager && WorldService.isTutor(tutor),
            "integrated service tutor with branch identity " + variant);
        actors.add(tutor);
        require(
            tutor.getType() == MobContent.TUTOR.get(),
            "own tutor entity type " + variant);
        require(
            WorldService.branchAnchor(tutor).equals(placed.tutor()),
            "ritual/quest anchor is actual accessible tutor location");
        require(
            ((Villager) tutor).getOffers().size() >= 5,
            "real formula and provision offers attached");
        // Puts the probe one block south of the tutor's recorded position. A 6-block search from
        // there must return the same entity that registration spawned.
        player.snapTo(
            placed.tutor().getX() + 0.5, placed.tutor().getY(), placed.tutor().getZ() + 1.5, 0, 0);
        require(
            WorldService.findNearbyTutor(player, 6) == tutor,
            "player can resolve tutor through existing progression service");
        // Moves the probe far away again and drops this iteration's tutor and branch, so the next
        // variant's preflight starts from an empty site.
        player.snapTo(
            center.getX() + 80.5, center.getY() + 1, center.getZ() + 0.5, 0, 0);
        tutor.discard();
        state.branches.remove(branch.id);
      }
      return checks;
    } finally {
      // Runs even when a check fails. Entities and the probe go first, then branch and chunk
      // state, marked dirty so the change is saved, and last the captured block states in capture
      // order.
      for (Entity actor : actors) {
        actor.discard();
      }
      if (playerAdded) {
        level.removePlayerImmediately(
            player, Entity.RemovalReason.DISCARDED);
      }
      for (String id : branches) {
        state.branches.remove(id);
      }
      state.touchedChunks.clear();
      state.touchedChunks.addAll(touched);
      state.setDirty();
      for (Map.Entry<BlockPos, BlockState> entry : restore.entrySet()) {
        level.setBlock(entry.getKey(), entry.getValue(), FIXTURE_FLAGS);
      }
    }
  }
}
