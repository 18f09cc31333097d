/*
 * Runs an in-server end-to-end check of broker contracts against the live overworld. It clears a
 * stone-floored box, adds a fake survival player, a broker, mint sources, hunt targets, and
 * villagers with beds, then drives BrokerQuests through collect, hunt and defend contracts,
 * counting each assertion in the static checks counter. Every fixture change is recorded so the
 * finally block can undo it: first-seen block states are restored in reverse order, spawned
 * entities are discarded, and the player's ledger record is removed. Difficulty, three game rules,
 * the permission hook and both clocks are also reset.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class BrokerQuestSmoke {
    /**
     * Reset at the start of run and returned when every check passes. Because it is static, two
     * overlapping runs would share one count.
     */
    private static int checks;

    /**
     * Counts the check before testing it. On failure it throws IllegalStateException, which leaves
     * run through its finally cleanup.
     */
    private static void require(boolean ok, String label) {
        checks++;
        if (!ok) throw new IllegalStateException("Broker quests: " + label);
    }

    /**
     * Each call gets a random UUID, so the ledger record it creates is separate from existing
     * players. Survival mode and vulnerability make damage and interaction follow normal player
     * rules, and the connection's client is marked loaded before the player is added to the level.
     */
    private static FakePlayer player(ServerLevel level) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmBrokerQuest"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPermanentlyInvulnerable(false);
        player.connection.markClientLoaded();
        return player;
    }

    /**
     * Calls snapshot first so the player's offer list is rebuilt for this broker, then returns the
     * first offer of the requested kind. orElseThrow raises NoSuchElementException when no such
     * offer exists.
     */
    private static BrokerQuestState.Quest offer(ServerPlayer player, BrokerEntity broker, String kind) {
        BrokerQuests.snapshot(player, broker);
        return BrokerQuestState.get(player.level()).player(player.getUUID()).offers.stream()
                .filter(q -> q.kind.equals(kind)).findFirst().orElseThrow();
    }

    /**
     * Coin value in pennies, with each soli worth 64. For example, 1 soli plus 24 pennies gives
     * 88.
     */
    private static int coins(ServerPlayer player) {
        return player.getInventory().countItem(BrokerContent.PENNY.get())
                + player.getInventory().countItem(BrokerContent.SOLI.get()) * 64;
    }

    /**
     * putIfAbsent keeps only the first state seen at a position, so a block replaced twice, such
     * as a mint source placed inside the cleared box, still restores to its pre-fixture state.
     * Flag 3 notifies neighbours and clients.
     */
    private static void put(ServerLevel level, BlockPos at, BlockState state, Map<BlockPos, BlockState> blocks) {
        blocks.putIfAbsent(at, level.getBlockState(at));
        level.setBlock(at, state, 3);
    }

    /**
     * Sets both clocks the defense logic compares: the level's game time and the total ticks of
     * the overworld world clock, looked up in the world clock registry.
     */
    private static void time(MinecraftServer server, ServerLevel level, long game, long world) {
        ((ServerLevelData) level.getLevelData()).setGameTime(game);
        Holder.Reference<WorldClock> clock = server.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        server.clockManager().setTotalTicks(clock, world);
    }

    /**
     * One observation of a vigil: it moves both clocks to the given values, then runs a single
     * defense tick on the quest.
     */
    private static void defenseStep(FakePlayer player, BrokerQuestState.Quest quest,
                                    long game, long world) {
        time(player.level().getServer(), player.level(), game, world);
        BrokerQuests.tickDefense(player, quest);
    }

    public static int run(MinecraftServer server) {
        // The test edits blocks, entities, rules and clocks of the real overworld, so it refuses
        // to run unless the lotm.smoke system property is true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(29120, 250, 29120);
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        FakePlayer p = player(level);
        BrokerQuestState state = BrokerQuestState.get(level);
        // Original clocks, difficulty and the three game rules are captured before any change so
        // the finally block can put them back.
        long originalGame = level.getGameTime();
        long originalWorld = level.getOverworldClockTime();
        Difficulty originalDifficulty = level.getDifficulty();
        boolean spawn = level.getGameRules().get(GameRules.SPAWN_MOBS);
        boolean monsters = level.getGameRules().get(GameRules.SPAWN_MONSTERS);
        boolean advance = level.getGameRules().get(GameRules.ADVANCE_TIME);
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, origin)) {
            // Allows every use so land protection cannot interfere until the protection case swaps
            // in a denying hook.
            WorldService.setUsePermission((who, pos) -> true);
            server.setDifficulty(Difficulty.NORMAL, true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, true, server);
            level.getGameRules().set(GameRules.SPAWN_MONSTERS, true, server);
            level.getGameRules().set(GameRules.ADVANCE_TIME, true, server);
            // Game time is kept, but the world clock is set to 12000. That is before 13000, the
            // startNight the defend contract is later expected to report.
            time(server, level, originalGame, 12000L);
            // Clears a 16 x 5 x 11 box (x -3..12, y -1..3, z -5..5) with a stone floor at y -1. It
            // fails on any existing block entity because only block states are recorded for
            // restoring.
            for (int x = -3; x <= 12; x++) for (int y = -1; y <= 3; y++) for (int z = -5; z <= 5; z++) {
                BlockPos at = origin.offset(x, y, z);
                require(level.getBlockEntity(at) == null, "fixture preserves existing block entities");
                put(level, at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), blocks);
            }
            p.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p);
            // The entity factory may return null, hence the check that follows.
            BrokerEntity broker = BrokerContent.TYPE.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
            require(broker != null, "registered broker factory");
            actors.add(broker);
            broker.snapTo(origin.getX() + 2.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            broker.configureHome(broker.blockPosition());
            require(level.addFreshEntity(broker), "broker loaded");
            require(BrokerQuests.canInteract(p, broker), "real survival player reaches broker");

            // Before any source block exists, the collect offer must still appear, but unavailable
            // and carrying a failure reason.
            BrokerQuestState.Quest noSource = offer(p, broker, "collect");
            require(!noSource.available && !noSource.failure.isEmpty(),
                    "missing actual source yields disabled offer, never fictional coordinates");
            BlockPos sourcePos = origin.offset(5, 0, 2);
            put(level, sourcePos, WorldContent.SOURCES.get(WorldContent.Source.MINT).get().defaultBlockState(), blocks);
            ResourceEntity source = (ResourceEntity) level.getBlockEntity(sourcePos);
            require(source != null, "real native ingredient block entity");
            // Each placed source is initialized as natural. The refreshed offer must ask for 2
            // items at the source 5 blocks east, nearer the broker than the one at 8, and must
            // list both positions.
            source.initializeNatural();
            BlockPos secondPos = origin.offset(8, 0, 2);
            put(level, secondPos, WorldContent.SOURCES.get(WorldContent.Source.MINT).get().defaultBlockState(), blocks);
            ((ResourceEntity) level.getBlockEntity(secondPos)).initializeNatural();
            BrokerQuests.execute(p, broker, "refresh");
            BrokerQuestState.Quest collection = offer(p, broker, "collect");
            require(collection.available && collection.quantity == 2
                    && collection.x == sourcePos.getX() && collection.y == sourcePos.getY()
                    && collection.z == sourcePos.getZ(),
                    "two mature physical sources produce exact nearest coordinates and bounded requested quantity");
            require(collection.sourceIdentity.equals(source.sourceId().toString())
                    && collection.sourcePositions.size() == 2, "real block UUID and extra coordinates recorded");
            // Kept so the same accept can be replayed after payout.
            String collectionId = collection.id;
            BrokerQuests.execute(p, broker, "accept:" + collectionId);
            BrokerQuestState.PlayerRecord record = state.player(p.getUUID());
            require(record.active != null && record.active.kind.equals("collect") && !record.active.visited,
                    "accepts one physical collection contract");
            // Submitting with nothing visited and an empty inventory must leave the contract
            // active and pay nothing.
            BrokerQuests.execute(p, broker, "submit");
            require(record.active != null && coins(p) == 0, "empty inventory cannot submit");
            // A player tick is what the test expects to set visited.
            BrokerQuests.tickPlayer(p);
            require(record.active.visited, "visiting actual source verifies physical field work");
            net.minecraft.world.item.Item material = LotmMod.item(collection.item);
            // Slot 0 holds the two materials and slots 1 to 35 are filled with cobblestone,
            // leaving no room for coins. Submit must then take nothing and pay nothing.
            p.getInventory().setItem(0, new ItemStack(material, 2));
            for (int slot = 1; slot < 36; slot++) p.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            BrokerQuests.execute(p, broker, "submit");
            require(p.getInventory().countItem(material) == 2 && record.active != null && coins(p) == 0,
                    "full inventory preserves all submitted materials and reward");
            // Freeing slot 1 leaves room for the reward.
            p.getInventory().setItem(1, ItemStack.EMPTY);
            // A pre-payment serialization of the ledger, used below to imitate reloading a stale
            // save.
            String beforePayment = BrokerQuestState.write(state);
            BrokerQuests.execute(p, broker, "submit");
            require(record.active == null && p.getInventory().countItem(material) == 0
                    && coins(p) == 24, "native collection consumes exactly two materials and awards 24 pennies");
            BrokerQuests.execute(p, broker, "submit");
            require(coins(p) == 24, "repeated packet cannot mint reward");
            // Replaces the live record with the pre-payment copy, which still has the collect
            // contract active. record is re-fetched because the map now holds a different object,
            // and the submit that follows must not pay a second time.
            state.players.put(p.getUUID().toString(), BrokerQuestState.read(beforePayment).player(p.getUUID()));
            record = state.player(p.getUUID());
            BrokerQuests.execute(p, broker, "submit");
            require(record.active == null && coins(p) == 24, "old world-state reload cannot repeat durable payout");
            BrokerQuests.execute(p, broker, "accept:" + collectionId);
            require(record.active == null, "opening again cannot restore the same daily contract");
            // Clears the remaining cobblestone for the hunt stage.
            for (int slot = 2; slot < 36; slot++) p.getInventory().setItem(slot, ItemStack.EMPTY);

            BrokerQuestState.Quest hunt = offer(p, broker, "hunt");
            // The hunt offer must ask for between 4 and 6 kills.
            require(hunt.available && hunt.quantity >= 4 && hunt.quantity <= 6, "bounded vanilla hunt offer");
            BrokerQuests.execute(p, broker, "accept:stale-id");
            require(record.active == null, "forged or stale offer nonce denied");
            BrokerQuests.execute(p, broker, "accept:" + hunt.id);
            require(record.active != null && record.active.kind.equals("hunt"), "hunt accepted without progression prerequisite");
            // A write/read round trip must keep the accepted quest's target.
            BrokerQuestState huntSaved = BrokerQuestState.read(BrokerQuestState.write(state));
            require(huntSaved.player(p.getUUID()).active.item.equals(hunt.item), "quest and target persist through codec");
            // For hunts, item holds the target's entity type identifier.
            EntityType<?> targetType = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(hunt.item));
            // Each target is spawned and killed by 1000 damage credited to the player, and one
            // server tick must raise progress by exactly 1. A second death event for the same
            // entity, followed by another tick, must leave progress unchanged.
            for (int i = 0; i < hunt.quantity; i++) {
                net.minecraft.world.entity.LivingEntity target = (net.minecraft.world.entity.LivingEntity)
                        targetType.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
                actors.add(target);
                target.snapTo(origin.getX() + 7.5, origin.getY(), origin.getZ() - 2.5, 0, 0);
                require(level.addFreshEntity(target), "native common hunt target loaded");
                DamageSource damage = level.damageSources().playerAttack(p);
                require(target.hurtServer(level, damage, 1000.0f), "actual player damage accepted");
                BrokerQuests.tickServer(server);
                require(record.active.progress == i + 1, "actual confirmed death credits exactly once");
                BrokerQuests.died(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(target, damage));
                BrokerQuests.tickServer(server);
                require(record.active.progress == i + 1, "same victim UUID cannot be counted again");
            }
            int priorCoins = coins(p);
            BrokerQuests.execute(p, broker, "submit");
            require(record.active == null && coins(p) == priorCoins + hunt.reward,
                    "hunt reward issued once with actual coin items");

            // Builds two north-facing beds, each with its head one block north of its foot. Beside
            // each bed stands an adult villager with AI off, one block south of the foot, whose
            // HOME memory points at the bed head, so the broker sees two residents.
            ArrayList<Villager> villagers = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                BlockPos foot = origin.offset(5 + i * 3, 0, -3), head = foot.north();
                AbstractBedBlock bed = (AbstractBedBlock) Blocks.BED.red();
                put(level, foot, bed.defaultBlockState().setValue(AbstractBedBlock.FACING, Direction.NORTH)
                        .setValue(AbstractBedBlock.PART, BedPart.FOOT), blocks);
                put(level, head, bed.defaultBlockState().setValue(AbstractBedBlock.FACING, Direction.NORTH)
                        .setValue(AbstractBedBlock.PART, BedPart.HEAD), blocks);
                Villager villager = EntityTypes.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
                actors.add(villager);
                villagers.add(villager);
                villager.setNoAi(true);
                villager.setAge(0);
                villager.snapTo(foot.getX() + 0.5, foot.getY(), foot.getZ() + 1.5, 0, 0);
                villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), head));
                require(level.addFreshEntity(villager), "native resident with real bed loaded");
            }
            // nextRefresh is zeroed before the refresh, and the defend offer built after it must
            // see both residents.
            record.nextRefresh = 0;
            BrokerQuests.execute(p, broker, "refresh");
            // A reward of 64 pennies equals one soli.
            BrokerQuestState.Quest defense = offer(p, broker, "defend");
            require(defense.available && defense.residents.size() == 2 && defense.reward == 64,
                    "real two-resident village yields one-soli full-night contract");
            BrokerQuests.execute(p, broker, "accept:" + defense.id);
            BrokerQuestState.Quest guard = record.active;
            // Accepting at world time 12000 must leave the vigil WAITING for the night that starts
            // at 13000.
            require(guard != null && guard.status.equals("WAITING") && guard.startNight == 13000,
                    "vigil waits for next complete night, never partial-night award");
            // Steps both clocks by 20 ticks until 11000 have elapsed, which moves world time from
            // 12020 to 23000. The vigil must never fail and may only complete on the last step,
            // where guardedTicks must be 10000, the span from 13000 to 23000.
            long gameBase = level.getGameTime();
            for (int elapsed = 20; elapsed <= 11000; elapsed += 20) {
                defenseStep(p, guard, gameBase + elapsed, 12000 + elapsed);
                require(!guard.status.equals("FAILED"), "continuous night observation remains valid at " + elapsed);
                if (elapsed < 11000) require(!guard.status.equals("COMPLETE"),
                        "cannot finish before a full 10000-tick night");
            }
            require(guard.status.equals("COMPLETE") && guard.guardedTicks == 10000,
                    "all 500 seconds and all residents verified");
            // Payout of 64 must arrive as exactly one soli item.
            priorCoins = coins(p);
            BrokerQuests.execute(p, broker, "submit");
            require(record.active == null && coins(p) == priorCoins + 64
                    && p.getInventory().countItem(BrokerContent.SOLI.get()) == 1,
                    "full-night reward is physical soli");

            // Template of a vigil 100 ticks in, last seen at game time 50000 and world time 13100.
            // Each failure case runs on its own copy so one case's failed status cannot leak into
            // the next.
            BrokerQuestState.Quest template = guard.copy();
            template.status = "ACTIVE";
            template.guardedTicks = 100;
            template.startNight = 13000;
            template.lastGameTime = 50000;
            template.lastWorldTime = 13100;
            BrokerQuestState.Quest jump = template.copy();
            // Game time advances 20 while world time jumps 9900 (13100 to 23000). The test expects
            // this mismatch to fail with the clock-related message.
            defenseStep(p, jump, 50020, 23000);
            require(jump.status.equals("FAILED") && jump.failure.contains("horário"),
                    "sleep/time jump rejected by clock delta");
            BrokerQuestState.Quest outside = template.copy();
            // Both clocks advance by a consistent 20 here, so only the distance can cause failure.
            // The player is moved 100 blocks east, beyond the 64-block radius.
            p.snapTo(origin.getX() + 100, origin.getY(), origin.getZ(), 0, 0);
            defenseStep(p, outside, 50020, 13120);
            require(outside.status.equals("FAILED"), "leaving 64-block defense radius fails");
            p.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5, 0, 0);
            BrokerQuestState.Quest residentLost = template.copy();
            // Health 0 on one resident must fail the vigil. Health is set back to 20 afterwards so
            // the later cases are unaffected.
            villagers.getFirst().setHealth(0);
            defenseStep(p, residentLost, 50020, 13120);
            require(residentLost.status.equals("FAILED") && residentLost.failure.contains("morador"),
                    "actual resident health zero fails protection");
            villagers.getFirst().setHealth(20);
            BrokerQuestState.Quest protectedLand = template.copy();
            // The denying hook must fail the vigil. It is switched back to allow-all right after.
            WorldService.setUsePermission((who, pos) -> false);
            defenseStep(p, protectedLand, 50020, 13120);
            require(protectedLand.status.equals("FAILED"), "land protection veto respected");
            WorldService.setUsePermission((who, pos) -> true);
            // An active vigil is installed before both logout and login, and each event alone must
            // mark it failed.
            record.active = template.copy();
            BrokerQuests.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            require(record.active.status.equals("FAILED"), "logout cannot finish an offline night");
            record.active = template.copy();
            BrokerQuests.login(new PlayerEvent.PlayerLoggedInEvent(p));
            require(record.active.status.equals("FAILED"), "server reload cannot resume unsupported uninterrupted vigil");
            record.active = null;

            // Under peaceful, with boardDay set back to its initial -1 before offer rebuilds the
            // board, neither the defend nor the hunt offer may be available.
            server.setDifficulty(Difficulty.PEACEFUL, true);
            record.boardDay = -1;
            require(!offer(p, broker, "defend").available && !offer(p, broker, "hunt").available,
                    "peaceful mode offers explain disabled combat");
            server.setDifficulty(Difficulty.NORMAL, true);

            // snapshot returns JSON text, which must contain three offers plus the money and
            // entityId fields.
            JsonObject snapshot = JsonParser.parseString(BrokerQuests.snapshot(p, broker)).getAsJsonObject();
            require(snapshot.getAsJsonArray("offers").size() == 3 && snapshot.has("money") && snapshot.has("entityId"),
                    "screen snapshot supplies complete actionable schema");
            String finalSave = BrokerQuestState.write(state);
            BrokerQuestState restored = BrokerQuestState.read(finalSave);
            require(restored.player(p.getUUID()).consumed.size() == record.consumed.size(),
                    "daily consumed offers persist");
            // Moves the player to 17.5 blocks from the broker. Both the accept and canInteract
            // must fail from there.
            p.snapTo(origin.getX() + 20, origin.getY(), origin.getZ(), 0, 0);
            BrokerQuests.execute(p, broker, "accept:" + hunt.id);
            require(record.active == null && !BrokerQuests.canInteract(p, broker), "remote forged action cannot accept a contract");
            return checks;
        } finally {
            // Logout runs first so BrokerQuests handles the departure before the fake player and
            // every spawned actor are removed.
            BrokerQuests.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            p.remove(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            for (Entity actor : actors) actor.discard();
            // The player's record is removed and the state is marked dirty so the removal is
            // saved.
            state.players.remove(p.getUUID().toString());
            state.setDirty();
            // Applies the recorded states in reverse order of recording.
            ArrayList<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(blocks.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<BlockPos, BlockState> entry : entries)
                level.setBlock(entry.getKey(), entry.getValue(), 3);
            WorldService.setUsePermission((who, pos) -> true);
            server.setDifficulty(originalDifficulty, true);
            level.getGameRules().set(GameRules.SPAWN_MOBS, spawn, server);
            level.getGameRules().set(GameRules.SPAWN_MONSTERS, monsters, server);
            level.getGameRules().set(GameRules.ADVANCE_TIME, advance, server);
            // Restores game time and the overworld clock to the values captured before the run.
            time(server, level, originalGame, originalWorld);
        }
    }
}
