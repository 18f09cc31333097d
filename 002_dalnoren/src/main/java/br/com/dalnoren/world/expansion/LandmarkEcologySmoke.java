/*
 * Runs an end-to-end check of landmark ecology on the overworld of an isolated smoke server and
 * returns how many conditions it verified. It finds a plains column, clears a small stone-floored
 * pad there and registers a landmark branch positioned relative to that pad. With that in place it
 * checks landmark influence and quiet zones, bonus constants, creature spawning limits, and
 * natural source placement, harvest and regrowth. Every world mutation is recorded or snapshotted
 * first so the finally block can put back blocks, branches, source sites, anchors, entities and
 * the placement-permission hook, even when a check throws.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class LandmarkEcologySmoke {
    /**
     * Counter shared by require and run; it is reset at the start of each run, so only the latest
     * run's total is returned.
     */
    private static int checks;

    /**
     * The counter is incremented before the test, so a failing condition is counted too; the
     * thrown message carries the description of the first failed check.
     */
    private static void require(boolean ok, String message) { checks++; if (!ok) throw new IllegalStateException("Landmark ecology: " + message); }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads the JVM system property, so the run refuses to mutate a world
        // unless the server was started with lotm.smoke=true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke server required");
        checks = 0;
        ServerLevel level = server.overworld();
        WorldState world = WorldState.get(level);
        OrganizationStructureState structures = OrganizationStructureState.get(level);
        MonumentalStructureCatalog.Definition definition = MonumentalStructureCatalog.definitions().stream()
                .filter(d -> d.pathway() != null && !d.pathway().isBlank()).findFirst().orElseThrow();
        String key = "landmark08:" + definition.id() + ":fixture:ecology093";
        // Snapshot of any existing branch under the fixture key; finally puts it back, or removes
        // the key if there was none.
        OrganizationStructureState.Branch originalBranch = structures.branches.get(key);
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        // Copy of the source-site list; finally replaces the live list with it, which also
        // discards the 96 cap fixtures added near the end.
        ArrayList<WorldState.Site> originalSources = new ArrayList<>(world.sourceSites);
        ArrayList<Entity> actors = new ArrayList<>();
        HashSet<String> sourceAnchors = new HashSet<>();
        // Random UUID on each run so the fake player never matches an existing profile.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmLandmarkEcology"));
        player.setGameMode(GameType.SURVIVAL); player.connection.markClientLoaded();

        // Searches up to 2048 blocks around (8192, 96, 8192), sampling every 32 blocks
        // horizontally and every 64 vertically; null means no plains biome was found.
        Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(holder -> holder.unwrapKey()
                .map(k -> k.identifier().toString().equals("minecraft:plains")).orElse(false), new BlockPos(8192, 96, 8192), 2048, 32, 64);
        require(found != null, "native world supplies a plains biome for isolated habitat checks");
        // The specimen sits at y 285 at the found column, and the biome is checked again there
        // because the biome found by the search need not be the biome at that height.
        BlockPos origin = new BlockPos(found.getFirst().getX(), 285, found.getFirst().getZ());
        level.getChunk(origin);
        String nativeBiome = level.getBiome(origin).unwrapKey().map(k -> k.identifier().toString()).orElse("");
        require(nativeBiome.equals("minecraft:plains"), "native biome at specimen elevation is plains");
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, origin)) {
            // Prepares a 5x5 pad that is 6 blocks high (150 positions): a stone floor at y-1 and
            // air above. Each original state is recorded before it is overwritten. Positions
            // holding a block entity are rejected because only the block state is restored later.
            // Flag 2 sends the change to clients without neighbour updates.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -1; y <= 4; y++) {
                BlockPos pos = origin.offset(x, y, z);
                level.getChunk(pos);
                require(level.getBlockEntity(pos) == null, "fixture preserves existing block entities");
                restored.put(pos, level.getBlockState(pos));
                level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            // Forty blocks west of the pad, which the later quiet check treats as inside the
            // landmark; the player waits here so it is not right on top of the spawn point.
            BlockPos standing = origin.west(40);
            level.getChunk(standing);
            player.snapTo(standing.getX() + 0.5, standing.getY(), standing.getZ() + 0.5, 90.0F, 0.0F);
            level.addNewPlayer(player);
            JsonObject crop = definition.crop();
            int margin = crop.get("margin_xz").getAsInt();
            // Offsets of the source footprint inside the cropped template. Example: margin 8,
            // source_max_x 40, x 0 gives maxOffsetX 49, so for origin x 1000 the site origin x is
            // 1000 - 32 - 49 = 919.
            int maxOffsetX = margin + crop.get("source_max_x").getAsInt() - crop.get("x").getAsInt() + 1;
            int minOffsetZ = margin + crop.get("source_min_z").getAsInt() - crop.get("z").getAsInt();
            // Place the landmark so that origin lies 32 blocks east of its source footprint.
            BlockPos siteOrigin = new BlockPos(origin.getX() - 32 - maxOffsetX, origin.getY() - 16, origin.getZ() - minOffsetZ - 8);
            // The branch is written three times. The first has a pending marker as its last field,
            // the second has a replaced hash, and the third has the definition's hash and the key
            // itself. Only the third must make near() return the landmark.
            OrganizationStructureState.Branch pending = new OrganizationStructureState.Branch(definition.pathway(), siteOrigin.getX(),
                    siteOrigin.getY(), siteOrigin.getZ(), definition.sha256(), "pending:0");
            structures.branches.put(key, pending);
            require(LandmarkEcology.near(level, origin).isEmpty(), "pending city does not grant bonus");
            structures.branches.put(key, new OrganizationStructureState.Branch(definition.pathway(), siteOrigin.getX(),
                    siteOrigin.getY(), siteOrigin.getZ(), "0".repeat(64), key));
            require(LandmarkEcology.near(level, origin).isEmpty(), "changed or corrupt template hash does not grant bonus");
            structures.branches.put(key, new OrganizationStructureState.Branch(definition.pathway(), siteOrigin.getX(),
                    siteOrigin.getY(), siteOrigin.getZ(), definition.sha256(), key));
            MonumentalStructures.CompletedLandmark site = LandmarkEcology.near(level, origin).orElseThrow();
            require(site.key().equals(key), "exact completed branch enables influence without template loading");
            // The origin is 32 blocks east of the footprint and must fall outside the quiet zone;
            // west(24) is 8 blocks outside the walls and west(40) is 8 blocks inside, and both
            // must be quiet.
            require(!LandmarkEcology.quiet(level, origin), "32 blocks outside source footprint is an encounter perimeter");
            require(LandmarkEcology.quiet(level, origin.west(24)), "eight blocks outside walls is a quiet entrance");
            require(LandmarkEcology.quiet(level, origin.west(40)), "interior remains quiet regardless of sky height");
            // 160 blocks farther east, near() must find nothing, so influence has a finite range.
            require(LandmarkEcology.near(level, origin.east(160)).isEmpty(), "160-block influence does not extend indefinitely");
            MonumentalStructures.CompletedLandmark synthetic = new MonumentalStructures.CompletedLandmark(
                    "test", "test", "", BlockPos.ZERO, new AABB(0, 0, 0, 100, 100, 100));
            // Relative to the box corner at (100, 100), (108, 108) is about 11.3 blocks away
            // horizontally and must be quiet; (112, 112) is about 17.0 away and must not be. The y
            // of 300 shows height is ignored.
            require(LandmarkEcology.quiet(synthetic, new BlockPos(108, 300, 108)), "corner exclusion uses horizontal Euclidean distance");
            require(!LandmarkEcology.quiet(synthetic, new BlockPos(112, 0, 112)), "diagonal outside radius is not a rectangular overreach");
            // Fixed bonus values: roll 0.75 to 1.0, cooldown 2 to 1 epochs, creature attempts 24
            // to 36, source attempts 24 to 48, with a target of 2 source successes.
            require(LandmarkEcology.chance(false) == 0.75D && LandmarkEcology.chance(true) == 1.0D, "opportunity roll improves from 75 to 100 percent");
            require(LandmarkEcology.cooldownEpochs(false) == 2 && LandmarkEcology.cooldownEpochs(true) == 1, "successful-spawn delay improves from 40 to 20 active seconds");
            require(LandmarkEcology.creatureAttempts(false) == 24 && LandmarkEcology.creatureAttempts(true) == 36, "bounded creature position budgets");
            require(LandmarkEcology.sourceAttempts(false) == 24 && LandmarkEcology.sourceAttempts(true) == 48
                    && LandmarkEcology.sourceTarget(true) == 2, "bounded extra source attempts and successes");
            // Checked for every catalog source. Creature weight is only checked for sources that
            // are not nodes.
            for (ExpansionWorldCatalog.Source source : ExpansionWorldCatalog.INSTANCE.sources()) {
                require(LandmarkEcology.ingredientWeight(source.pathwayId(), source.ingredientId()) == 3.0,
                        "own-path source receives triple weight: " + source.id());
                require(LandmarkEcology.ingredientWeight("", source.ingredientId()) == 1.0,
                        "neutral cities keep all source weights unchanged: " + source.id());
                if (!source.node()) require(LandmarkEcology.creatureWeight(source.pathwayId(), source.speciesId()) == 3.0,
                        "own-path species receives triple weight: " + source.speciesId());
            }
            ExpansionCreatureCatalog.Species species = ExpansionCreatureCatalog.INSTANCE.species("fauna_justiciar_5");
            require(species != null && species.active(level.getOverworldClockTime()), "all-day plains encounter retains its native schedule");
            require(ExpansionCreatures.eligible(level, origin, species), "supported natural 3x3 ground and actual biome accepted");
            require(WorldService.spawnSafe(level, origin, player), "perimeter respects ordinary player-distance and permission checks");
            // A stone block directly above the origin must stop the spawn. It is removed right
            // after, so later spawns see open air again.
            level.setBlock(origin.above(), Blocks.STONE.defaultBlockState(), 2);
            require(!ExpansionCreatures.spawn(level, origin, player, species.id(), null, ""), "bonus cannot spawn a specimen through a wall");
            level.setBlock(origin.above(), Blocks.AIR.defaultBlockState(), 2);
            // The permission hook is forced to deny every placement so the spawn must fail. It is
            // reset to allow-all here, and again in finally in case a check throws first.
            WorldService.setPlacementPermission((l, p) -> false);
            require(!ExpansionCreatures.spawn(level, origin, player, species.id(), null, ""), "bonus cannot bypass claim protection");
            WorldService.setPlacementPermission((l, p) -> true);
            require(!WorldService.spawnSafe(level, origin.west(24), player), "all existing natural and expedition fauna honor city quiet area");
            require(ExpansionCreatures.spawn(level, origin, player, species.id(), null, ""), "real registered native creature spawns outside completed-city perimeter");
            loaded.ensureVisible();
            // Only entities of this species standing exactly at the origin count, so the test
            // needs one physical specimen and not just a successful return value.
            for (Entity entity : level.getAllEntities()) {
                if (ExpansionCreatures.species(entity) == species && entity.blockPosition().equals(origin)) actors.add(entity);
            }
            require(actors.size() == 1, "one actual physical specimen, not a catalog-only success");
            Entity spawned = actors.getFirst();
            require(spawned.getPersistentData().getBooleanOr("lotm_source_actor", false)
                    && !spawned.getPersistentData().getBooleanOr("lotm_drop_contract", false), "bonus specimen is wild and requires no quest/reservation");

            // Adds seven more specimens, one block apart in x, five blocks up and four and a half
            // blocks south. With the spawned one that makes eight, which must exhaust the regional
            // population room.
            for (int i = 1; i < 8; i++) {
                Mob actor = (Mob) ExpansionCreatureContent.SPECIES.get(species.id()).get().create(level, EntitySpawnReason.EVENT);
                require(actor != null, "cap fixture factory");
                actor.snapTo(origin.getX() + 0.5 + i, origin.getY() + 5, origin.getZ() + 4.5, 0.0F, 0.0F);
                ExpansionCreatures.configure(actor, level, origin, null, "");
                require(level.addFreshEntity(actor), "native entity counts toward population cap");
                actors.add(actor);
            }
            loaded.ensureVisible();
            require(!WorldService.populationRoom(level, origin), "eight live native specimens fill unchanged regional capacity");
            require(!ExpansionCreatures.spawn(level, origin, player, species.id(), null, ""), "bonus cannot exceed live regional population limit");
            // Discarded and cleared here so finally finds nothing left to discard from this phase.
            for (Entity actor : actors) actor.discard();
            actors.clear();

            // Picks the first expansion-node source whose biome list includes the pad's native
            // biome and whose dimension is the overworld; orElseThrow stops the run if none
            // exists.
            ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.sources().stream()
                    .filter(s -> s.expansionNode() && s.biomes().contains(nativeBiome) && s.dimension().equals("minecraft:overworld"))
                    .findFirst().orElseThrow();
            require(ExpansionWorld.placeNatural(level, origin, source, world), "physical natural ingredient placed in valid landmark habitat");
            // An age equal to renewalTicks means the placed source starts fully mature.
            require(level.getBlockEntity(origin) instanceof ExpansionSourceEntity node && node.age() == source.renewalTicks(),
                    "source is a real mature harvestable block entity");
            // The anchor id is kept so finally can remove it from ExpansionState, which
            // placeNatural does not undo on its own.
            sourceAnchors.add(((ExpansionSourceEntity) level.getBlockEntity(origin)).sourceId().toString());
            ExpansionSourceEntity liveSource = (ExpansionSourceEntity) level.getBlockEntity(origin);
            player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() - 2, 0.0F, 0.0F);
            // Tool chosen by source kind: shears for plants, an iron pickaxe for minerals, a brush
            // for anything else.
            Item tool = source.kind().equals("plant") ? Items.SHEARS : source.kind().equals("mineral") ? Items.IRON_PICKAXE : Items.BRUSH;
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
            // Harvesting must reset age to 0 and start cycle 1.
            liveSource.begin(player, InteractionHand.MAIN_HAND);
            require(liveSource.age() == 0 && liveSource.cycle() == 1L, "native habitat source is depleted by physical harvest");
            // Twenty ticks with the only nearby player in creative must leave age at 0; a single
            // tick after switching back to survival must raise it to 1.
            player.setGameMode(GameType.CREATIVE);
            for (int tick = 0; tick < 20; tick++) ExpansionSourceEntity.tick(level, origin, liveSource.getBlockState(), liveSource);
            require(liveSource.age() == 0, "creative observer does not advance actual source regeneration");
            player.setGameMode(GameType.SURVIVAL);
            ExpansionSourceEntity.tick(level, origin, liveSource.getBlockState(), liveSource);
            require(liveSource.age() == 1, "survival presence advances actual source in its native habitat");
            // The player is moved back to the standing point before the spacing check at
            // origin.east(), so only same-ingredient spacing decides that placement.
            player.snapTo(standing.getX() + 0.5, standing.getY(), standing.getZ() + 0.5, 90.0F, 0.0F);
            require(!ExpansionWorld.placeNatural(level, origin.east(), source, world), "same-ingredient minimum spacing is unchanged");
            // Clears the placed source block and its site record. It then adds 96 fixture sites 10
            // blocks below the origin, so the next placement must fail on the regional cap and not
            // on spacing.
            level.setBlock(origin, Blocks.AIR.defaultBlockState(), 2);
            world.sourceSites.removeIf(s -> s.x == origin.getX() && s.y == origin.getY() && s.z == origin.getZ());
            WorldRules.region(origin.getX(), origin.getZ());
            for (int i = 0; i < 96; i++) world.sourceSites.add(new WorldState.Site("fixture_cap_" + i, origin.getX(), origin.getY() - 10, origin.getZ()));
            require(!ExpansionWorld.placeNatural(level, origin, source, world), "landmark bonus cannot exceed source regional cap");
            // The diagnostic must mention the 36 creature positions returned by
            // creatureAttempts(true).
            require(LandmarkEcology.describe(level, origin).stream().anyMatch(line -> line.contains("36 posições")),
                    "player diagnostic explains concrete bonus rather than promising a guaranteed spawn");
            return checks;
        } finally {
            // Cleanup order: permission hook, entities, player, branch, source sites, anchors,
            // then the recorded blocks in insertion order.
            WorldService.setPlacementPermission((l, p) -> true);
            for (Entity actor : actors) actor.discard();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            if (originalBranch == null) structures.branches.remove(key); else structures.branches.put(key, originalBranch);
            structures.setDirty();
            world.sourceSites.clear(); world.sourceSites.addAll(originalSources); world.setDirty();
            for (String anchor : sourceAnchors) ExpansionState.get(level).anchors.remove(anchor);
            ExpansionState.get(level).setDirty();
            for (var entry : restored.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 2);
        }
    }

    /**
     * Only static members, so instances are never needed.
     */
    private LandmarkEcologySmoke() {}
}
