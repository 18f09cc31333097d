/*
 * Runs a self-test of cave archive dungeon placement on a real overworld area and returns how many
 * checks it made. It fills a stone box at a fixed remote position, carves cave mouths, then probes
 * ArchiveDungeons site acceptance, rejections, rollback, placement, loot and save encoding; each
 * check counts and throws on failure. The WorldService placement permission and the WorldState
 * touched-chunk set are shared globals that it overrides, and the finally block puts them back
 * along with every block state it changed.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cave fixture checks: site acceptance per rotation, rejection cases, mid-write rollback, and once-only loot.
 */
public final class ArchiveDungeonSmoke {
    /**
     * Counts checks made, including a failing one; run resets it and returns it.
     */
    private static int checks;

    /**
     * The reason is prefixed so the exception message names the failing check.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("archive_dungeon_" + why);
    }

    /**
     * Order-independent fingerprint of a stack list: non-empty stacks as registry-id=count, sorted
     * and comma-joined, so two chests with the same items in different slots compare equal.
     */
    private static String signature(List<ItemStack> items) {
        return items.stream()
                .filter(s -> !s.isEmpty())
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()) + "=" + s.getCount())
                .sorted()
                .collect(Collectors.joining(","));
    }

    public static int run(MinecraftServer server) {
        // Refuses to run unless the JVM has -Dlotm.smoke=true, since it overwrites a large block
        // area.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("dungeon_fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(19848, 280, 19848);
        LinkedHashMap<BlockPos, BlockState> before = new LinkedHashMap<>();
        String key = "fixture:cave_archive";
        WorldState terrain = WorldState.get(level);
        // Copy of the touched chunks taken before any edit, restored in finally.
        HashSet<Long> touched = new HashSet<>(terrain.touchedChunks);
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, origin)) {
            WorldService.setPlacementPermission((l, p) -> true);
            // Fills a 51x51x20 box with stone and records each prior state; flag 18 is
            // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE, so no neighbour updates fire. An existing block
            // entity aborts the run because restore writes back states only. Each chunk is also
            // unmarked as touched so the area counts as untouched.
            for (int x = -25; x <= 25; x++) for (int z = -25; z <= 25; z++) for (int y = -1; y <= 18; y++) {
                BlockPos at = origin.offset(x, y, z);
                if (level.getBlockEntity(at) != null) throw new IllegalStateException("dungeon_fixture_contains_container");
                before.put(at, level.getBlockState(at));
                level.setBlock(at, Blocks.STONE.defaultBlockState(), 18);
                terrain.touchedChunks.remove(ChunkPos.containing(at).pack());
            }
            // Carves a 2x2 mouth at local (12, 1..2, -5..-4) for every rotation, so the site check
            // can succeed in each orientation.
            for (Rotation rotation : Rotation.values()) for (int z = -5; z <= -4; z++) for (int y = 1; y <= 2; y++) {
                level.setBlock(origin.offset(ArchiveDungeons.rotate(new BlockPos(12, y, z), rotation)),
                        Blocks.CAVE_AIR.defaultBlockState(), 18);
            }
            ArchiveDungeons.Blueprint bp = ArchiveDungeons.blueprint("deep");
            for (Rotation rotation : Rotation.values()) check(ArchiveDungeons.naturalSite(level, bp, origin, rotation),
                    "buried_cave_accepts_" + rotation);
            // Plugging one mouth cell must make the site fail; the cave air is put back
            // afterwards.
            BlockPos mouth = origin.offset(12, 1, -4);
            level.setBlock(mouth, Blocks.STONE.defaultBlockState(), 18);
            check(!ArchiveDungeons.naturalSite(level, bp, origin), "sealed_rock_has_no_cave_entrance");
            level.setBlock(mouth, Blocks.CAVE_AIR.defaultBlockState(), 18);

            // Opening a column from y7 to y18 above (12, 12) exposes the roof; it is refilled
            // before the next case.
            for (int y = 7; y <= 18; y++) level.setBlock(origin.offset(12, y, 12), Blocks.AIR.defaultBlockState(), 18);
            check(!ArchiveDungeons.naturalSite(level, bp, origin), "exposed_roof_rejected");
            for (int y = 7; y <= 18; y++) level.setBlock(origin.offset(12, y, 12), Blocks.STONE.defaultBlockState(), 18);
            // Water inside the footprint counts as an aquifer and must reject the site.
            BlockPos hazard = origin.offset(12, 1, 12);
            level.setBlock(hazard, Blocks.WATER.defaultBlockState(), 18);
            check(!ArchiveDungeons.naturalSite(level, bp, origin), "aquifer_rejected");
            level.setBlock(hazard, Blocks.STONE.defaultBlockState(), 18);

            // A touched chunk at the footprint's far edge (24, 1, 12) is enough to reject.
            long farChunk = ChunkPos.containing(origin.offset(24, 1, 12)).pack();
            terrain.touchedChunks.add(farChunk);
            check(!ArchiveDungeons.naturalSite(level, bp, origin), "touched_far_chunk_rejected");
            terrain.touchedChunks.remove(farChunk);

            BlockPos denied = origin.offset(24, 1, 12);
            // Denying a single far position must fail the site, so permission is checked across
            // the whole footprint.
            WorldService.setPlacementPermission((l, p) -> !p.equals(denied));
            check(!ArchiveDungeons.naturalSite(level, bp, origin), "whole_footprint_permission");
            WorldService.setPlacementPermission((l, p) -> true);
            // A chest holding 3 diamonds in slot 4 sits where the dungeon would build; placement
            // must fail and leave the stack untouched. The block entity is removed before the
            // stone goes back.
            level.setBlock(hazard, Blocks.CHEST.defaultBlockState(), 18);
            ChestBlockEntity existing = (ChestBlockEntity) level.getBlockEntity(hazard);
            existing.setItem(4, new ItemStack(Items.DIAMOND, 3));
            check(!ArchiveDungeons.placeNatural(level, "deep", origin, key, false, Rotation.NONE), "existing_container_not_replaced");
            check(existing.getItem(4).getCount() == 3, "existing_inventory_preserved");
            level.removeBlockEntity(hazard);
            level.setBlock(hazard, Blocks.STONE.defaultBlockState(), 18);

            // Each blueprint cell's current state, keyed by its unrotated world position, for
            // comparison after the failed placement.
            LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
            for (ArchiveDungeons.Cell c : bp.cells()) original.put(origin.offset(c.at()), level.getBlockState(origin.offset(c.at())));
            // Also record the entrance area just outside the blueprint so rollback is checked there too.
            for (int x = 10; x <= 14; x++) for (int z = -3; z < 0; z++) for (int y = 0; y <= 4; y++) {
                BlockPos at = origin.offset(x, y, z);
                original.put(at, level.getBlockState(at));
            }
            // Allow the first writes, then deny partway through placement.
            AtomicInteger permissionCalls = new AtomicInteger();
            // Grants the first original.size() + 20 permission queries and denies the rest; place
            // must then return false, restore every recorded state and store no site receipt under
            // the key.
            WorldService.setPlacementPermission((l, p) -> permissionCalls.incrementAndGet() <= original.size() + 20);
            check(!ArchiveDungeons.place(level, "deep", origin, key, false), "mid_write_denial_rolls_back");
            WorldService.setPlacementPermission((l, p) -> true);
            for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) check(level.getBlockState(entry.getKey()).equals(entry.getValue()),
                    "rollback_restores_full_footprint");
            check(!ArchiveDungeons.State.get(level).sites.containsKey(key), "rollback_no_receipt");

            // The real placement; its stored Site supplies the path and rank used in the formula
            // book count.
            check(ArchiveDungeons.placeNatural(level, "deep", origin, key, false, Rotation.NONE), "native_cave_places");
            ArchiveDungeons.Site site = ArchiveDungeons.State.get(level).sites.get(key);
            HashSet<String> signatures = new HashSet<>();
            int formulaCount = 0;
            // Each chest must be a real ChestBlockEntity with at least 4 non-empty stacks; it is
            // emptied afterwards to simulate looting.
            for (BlockPos at : bp.chests()) {
                check(level.getBlockEntity(origin.offset(at)) instanceof ChestBlockEntity, "physical_cache");
                ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(origin.offset(at));
                ArrayList<ItemStack> inventory = new ArrayList<>();
                for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                    ItemStack item = chest.getItem(slot);
                    inventory.add(item);
                    // Count formula books for the site's own path and rank.
                    if (item.is(LotmMod.item(Catalog.INSTANCE.recipe("potion_" + site.path() + "_" + site.rank()).bookItemId()))) {
                        formulaCount += item.getCount();
                    }
                }
                signatures.add(signature(inventory));
                check(inventory.stream().filter(s -> !s.isEmpty()).count() >= 4, "meaningful_cache_contents");
                chest.clearContent();
            }
            // Needs three distinct chest signatures and exactly one formula book across all
            // chests.
            check(signatures.size() == 3 && formulaCount == 1, "complementary_nonduplicate_treasure");
            // Placing again under the same key must return false and leave the emptied chests
            // empty.
            check(!ArchiveDungeons.place(level, "deep", origin, key, false), "looted_site_never_refills");
            for (BlockPos at : bp.chests()) check(((ChestBlockEntity) level.getBlockEntity(origin.offset(at))).isEmpty(),
                    "empty_cache_remains_empty");
            // Encodes the saved state to JSON and parses it back; the site receipt must compare
            // equal.
            JsonElement encoded = ArchiveDungeons.State.TYPE.codec().encodeStart(JsonOps.INSTANCE,
                    ArchiveDungeons.State.get(level)).getOrThrow();
            ArchiveDungeons.State decoded = ArchiveDungeons.State.TYPE.codec().parse(JsonOps.INSTANCE, encoded).getOrThrow();
            check(decoded.sites.get(key).equals(site), "site_receipt_survives_save_roundtrip");

            // The corridor from the cave mouth into the room is open and two blocks tall.
            for (int z = -5; z <= 6; z++) check(level.getBlockState(origin.offset(12, 1, z)).isAir()
                    && level.getBlockState(origin.offset(12, 2, z)).isAir(), "walkable_cave_connection");
            // Candles, soul lanterns and amethyst clusters from the blueprint must be able to
            // survive where they were placed.
            for (ArchiveDungeons.Cell cell : bp.cells()) if (cell.state().is(Blocks.CANDLE) || cell.state().is(Blocks.SOUL_LANTERN)
                    || cell.state().is(Blocks.AMETHYST_CLUSTER)) {
                check(level.getBlockState(origin.offset(cell.at())).canSurvive(level, origin.offset(cell.at())),
                        "decor_has_native_support");
            }

            // For each blueprint id, flood-fills blueprint-local cells with air at y1 and y2 (a
            // missing cell above counts as stone) from (12, 1, 0) through four-way neighbours;
            // every chest and guard position must be reached. Calling visited.add inside the
            // condition stops a cell from being expanded twice.
            for (String id : ArchiveDungeons.IDS) {
                ArchiveDungeons.Blueprint variant = ArchiveDungeons.blueprint(id);
                HashMap<BlockPos, BlockState> states = new HashMap<>();
                variant.cells().forEach(c -> states.put(c.at(), c.state()));
                HashSet<BlockPos> walkable = new HashSet<>();
                for (ArchiveDungeons.Cell c : variant.cells()) if (c.at().getY() == 1 && c.state().isAir()
                        && states.getOrDefault(c.at().above(), Blocks.STONE.defaultBlockState()).isAir()) walkable.add(c.at());
                HashSet<BlockPos> visited = new HashSet<>();
                ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                queue.add(new BlockPos(12, 1, 0));
                while (!queue.isEmpty()) {
                    BlockPos at = queue.removeFirst();
                    if (walkable.contains(at) && visited.add(at)) {
                        queue.add(at.north()); queue.add(at.south()); queue.add(at.east()); queue.add(at.west());
                    }
                }
                check(visited.containsAll(variant.chests()) && visited.containsAll(variant.guards()), "all_rooms_reachable_" + id);
            }
            HashSet<String> seen = new HashSet<>();
            // Seeds 0 to 23 times roles 0 to 2 give 72 caches for path fool at rank 8; each must
            // be reproducible, a seed's three roles must differ, and more than 50 distinct
            // signatures must appear overall.
            for (long seed = 0L; seed < 24L; seed++) {
                HashSet<String> roles = new HashSet<>();
                for (int role = 0; role < 3; role++) {
                    String loot = signature(ArchiveDungeons.cacheLoot("fool", 8, seed, role));
                    roles.add(loot);
                    seen.add(loot);
                    check(loot.equals(signature(ArchiveDungeons.cacheLoot("fool", 8, seed, role))), "loot_seed_reproducible");
                }
                check(roles.size() == 3, "every_seed_distinct_roles");
            }
            check(seen.size() > 50, "loot_varies_across_sites");
            return checks;
        } finally {
            // Runs even on failure: permission goes back to allow-all, touched chunks to the
            // snapshot, and the fixture key's receipt is removed with the state marked dirty for
            // saving.
            WorldService.setPlacementPermission((l, p) -> true);
            terrain.touchedChunks.clear();
            terrain.touchedChunks.addAll(touched);
            ArchiveDungeons.State.get(level).sites.remove(key);
            ArchiveDungeons.State.get(level).setDirty();
            ArrayList<BlockPos> positions = new ArrayList<>(before.keySet());
            // Blocks are rewritten highest Y first, each after removing any block entity left at
            // that position.
            positions.sort(Comparator.<BlockPos>comparingInt(p -> p.getY()).reversed());
            for (BlockPos at : positions) {
                level.removeBlockEntity(at);
                level.setBlock(at, before.get(at), 18);
            }
        }
    }

    private ArchiveDungeonSmoke() {}
}
