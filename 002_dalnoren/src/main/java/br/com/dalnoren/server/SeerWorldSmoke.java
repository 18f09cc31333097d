/*
 * Runs an in-server smoke test of the Seer's world divinations, using real blocks, a FakePlayer
 * and live character state instead of any quest setup. `run` clears a stone-floored pocket in the
 * Overworld, gives the player the ordinary `fool_9` kit, and then checks ritual, pendulum, dream,
 * seal and omen casts through `FoolAbilities`, `SeerWorldReading` and `PlayerService`. `realSleep`
 * and `unsafeBed` cover real bed sleeping and a destructive Nether bed. Every changed block's
 * prior state is recorded in an insertion-ordered map and written back in `finally`. The game
 * clock, the use-permission hook and the ability and feedback state are reset there too.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Standalone Free Seer smoke: ordinary potion, actual questless conditions, and real state. */
public final class SeerWorldSmoke {
    /**
     * Count of `require` calls that passed during the current `run`. It is reset at the start of
     * `run` and returned on success.
     */
    private static int checks;

    /**
     * Counts the check and then fails the whole smoke with the given reason. A thrown failure
     * therefore leaves `checks` one higher than the number of passing checks.
     */
    private static void require(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("Free Seer: " + why);
    }

    /**
     * Places a fixture block and remembers what it replaced. It refuses positions that hold a
     * block entity, because restoring only the `BlockState` would lose that entity's data.
     */
    private static void place(ServerLevel level, BlockPos pos, BlockState state,
            Map<BlockPos, BlockState> restore) {
        // Loads the chunk first so the block-entity check and the saved state reflect the real
        // world and not an unloaded placeholder.
        level.getChunk(pos);
        require(level.getBlockEntity(pos) == null, "extra fixture preserves block entities");
        // `putIfAbsent` keeps the first recorded original. A position touched twice (for example
        // the pocket filled by `run`, then reused here) still restores to its pre-smoke state.
        restore.putIfAbsent(pos, level.getBlockState(pos));
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Performs one full paid cast as a client action would. It advances the clock, refills
     * spirituality, checks preparation, takes the authoritative debit and saves it before
     * `execute` runs.
     */
    private static void cast(FakePlayer player, String id, ServerLevelData clock) {
        // Moves world game time 2000 ticks past the player's current level time, so each cast is
        // stamped at a strictly later tick than any earlier one.
        clock.setGameTime(player.level().getGameTime() + 2_000);
        CharacterState character = PlayerService.state(player);
        character.regenerate(100);
        PlayerService.save(player, character);
        // A `null` result from `prepare` means no blocking problem. Any message fails the smoke
        // with the ability id.
        require(FoolAbilities.prepare(player, id) == null, "polished reading prepare " + id);
        require(character.tryActivate(id, player.level().getGameTime(),
                PlayerService.IMPLEMENTED).allowed(), "polished reading authoritative debit " + id);
        // The debit made by `tryActivate` only reaches stored state through this save, so
        // `execute` sees the paid balance.
        PlayerService.save(player, character);
        FoolAbilities.execute(player, id);
    }

    /**
     * Builds a real two-block bed whose foot sits at `foot` and whose head lies one block north.
     * It forces overworld night, casts the dream divination, and sleeps through the vanilla
     * `startSleepInBed` path. It checks that one tick resolves the paid channel into a recorded
     * dream reading.
     */
    private static void realSleep(FakePlayer player, BlockPos foot, ServerLevelData clock,
            Map<BlockPos, BlockState> restore) {
        ServerLevel level = player.level();
        BlockPos head = foot.north();
        AbstractBedBlock bed = (AbstractBedBlock) Blocks.BED.red();
        place(level, head.below(), Blocks.STONE.defaultBlockState(), restore);
        place(level, head, Blocks.AIR.defaultBlockState(), restore);
        place(level, head.above(), Blocks.AIR.defaultBlockState(), restore);
        place(level, foot.above(), Blocks.AIR.defaultBlockState(), restore);
        // Both halves use `UPDATE_CLIENTS` without neighbour updates, so the foot half is not
        // removed as an orphan before its head half exists.
        level.setBlock(foot, bed.defaultBlockState()
                .setValue(AbstractBedBlock.FACING, Direction.NORTH)
                .setValue(AbstractBedBlock.PART, BedPart.FOOT), Block.UPDATE_CLIENTS);
        level.setBlock(head, bed.defaultBlockState()
                .setValue(AbstractBedBlock.FACING, Direction.NORTH)
                .setValue(AbstractBedBlock.PART, BedPart.HEAD), Block.UPDATE_CLIENTS);

        Holder.Reference<WorldClock> worldClock = level.registryAccess()
                .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        // The overworld world-clock total is saved so `finally` can put the day cycle back after
        // the forced night.
        long originalClock = level.clockManager().getInstance(worldClock).totalTicks();
        try {
            // 18000 ticks is deep night in the day cycle. Sky brightness is recomputed so the bed
            // rule's sleep check sees the dark sky.
            level.clockManager().setTotalTicks(worldClock, 18_000L);
            level.updateSkyBrightness();
            BedRule rule = bed.getBedRule(level, head);
            require(rule.canSleep(level) && !rule.destroyOnUse(),
                    "real native Overworld bed permits sleep at fixture night");

            // The dream channel is paid and started while awake; sleeping afterwards must be what
            // completes it.
            cast(player, "fool_9_adivinhacao_onirica", clock);
            Either<Player.BedSleepingProblem, Unit> sleeping = player.startSleepInBed(bed,
                    level.getBlockState(head), rule, head);
            require(sleeping.right().isPresent() && player.isSleeping(),
                    "native startSleepInBed succeeds without synthesizing an asleep flag");
            // A single tick while genuinely asleep must finish the channel, store a snapshot whose
            // divination kind is `dream`, and leave `divination` as the last feedback phase.
            FoolAbilities.tick(player);
            JsonObject report = new JsonObject();
            SeerWorldReading.appendSnapshot(player, report);
            require(!FoolAbilities.isChanneling(player.getUUID()) && report.has("divination")
                            && report.getAsJsonObject("divination").get("kind").getAsString()
                                    .equals("dream")
                            && SkillFeedback.lastForSmoke(player).phase().equals("divination"),
                    "genuine sleep resolves paid dream channel into a recorded world reading");
            player.stopSleepInBed(true, true);
            require(!player.isSleeping(), "native wake-up completes fixture lifecycle");
        } finally {
            // Wakes the player even when a check above threw, then restores the clock and clears
            // both bed halves. The foot and head were set directly and are not in the restore map.
            if (player.isSleeping()) player.stopSleepInBed(true, true);
            level.clockManager().setTotalTicks(worldClock, originalClock);
            level.updateSkyBrightness();
            level.setBlock(foot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(head, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Checks that the dream divination refuses a bed whose rule destroys it on use, using a Nether
     * bed. It uses a separate throwaway FakePlayer in the Nether. No spirituality is spent, no
     * channel starts and the bed is left intact.
     */
    private static void unsafeBed(MinecraftServer server, BlockPos base) {
        ServerLevel nether = server.getLevel(Level.NETHER);
        require(nether != null, "native Nether dimension exists for unsafe-bed fixture");
        LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
        // A random UUID keeps this visitor's ability, feedback and saved state apart from the main
        // smoke player.
        FakePlayer visitor = new FakePlayer(nether, new GameProfile(UUID.randomUUID(),
                "LotmUnsafeBed"));
        BlockPos head = base.north();
        try {
            for (BlockPos pos : List.of(base.below(), head.below(), base, head,
                    base.above(), head.above())) {
                // The two positions below the bed become stone and the four at and above bed level
                // become air. Each position is recorded in `restored` first.
                place(nether, pos, pos.getY() < base.getY()
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), restored);
            }
            AbstractBedBlock bed = (AbstractBedBlock) Blocks.BED.red();
            nether.setBlock(base, bed.defaultBlockState()
                    .setValue(AbstractBedBlock.FACING, Direction.NORTH)
                    .setValue(AbstractBedBlock.PART, BedPart.FOOT), Block.UPDATE_CLIENTS);
            nether.setBlock(head, bed.defaultBlockState()
                    .setValue(AbstractBedBlock.FACING, Direction.NORTH)
                    .setValue(AbstractBedBlock.PART, BedPart.HEAD), Block.UPDATE_CLIENTS);
            // Stands the visitor on the centre of the block south of the foot, beside the bed.
            visitor.snapTo(base.getX() + .5D, base.getY(), base.getZ() + 1.5D, 0f, 0f);
            CharacterState character = CharacterState.newState();
            require(character.ingest("fool_9", false).allowed(),
                    "unsafe-bed fixture owns legitimate Seer kit");
            PlayerService.save(visitor, character);
            double before = character.spirituality();
            // Confirms the fixture really is the destructive case before asking the ability to
            // judge it.
            require(bed.getBedRule(nether, head).destroyOnUse(),
                    "native Nether bed rule is destructive on interaction");
            // `prepare` must return a non-null refusal containing the checked fragment. Stored
            // spirituality must still equal the value captured before the call, and no channel may
            // exist.
            String problem = FoolAbilities.prepare(visitor, "fool_9_adivinhacao_onirica");
            require(problem != null && problem.contains("segura")
                            && PlayerService.state(visitor).spirituality() == before
                            && !FoolAbilities.isChanneling(visitor.getUUID()),
                    "exploding bed is refused before SP debit and without touching or exploding it");
            // The head half still being the same bed block shows validation neither used nor broke
            // it.
            require(nether.getBlockState(head).is(bed), "unsafe-bed validation is read-only");
        } finally {
            // Clears per-UUID ability and feedback entries before discarding the visitor. The
            // Nether blocks are then rewritten in the order they were first recorded.
            FoolAbilities.clear(visitor.getUUID());
            SkillFeedback.clear(visitor);
            visitor.discard();
            for (Map.Entry<BlockPos, BlockState> entry : restored.entrySet()) {
                nether.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Runs every check in sequence and returns how many passed. Any failure throws after the
     * `finally` has restored the world, the clock and global hooks.
     */
    public static int run(MinecraftServer server) {
        // `Boolean.getBoolean` reads a JVM system property, so the smoke runs only when
        // `lotm.smoke` is set to true at launch.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke only");
        checks = 0;
        ServerLevel level = server.overworld();
        // Fixed fixture centre. The pocket around it spans x and z from -3 to 3 and y from -1 to 2
        // relative to this point: 7×7×4 = 196 blocks.
        BlockPos origin = new BlockPos(3_750, 200, 3_750);
        LinkedHashMap<BlockPos, BlockState> restore = new LinkedHashMap<>();
        long now = level.getGameTime();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmFreeSeer"));
        ArrayList<Entity> actors = new ArrayList<>();

        try {
            // Fills layer y-1 (world Y 199) with stone and clears the three layers above. Any
            // block entity in the box aborts the run before anything is written.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
                for (int y = -1; y <= 2; y++) {
                    BlockPos pos = origin.offset(x, y, z);
                    level.getChunk(pos);
                    require(level.getBlockEntity(pos) == null, "fixture excludes existing containers");
                    restore.put(pos, level.getBlockState(pos));
                    level.setBlock(pos, (y < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(),
                            Block.UPDATE_ALL);
                }
            // Puts the player on the centre of the floor block's top face and marks it grounded,
            // so checks depending on standing see a grounded player.
            player.snapTo(origin.getX() + .5D, origin.getY(), origin.getZ() + .5D, 0f, 0f);
            player.setOnGround(true);
            CharacterState state = CharacterState.newState();
            require(state.ingest("fool_9", false).allowed(), "acquire ordinary potion kit");
            PlayerService.save(player, state);
            // Confirms no mission is active, so every later success comes from plain Seer
            // abilities rather than a contract.
            require(!FoolMissions.state(player).active(), "no contract or questline is active");

            // For each of the three readings: the direct query must give a non-blank result, and
            // preparation must pass with no quest. Spirituality is refilled, the cost taken and
            // the ability executed. After 100 ticks one tick must end the channel with
            // spirituality below the refilled value.
            for (String id : List.of("fool_9_adivinhacao_ritual", "fool_9_r2_pendulo_de_prospeccao",
                    "fool_9_r2_conferencia_de_pressagios")) {
                String report = SeerWorldReading.read(player, id);
                require(report != null && !report.isBlank(), "world reading reports an actual result " + id);
                require(FoolAbilities.prepare(player, id) == null,
                        "preparation independent of questline " + id);
                CharacterState character = PlayerService.state(player);
                character.regenerate(100);
                double before = character.spirituality();
                require(character.tryActivate(id, level.getGameTime(),
                        PlayerService.IMPLEMENTED).allowed(), "authoritative cost accepted " + id);
                PlayerService.save(player, character);
                FoolAbilities.execute(player, id);
                require(FoolAbilities.isChanneling(player.getUUID()), "actual channel starts " + id);
                clock.setGameTime(level.getGameTime() + 100);
                FoolAbilities.tick(player);
                require(!FoolAbilities.isChanneling(player.getUUID()), "actual reading resolves " + id);
                require(PlayerService.state(player).spirituality() < before,
                        "reading has its configured finite cost " + id);
            }

            // An ordinary bed next to the player only has to make the dream ability preparable. It
            // is cancelled at once so no channel carries into later checks.
            BlockPos bed = origin.east(2);
            level.setBlock(bed, Blocks.BED.red().defaultBlockState(), Block.UPDATE_ALL);
            require(FoolAbilities.prepare(player, "fool_9_adivinhacao_onirica") == null,
                    "dream can prepare at ordinary bed without quest");
            FoolAbilities.cancel(player);
            level.setBlock(bed, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

            // The seal needs exactly one chalk. An inventory count of zero afterwards shows
            // exactly one was taken.
            player.getInventory().add(new ItemStack(LotmMod.CHALK.get()));
            require(FoolAbilities.prepare(player, "fool_9_r2_selo_contra_assombracao") == null,
                    "seal prepares outside haunting quest");
            CharacterState character = PlayerService.state(player);
            character.regenerate(100);
            require(character.tryActivate("fool_9_r2_selo_contra_assombracao", level.getGameTime(),
                    PlayerService.IMPLEMENTED).allowed(), "seal resource debit");
            PlayerService.save(player, character);
            FoolAbilities.execute(player, "fool_9_r2_selo_contra_assombracao");
            require(player.getInventory().countItem(LotmMod.CHALK.get()) == 0,
                    "real chalk consumed once");
            // Acting progress must stay at zero, since using a skill alone is not quest digestion.
            require(PlayerService.state(player).actingPercent() == 0,
                    "skill activation cannot fabricate quest digestion");
            FoolAbilities.clear(player.getUUID());

            // Prospecting is concrete capability, not a quest packet.
            OccultService.save(player, new OccultState());
            // An empty selected slot gives the pendulum no sample filter, so the nearest ore of
            // any kind wins.
            player.getInventory().clearContent();
            player.getInventory().setSelectedSlot(0);
            BlockPos coal = origin.east(2);
            BlockPos diamond = origin.north(3).below(2);
            BlockPos further = origin.north(9).below(1);
            // Distances from origin: coal 2 blocks east, first diamond about 3.6 (3 north, 2
            // down), second diamond about 9.1 (9 north, 1 down). The unfiltered read must pick the
            // coal.
            place(level, coal, Blocks.COAL_ORE.defaultBlockState(), restore);
            place(level, diamond, Blocks.DIAMOND_ORE.defaultBlockState(), restore);
            place(level, further, Blocks.DIAMOND_ORE.defaultBlockState(), restore);
            SeerWorldReading.Reading unfiltered = SeerWorldReading.read(player,
                    "fool_9_r2_pendulo_de_prospeccao", SeerWorldReading.capture(player,
                            "fool_9_r2_pendulo_de_prospeccao"));
            require(unfiltered.location().equals(coal),
                    "unfiltered prospect selects closest actual resource");
            // Two diamonds in the main hand become the captured filter. The read must then give
            // the first diamond, with a summary naming its direction and Y 198. The stack must
            // still hold 2 items afterwards.
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
            SeerWorldReading.Focus frozenFilter = SeerWorldReading.capture(player,
                    "fool_9_r2_pendulo_de_prospeccao");
            SeerWorldReading.Reading exact = SeerWorldReading.read(player,
                    "fool_9_r2_pendulo_de_prospeccao", frozenFilter);
            require(exact.location().equals(diamond) && exact.summary().contains("N / abaixo")
                            && exact.summary().contains("Y " + diamond.getY()),
                    "mineral sample locates matching ore with actionable direction and Y");
            require(player.getMainHandItem().getCount() == 2,
                    "sample not consumed by divination");

            // The filter was frozen at capture time, so swapping the held item for gold must not
            // change the result.
            player.getInventory().setItem(0, new ItemStack(Items.GOLD_INGOT));
            require(SeerWorldReading.read(player, "fool_9_r2_pendulo_de_prospeccao",
                            frozenFilter).location().equals(diamond),
                    "prepared filter is immutable when held item changes");
            // The permission hook denies only the nearer diamond, so the reading must skip to the
            // farther one. Allow-all is then reinstated.
            WorldService.setUsePermission((who, pos) -> !pos.equals(diamond));
            require(SeerWorldReading.read(player, "fool_9_r2_pendulo_de_prospeccao",
                            frozenFilter).location().equals(further),
                    "protected nearest resource is excluded");
            WorldService.setUsePermission((who, pos) -> true);
            level.setBlock(diamond, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(further, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

            // With both diamonds removed, the only candidates are one 12 blocks east and one 7
            // blocks down. Both lie outside the search bounds (vertical limit ±6), so the read
            // must find nothing.
            BlockPos beyondSphere = origin.east(12).below();
            BlockPos beyondHeight = origin.below(7);
            place(level, beyondSphere, Blocks.DIAMOND_ORE.defaultBlockState(), restore);
            place(level, beyondHeight, Blocks.DIAMOND_ORE.defaultBlockState(), restore);
            require(SeerWorldReading.read(player, "fool_9_r2_pendulo_de_prospeccao",
                    frozenFilter).location() == null,
                    "prospecting respects actual sphere and plus-minus-six Y bounds");
            // Puts both diamonds back. Their original states are already in `restore` from the
            // earlier `place` calls.
            level.setBlock(diamond, Blocks.DIAMOND_ORE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(further, Blocks.DIAMOND_ORE.defaultBlockState(), Block.UPDATE_ALL);

            BlockPos sourcePos = origin.west(2);
            // A custom mint source is placed and its ingredient held as the sample. Before its
            // block entity is initialised as natural, the source must not be reported. Afterwards
            // it must be the result, even though the diamonds are back in range.
            ResourceBlock mint = WorldContent.SOURCES.get(WorldContent.Source.MINT).get();
            place(level, sourcePos, mint.defaultBlockState(), restore);
            player.getInventory().setItem(0, new ItemStack(LotmMod.item(
                    WorldContent.Source.MINT.ingredient)));
            require(SeerWorldReading.read(player, "fool_9_r2_pendulo_de_prospeccao",
                    SeerWorldReading.capture(player, "fool_9_r2_pendulo_de_prospeccao"))
                    .location() == null, "immature custom source is not advertised as harvestable");
            ((ResourceEntity) level.getBlockEntity(sourcePos)).initializeNatural();
            require(SeerWorldReading.read(player, "fool_9_r2_pendulo_de_prospeccao",
                    SeerWorldReading.capture(player, "fool_9_r2_pendulo_de_prospeccao"))
                    .location().equals(sourcePos),
                    "early Seer ingredient maps to actual named source block without relying on a prefix");

            // After the occult state was replaced with a fresh one above, merely building a
            // snapshot must not invent a divination entry.
            JsonObject preview = new JsonObject();
            SeerWorldReading.appendSnapshot(player, preview);
            require(!preview.has("divination"), "inspection helper does not record an uncast reading");
            // A real cast resolved 10 ticks later must record the source's X and an age of 0. The
            // age is measured from the resolving tick to the snapshot tick.
            cast(player, "fool_9_r2_pendulo_de_prospeccao", clock);
            clock.setGameTime(level.getGameTime() + 10);
            FoolAbilities.tick(player);
            JsonObject observed = new JsonObject();
            SeerWorldReading.appendSnapshot(player, observed);
            require(observed.getAsJsonObject("divination").get("x").getAsInt() == sourcePos.getX()
                            && observed.getAsJsonObject("divination").get("ageTicks").getAsInt() == 0,
                    "successful world cast records actual location and observation age");
            require(SkillFeedback.lastForSmoke(player).phase().equals("divination"),
                    "successful reading sends confirmed divination presentation");
            // Advancing 40 ticks without casting must show an age of exactly 40: the stored
            // reading keeps its recording tick and is not refreshed.
            clock.setGameTime(level.getGameTime() + 40);
            observed = new JsonObject();
            SeerWorldReading.appendSnapshot(player, observed);
            require(observed.getAsJsonObject("divination").get("ageTicks").getAsInt() == 40,
                    "journal result is labelled as an aging observation, not live radar");

            // Builds a consultation contract owned by the player, bound to the current epoch and
            // dimension, targeting 8 blocks south of origin. It is stored as player data.
            MissionCase mission = new MissionCase();
            mission.id = UUID.randomUUID().toString();
            mission.owner = player.getUUID().toString();
            mission.tutor = UUID.randomUUID().toString();
            mission.kind = "consultation";
            mission.epoch = PlayerService.state(player).epoch();
            mission.dimension = level.dimension().identifier().toString();
            mission.target = origin.south(8).asLong();
            // The target is also listed as already used, so the contract is not in a completable
            // state. The pendulum must fall back to a world reading without marking it compared.
            mission.usedTargets.add(mission.target);
            player.setData(LotmMod.MISSIONS, mission.toJson());
            cast(player, "fool_9_r2_pendulo_de_prospeccao", clock);
            clock.setGameTime(level.getGameTime() + 10);
            FoolAbilities.tick(player);
            require(!FoolMissions.state(player).compared
                            && SkillFeedback.lastForSmoke(player).phase().equals("divination"),
                    "incomplete contract falls back to world result without fabricating quest progress");

            ItemStack clue = new ItemStack(LotmMod.QUEST_CLUE.get());
            // The clue's identity is `owner:missionId:clue:0`, which `validateAbility` accepts for
            // this contract. So the next check tests a genuinely valid clue.
            clue.set(LotmMod.QUEST_IDENTITY.get(), mission.owner + ":" + mission.id + ":clue:0");
            player.getInventory().setItem(1, clue);
            require(FoolMissions.validateAbility(player, "fool_9_adivinhacao_ritual") == null,
                    "fixture has genuinely valid optional contract clue");
            // Crouching during the ritual cast must choose ordinary divination even with a valid
            // clue held. Afterwards the mission data is replaced with an empty case.
            player.setShiftKeyDown(true);
            cast(player, "fool_9_adivinhacao_ritual", clock);
            clock.setGameTime(level.getGameTime() + 10);
            FoolAbilities.tick(player);
            player.setShiftKeyDown(false);
            require(!FoolMissions.state(player).consulted
                            && SkillFeedback.lastForSmoke(player).phase().equals("divination"),
                    "crouching explicitly selects ordinary divination over valid contract clues");
            player.setData(LotmMod.MISSIONS, new MissionCase().toJson());

            // A stone block 3 south and 1 up is set as the target. The player looks at it so the
            // captured focus comes from the real outline ray.
            BlockPos watched = origin.south(3).above();
            place(level, watched, Blocks.STONE.defaultBlockState(), restore);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(watched));
            SeerWorldReading.Focus locked = SeerWorldReading.capture(player,
                    "fool_9_adivinhacao_ritual");
            require(watched.equals(locked.block()),
                    "world divination selects actual outline ray block");
            cast(player, "fool_9_adivinhacao_ritual", clock);
            // The watched block changes to glass between cast and resolution. The channel must
            // then end with a `cancel` phase and not with a reading of something else.
            level.setBlock(watched, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
            clock.setGameTime(level.getGameTime() + 10);
            FoolAbilities.tick(player);
            require(!FoolAbilities.isChanneling(player.getUUID())
                            && SkillFeedback.lastForSmoke(player).phase().equals("cancel"),
                    "changing a watched block cancels instead of substituting an unrelated result");

            // Survival mode with invulnerability off lets real damage through.
            player.setGameMode(GameType.SURVIVAL);
            player.setPermanentlyInvulnerable(false);
            // Direct fixture harness has no network client, but actual damage returns
            // immediately when this connection flag is false.
            player.connection.markClientLoaded();
            cast(player, "fool_9_r2_conferencia_de_pressagios", clock);
            // Both invulnerability timers are zeroed so the 2-point hit is not absorbed by the
            // player's post-hit immunity window.
            player.setInvulnerableTime(0);
            player.damageCooldownTime = 0;
            float hp = player.getHealth();
            player.hurtServer(level, level.damageSources().generic(), 2f);
            require(player.getHealth() < hp && !FoolAbilities.isChanneling(player.getUUID())
                            && SkillFeedback.lastForSmoke(player).phase().equals("cancel"),
                    "actual environmental damage interrupts a paid divination channel");

            // Dream readiness at an ordinary bed is separate from the one-minute
            // actual sleeping window. A bed alone must neither synthesize the
            // channel nor fabricate a reading when nobody sleeps.
            level.setBlock(bed, Blocks.BED.red().defaultBlockState(), Block.UPDATE_ALL);
            // With a bed present but no sleep, the paid dream channel has to wait out its full
            // window.
            cast(player, "fool_9_adivinhacao_onirica", clock);
            // 1199 ticks is one tick short of sixty seconds at 20 ticks per second, so the channel
            // must still be running.
            clock.setGameTime(level.getGameTime() + 1_199L);
            FoolAbilities.tick(player);
            require(FoolAbilities.isChanneling(player.getUUID()),
                    "dream stays prepared while awake within the stated sixty-second window");
            // Two more ticks bring it to 1201, past the window. The channel must cancel with the
            // checked message fragment and produce no reading.
            clock.setGameTime(level.getGameTime() + 2L);
            FoolAbilities.tick(player);
            require(!FoolAbilities.isChanneling(player.getUUID())
                            && SkillFeedback.lastForSmoke(player).phase().equals("cancel")
                            && SkillFeedback.lastForSmoke(player).message().contains("sem sono"),
                    "dream never fabricates a result when actual sleep did not occur before timeout");
            level.setBlock(bed, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

            // Reuses the cleared bed position as the foot for the genuine sleep check. The head
            // goes one block north, inside the pocket.
            realSleep(player, bed, clock, restore);
            // The Nether fixture sits at Y 100 over the same X and Z, in its own dimension and
            // restore map.
            unsafeBed(server, new BlockPos(3_750, 100, 3_750));
            // After every reading, fallback and cancel path above, acting progress must still be
            // zero.
            require(PlayerService.state(player).actingPercent() == 0,
                    "all world readings and fallback modes leave acting objective facts unchanged");
            FoolAbilities.clear(player.getUUID());
            observed = new JsonObject();
            SeerWorldReading.appendSnapshot(player, observed);
            // Clearing the live ability state must leave the last recorded reading visible in the
            // snapshot.
            require(observed.has("divination"),
                    "lifecycle cleanup preserves labelled historical receipt without a live marker");
            return checks;
        } finally {
            // Runs even after a failed check: the use-permission hook goes back to allow-all,
            // per-player ability and feedback state is cleared, and the game time returns to its
            // starting value.
            WorldService.setUsePermission((who, pos) -> true);
            FoolAbilities.clear(player.getUUID());
            SkillFeedback.clear(player);
            for (Entity actor : actors) actor.discard();
            clock.setGameTime(now);
            // Writes back every recorded original block in first-recorded order, covering the
            // pocket and all later `place` calls in the Overworld.
            for (Map.Entry<BlockPos, BlockState> row : restore.entrySet())
                level.setBlock(row.getKey(), row.getValue(), Block.UPDATE_ALL);
        }
    }
}
