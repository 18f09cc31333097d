/*
 * Runs one end-to-end smoke pass over broker placement, access rules, packet handling, village
 * anchoring, replacement timing and SavedData encoding against the live overworld. run builds a
 * fixture at a fixed far-off origin, records the first state of each block it touches, adds a fake
 * player, then walks ordered steps where each require counts a check and throws on failure. Later
 * steps reuse the broker created during placement, so the order matters. The finally block
 * restores permissions, the mob spawning rule, the clock, blocks, entities and any settlement or
 * quest entries the run added.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Real service/menu lifecycle checks. All placement, permissions, packets, and SavedData are production paths. */
public final class BrokerServiceSmoke {
    /**
     * Reset at the start of run and returned at its end; being static, it counts correctly only
     * while one run is active.
     */
    private static int checks;

    /**
     * Fake player whose openMenu builds the menu in place and stores it as containerMenu, so a
     * test can see whether a menu opened by comparing containerMenu before and after. It returns
     * empty when the provider or the created menu is null.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmBrokerSite"));
        }

        public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
            if (provider == null) return OptionalInt.empty();
            // The same window id 61 is used for every menu this probe opens.
            AbstractContainerMenu window = provider.createMenu(61, getInventory(), this);
            if (window == null) return OptionalInt.empty();
            containerMenu = window;
            return OptionalInt.of(61);
        }
    }

    /**
     * Counts the check before testing it, so the count includes a failing check. The thrown
     * message is prefixed so failures name this suite.
     */
    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new IllegalStateException("Broker service: " + message);
    }

    /**
     * Only the first state seen at a position is kept (putIfAbsent), so stone, then magma, then
     * stone at the floor still restores the pre-test block. A position holding a block entity is
     * refused unless the fixture already recorded it. The position is made immutable before it
     * becomes a map key.
     */
    private static void block(ServerLevel level, Map<BlockPos, BlockState> original, BlockPos at, BlockState state) {
        if (level.getBlockEntity(at) != null && !original.containsKey(at))
            throw new IllegalStateException("Fixture refuses existing block entity");
        original.putIfAbsent(at.immutable(), level.getBlockState(at));
        level.setBlock(at, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Snapshots a 39 by 39 by 16 box (x and z from -19 to 19, y from -7 to 8), which is 24,336
     * positions, around center in insertion order.
     */
    private static Map<BlockPos, BlockState> capture(ServerLevel level, BlockPos center) {
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        for (int x = -19; x <= 19; x++) for (int z = -19; z <= 19; z++) for (int y = -7; y <= 8; y++) {
            BlockPos at = center.offset(x, y, z);
            result.put(at, level.getBlockState(at));
        }
        return result;
    }

    /**
     * Short-circuits on the first position whose current state differs from the snapshot.
     */
    private static boolean unchanged(ServerLevel level, Map<BlockPos, BlockState> before) {
        return before.entrySet().stream().allMatch(row -> level.getBlockState(row.getKey()).equals(row.getValue()));
    }

    public static int run(MinecraftServer server) {
        // Refuses to run unless the JVM was started with the lotm.smoke system property set to
        // true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(32136, 250, 32136);
        // The broker is expected to stand on this floor, one block above it, three blocks east of
        // origin.
        BlockPos floor = origin.east(3).below();
        // Cast so the test can move the game clock directly with setGameTime.
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long originalTime = level.getGameTime();
        boolean originalSpawning = level.getGameRules().get(GameRules.SPAWN_MOBS);
        LinkedHashMap<BlockPos, BlockState> originals = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        BrokerService.State state = BrokerService.State.get(level);
        // Copied before any step so cleanup removes only settlement keys this run added.
        HashSet<String> originalKeys = new HashSet<>(state.settlements.keySet());
        Probe player = new Probe(level);
        BrokerQuestState questState = BrokerQuestState.get(level);
        String key = "village:" + origin.asLong();
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, origin)) {
            // Both permission hooks start open; individual steps close them and reopen them
            // straight after.
            WorldService.setPlacementPermission((l, p) -> true);
            WorldService.setUsePermission((p, at) -> true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            player.setGameMode(GameType.SURVIVAL);
            player.connection.markClientLoaded();
            player.snapTo(origin.getX() - 4.5, origin.getY(), origin.getZ() + 0.5, 0f, 0f);
            level.addNewPlayer(player);
            loaded.ensureVisible();

            // Refusal checks share the key and origin: no floor, a magma floor, then a stone floor
            // whose nine blocks above are filled with stone. Each must return null.
            require(BrokerService.ensure(level, key, origin) == null, "no floor refuses placement without creating a platform");
            block(level, originals, floor, Blocks.STONE.defaultBlockState());
            block(level, originals, floor, Blocks.MAGMA_BLOCK.defaultBlockState());
            require(BrokerService.ensure(level, key, origin) == null, "damaging magma support is never selected for a stationary broker");
            block(level, originals, floor, Blocks.STONE.defaultBlockState());
            for (int y = 0; y <= 8; y++) block(level, originals, floor.above(y + 1), Blocks.STONE.defaultBlockState());
            require(BrokerService.ensure(level, key, origin) == null, "blocked vertical column refuses placement instead of overwriting blocks");
            // Clears the column to air; the recorded originals still restore whatever was there
            // before the run.
            for (int y = 0; y <= 8; y++) block(level, originals, floor.above(y + 1), Blocks.AIR.defaultBlockState());

            WorldService.setPlacementPermission((l, p) -> false);
            require(BrokerService.ensure(level, key, origin) == null, "placement permission blocks actual ensure path");
            WorldService.setPlacementPermission((l, p) -> true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            require(BrokerService.ensure(level, key, origin) == null, "doMobSpawning false blocks actual ensure path");
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);

            // Taken just before the first successful ensure so the next checks can prove placement
            // altered none of the 24,336 positions.
            Map<BlockPos, BlockState> beforePlacement = capture(level, origin);
            BrokerEntity npc = BrokerService.ensure(level, key, origin);
            require(npc != null && npc.isAddedToLevel(), "actual ensure inserts registered broker");
            actors.add(npc);
            require(npc.blockPosition().equals(floor.above()) && npc.home().equals(floor.above()), "broker stands on the existing safe floor with persistent home");
            require(unchanged(level, beforePlacement), "successful service placement changes zero blocks across its full search footprint");
            require(npc.getPersistentData().getStringOr("lotm_broker_settlement", "").equals(key), "actor stores actual settlement identity");
            require(BrokerService.ensure(level, key, origin) == npc, "same settlement returns the existing actor");
            // A different key twelve blocks east must not produce a second broker while one is
            // already nearby.
            require(BrokerService.ensure(level, "village:another-bed", origin.east(12)) == null,
                "another nearby bed key cannot create a second settlement broker");
            require(level.getEntitiesOfClass(BrokerEntity.class, new AABB(origin).inflate(96)).size() == 1, "repeated placement leaves exactly one physical broker");

            // Distance checks: two blocks west is accepted, 6.1 blocks west is rejected.
            player.snapTo(npc.getX() - 2.0, npc.getY(), npc.getZ(), 0f, 0f);
            require(BrokerService.canAccess(player, npc), "survival visitor has real short-range access");
            player.snapTo(npc.getX() - 6.1, npc.getY(), npc.getZ(), 0f, 0f);
            require(!BrokerService.canAccess(player, npc), "beyond six blocks is rejected");
            // Reference and serialized quest snapshot used by later checks to prove packets opened
            // nothing and changed no quest data.
            AbstractContainerMenu menu = player.containerMenu;
            String questsBefore = BrokerQuestState.write(questState);
            BrokerNetwork.handle(player, new BrokerNetwork.Action(npc.getId(), "trade"));
            require(player.containerMenu == menu && npc.getTradingPlayer() == null && BrokerQuestState.write(questState).equals(questsBefore),
                "remote trade packet cannot open merchant or mutate quests");

            // Player three blocks west, with a three-high stone wall directly west of the broker
            // between them.
            player.snapTo(npc.getX() - 3.0, npc.getY(), npc.getZ(), 0f, 0f);
            BlockPos wall = npc.blockPosition().west();
            for (int y = 0; y < 3; y++) block(level, originals, wall.above(y), Blocks.STONE.defaultBlockState());
            require(!BrokerService.canAccess(player, npc), "solid wall blocks real line of sight");
            // The clock moves ten ticks before each packet so every packet arrives on a later game
            // tick than the one before.
            clock.setGameTime(level.getGameTime() + 10L);
            BrokerNetwork.handle(player, new BrokerNetwork.Action(npc.getId(), "refresh"));
            require(BrokerQuestState.write(questState).equals(questsBefore),
                "through-wall board packet cannot discover quest coordinates");
            for (int y = 0; y < 3; y++) block(level, originals, wall.above(y), Blocks.AIR.defaultBlockState());

            // Each use-permission lambda rejects only one position: first the broker's, then the
            // visitor's.
            WorldService.setUsePermission((p, at) -> !at.equals(npc.blockPosition()));
            require(!BrokerService.canAccess(player, npc), "broker position protection blocks use");
            WorldService.setUsePermission((p, at) -> !at.equals(player.blockPosition()));
            require(!BrokerService.canAccess(player, npc), "visitor position protection also blocks use");
            WorldService.setUsePermission((p, at) -> true);
            player.setGameMode(GameType.SPECTATOR);
            require(!BrokerService.canAccess(player, npc), "spectators cannot interact");
            player.setGameMode(GameType.SURVIVAL);
            // Malformed actions: an id of -1, an id of Integer.MAX_VALUE, an oversized pay action
            // and an empty action string.
            for (BrokerNetwork.Action action : List.of(new BrokerNetwork.Action(-1, "trade"),
                    new BrokerNetwork.Action(Integer.MAX_VALUE, "submit"), new BrokerNetwork.Action(npc.getId(), "pay:999999"), new BrokerNetwork.Action(npc.getId(), ""))) {
                clock.setGameTime(level.getGameTime() + 10L);
                BrokerNetwork.handle(player, action);
            }
            require(player.containerMenu == menu && npc.getTradingPlayer() == null && BrokerQuestState.write(questState).equals(questsBefore),
                "unknown actor IDs and unsupported action strings are inert");
            clock.setGameTime(level.getGameTime() + 10L);
            BrokerNetwork.handle(player, new BrokerNetwork.Action(npc.getId(), "trade"));
            require(npc.getTradingPlayer() == player && player.containerMenu != menu, "valid nearby packet reaches the real merchant menu");
            // Closes the menu and clears the trader so later steps start with no open trade.
            player.closeContainer(); npc.setTradingPlayer(null);

            // Two beds seven blocks apart, each with an AI-less villager whose HOME memory points
            // at it, so anchoring sees two occupied homes.
            BlockPos secondBed = origin.west(7);
            block(level, originals, origin, Blocks.BED.red().defaultBlockState());
            block(level, originals, secondBed, Blocks.BED.red().defaultBlockState());
            for (BlockPos bed : List.of(origin, secondBed)) {
                Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
                require(villager != null, "native village resident factory");
                villager.setNoAi(true);
                villager.snapTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 2.5, 0f, 0f);
                villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
                require(level.addFreshEntity(villager), "actual resident inserted");
                actors.add(villager);
            }
            // Standing on the second bed makes it the closest occupied home.
            player.snapTo(secondBed.getX() + 0.5, secondBed.getY(), secondBed.getZ() + 0.5, 0f, 0f);
            loaded.ensureVisible();
            require(BrokerService.villageAnchor(level, player.blockPosition()).orElseThrow().equals(secondBed),
                "actual occupied homes select the new closest bed");
            // Rounds the clock up to the next multiple of 200, always strictly later: 1234 gives
            // floorDiv 6, plus one is 7, times 200 is 1400; 1400 itself gives 1600.
            clock.setGameTime((Math.floorDiv(level.getGameTime(), 200) + 1L) * 200L);
            int beforeSites = state.settlements.size();
            // The post-tick event is given a supplier that always reports spare time.
            BrokerService.tick(new LevelTickEvent.Post(() -> true, level));
            require(state.settlements.size() == beforeSites && BrokerService.ensure(level, key, origin) == npc,
                "production tick reuses village record when another bed becomes closest");

            UUID firstId = npc.getUUID();
            // missingAt is read right after discard so deadlines are measured from that tick.
            npc.discard(); long missingAt = level.getGameTime();
            require(BrokerService.ensure(level, key, origin) == null, "missing broker starts a replacement delay instead of immediate respawn");
            BrokerService.Record record = state.settlements.get(key);
            // 48000 ticks is two days of 24000 ticks each.
            require(record.missingSince == missingAt && record.nextReplacement == missingAt + 48000L,
                "replacement deadline is two full game days");
            // Round-trips the whole state through JSON with the SavedData codec.
            JsonElement encoded = BrokerService.State.TYPE.codec().encodeStart(JsonOps.INSTANCE, state).getOrThrow();
            BrokerService.State decoded = BrokerService.State.TYPE.codec().parse(JsonOps.INSTANCE, encoded).getOrThrow();
            BrokerService.Record reloaded = decoded.settlements.get(key);
            require(reloaded.actor.equals(firstId.toString()) && reloaded.pos().equals(floor.above())
                    && reloaded.missingSince == missingAt && reloaded.nextReplacement == missingAt + 48000L,
                "SavedData codec preserves actor, location and replacement deadline");
            // The decoded record replaces the live one so the deadline checks run against restored
            // data.
            state.settlements.put(key, reloaded);
            // One tick before the deadline must still refuse; exactly at the deadline a new broker
            // with a different UUID appears.
            clock.setGameTime(missingAt + 47999L);
            require(BrokerService.ensure(level, key, origin) == null, "restored record prevents replacement one tick before deadline");
            clock.setGameTime(missingAt + 48000L);
            BrokerEntity replacement = BrokerService.ensure(level, key, origin);
            require(replacement != null && !replacement.getUUID().equals(firstId), "deadline creates one actual replacement");
            actors.add(replacement);
            // missingSince of -1 marks a settlement whose broker is present.
            require(BrokerService.ensure(level, key, origin) == replacement && state.settlements.get(key).missingSince == -1L,
                "replacement resets missing state and is reused");
            return checks;
        } finally {
            // Cleanup runs whether the checks passed or threw.
            WorldService.setPlacementPermission((l, p) -> true);
            WorldService.setUsePermission((p, at) -> true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, originalSpawning, server);
            clock.setGameTime(originalTime);
            player.closeContainer();
            // The fake player is removed immediately rather than left for later processing.
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            // Discards each spawned actor still present, including the villagers and the
            // replacement broker.
            for (Entity entity : actors) if (!entity.isRemoved()) entity.discard();
            // Restores blocks in the order they were first touched, each to its pre-test state.
            for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet())
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            // Drops only keys absent before the run and marks both saved states dirty so the
            // cleanup is saved.
            state.settlements.keySet().removeIf(k -> !originalKeys.contains(k)); state.setDirty();
            questState.players.remove(player.getUUID().toString()); questState.setDirty();
        }
    }

    /**
     * Private constructor; the class is used only through its static run method.
     */
    private BrokerServiceSmoke() {}
}
