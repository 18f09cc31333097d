/*
 * Runs a self-check of Beyonder village generation against the live server overworld and returns
 * the number of checks that passed. It first validates the layout of every organization building's
 * blueprint against an in-memory model of the planned blocks. It then clears a box of real terrain
 * at a fixed origin and adds obstacles one at a time to probe BeyonderVillages.rejection. Next it
 * drives ExpansionStructures.placeVillage through its abort paths, a full build and a duplicate
 * build, inspecting villagers, POI tickets, block support and street reachability through a
 * breadth-first route search. The first failed check throws; the finally block always removes
 * fixture entities and saved state, restores the saved blocks and closes the loaded areas.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionState;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Runtime-only village correctness checks on the server overworld. */
public final class BeyonderVillageSmoke {
    /**
     * Shared counter for the current run: reset at the start of run and returned when every check
     * passes.
     */
    private static int checks;
    /**
     * Counts the check before testing it, then throws on failure, so the first false result ends
     * run and goes straight to its cleanup block.
     */
    private static void check(boolean result, String label) {
        checks++;
        if (!result) throw new IllegalStateException("Beyonder village smoke: " + label);
    }
    private BeyonderVillageSmoke() {}

    public static int run(MinecraftServer server) {
        // Boolean.getBoolean is true only when the JVM system property lotm.smoke is set to
        // "true", so ordinary servers never reach the block writes below.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated village fixture only");
        checks = 0;
        var level = server.overworld();
        var origin = new BlockPos(14336, 200, 14336);
        var hall = ExpansionStructures.blueprint(level, "fool");
        // This "fool" layout sets the box that is loaded, cleared, searched and restored; the
        // per-building loop computes its own layouts but never writes them.
        var village = BeyonderVillages.layout(origin, hall);
        // Original state of every cleared position, captured before it is overwritten, so that the
        // finally block can put the terrain back.
        var before = new LinkedHashMap<BlockPos, BlockState>();
        var loaded = new ArrayList<SmokeLoadedArea>();
        // Identifies the fixture village in saved structure state, contact state and entity
        // persistent data; cleanup matches on it.
        var key = "fixture:beyonder-village";
        try {
            // Every branch must keep the same population and services before any terrain is trusted.
            for (var building : OrganizationStructureCatalog.buildings()) {
                var blueprint = ExpansionStructures.blueprint(level, building.pathwayId());
                var v = BeyonderVillages.layout(origin, blueprint);
                // Each blueprint's layout must give exactly 12 homes and 6 entrances.
                check(v.homes().size() == 12 && v.entrances().size() == 6, "six paired homes for " + building.pathwayId());
                // Every planned block must lie inside the layout bounds, which also limit the
                // route search.
                check(v.blocks().keySet().stream().allMatch(p -> BeyonderVillages.bounds(v).contains(p.getX(), p.getY(), p.getZ())), "complete bounded layout " + building.pathwayId());
                check(v.homes().stream().map(BeyonderVillages.Home::bed).distinct().count() == 12
                        && v.homes().stream().map(BeyonderVillages.Home::job).distinct().count() == 12, "unique bed and job per ordinary villager " + building.pathwayId());
                // Builds the expected final world: blueprint blocks shifted to origin, then layout
                // blocks overriding any shared position, then the altar overriding both.
                var planned = new java.util.HashMap<BlockPos, BlockState>();
                for (var block : blueprint.blocks()) planned.put(origin.offset(block.offset()), block.state());
                planned.putAll(v.blocks());
                planned.put(origin.offset(blueprint.altar()), LotmMod.ALTAR.get().defaultBlockState());
                // Positions with nothing planned count as stone below origin Y and air at or above
                // it, like the flat fixture.
                java.util.function.Function<BlockPos, BlockState> plannedState = p -> planned.getOrDefault(p,
                        (p.getY() < origin.getY() ? net.minecraft.world.level.block.Blocks.STONE
                                : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState());
                // Starts walking from the hall's X centre, one block above origin and 12 blocks
                // past the hall's far Z edge; for example, a hall 21 wide and 15 deep starts at
                // origin offset (10, 1, 27).
                var paths = routes(level, v, origin.offset(blueprint.size().getX() / 2, 1, blueprint.size().getZ() + 12),
                        plannedState);
                // The contact's own position must be a reachable standing cell in the planned
                // model.
                check(paths.contains(origin.offset(blueprint.npc())), "planned public route reaches actual contact " + building.pathwayId());
                var altar = origin.offset(blueprint.altar());
                // The altar is a block, so one of its four horizontal neighbours must be reachable
                // instead.
                check(net.minecraft.core.Direction.Plane.HORIZONTAL.stream()
                        .anyMatch(d -> paths.contains(altar.relative(d))), "planned public route reaches actual potion altar " + building.pathwayId());
            }
            // Creates loaded areas on a 32-block grid from the village minimum, letting the loop
            // run up to 16 past the maximum; with min X 14300 and max X 14380 the X steps are
            // 14300, 14332, 14364 and 14396. They are created before any block is read or written.
            for (int x = village.min().getX(); x <= village.max().getX() + 16; x += 32)
                for (int z = village.min().getZ(); z <= village.max().getZ() + 16; z += 32)
                    loaded.add(new SmokeLoadedArea(level, new BlockPos(x, origin.getY(), z)));
            // Saves each position, then sets stone below origin Y and air at or above it,
            // producing the flat fixture that the planned model assumes.
            for (int x = village.min().getX(); x <= village.max().getX(); x++)
                for (int z = village.min().getZ(); z <= village.max().getZ(); z++)
                    for (int y = village.min().getY(); y <= village.max().getY(); y++) {
                        var at = new BlockPos(x, y, z);
                        before.put(at, level.getBlockState(at));
                        level.setBlock(at, (y < origin.getY() ? net.minecraft.world.level.block.Blocks.STONE
                                : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 50);
                    }
            // The cleared flat fixture must be accepted before any obstacle is added.
            check(BeyonderVillages.rejection(level, origin, village, (l, p) -> true).isEmpty(), "flat natural loaded fixture accepted");
            // A tree column in the footprint must not count as a cliff.
            var tree = village.homes().getFirst().spawn().atY(origin.getY());
            // Twelve logs from origin Y upwards, topped by one leaf block at height 12.
            for (int y = 0; y < 12; y++) level.setBlock(tree.above(y), net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState(), 18);
            level.setBlock(tree.above(12), net.minecraft.world.level.block.Blocks.OAK_LEAVES.defaultBlockState(), 18);
            check(BeyonderVillages.rejection(level, origin, village, (l, p) -> true).isEmpty(), "ordinary forest trees do not count as terrain cliffs");
            // Clears the logs and the leaves, returning the column to air before the next probe.
            for (int y = 0; y <= 12; y++) level.setBlock(tree.above(y), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
            // A raised solid block must still be rejected as steep terrain.
            level.setBlock(tree.above(7), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 18);
            check(BeyonderVillages.rejection(level, origin, village, (l, p) -> true).equals("terrain_slope"),
                    "actual steep terrain still rejected");
            level.setBlock(tree.above(7), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
            // Water in the footprint must be rejected as a foundation.
            level.setBlock(tree, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), 18);
            check(!BeyonderVillages.rejection(level, origin, village, (l, p) -> true).isEmpty(), "water cannot become floating village foundation");
            level.setBlock(tree, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
            // Every claimed block is permission-checked before anything is placed.
            var remote = village.homes().getLast().job();
            check(BeyonderVillages.rejection(level, origin, village, (l, p) -> !p.equals(remote)).equals("permission"),
                    "distant cottage permission checked before any writes");
            // placeVillage returns null on refusal; origin is air after clearing, so finding it
            // still air shows the hall was not started.
            check(ExpansionStructures.placeVillage(level, origin, "fool", key, (l, p) -> !p.equals(remote)) == null
                    && level.getBlockState(origin).isAir(),
                    "denied village writes no hall or streets");
            // Player-modified terrain must not be overwritten.
            var chunk = net.minecraft.world.level.ChunkPos.containing(remote).pack();
            boolean touched = br.com.dalnoren.world.WorldState.get(level).touchedChunks.add(chunk);
            try {
                check(BeyonderVillages.rejection(level, origin, village, (l, p) -> true).equals("player_terrain"),
                        "new village preserves player-modified terrain");
            } finally {
                if (touched) br.com.dalnoren.world.WorldState.get(level).touchedChunks.remove(chunk);
            }
            // Pre-existing state is a veto, not merely an advisory note.
            level.setBlock(remote, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState(), 2);
            check(BeyonderVillages.rejection(level, origin, village, (l, p) -> true).equals("occupied"), "existing inventory blocks veto new village");
            level.setBlock(remote, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 50);
            // A permission change after plan but before write still aborts the transaction.
            var first = hall.blocks().getFirst();
            var firstWorld = origin.offset(first.offset());
            check(ExpansionStructures.placeVillage(level, origin, "fool", key,
                    (l, p) -> !l.getBlockState(firstWorld).equals(first.state())) == null, "late permission change aborts transaction");
            // The aborted build must have put that block back to air and saved no branch under the
            // key.
            check(level.getBlockState(firstWorld).isAir() && !OrganizationStructureState.get(level).branches.containsKey(key),
                    "late veto restores owned blocks and leaves no saved village");
            // The completed village must be built and populated.
            var placed = ExpansionStructures.placeVillage(level, origin, "fool", key, (l, p) -> true);
            check(placed != null, "native village construction and population");
            // Living villagers in bounds: 12 of the plain VILLAGER type, 2 WildBeyonderEntity and
            // 15 in all, which leaves one further Villager for the contact.
            var people = level.getEntitiesOfClass(Villager.class, BeyonderVillages.bounds(village), Entity::isAlive);
            check(people.stream().filter(e -> e.getType() == EntityTypes.VILLAGER).count() == 12,
                    "twelve ordinary villagers keep a clear population majority");
            check(people.stream().filter(e -> e instanceof WildBeyonderEntity).count() == 2, "two resident Beyonders");
            check(people.size() == 15, "twelve villagers, two Beyonders and one organization contact");
            // Only plain villagers must keep AI and have home, job site and meeting point
            // memories.
            for (var villager : people) if (villager.getType() == EntityTypes.VILLAGER) {
                check(!villager.isNoAi(), "native villager brain enabled");
                check(villager.getBrain().hasMemoryValue(MemoryModuleType.HOME)
                        && villager.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE)
                        && villager.getBrain().hasMemoryValue(MemoryModuleType.MEETING_POINT), "home, work and meeting memories assigned");
            }
            // Each bed and job site must hold an occupied POI ticket in the live manager.
            for (var home : village.homes()) for (var poi : List.of(home.bed(), home.job()))
                check(level.getPoiManager().getInRange(type -> true, poi, 1, PoiManager.Occupancy.IS_OCCUPIED)
                        .anyMatch(record -> record.getPos().equals(poi) && record.getFreeTickets() == 0),
                        "bed/job native POI ticket reserved " + poi);
            // Beds, entrances, lanterns and crops must also survive native block-update rules.
            for (var entry : village.blocks().entrySet()) {
                var block = entry.getValue().getBlock();
                if (!(block instanceof BedBlock) && !(block instanceof DoorBlock)
                        && !(block instanceof net.minecraft.world.level.block.LanternBlock)
                        && !(block instanceof net.minecraft.world.level.block.CropBlock)) continue;
                check(level.getBlockState(entry.getKey()).canSurvive(level, entry.getKey()),
                        "native support " + entry.getKey() + " " + block);
            }
            // Same start formula as the planned check, but this search reads the live world after
            // construction.
            var reachable = routes(level, village, origin.offset(hall.size().getX() / 2, 1, hall.size().getZ() + 12));
            for (var entrance : village.entrances()) check(reachable.contains(entrance), "road reaches cottage entrance " + entrance);
            for (var home : village.homes()) check(reachable.contains(home.spawn()), "cottage interior connects to street " + home.spawn());
            check(reachable.contains(placed.npc()), "organization contact connected to public street");
            check(level.getBlockState(village.meeting()).is(net.minecraft.world.level.block.Blocks.BELL), "working meeting bell");
            // A second placement under the same key must be refused.
            check(ExpansionStructures.placeVillage(level, origin, "fool", key, (l, p) -> true) == null,
                    "saved village identity prevents rebuilding and duplicate population");
            // The layout JSON is written only after every check has passed.
            exportLayout(level, origin, village);
            return checks;
        } finally {
            // Remove fixture entities and saved state, then restore the original blocks.
            for (var entity : level.getEntities(null, BeyonderVillages.bounds(village))) if (key.equals(entity.getPersistentData().getStringOr("lotm_citizen", ""))
                    || key.equals(entity.getPersistentData().getStringOr("lotm_village", ""))
                    || entity.getType() == EntityTypes.IRON_GOLEM) entity.discard();
            // The contact record stores its actor's UUID as a string; the actor is looked up in
            // any dimension and discarded if found.
            var contact = ExpansionState.get(level).contacts.remove(key);
            if (contact != null) {
                var actor = level.getEntityInAnyDimension(java.util.UUID.fromString(contact.actor));
                if (actor != null) actor.discard();
            }
            // Marks both saved states dirty so that the removals are persisted.
            ExpansionState.get(level).setDirty();
            OrganizationStructureState.get(level).branches.remove(key);
            OrganizationStructureState.get(level).setDirty();
            var entries = new ArrayList<>(before.entrySet());
            // Restores blocks from the highest Y down to the lowest.
            entries.sort(Map.Entry.<BlockPos, BlockState>comparingByKey(Comparator.comparingInt(BlockPos::getY)).reversed());
            for (var entry : entries) level.setBlock(entry.getKey(), entry.getValue(), 50);
            // Areas are closed in reverse order of creation, after every block has been restored.
            for (var area : loaded.reversed()) area.close();
        }
    }

    /**
     * Writes every non-air block from origin Y up to the village top as [dx, dy, dz, block id]
     * relative to origin, into lotm-village-layout.json in the working directory; the stone below
     * origin is not exported, and an IOException is rethrown unchecked.
     */
    private static void exportLayout(ServerLevel level, BlockPos origin, BeyonderVillages.Layout village) {
        var root = new JsonObject();
        root.addProperty("kind", "procedural layout schematic; not an in-game screenshot");
        root.addProperty("pathway", "fool");
        var blocks = new JsonArray();
        for (int x = village.min().getX(); x <= village.max().getX(); x++)
            for (int z = village.min().getZ(); z <= village.max().getZ(); z++)
                for (int y = origin.getY(); y <= village.max().getY(); y++) {
                    var state = level.getBlockState(new BlockPos(x, y, z));
                    if (state.isAir()) continue;
                    var row = new JsonArray();
                    row.add(x - origin.getX());
                    row.add(y - origin.getY());
                    row.add(z - origin.getZ());
                    row.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                    blocks.add(row);
                }
        root.add("blocks", blocks);
        try {
            Files.writeString(Path.of("lotm-village-layout.json"), root.toString(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Village layout diagnostic", failure);
        }
    }

    // Walkability checks against the live world.
    private static boolean passable(ServerLevel level, BlockPos p) {
        // No fluid, and either air or any door whatever its open state.
        var state = level.getBlockState(p);
        return state.getFluidState().isEmpty() && (state.isAir() || state.getBlock() instanceof DoorBlock);
    }

    /**
     * A standing cell: the cell and the one above it are passable, and the block below has a
     * non-empty collision shape.
     */
    private static boolean floor(ServerLevel level, BlockPos p) {
        return passable(level, p) && passable(level, p.above())
                && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty();
    }

    /**
     * Live-world overload: block states are read directly from the level.
     */
    private static Set<BlockPos> routes(ServerLevel level, BeyonderVillages.Layout village, BlockPos start) {
        return routes(level, village, start, level::getBlockState);
    }
    /**
     * Breadth-first flood fill of standing cells, reading blocks through the given function so
     * that the same search works on planned or live state.
     */
    private static Set<BlockPos> routes(ServerLevel level, BeyonderVillages.Layout village, BlockPos start,
            java.util.function.Function<BlockPos, BlockState> state) {
        java.util.function.Predicate<BlockPos> pass = p -> {
            var s = state.apply(p);
            return s.getFluidState().isEmpty() && (s.isAir() || s.getBlock() instanceof DoorBlock);
        };
        // Collision shapes still take the level as context even when the state comes from the
        // planned map.
        java.util.function.Predicate<BlockPos> floor = p -> pass.test(p) && pass.test(p.above())
                && !state.apply(p.below()).getCollisionShape(level, p.below()).isEmpty();
        var visited = new HashSet<BlockPos>();
        var queue = new java.util.ArrayDeque<BlockPos>();
        // If the start is not a standing cell, nothing is queued and the result is empty.
        if (floor.test(start)) { visited.add(start); queue.add(start); }
        // Stops expanding once 16,000 cells are visited, capping the cost of the search.
        while (!queue.isEmpty() && visited.size() < 16_000) {
            var p = queue.remove();
            // Each step moves to one of four horizontal neighbours at the same height, one up or
            // one down, so single-block steps are walkable but two-block climbs are not.
            for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL) for (int dy : new int[] {0, 1, -1}) {
                var next = p.relative(d).above(dy);
                // Cells outside the layout bounds are never visited, even if walkable.
                if (BeyonderVillages.bounds(village).contains(next.getX(), next.getY(), next.getZ())
                        && !visited.contains(next) && floor.test(next)) { visited.add(next); queue.add(next); }
            }
        }
        return visited;
    }
}
