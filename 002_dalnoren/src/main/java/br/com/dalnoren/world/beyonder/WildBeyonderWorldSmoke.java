/*
 * Smoke test that runs on a live server and checks wild Beyonder NPC spawning, relations, death
 * drops and saved spawn cadence against real engine objects. run builds a stone-floored fixture in
 * the overworld, forces plains biomes, adds two fake players, then walks through eligibility
 * rules, population caps, trade and hostility, retaliation, drops and a codec round trip. Each
 * assertion goes through require, which counts it and throws on the first failure. capture is on
 * the NeoForge bus only while run executes and records the drops of the entity held in observed. A
 * finally block resets game rules, difficulty, the chunk flag, blocks and biomes, and removes the
 * players and every spawned entity.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class WildBeyonderWorldSmoke {
    /**
     * Number of require calls in the current run. run resets it to zero and returns it after the
     * last check.
     */
    private static int checks;
    /**
     * Entity whose death capture records. It is set just before the lethal hit and cleared in the
     * finally block.
     */
    private static WildBeyonderEntity observed;
    /**
     * Snapshot of the observed entity's drops. Null means no matching drops event has been seen
     * since it was last cleared.
     */
    private static List<ItemEntity> observedDrops;

    /**
     * LOWEST priority runs this after listeners at higher priorities, so the copy reflects the
     * drop list after they have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(LivingDropsEvent event) {
        // Identity comparison, so only the exact observed instance is recorded. List.copyOf takes
        // an immutable snapshot that later edits to the event's list cannot alter.
        if (event.getEntity() == observed) observedDrops = List.copyOf(event.getDrops());
    }

    /**
     * Counts every call, whether it passes or fails. A failing check throws with the message
     * prefixed "Wild world: ".
     */
    private static void require(boolean ok, String message) {
        checks++;
        if (!ok) throw new IllegalStateException("Wild world: " + message);
    }

    /**
     * A random UUID per call keeps the two fake players from sharing an identity. Survival mode
     * and removing permanent invulnerability make them behave like ordinary players.
     */
    private static FakePlayer player(ServerLevel level, String name) {
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        p.setGameMode(GameType.SURVIVAL);
        p.setPermanentlyInvulnerable(false);
        p.connection.markClientLoaded();
        return p;
    }

    /**
     * Replaces the player's saved character state with a fresh one. An empty path leaves the
     * player with no pathway. Otherwise it ingests path plus "_9", so "door" becomes "door_9", and
     * requires that the ingest is allowed.
     */
    private static void path(FakePlayer player, String path) {
        CharacterState state = CharacterState.newState();
        if (!path.isEmpty()) require(state.ingest(path + "_9", false).allowed(), "fixture route acquisition");
        PlayerService.save(player, state);
    }

    /**
     * Creates the entity through its registered type without adding it to the level, and centres
     * it on the block. It goes into cleanup at once, so the finally block discards it even if the
     * caller never adds it.
     */
    private static WildBeyonderEntity actor(
            ServerLevel level, BlockPos at, String path, int sequence, List<Entity> cleanup) {
        WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
        require(npc != null, "native actor factory");
        npc.configure(path, sequence, 2, false);
        npc.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        cleanup.add(npc);
        return npc;
    }

    public static int run(MinecraftServer server) {
        // Refuses to run unless the lotm.smoke system property is true, because the test
        // overwrites blocks, biomes, game rules and world state.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(28680, 250, 28680);
        // Original block states. Insertion order is kept so the finally block restores them in the
        // order they were captured.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Copies of each chunk's sections, taken before any biome is overwritten.
        LinkedHashMap<LevelChunk, LevelChunkSection[]> biomes = new LinkedHashMap<>();
        ArrayList<Entity> entities = new ArrayList<>();
        FakePlayer player = player(level, "LotmWildWorld");
        FakePlayer other = player(level, "LotmWildOther");
        WorldState world = WorldState.get(level);
        // The packed chunk key of the origin. priorTouched is recorded so the finally block can
        // restore this chunk's touched flag exactly.
        long chunkKey = ChunkPos.containing(origin).pack();
        boolean priorTouched = world.touchedChunks.contains(chunkKey);
        Difficulty priorDifficulty = level.getDifficulty();
        boolean priorSpawn = level.getGameRules().get(GameRules.SPAWN_MOBS);
        boolean priorDrops = level.getGameRules().get(GameRules.MOB_DROPS);
        NeoForge.EVENT_BUS.register(WildBeyonderWorldSmoke.class);
        // The loaded area is closed when the try exits, which happens before the finally block
        // runs.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, origin)) {
            // Allow-all permissions, so the positive checks are not rejected by protection. The
            // protection case is tested later by switching placement to deny.
            WorldService.setPlacementPermission((lvl, pos) -> true);
            WorldService.setUsePermission((who, pos) -> true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            level.getGameRules().set(GameRules.MOB_DROPS, true, server);
            server.setDifficulty(Difficulty.NORMAL, true);
            // A natural spawn needs an untouched chunk. A later check marks the chunk touched to
            // prove rejection.
            world.touchedChunks.remove(chunkKey);
            // Covers the 3x3 chunks around the origin. The sections are copied before the plains
            // fill so their original biomes can be rebuilt afterwards.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                LevelChunk chunk = level.getChunkAt(origin.offset(x * 16, 0, z * 16));
                biomes.put(chunk, java.util.Arrays.stream(chunk.getSections()).map(LevelChunkSection::copy)
                        .toArray(LevelChunkSection[]::new));
            }
            var plains = level.registryAccess().lookupOrThrow(Registries.BIOME)
                    .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:plains")));
            for (LevelChunk chunk : biomes.keySet()) chunk.fillBiomesFromNoise((biomeX, biomeY, biomeZ) -> plains);
            // Clears a 25 by 13 block footprint, with stone at y -1 and air from 0 to 3. Any block
            // entity aborts the run, since setBlock restores only states and not block-entity
            // data. Flag 2 updates clients without notifying neighbours.
            for (int x = -12; x <= 12; x++) for (int z = -4; z <= 8; z++) for (int y = -1; y <= 3; y++) {
                BlockPos at = origin.offset(x, y, z);
                require(level.getBlockEntity(at) == null, "fixture avoids block entity");
                blocks.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            // At yaw 0 the player faces +Z while the origin lies 40 blocks toward -X. That puts
            // the origin inside the accepted distance band but not straight ahead; the later yaw
            // 90 check turns the player to face it.
            player.snapTo(origin.getX() + 40.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            other.snapTo(origin.getX() + 45.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            level.addNewPlayer(player);
            level.addNewPlayer(other);
            loaded.ensureVisible();

            String route = WildBeyonderRules.eligible("minecraft:plains").getFirst();
            require(WildBeyonders.eligible(level, origin, player, route), "production eligible in compatible plains behind player");
            // Switching the same chunks to the void biome proves the biome check, which must block
            // both eligibility and spawn. Plains are restored right after.
            var voidBiome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                    .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse("minecraft:the_void")));
            for (LevelChunk chunk : biomes.keySet()) chunk.fillBiomesFromNoise((biomeX, biomeY, biomeZ) -> voidBiome);
            require(!WildBeyonders.eligible(level, origin, player, route)
                        && WildBeyonders.spawn(level, origin, player, route, 9) == null,
                    "wrong biome rejected by production spawn");
            for (LevelChunk chunk : biomes.keySet()) chunk.fillBiomesFromNoise((biomeX, biomeY, biomeZ) -> plains);
            // 20 and 100 blocks bracket the distance band, and the player then returns to 40
            // blocks for the remaining checks.
            player.snapTo(origin.getX() + 20.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            require(!WildBeyonders.eligible(level, origin, player, route), "closer than32 blocks rejected");
            player.snapTo(origin.getX() + 100.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            require(!WildBeyonders.eligible(level, origin, player, route), "farther than96 blocks rejected");
            // Yaw 90 faces -X, straight at the origin. Yaw and head yaw are reset afterwards so
            // later checks are not rejected for visibility.
            player.snapTo(origin.getX() + 40.5, origin.getY(), origin.getZ() + 0.5, 90, 0);
            require(!WildBeyonders.eligible(level, origin, player, route), "direct visible spawn rejected");
            player.setYRot(0);
            player.setYHeadRot(0);
            // Each negative check changes exactly one condition and undoes it before the next, so
            // only that condition can cause the rejection.
            level.setBlock(origin.above(), Blocks.STONE.defaultBlockState(), 2);
            require(!WildBeyonders.eligible(level, origin, player, route), "occupied headroom rejected");
            level.setBlock(origin.above(), Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(origin.below(), Blocks.OAK_PLANKS.defaultBlockState(), 2);
            require(!WildBeyonders.eligible(level, origin, player, route), "artificial support rejected");
            level.setBlock(origin.below(), Blocks.STONE.defaultBlockState(), 2);
            world.touchedChunks.add(chunkKey);
            require(!WildBeyonders.eligible(level, origin, player, route), "player edited chunk rejected");
            world.touchedChunks.remove(chunkKey);
            WorldService.setPlacementPermission((lvl, pos) -> false);
            require(!WildBeyonders.eligible(level, origin, player, route), "protected location rejected");
            WorldService.setPlacementPermission((lvl, pos) -> true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            require(!WildBeyonders.eligible(level, origin, player, route), "doMobSpawning false respected");
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            // Rank 4 and an unknown route must both return null. Rank 8 on the same route is
            // expected to succeed below.
            require(WildBeyonders.spawn(level, origin, player, route, 4) == null
                            && WildBeyonders.spawn(level, origin, player, "unknown", 9) == null,
                    "unimplemented rank and unknown route rejected");
            WildBeyonderEntity nativeNpc = WildBeyonders.spawn(level, origin, player, route, 8);
            require(nativeNpc != null && nativeNpc.isAddedToLevel(), "production spawn adds actual registered NPC");
            entities.add(nativeNpc);
            // Both persistent-data flags are read with a false default, so a missing key fails the
            // check.
            require(nativeNpc.getPersistentData().getBooleanOr("lotm_wild_natural", false)
                    && nativeNpc.getPersistentData().getBooleanOr("lotm_combat_actor", false),
                    "natural encounter and combat budget markers");
            require(nativeNpc.sequence() == 8
                            && nativeNpc.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)
                                .is(net.minecraft.world.item.Items.CHAINMAIL_CHESTPLATE),
                    "production sequence uses real matching armor");
            // The spawned NPC plus three actors at z offsets 2, 4 and 6 gives four in the region.
            // At that count room must report full and spawn must return null.
            ArrayList<WildBeyonderEntity> local = new ArrayList<>();
            local.add(nativeNpc);
            for (int i = 1; i < 4; i++) {
                WildBeyonderEntity npc = actor(level, origin.offset(0, 0, i * 2), route, 9, entities);
                require(level.addFreshEntity(npc), "native cap actor inserted");
                local.add(npc);
            }
            require(!WildBeyonders.room(level, origin)
                            && WildBeyonders.spawn(level, origin.offset(3, 0, 0), player, route, 9) == null,
                    "four regional Beyonders block another natural spawn");
            // Discarded actors must no longer count toward the population, otherwise room would
            // stay false.
            for (WildBeyonderEntity npc : local) npc.discard();
            require(WildBeyonders.room(level, origin), "discarded actors release active population budget");
            ArrayList<WildBeyonderEntity> remote = new ArrayList<>();
            // 32 actors placed 10 blocks west. The following check confirms they are in a
            // different region, so a false room can only come from the dimension-wide cap.
            for (int i = 0; i < 32; i++) {
                WildBeyonderEntity npc = actor(level, origin.west(10), route, 9, entities);
                require(level.addFreshEntity(npc), "adjacent region dimension cap actor");
                remote.add(npc);
            }
            require(WorldRules.region(origin.getX(), origin.getZ())
                            != WorldRules.region(origin.getX() - 10, origin.getZ()),
                    "dimension cap fixture is another region");
            require(!WildBeyonders.room(level, origin),
                    "32 loaded Beyonders cap dimension even outside candidate region");
            for (WildBeyonderEntity npc : remote) npc.discard();

            // A fool sequence 7 actor with both players 2 and 3 blocks east. Pathways are then
            // swapped on each player to test trade and hostility per relation.
            WildBeyonderEntity npc = actor(level, origin, "fool", 7, entities);
            require(level.addFreshEntity(npc), "diplomacy actor inserted");
            player.snapTo(npc.getX() + 2, npc.getY(), npc.getZ(), 0, 0);
            other.snapTo(npc.getX() + 3, npc.getY(), npc.getZ(), 0, 0);
            path(player, "");
            path(other, "door");
            require(WildBeyonderRelations.canTrade(npc, player) && !WildBeyonderRelations.isHostile(npc, player)
                            && !WorldService.isEcologyThreat(player, npc),
                    "non Beyonder gets commerce and no skill threat marker");
            require(WildBeyonderRelations.canTrade(npc, other) && !WildBeyonderRelations.isHostile(npc, other)
                            && !WorldService.isEcologyThreat(other, npc),
                    "neighboring pathway is friendly and not a skill threat");
            path(player, "darkness");
            require(WildBeyonderRelations.canTrade(npc, player) && !WildBeyonderRelations.isHostile(npc, player),
                    "allied pathway commerce");
            path(player, "sun");
            require(!WildBeyonderRelations.canTrade(npc, player) && !WildBeyonderRelations.isHostile(npc, player),
                    "neutral pathway remains peaceful without shop");
            path(player, "");
            player.tickCount += 400;
            // Clearing invulnerability and the damage cooldown lets the 2-point attack actually
            // lower health and trigger retaliation.
            npc.setInvulnerableTime(0);
            npc.damageCooldownTime = 0;
            float health = npc.getHealth();
            npc.hurtServer(level, level.damageSources().playerAttack(player), 2);
            require(npc.getHealth() < health && WildBeyonderRelations.retaliating(npc, player)
                            && WildBeyonderRelations.isHostile(npc, player)
                            && !WildBeyonderRelations.canTrade(npc, player),
                    "actual attack causes targeted finite self defense");
            require(npc.getTarget() == player && WorldService.isEcologyThreat(player, npc),
                    "retaliation is targetable by player's world skills");
            // The observer is reset to no pathway, so its result depends only on not being the
            // attacker.
            path(other, "");
            require(!WildBeyonderRelations.retaliating(npc, other) && !WildBeyonderRelations.isHostile(npc, other),
                    "self defense not shared with innocent observer");
            // The NBT is saved and loaded into a fresh actor at another position. Retaliation
            // there can only come from the saved owner and deadline.
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            npc.saveWithoutId(saved);
            WildBeyonderEntity reloaded = actor(level, origin.offset(4, 0, 0), "fool", 7, entities);
            reloaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            require(WildBeyonderRelations.retaliating(reloaded, player),
                    "self defense owner and deadline survive actual NBT reload");
            // Setting the deadline to the current game time must end retaliation, so the deadline
            // itself counts as expired.
            npc.getPersistentData().putLong("lotm_wild_retaliation_until", level.getGameTime());
            require(!WildBeyonderRelations.retaliating(npc, player), "self defense expires at its deadline");
            npc.discard();
            reloaded.discard();

            WildBeyonderEntity victim = actor(level, origin, "fool", 7, entities);
            // Deterministic search for an identity whose roll yields drops. It starts from a
            // name-based UUID, then tries new UUID(95, i) for i from 0 to 99 until rolledDrops is
            // non-empty; the require below fails if none is found.
            UUID identity = UUID.nameUUIDFromBytes("lotm-wild-drop-fixture".getBytes(StandardCharsets.UTF_8));
            for (int i = 0; WildBeyonders.rolledDrops("fool", 7, identity, 0).isEmpty() && i < 100;
                    i++) identity = new UUID(95, i);
            require(!WildBeyonders.rolledDrops("fool", 7, identity, 0).isEmpty(),
                    "deterministic material-positive identity selected");
            // The UUID is set before the entity is added, so the drop roll uses this identity.
            victim.setUUID(identity);
            require(level.addFreshEntity(victim), "death source loaded");
            // observed is set and observedDrops cleared right before the lethal hit, so capture
            // records only this death.
            observed = victim;
            observedDrops = null;
            victim.hurtServer(level, level.damageSources().playerAttack(player), 10000);
            require(!victim.isAlive() && observedDrops != null && !observedDrops.isEmpty(),
                    "actual engine death emits material drops event");
            List<String> pool = WildBeyonderRules.materials("fool", 7);
            // Each drop goes into entities for cleanup. It must be in the level, a single item,
            // and one of: a fool_7 compatible characteristic, an artifact of sequence fool_7, a
            // material from the pool, or the fool_7 formula book.
            for (ItemEntity item : observedDrops) {
                ArtifactData artifact = ArtifactData.read(item.getItem());
                entities.add(item);
                require(item.isAddedToLevel() && item.getItem().getCount() == 1
                                && (OccultContent.compatible(item.getItem(), "fool_7")
                                    || artifact != null && artifact.sequence().equals("fool_7")
                                    || pool.stream().anyMatch(id -> item.getItem().is(LotmMod.item(id)))
                                    || item.getItem().is(LotmMod.item("formula_book_fool_7"))),
                        "physical matching core reward, formula or allowed one-portion material; no equipment duplication");
            }
            require(observedDrops.stream()
                            .filter(drop -> OccultContent.compatible(drop.getItem(), "fool_7")
                                    || ArtifactData.read(drop.getItem()) != null)
                            .count() == 1,
                    "exactly one matching characteristic or artifact");
            // A manual drops event with an empty list on the already-dead victim. drops must add
            // nothing, because the reward receipt is already stored on the victim.
            LivingDropsEvent repeated = new LivingDropsEvent(
                    victim, level.damageSources().playerAttack(player), new ArrayList<>(), true);
            WildBeyonders.drops(repeated);
            require(repeated.getDrops().isEmpty(), "repeated death event cannot grant duplicate material");
            // The dead victim's NBT is loaded into a new actor, so the receipt must persist
            // through save data and not just in memory.
            TagValueOutput deadSave = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            victim.saveWithoutId(deadSave);
            WildBeyonderEntity deadCopy = actor(level, origin, "fool", 7, entities);
            deadCopy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), deadSave.buildResult()));
            LivingDropsEvent afterReload = new LivingDropsEvent(
                    deadCopy, level.damageSources().playerAttack(player), new ArrayList<>(), true);
            WildBeyonders.drops(afterReload);
            require(afterReload.getDrops().isEmpty(), "reward receipt survives save reload");

            // A fresh actor with the same identity that has never died. With mob drops off,
            // exactly one item is expected, and it must be the compatible characteristic.
            WildBeyonderEntity noDrops = actor(level, origin, "fool", 7, entities);
            noDrops.setUUID(identity);
            level.getGameRules().set(GameRules.MOB_DROPS, false, server);
            LivingDropsEvent disabled = new LivingDropsEvent(
                    noDrops, level.damageSources().playerAttack(player), new ArrayList<>(), true);
            WildBeyonders.drops(disabled);
            require(disabled.getDrops().size() == 1
                            && OccultContent.compatible(disabled.getDrops().iterator().next().getItem(), "fool_7"),
                    "mandatory characteristic remains while doMobLoot blocks bonus materials");
            level.getGameRules().set(GameRules.MOB_DROPS, true, server);

            // Round-trips one region clock under key 123 through the SavedData codec using JSON,
            // then compares all three fields.
            WildBeyonderState state = new WildBeyonderState();
            WildBeyonderState.Clock time = new WildBeyonderState.Clock();
            time.ticks = 580;
            time.cooldown = 1800;
            time.cycle = 19L;
            state.regions.put(123L, time);
            var encoded = WildBeyonderState.TYPE.codec().encodeStart(JsonOps.INSTANCE, state).getOrThrow();
            WildBeyonderState decoded = WildBeyonderState.TYPE.codec().parse(JsonOps.INSTANCE, encoded).getOrThrow();
            require(decoded.regions.get(123L).ticks == 580
                            && decoded.regions.get(123L).cooldown == 1800
                            && decoded.regions.get(123L).cycle == 19L,
                    "regional spawn cadence persists through actual SavedData codec");
            // Reached only if every check passed, so the result equals the number of require
            // calls.
            return checks;
        } finally {
            // Runs on both success and failure, so a thrown check still leaves the world restored.
            observed = null;
            observedDrops = null;
            NeoForge.EVENT_BUS.unregister(WildBeyonderWorldSmoke.class);
            // Permissions are reset to allow-all rather than to values captured before the run.
            WorldService.setPlacementPermission((lvl, pos) -> true);
            WorldService.setUsePermission((who, pos) -> true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, priorSpawn, server);
            level.getGameRules().set(GameRules.MOB_DROPS, priorDrops, server);
            server.setDifficulty(priorDifficulty, true);
            // Restores the touched flag to exactly what it was before the run.
            if (priorTouched) world.touchedChunks.add(chunkKey);
            else world.touchedChunks.remove(chunkKey);
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
            // Discards every tracked entity, including drop items and actors that were created but
            // never added to the level.
            for (Entity entity : entities) entity.discard();
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
            // Rebuilds biomes from the saved section copies. The section index is floorDiv(biomeY,
            // 4) minus the lowest section, clamped to the array. For example, with min Y -64 the
            // lowest section is -4, so biome Y 70 maps to 17 + 4 = section 21. The &3 masks pick
            // the cell within a section's 4x4x4 biome grid.
            for (Map.Entry<LevelChunk, LevelChunkSection[]> entry : biomes.entrySet()) {
                LevelChunkSection[] old = entry.getValue();
                int min = Math.floorDiv(level.getMinY(), 16);
                entry.getKey().fillBiomesFromNoise((biomeX, biomeY, biomeZ)
                        -> old[Math.max(0, Math.min(old.length - 1, Math.floorDiv(biomeY, 4) - min))]
                        .getNoiseBiome(biomeX & 3, biomeY & 3, biomeZ & 3));
            }
        }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private WildBeyonderWorldSmoke() {
    }
}
