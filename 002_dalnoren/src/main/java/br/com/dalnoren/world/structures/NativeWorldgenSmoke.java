/*
 * Checks, on a server started with the lotm.smoke system property, that the two lotm structures
 * come out of the ordinary chunk pipeline with no player anywhere in the overworld. For each id it
 * looks up the registered structure and predicts candidate chunks with a locally built
 * random-spread placement. It loads those chunks to the structure-starts stage until a valid start
 * appears, then fully loads and pins that start's area and checks blocks, block entities and saved
 * entities. Every check goes through ck, which bumps the shared static counter; run zeroes it
 * first, writes a JSON summary only if both structures pass, and returns the count.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.phys.AABB;

public final class NativeWorldgenSmoke {
    /**
     * Count of ck calls since run last zeroed it, including the call that fails.
     */
    static int checks;

    /**
     * The counter is bumped before the test, so a failing check is also counted; the thrown
     * message is "native_worldgen_" plus why, and some callers put diagnostic values such as
     * attempts or block states into why.
     */
    static void ck(boolean result, String why) { checks++; if (!result) throw new IllegalStateException("native_worldgen_" + why); }

    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        // An overworld without a noise-based generator fails here before any structure lookup.
        ck(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator, "requires_isolated_normal_world");
        // With no players online, nothing can have been loaded or generated by player proximity,
        // so whatever the later checks find was placed by the chunk pipeline alone.
        ck(level.players().isEmpty(), "no_player_proximity_trigger");
        JsonObject result = new JsonObject();
        result.addProperty("seed", level.getSeed());
        for (String id : List.of("beyonder_village", "cave_archive")) {
            Structure structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(
                    ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("lotm", id))
            ).value();
            ck(id.equals("beyonder_village") ? structure instanceof NativeSettlements.Village : structure instanceof NativeSettlements.Archive,
                    "registered_native_type_" + id);
            // The placement only predicts one candidate chunk per region: spacing, separation and
            // salt are 32/12/78001 for the village and 20/7/78002 for the archive. Whether a start
            // is really valid there is decided by the structure during generation.
            RandomSpreadStructurePlacement placement = new RandomSpreadStructurePlacement(
                    id.equals("beyonder_village") ? 32 : 20,
                    id.equals("beyonder_village") ? 12 : 7,
                    RandomSpreadType.LINEAR,
                    id.equals("beyonder_village") ? 78001 : 78002
            );
            StructureStart found = null;
            int attempts = 0;
            // Scans a 12 by 12 grid of regions that starts at region (100,100). For the village, n
            // = 13 gives (101 * 32, 101 * 32) = chunk (3232, 3232), which lies in region
            // (101,101), and getPotentialStructureChunk returns that region's candidate chunk.
            for (int n = 0; n < 144; n++) {
                int spacing = id.equals("beyonder_village") ? 32 : 20;
                ChunkPos at = placement.getPotentialStructureChunk(level.getSeed(), (100 + n % 12) * spacing, (100 + n / 12) * spacing);
                attempts++;
                // Generation stops at STRUCTURE_STARTS, which is enough to read the start without
                // building the full chunk; true lets the chunk be created if it does not exist
                // yet.
                ChunkAccess chunk = level.getChunk(at.x(), at.z(), ChunkStatus.STRUCTURE_STARTS, true);
                StructureStart start = chunk.getStartForStructure(structure);
                if (start != null && start.isValid()) { found = start; break; }
            }
            // The failure message carries the number of candidates tried, at most 144.
            ck(found != null, "native_start_found_" + id + "_attempts_" + attempts);
            BoundingBox bounds = found.getBoundingBox();
            // The first piece is cast to NativeSettlements.Piece, whose origin, rotation and theme
            // drive every position checked below; any other piece type throws ClassCastException.
            NativeSettlements.Piece piece = (NativeSettlements.Piece) found.getPieces().getFirst();
            System.out.println("Native worldgen candidate " + id + " at " + piece.origin + " turn=" + piece.rotation + " attempts=" + attempts);
            ArrayList<SmokeLoadedArea> loaded = new ArrayList<>();
            try {
                // Fully generates every chunk the bounds touch. floorDiv maps negative block
                // coordinates correctly, for example -1 to chunk -1 and not 0.
                for (int x = Math.floorDiv(bounds.minX(), 16); x <= Math.floorDiv(bounds.maxX(), 16); x++)
                    for (int z = Math.floorDiv(bounds.minZ(), 16); z <= Math.floorDiv(bounds.maxZ(), 16); z++) level.getChunk(x, z);
                // Keep the finished settlement observable for the whole verification.
                for (int x = bounds.minX(); x <= bounds.maxX() + 16; x += 32)
                    for (int z = bounds.minZ(); z <= bounds.maxZ() + 16; z += 32)
                        loaded.add(new SmokeLoadedArea(level, new BlockPos(x, piece.origin.getY(), z)));
                // The anchors above lie 32 blocks apart, starting at the minimum corner and
                // continuing while within 16 blocks past the maximum. For bounds x 0..40 this
                // gives anchors 0 and 32, because 64 exceeds 56. Each area is closed in reverse
                // order in the finally block.
                for (SmokeLoadedArea area : loaded) area.ensureVisible();
                // Waits for each chunk's saved entities so that the villager and guard counts
                // below see the entities that were generated.
                for (int x = Math.floorDiv(bounds.minX(), 16); x <= Math.floorDiv(bounds.maxX(), 16); x++)
                    for (int z = Math.floorDiv(bounds.minZ(), 16); z <= Math.floorDiv(bounds.maxZ(), 16); z++)
                        level.waitForEntities(new ChunkPos(x, z), 1);
                // BoundingBox maxima are inclusive block coordinates, but AABB maxima are edges,
                // so +1 covers the whole last block.
                AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1);
                if (id.equals("beyonder_village")) {
                    // Recomputes the village layout from the piece's origin and theme blueprint to
                    // get the bell and bed positions to inspect.
                    BeyonderVillages.Layout layout = BeyonderVillages.layout(piece.origin, ExpansionStructures
                            .blueprint(piece.theme));
                    ck(level.getBlockState(layout.meeting()).is(Blocks.BELL), "bell_exists_before_any_player");
                    // Exactly 15 living villagers must be inside the structure box; more or fewer
                    // both fail.
                    ck(level.getEntitiesOfClass(Villager.class, box, e -> e.isAlive()).size() == 15, "residents_persisted_with_generated_chunks");
                    for (BeyonderVillages.Home home : layout.homes())
                        ck(level.getBlockState(home.bed()).getBlock() instanceof BedBlock,
                                "native_generated_beds");
                } else {
                    // Chest positions are local to the blueprint: each is rotated by the piece
                    // rotation and then offset from the origin.
                    ArchiveDungeons.Blueprint bp = ArchiveDungeons.blueprint(piece.theme);
                    HashSet<String> inventories = new HashSet<>();
                    for (BlockPos local : bp.chests()) {
                        BlockPos at = piece.origin.offset(ArchiveDungeons.rotate(local, piece.rotation));
                        ck(level.getBlockEntity(at) instanceof ChestBlockEntity, "native_generated_chest");
                        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(at);
                        ArrayList<String> items = new ArrayList<>();
                        for (int slot = 0; slot < chest.getContainerSize(); slot++)
                            if (!chest.getItem(slot).isEmpty()) items.add(chest.getItem(slot).toString());
                        Collections.sort(items);
                        // Sorting makes the contents string independent of slot order.
                        // inventories.add returns false when two chests hold the same contents, so
                        // every chest must be non-empty and differ from the others.
                        ck(!items.isEmpty() && inventories.add(items.toString()), "native_complementary_loot");
                    }
                    // The entrance mouth sits at local (12,1,-4) and needs two air blocks, one for
                    // the feet and one for the head.
                    BlockPos mouth = piece.origin.offset(ArchiveDungeons.rotate(new BlockPos(12, 1, -4), piece.rotation));
                    ck(level.getBlockState(mouth).isAir() && level.getBlockState(mouth.above()).isAir(),
                            "opens_to_existing_cave_at_" + mouth + "_feet_" + level.getBlockState(mouth)
                                    + "_head_" + level.getBlockState(mouth.above()));
                    // One of the three columns x 11..13 at local z -6 with air at feet and head is
                    // enough; outside records all three for the failure message.
                    boolean exterior = false;
                    ArrayList<String> outside = new ArrayList<>();
                    for (int x = 11; x <= 13; x++) {
                        BlockPos at = piece.origin.offset(ArchiveDungeons.rotate(new BlockPos(x, 1, -6), piece.rotation));
                        outside.add(level.getBlockState(at) + "/" + level.getBlockState(at.above()));
                        exterior |= level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir();
                    }
                    ck(exterior, "natural_cave_beyond_excavated_entrance_" + outside);
                    // The world surface above the origin must be more than 16 blocks higher, so
                    // the archive is buried.
                    ck(level.getHeight(Heightmap.Types.WORLD_SURFACE, piece.origin.getX(), piece.origin.getZ())
                            > piece.origin.getY() + 16, "underground_cover");
                    ck(level.getEntitiesOfClass(WildBeyonderEntity.class, box, e -> e.isAlive()).size() == 3,
                            "guards_saved_with_cave_chunks");
                }
                // A row is added only after every check for this id has passed.
                JsonObject row = new JsonObject();
                row.addProperty("attempts", attempts);
                row.addProperty("origin", piece.origin.toShortString());
                row.addProperty("theme", piece.theme);
                row.addProperty("actualChunkPipeline", true);
                row.addProperty("playersPresent", false);
                result.add(id, row);
            } finally { for (SmokeLoadedArea area : loaded.reversed()) area.close(); }
        }
        // Reached only if no check threw, so the JSON file is written only after both structures
        // pass.
        result.addProperty("passed", true);
        Files.writeString(Path.of("lotm-native-worldgen.json"), new GsonBuilder()
                .setPrettyPrinting().create().toJson(result));
        return checks;
    }
}
