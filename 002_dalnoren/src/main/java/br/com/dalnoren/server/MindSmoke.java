/*
 * Runs an isolated server-side acceptance check of the potion and madness rules and writes a JSON
 * report. It first requires the lotm.smoke system property. It then clears a small block area,
 * adds a fake survival player and drives the real altar, digestion, advancement, occult-tick and
 * death paths. Each check() call counts an assertion and throws on the first failure. The shared
 * static counter, the game clock, the gamerule, the blocks and the player are restored or removed
 * in the finally block, whether the run passes or fails.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarBlock;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.presentation.MadnessSounds;
import br.com.dalnoren.presentation.MadnessTimeline;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Exercises the shipped altar, digestion, ritual receipt, death and voices. */
public final class MindSmoke {
    /**
     * Counts check() calls for the current run. It is reset at the start of run() and reported at
     * the end.
     */
    private static int checks;

    private static void check(boolean ok, String why) {
        ++checks;
        // The first failed expectation aborts the run, and the message prefix names the failing
        // case.
        if (!ok) throw new IllegalStateException("mind_fixture_" + why);
    }

    /**
     * A fake player with its own advancement tracker backed by a file in the fixture's temp
     * directory, so ritual grants never touch a real player's progress.
     */
    private static final class Probe extends FakePlayer {
        private PlayerAdvancements evidence;

        /**
         * The probe sets survival mode and clears permanent invulnerability so that collapse tests
         * can actually kill it.
         */
        Probe(ServerLevel level, Path path) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmMind"));
            MinecraftServer server = level.getServer();
            evidence = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(),
                    server.getAdvancements(), path, this);
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        @Override
        public PlayerAdvancements getAdvancements() {
            // Java assigns evidence only after the FakePlayer constructor returns. Any call made
            // before that falls back to the inherited tracker instead of returning null.
            return evidence == null ? super.getAdvancements() : evidence;
        }
    }

    /** Brews the potion through a real altar entity: slot 0 book, slots 1-4 inputs, slot 5 output. */
    private static ItemStack brew(ServerPlayer p, String id, BlockPos pos) {
        // The recipe must list at least four input items, because the loop below reads indexes 0
        // to 3.
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_" + id);
        // The altar entity is given a level but is never placed in the world, so it needs no block
        // at pos.
        PotionAltarEntity altar = new PotionAltarEntity(pos,
                ((PotionAltarBlock) LotmMod.ALTAR.get()).defaultBlockState());
        altar.setLevel(p.level());
        altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
        for (int index = 0; index < 4; ++index) {
            altar.setItem(index + 1,
                    new ItemStack(LotmMod.item(recipe.inputItemIds().get(index))));
        }
        // start() must accept the loaded slots, or the brew would silently produce nothing.
        check(altar.start(), "real_altar " + id);
        // The loop ticks exactly processTicks times, so the finished potion is expected in slot 5
        // with no extra ticks.
        for (int tick = 0; tick < recipe.processTicks(); ++tick) {
            PotionAltarEntity.tick(p.level(), pos, altar.getBlockState(), altar);
        }
        return altar.removeItem(5, 1);
    }

    /**
     * The helper revokes every criterion of every advancement in the ritual plan, then optionally
     * grants the ritual. Each call therefore leaves a known state regardless of earlier grants.
     */
    private static void grant(ServerPlayer p, String id, boolean value) {
        AdvancementRituals.Plan plan = AdvancementRituals.plan(id);
        for (AdvancementRituals.Requirement req : plan.requirements()) {
            AdvancementHolder holder = p.level().getServer().getAdvancements()
                    .get(Identifier.parse(req.advancementId()));
            for (String criterion : holder.value().criteria().keySet()) {
                p.getAdvancements().revoke(holder, criterion);
            }
        }
        if (value) AdminControls.ritual(p, id, 1);
        // Reconciling after the changes lets the ritual state match the advancement state.
        AdvancementRituals.reconcile(p);
    }

    /**
     * Resets the probe to fool sequence 9 with the given acting digestion, the fool_8 book known,
     * the fool_8 ritual granted or revoked, and a fresh occult state at the given sanity. Health
     * and damage timers are reset too, so a death in an earlier case does not carry over.
     */
    private static void ready(ServerPlayer p, int digestion, boolean ritual, double sanity) {
        p.setHealth(20.0f);
        p.deathTime = 0;
        p.damageCooldownTime = 0;
        p.setInvulnerableTime(0);
        AdminControls.sequence(p, "fool", 9);
        CharacterState state = PlayerService.state(p);
        state.adminActing(digestion);
        state.discoverBook(Catalog.INSTANCE.recipe("potion_fool_8").bookItemId());
        PlayerService.save(p, state);
        grant(p, "fool_8", ritual);
        OccultState occult = new OccultState();
        occult.sanity = sanity;
        OccultService.save(p, occult);
    }

    /** Isolated server fixture; restores gamerule, clock, probe player and blocks afterwards. */
    public static int run(MinecraftServer server) throws Exception {
        // Guard so that the fixture, which rewrites blocks and the world clock, runs only when
        // explicitly requested.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        // A fixed spot far from spawn and high in the build range, chosen to sit away from normal
        // play.
        BlockPos base = new BlockPos(6720, 286, 6720);
        // Per-run temporary directory under the world root that holds the probe's advancement
        // file. It is deleted in finally.
        Path private_ = Files.createTempDirectory(level.getServer().getWorldPath(LevelResource.ROOT), "mind-0280-");
        Probe p = new Probe(level, private_.resolve("player.json"));
        // Insertion order keeps the block restore in the same order the blocks were captured.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> actors = new ArrayList<>();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long originalClock = clock.getGameTime();
        boolean originalLoss = level.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get());
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            level.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), true, server);
            // The area spans x and z from -2 to +6 and y from -1 to +3 around base, a 9 by 5 by 9
            // box of 405 blocks. The bottom layer becomes stone and the rest becomes air.
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-2, -1, -2), base.offset(6, 3, 6))) {
                BlockPos immutable = pos.immutable();
                // Only block states are saved and restored. An existing block entity would lose
                // its data, so the run refuses any area that contains one.
                check(level.getBlockEntity(immutable) == null, "fixture_no_existing_block_entity");
                saved.put(immutable, level.getBlockState(immutable));
                level.setBlock(immutable, (immutable.getY() == base.getY() - 1
                        ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            p.snapTo(base.getX() + 0.5d, base.getY(), base.getZ() + 0.5d, 0.0f, 0.0f);
            level.addNewPlayer(p);
            loaded.ensureVisible();

            // Digestion 0 and no ritual isolate time and XP credit from any ritual point.
            ready(p, 0, false, 100.0d);
            LivingDigestion.tick(p);
            long first = PlayerService.state(p).livedDigestion().seconds();
            LivingDigestion.tick(p);
            check(PlayerService.state(p).livedDigestion().seconds() == first, "same_second_not_double_credited");
            // 36,000 ticks is 30 minutes at 20 ticks per second. A single tick afterwards must add
            // exactly one second, not the skipped time.
            clock.setGameTime(clock.getGameTime() + 36_000L);
            LivingDigestion.tick(p);
            check(PlayerService.state(p).livedDigestion().seconds() == first + 1L,
                    "clock_skip_does_not_award_offline_time");
            p.giveExperiencePoints(25);
            check(PlayerService.state(p).livedDigestion().experience() == 25L,
                    "actual_positive_xp_event");
            // Negative experience exercises the early return for amounts at or below zero.
            p.giveExperiencePoints(-5);
            check(PlayerService.state(p).livedDigestion().experience() == 25L,
                    "xp_spending_not_credited");

            // Granting the fool_8 ritual while the probe is at fool_9 makes the next-sequence
            // ritual check pass on the following window.
            grant(p, "fool_8", true);
            clock.setGameTime(clock.getGameTime() + 20L);
            LivingDigestion.tick(p);
            check(PlayerService.state(p).livedRitualPoints() == 20,
                    "recognized_next_ritual_credits_digest");
            // The state is round-tripped through JSON to show that the ritual receipt survives a
            // reload and is not credited a second time.
            String receipt = PlayerService.state(p).toJson();
            PlayerService.save(p, CharacterState.fromJson(receipt));
            clock.setGameTime(clock.getGameTime() + 20L);
            LivingDigestion.tick(p);
            check(PlayerService.state(p).livedRitualPoints() == 20,
                    "same_ritual_not_replayed_after_reload");

            int accepted = 0;
            int collapsed = 0;
            // Each digestion level must be drinkable and must cost (100 - digestion) * 0.25
            // sanity. From 100, level 80 leaves 95, level 90 leaves 97.5 and level 100 leaves 100.
            for (int digestion : new int[] {80, 90, 100}) {
                ready(p, digestion, true, 100.0d);
                check(PlayerService.canDrink(p, "fool_8", false), "safe_gate " + digestion);
                ItemStack stack = brew(p, "fool_8", base);
                p.setItemInHand(InteractionHand.MAIN_HAND, stack);
                stack.getItem().finishUsingItem(stack, level, p);
                check(stack.isEmpty()
                        && PlayerService.state(p).sequenceId().equals("fool_8"),
                        "actual_adequate_ingestion " + digestion);
                check(Math.abs(OccultService.state(p).sanity
                        - (100.0d - (100 - digestion) * 0.25d)) < 0.00000001d,
                        "exact_penalty " + digestion);
                accepted++;
            }

            // At digestion 80 the cost is 5, yet starting from sanity 2 the probe must end at
            // exactly 1.0 while keeping fool_8, rather than collapsing.
            ready(p, 80, true, 2.0d);
            ItemStack adequateTight = brew(p, "fool_8", base);
            adequateTight.getItem().finishUsingItem(adequateTight, level, p);
            check(PlayerService.state(p).sequenceId().equals("fool_8")
                    && OccultService.state(p).sanity == 1.0d,
                    "adequate_digestion_cannot_collapse_from_small_cost");

            // The first pass lacks acting (digestion 79, ritual granted) and the second lacks the
            // ritual (digestion 100). Both must read as 100 percent risk and be refused by
            // canDrink, yet still be consumable.
            for (boolean overload : new boolean[] {false, true}) {
                ready(p, overload ? 100 : 79, !overload, 100.0d);
                check(PlayerService.potionRisk(p, "fool_8") == 100.0d
                        && !PlayerService.canDrink(p, "fool_8", false)
                        && PlayerService.canConsume(p, "fool_8", false),
                        "unsafe_gate_warns_but_physical_potion_consumable");
                ItemStack stack = brew(p, "fool_8", base);
                p.setItemInHand(InteractionHand.MAIN_HAND, stack);
                stack.getItem().finishUsingItem(stack, level, p);
                // The area is re-ensured after the death, before the fixture searches it for the
                // spawned body.
                loaded.ensureVisible();
                check(stack.isEmpty() && PlayerService.state(p).currentSequence() == null
                        && !p.isAlive() && !p.isSpectator()
                        && OccultService.state(p).sanity == 40.0d,
                        "immediate_death_and_ordinary_checkpoint");
                // The body is matched by the owner tag holding the probe's UUID, within 8 blocks
                // of the probe.
                List<WildBeyonderEntity> bodies = level.getEntitiesOfClass(
                        WildBeyonderEntity.class, p.getBoundingBox().inflate(8.0d), actor ->
                        actor.getPersistentData().getStringOr("lotm_corrupted_owner", "")
                                .equals(p.getUUID().toString()));
                check(bodies.size() == 1 && bodies.getFirst().corrupted()
                        && bodies.getFirst().pathway().equals("fool")
                        && bodies.getFirst().sequence() == 8, "body_owns_consumed_sequence");
                // Bodies are recorded before discarding so that finally can discard any that are
                // still present.
                for (WildBeyonderEntity body : bodies) { actors.add(body); body.discard(); }
                collapsed++;
            }

            ready(p, 0, false, 100.0d);
            // With loss of control off, an unprepared drink must still advance the probe and keep
            // sanity at 1 or more after an occult tick.
            level.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), false, server);
            ItemStack exemptItem = brew(p, "fool_8", base);
            exemptItem.getItem().finishUsingItem(exemptItem, level, p);
            OccultService.tick(p);
            check(PlayerService.state(p).sequenceId().equals("fool_8")
                    && OccultService.state(p).sanity >= 1.0d,
                    "existing_gamerule_respected");
            level.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), true, server);

            ready(p, 100, true, 50.0d);
            // 1800 iterations of 20 ticks simulate 30 minutes of one-second occult ticks. Both the
            // world clock and the player's tickCount advance each time.
            for (int second = 0; second < 1800; ++second) {
                clock.setGameTime(clock.getGameTime() + 20L);
                p.tickCount += 20;
                OccultService.tick(p);
            }
            check(Math.abs(OccultService.state(p).sanity - 60.0d) < 0.0000001d,
                    "real_30_minute_tick_path_recovers_one_icon");
            check(PlayerService.state(p).sequenceId().equals("fool_9"),
                    "natural_recovery_retains_pathway");

            JsonObject status = new JsonObject();
            AdvancementRituals.appendSnapshot(p, status);
            // The journal snapshot must report 80, the same digestion threshold that accepted 80
            // and rejected 79 above.
            check(status.getAsJsonObject("ritualConditions").get("digestionRequired").getAsInt() == 80,
                    "journal_threshold_matches_server");

            int voices = 0;
            for (String pathway : MadnessTimeline.PATHWAYS) {
                // Two voice clips are expected for each madness pathway.
                for (int index = 0; index < 2; ++index) {
                    check(MadnessSounds.get(pathway, index) != null, "registered_private_voice");
                    try (InputStream asset = MindSmoke.class.getResourceAsStream(
                            "/assets/lotm/sounds/madness/" + pathway + "_" + index + ".ogg")) {
                        // An Ogg file begins with the ASCII capture pattern OggS, so reading four
                        // bytes confirms that a real audio container is packaged.
                        check(asset != null && new String(asset.readNBytes(4),
                                StandardCharsets.US_ASCII).equals("OggS"),
                                "packaged_real_voice");
                    }
                    ++voices;
                }
            }

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            // The three accepted drinks from the loop plus the low-sanity drink give the
            // transaction count.
            report.addProperty("adequatePotionTransactions", accepted + 1);
            report.addProperty("immediateCollapses", collapsed);
            report.addProperty("voiceAssets", voices);
            report.addProperty("nativeXpEvents", true);
            report.addProperty("naturalRecoverySeconds", 1800);
            report.addProperty("clientOpened", false);
            report.addProperty("scope", "Native altar identity, 80/90/100 digestion "
                    + "penalties, missing acting/ritual collapse, low-sanity safe "
                    + "advancement, gamerule, raw XP, per-epoch time/ritual receipts, "
                    + "30-minute recovery and voice registry/assets. No rendered client, "
                    + "subjective listening, connected multiplayer or abrupt-shutdown proof.");
            // The path is relative to the process working directory, not the world folder.
            Path report_ = Path.of("build-reports/0280/mind-server.json");
            Files.createDirectories(report_.getParent());
            Files.writeString(report_, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            level.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(), originalLoss, server);
            clock.setGameTime(originalClock);
            // Clearing triggers detaches the probe's advancement listeners before the probe is
            // removed.
            p.getAdvancements().clearTriggers();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            for (Entity entity : actors) if (!entity.isRemoved()) entity.discard();
            for (Map.Entry<BlockPos, BlockState> entry : saved.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            }
            // The advancement file is deleted first, so the now-empty temp directory can be
            // deleted.
            Files.deleteIfExists(private_.resolve("player.json"));
            Files.deleteIfExists(private_);
        }
    }

    private MindSmoke() {}
}
