/*
 * Runs a server-side habitat check over every catalogued creature, allowed only when the
 * `lotm.smoke` system property is true. For the Overworld and then the Nether, it saves the biomes
 * of the 3x3 chunks around a fixed origin and the block states of a 15x15x13 cube. For each
 * species of that dimension, it forces the biome, clock and terrain, then asserts that
 * `ExpansionCreatures.eligible` accepts the valid case. It also asserts that a wrong biome, a
 * blocking plank, an inactive time and the other dimension are rejected, then spawns the creature
 * and checks it. Blocks, biomes, the fake player and the world clock are restored in `finally`
 * blocks. A JSON report is written only when all checks pass.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.powers.SmokeLoadedArea;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class ExpansionHabitatSmoke {
    /**
     * A static counter reset at the start of each run; each `require` call adds one before it can
     * throw.
     */
    private static int checks;

    private static void require(boolean result, String message) {
        checks++;
        if (!result) throw new IllegalStateException("Creature habitats: " + message);
    }

    public static int run(MinecraftServer server) throws Exception {
        // `Boolean.getBoolean` reads a JVM system property, so the fixture refuses to run unless
        // the property is set to "true".
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        checks = 0;
        var clock = server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        // Saved so the outer `finally` can restore world time even when a check fails.
        long originalTime = server.clockManager().getInstance(clock).totalTicks();
        var evidence = new ArrayList<Map<String, Object>>();
        try {
            for (var dimension : List.of(Level.OVERWORLD, Level.NETHER)) {
                ServerLevel level = server.getLevel(dimension);
                require(level != null, "dimension available: " + dimension.identifier());
                BlockPos origin = new BlockPos(24584, dimension == Level.NETHER ? 100 : 250, 24584);
                var restoredBlocks = new LinkedHashMap<BlockPos, BlockState>();
                var restoredBiomes = new LinkedHashMap<LevelChunk, LevelChunkSection[]>();
                var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmHabitat094"));
                player.setGameMode(GameType.SURVIVAL);
                player.connection.markClientLoaded();
                // The player is placed 40 blocks along x from the origin, outside the 15-block
                // cube the fixture rewrites.
                player.snapTo(origin.getX() + 40, origin.getY(), origin.getZ(), 0f, 0f);
                try (var loaded = new SmokeLoadedArea(level, origin)) {
                    // Copies the sections of the origin chunk and its eight neighbours; the
                    // `finally` block reads biomes back from these copies.
                    for (int x=-1; x<=1; x++) for (int z=-1; z<=1; z++) {
                        var chunk = level.getChunkAt(origin.offset(x*16, 0, z*16));
                        restoredBiomes.put(chunk, Arrays.stream(chunk.getSections()).map(LevelChunkSection::copy).toArray(LevelChunkSection[]::new));
                    }
                    // Covers 15*15*13 = 2925 positions. Restoring uses only `setBlock` with the
                    // saved state, so a block entity's data would be lost; the fixture therefore
                    // refuses any position that has one.
                    for (int x=-7; x<=7; x++) for (int z=-7; z<=7; z++) for (int y=-6; y<=6; y++) {
                        BlockPos pos = origin.offset(x, y, z);
                        require(level.getBlockEntity(pos)==null, "fixture avoids block entity at " + pos);
                        restoredBlocks.put(pos, level.getBlockState(pos));
                    }
                    level.addNewPlayer(player);
                    for (var species : ExpansionCreatureCatalog.INSTANCE.species()) {
                        // Compares against the dimension's identifier string, so a species whose
                        // `dimension` is neither of the two levels is never exercised.
                        if (!species.dimension().equals(dimension.identifier().toString())) continue;
                        var biomeRegistry = level.registryAccess().lookupOrThrow(Registries.BIOME);
                        // Every advertised biome must exist in the registry, but only the first
                        // one is used to build the habitat.
                        for (String habitat : species.biomes()) {
                            require(biomeRegistry.get(ResourceKey.create(Registries.BIOME, Identifier.parse(habitat))).isPresent(),
                                    "advertised biome is registered: " + species.id() + " / " + habitat);
                        }
                        Holder<Biome> habitat = biomeRegistry.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(species.biomes().getFirst())));
                        for (LevelChunk chunk : restoredBiomes.keySet()) chunk.fillBiomesFromNoise((x, y, z) -> habitat);
                        // Sets the clock to the start of the first activity window so `active`
                        // holds during the positive check.
                        server.clockManager().setTotalTicks(clock, species.activity().getFirst().getFirst());
                        for (BlockPos pos : restoredBlocks.keySet()) {
                            int dy = pos.getY() - origin.getY();
                            // Water species fill the whole cube with water. Other species get
                            // stone, or netherrack in the Nether, below the origin and air at and
                            // above it. Flag 2 updates clients without neighbour updates.
                            level.setBlock(pos, (species.water() ? Blocks.WATER : dy < 0 ? (dimension == Level.NETHER ? Blocks.NETHERRACK : Blocks.STONE) : Blocks.AIR).defaultBlockState(), 2);
                        }
                        if (species.id().equals("fauna_demoness_9")) level.setBlock(origin.offset(4,-1,0), Blocks.WATER.defaultBlockState(), 2);
                        require(ExpansionCreatures.eligible(level, origin, species), "actual valid habitat geometry accepted: " + species.id());
                        Holder<Biome> wrong = biomeRegistry.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:the_void")));
                        for (LevelChunk chunk : restoredBiomes.keySet()) chunk.fillBiomesFromNoise((x, y, z) -> wrong);
                        require(!ExpansionCreatures.eligible(level, origin, species), "wrong biome rejected: " + species.id());
                        for (LevelChunk chunk : restoredBiomes.keySet()) chunk.fillBiomesFromNoise((x, y, z) -> habitat);
                        // Water species have the origin itself replaced; land species have the
                        // block under it replaced. The previous state is put back right after the
                        // check.
                        BlockPos blocked = species.water() ? origin : origin.below();
                        BlockState prior = level.getBlockState(blocked);
                        level.setBlock(blocked, Blocks.OAK_PLANKS.defaultBlockState(), 2);
                        require(!ExpansionCreatures.eligible(level, origin, species), "broken water volume or artificial footing rejected: " + species.id());
                        level.setBlock(blocked, prior, 2);
                        int inactive = -1;
                        // Scans a full day for the first inactive tick. A species active all day
                        // leaves `inactive` at -1, skips this check, and is reported with
                        // `inactiveTimeChecked` false.
                        for (int tick=0; tick<24000; tick++) if (!species.active(tick)) { inactive=tick; break; }
                        if (inactive >= 0) {
                            server.clockManager().setTotalTicks(clock, inactive);
                            require(!ExpansionCreatures.eligible(level, origin, species), "inactive world-clock time rejected: " + species.id());
                            server.clockManager().setTotalTicks(clock, species.activity().getFirst().getFirst());
                        }
                        // Uses the same origin in the other level, so only the dimension differs.
                        require(!ExpansionCreatures.eligible(server.getLevel(dimension == Level.NETHER ? Level.OVERWORLD : Level.NETHER), origin, species),
                                "wrong dimension rejected before terrain queries: " + species.id());
                        // Water species spawn higher: depth 8 gives 8/2+1 = 5 blocks up, and depth
                        // 0 or 2 gives the minimum of 2.
                        BlockPos ground = species.water() ? origin.above(Math.max(2, species.waterDepth()/2+1)) : origin;
                        loaded.ensureVisible();
                        require(ExpansionCreatures.spawn(level, ground, player, species.id(), null, ""), "production natural spawn with actual safety/population checks: " + species.id());
                        Mob actual = null;
                        // Matches by catalog identity and by squared distance under 4, meaning
                        // within 2 blocks of the origin's column centre.
                        for (Entity entity : level.getAllEntities()) if (entity instanceof Mob mob && ExpansionCreatures.species(mob)==species && mob.distanceToSqr(origin.getX()+.5, origin.getY(), origin.getZ()+.5)<4) { actual=mob; break; }
                        // The null test comes first, so `getPersistentData` is only reached for a
                        // found mob.
                        require(actual != null && actual.getPersistentData().getBooleanOr("lotm_source_actor", false) && !actual.getPersistentData().getBooleanOr("lotm_drop_contract", false),
                                "spawned entity is a wild physical ingredient source: " + species.id());
                        actual.discard();
                        // `Map.of` rejects null values; every value here is non-null.
                        evidence.add(Map.of("species", species.id(), "dimension", species.dimension(), "biome", species.biomes().getFirst(), "eligiblePositive", true,
                                "wrongBiomeRejected", true, "invalidMediumRejected", true, "inactiveTimeChecked", inactive >= 0, "naturalSpawnAccepted", true));
                    }
                } finally {
                    level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                    for (var entry : restoredBlocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 2);
                    // Passes biome quart coordinates into the saved sections. `floorDiv(y, 4) -
                    // minSection` picks the section index, clamped to the array, and `& 3` picks
                    // the cell inside it. For example, with minY -64, quart y 10 gives section 2
                    // and index 6.
                    for (var entry : restoredBiomes.entrySet()) {
                        LevelChunkSection[] original = entry.getValue();
                        int minSection = Math.floorDiv(level.getMinY(), 16);
                        entry.getKey().fillBiomesFromNoise((x, y, z) -> original[Math.max(0, Math.min(original.length - 1, Math.floorDiv(y, 4) - minSection))].getNoiseBiome(x & 3, y & 3, z & 3));
                    }
                }
            }
            // One row is added per species run, so this holds only if all 72 species belong to the
            // Overworld or the Nether and each passed.
            require(evidence.size() == 72, "all 72 creature definitions covered");
            // Resolved against the process working directory.
            Path output = Path.of("../../build-reports/094/creature-habitats.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "passed", true, "species", 72, "checks", checks,
                    "fixture", "Native production methods with controlled biome, time, floor and water; not natural-play encounter rates", "rows", evidence)) + "\n");
            return checks;
        } finally {
            // Runs after the per-dimension cleanup, putting world time back to its value before
            // the run.
            server.clockManager().setTotalTicks(clock, originalTime);
        }
    }

    private ExpansionHabitatSmoke() {}
}
