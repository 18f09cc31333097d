/*
 * Drives the ritual-choice system end to end on a live server, using a fake player whose
 * advancement progress lives in a temporary file. It first walks every plan from
 * AdvancementRituals, granting and revoking each alternative requirement and reconciling after
 * each change. It then proves specific criteria through explicitly fired inventory and placement
 * triggers, real paid divination readings, survival mining, drop pickup and a pending resource
 * delivery. Finally it saves the advancement file and reloads it into fresh fake players, to check
 * that proof follows the owner's UUID and that older step advancements migrate. Every assertion
 * goes through check, whose static counter is returned and written to a JSON report, and the
 * finally block undoes block, clock, entity and file changes even when a check throws.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Server smoke test that exercises every ritual alternative through real advancement events. */
public final class RitualChoicesSmoke {
    private static int checks;

    /**
     * Counts each assertion, then aborts the run with an exception whose message is the reason
     * prefixed with "ritual_choices_", so the finally cleanup in run still executes.
     */
    private static void check(boolean value, String why) {
        checks++;
        if (!value) throw new IllegalStateException("ritual_choices_" + why);
    }

    /**
     * Fake player that keeps its own PlayerAdvancements bound to a caller-chosen JSON file, so
     * each instance's progress can be saved and reloaded from the run's temporary folder.
     */
    private static final class Reader extends FakePlayer {
        private net.minecraft.server.PlayerAdvancements evidence;
        Reader(ServerLevel level, UUID id, Path file) {
            super(level, new GameProfile(id, "LotmChoices"));
            MinecraftServer server = level.getServer();
            // Built after super returns, pointing at the given file and owned by this player;
            // constructing PlayerAdvancements loads any progress already in that file, which is
            // what the reload checks later depend on.
            evidence = new net.minecraft.server.PlayerAdvancements(
                    server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(), file, this);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        @Override
        public net.minecraft.server.PlayerAdvancements getAdvancements() {
            // The superclass constructor can reach this override before evidence is assigned, so
            // null falls back to the default advancements until construction finishes.
            return evidence == null ? super.getAdvancements() : evidence;
        }
    }

    /**
     * Grants or revokes every criterion of the named advancement, so it ends fully complete or
     * fully empty; an unknown id fails the run.
     */
    private static void award(ServerPlayer p, String id, boolean value) {
        AdvancementHolder holder = p.level().getServer().getAdvancements().get(Identifier.parse(id));
        check(holder != null, "holder_exists_" + id);
        for (String key : holder.value().criteria().keySet()) {
            if (value) p.getAdvancements().award(holder, key);
            else p.getAdvancements().revoke(holder, key);
        }
    }

    /**
     * Gives the player a fresh character that has taken fool_9 (the ingest must be allowed),
     * zeroes divinationUntil, and puts a book in the off hand and a diamond pickaxe in the main
     * hand; read calls this before every reading, so it also puts the pickaxe back after any tool
     * swap.
     */
    private static void resetCharacter(ServerPlayer p) {
        CharacterState c = CharacterState.newState();
        check(c.ingest("fool_9", true).allowed(), "explicit_seer_fixture");
        PlayerService.save(p, c);
        OccultState o = OccultService.state(p);
        o.divinationUntil = 0L;
        OccultService.save(p, o);
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
    }

    /**
     * One paid ore reading for a block id: the id is added to the known ores and divinationUntil
     * is zeroed so no wait blocks it, and the random is seeded to 1 so the outcome repeats from
     * run to run.
     */
    private static void read(ServerPlayer p, String block) {
        OccultState o = OccultService.state(p);
        o.ores.add(block);
        o.divinationUntil = 0L;
        OccultService.save(p, o);
        resetCharacter(p);
        p.getRandom().setSeed(1L);
        Divination.open(p, "fool_9_adivinhacao_ritual");
        Divination.select(p, "ore|" + block);
        // Opening the ritual and selecting the "ore|" option must leave a reading in progress.
        check(Divination.busy(p), "paid_reading_accepted");
        // Ticks the reading by hand, at most 300 times, instead of waiting for server ticks; a
        // reading still busy after that fails the next check.
        for (int n = 0; n < 300 && Divination.busy(p); n++) Divination.tick(p);
        check(!Divination.busy(p) && OccultService.state(p).readings.getLast().result().equals("found"),
                "paid_reading_found_actual_ore");
    }

    /**
     * Returns the number of checks made; any failed check throws instead of returning.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Reset because the counter is static and would otherwise carry totals from earlier runs.
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos base = new BlockPos(2144, 190, 2144);
        // Holds the advancement files of every Reader created here; finally deletes its files and
        // then the folder itself.
        Path folder = Files.createTempDirectory(level.getServer().getWorldPath(LevelResource.ROOT), "ritual-choices-");
        Reader p = new Reader(level, UUID.randomUUID(), folder.resolve("player.json"));
        java.util.List<Reader> extras = new java.util.ArrayList<>();
        // Original states of each block this run overwrites, written back in insertion order in
        // finally.
        LinkedHashMap<BlockPos, BlockState> restore = new LinkedHashMap<>();
        // Saved so the clock jumps used to age readings can be undone at the end.
        long time = level.getGameTime();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // The loaded area is closed as the try exits, before the finally block runs.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            p.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0F, 0F);
            level.addNewPlayer(p);
            loaded.ensureVisible();
            AdvancementRituals.migrate(p);
            int alternatives = 0;
            for (AdvancementRituals.Plan plan : AdvancementRituals.plans()) {
                // With nothing awarded yet, no plan's target sequence may be open.
                check(!AdvancementRituals.satisfied(p, plan.targetSequence()), "no_alternative_no_gate");
                AdvancementHolder mirror = server.getAdvancements().get(Identifier.parse(plan.advancementId()));
                // Vanilla treats the criteria inside one requirement list as alternatives, so
                // exactly one list of four means any single criterion completes the mirror.
                check(mirror.value().requirements().requirements().size() == 1
                                && mirror.value().requirements().requirements().getFirst().size() == 4,
                        "native_mirror_one_OR_group");
                award(p, plan.advancementId(), true);
                // Forcing the mirror complete must not open the gate; only the individual
                // requirement advancements count.
                check(!AdvancementRituals.satisfied(p, plan.targetSequence()), "mirror_cannot_supply_source");
                // The revocation check inside the loop can only pass once reconcile has also
                // cleared this forced mirror progress.
                AdvancementRituals.reconcile(p);
                // Each requirement is tested alone: grant it, confirm the gate opens and reconcile
                // completes the mirror, revoke it, confirm both close; alternatives thus counts
                // requirements across all plans.
                for (AdvancementRituals.Requirement r : plan.requirements()) {
                    award(p, r.advancementId(), true);
                    check(AdvancementRituals.satisfied(p, plan.targetSequence()),
                            "each_choice_independently_opens_" + plan.targetSequence());
                    AdvancementRituals.reconcile(p);
                    check(AdvancementRituals.done(p, plan.advancementId()), "native_mirror_accepts_each_choice");
                    award(p, r.advancementId(), false);
                    AdvancementRituals.reconcile(p);
                    check(!AdvancementRituals.satisfied(p, plan.targetSequence())
                            && !AdvancementRituals.done(p, plan.advancementId()), "revoking_only_choice_closes_gate");
                    alternatives++;
                }
            }
            // Fixed expected total of requirements over all plans; adding or removing one changes
            // it.
            check(alternatives == 264, "all_264_alternatives_exercised");

            // Second fool_8 requirement is the stack-count criterion: 7 paper with an ink sac must
            // fail, 8 paper must pass.
            AdvancementRituals.Requirement stock = AdvancementRituals.plan("fool_8").requirements().get(1);
            p.getInventory().setItem(1, new ItemStack(Items.PAPER, 7));
            p.getInventory().setItem(2, new ItemStack(Items.INK_SAC));
            // INVENTORY_CHANGED is fired explicitly with the whole inventory and the changed
            // stack, once for each slot that changed.
            CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), p.getInventory().getItem(2));
            CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), p.getInventory().getItem(1));
            check(!AdvancementRituals.done(p, stock.advancementId()), "stock_rejects_under_target");
            p.getInventory().setItem(1, new ItemStack(Items.PAPER, 8));
            CriteriaTriggers.INVENTORY_CHANGED.trigger(p, p.getInventory(), p.getInventory().getItem(1));
            check(AdvancementRituals.done(p, stock.advancementId()), "native_inventory_count_and_both_materials");
            // Revoked so this award does not carry into later checks.
            award(p, stock.advancementId(), false);

            // First sun_8 requirement is tested with real placements: stone must be rejected, a
            // gold block accepted.
            AdvancementRituals.Requirement gold =
                    AdvancementRituals.plan("sun_8").requirements().getFirst();
            BlockPos at = base.east(2).above();
            restore.put(at, level.getBlockState(at));
            // The block is set before PLACED_BLOCK fires because that trigger's location check
            // reads the block state at the position.
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
            CriteriaTriggers.PLACED_BLOCK.trigger(p, at, new ItemStack(Items.STONE));
            check(!AdvancementRituals.done(p, gold.advancementId()), "wrong_building_block_rejected");
            level.setBlock(at, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            CriteriaTriggers.PLACED_BLOCK.trigger(p, at, new ItemStack(Items.GOLD_BLOCK));
            check(AdvancementRituals.done(p, gold.advancementId()), "native_gold_placement_unlocks_sun");

            resetCharacter(p);
            BlockPos ore = base.south(2).above();
            restore.put(ore, level.getBlockState(ore));
            // Four different ore materials, one per pass; each pass must raise collected by
            // exactly one.
            for (Block block : java.util.List.of(
                    Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.LAPIS_ORE)) {
                // Registry id such as minecraft:coal_ore, the same form read and the later ore
                // checks use.
                String id = BuiltInRegistries.BLOCK.getKey(block).toString();
                level.setBlock(ore, block.defaultBlockState(), 3);
                int before = RitualChoices.collected(p);
                read(p, id);
                // The paid reading by itself must leave the count unchanged.
                check(RitualChoices.collected(p) == before, "reading_alone_never_counts");
                // Survival-mode break with the diamond pickaxe that read just restored; it must
                // succeed.
                check(p.gameMode.destroyBlock(ore), "actual_survival_mining");
                loaded.ensureVisible();
                // Drops within two blocks of the ore are handed straight to the player.
                java.util.List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(ore).inflate(2.0));
                check(!drops.isEmpty(), "real_native_drop_entities");
                for (ItemEntity drop : drops) {
                    // Clearing the pickup delay lets playerTouch take the item now instead of
                    // after the default delay.
                    drop.setNoPickUpDelay();
                    drop.playerTouch(p);
                }
                check(RitualChoices.collected(p) == before + 1, "actual_drop_pickup_confirms_distinct_ore");
                // Ranks 8 down to 5 need 1, 2, 3 and 4 distinct ores, and since == binds looser
                // than >=, each rank's first requirement must be done exactly when before + 1 >= 9
                // - rank; on the second ore, before + 1 is 2, so fool_8 and fool_7 are done while
                // fool_6 and fool_5 are not.
                for (int rank = 8; rank >= 5; rank--) {
                    check(AdvancementRituals.done(p,
                            AdvancementRituals.plan("fool_" + rank).requirements().getFirst().advancementId())
                                    == before + 1 >= 9 - rank,
                            "cumulative_one_two_three_four_material_difficulty");
                }
                // Moves the world clock 500 ticks forward before the next ore; finally writes the
                // saved time back.
                clock.setGameTime(level.getGameTime() + 500L);
            }
            // A repeated material, also in another ore form, does not count twice.
            int before = RitualChoices.collected(p);
            level.setBlock(ore, Blocks.COAL_ORE.defaultBlockState(), 3);
            read(p, "minecraft:coal_ore");
            p.gameMode.destroyBlock(ore);
            loaded.ensureVisible();
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(ore).inflate(2.0))) {
                drop.setNoPickUpDelay();
                drop.playerTouch(p);
            }
            check(RitualChoices.collected(p) == before, "repeating_material_does_not_farm_counter");
            // Deepslate coal must count as the coal already credited.
            level.setBlock(ore, Blocks.DEEPSLATE_COAL_ORE.defaultBlockState(), 3);
            read(p, "minecraft:deepslate_coal_ore");
            p.gameMode.destroyBlock(ore);
            loaded.ensureVisible();
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(ore).inflate(2.0))) {
                drop.setNoPickUpDelay();
                drop.playerTouch(p);
            }
            check(RitualChoices.collected(p) == before, "deepslate_variant_is_same_material");
            // Mining a divined ore with a tool too weak for it gives no collection credit.
            level.setBlock(ore, Blocks.GOLD_ORE.defaultBlockState(), 3);
            read(p, "minecraft:gold_ore");
            // Swapped in after read, which had restored the diamond pickaxe; a wooden pickaxe
            // cannot harvest gold ore in vanilla, so there are no drops to pick up.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));
            p.gameMode.destroyBlock(ore);
            loaded.ensureVisible();
            check(RitualChoices.collected(p) == before, "wrong_tool_gives_no_collection_credit");
            level.setBlock(ore, Blocks.GOLD_ORE.defaultBlockState(), 3);
            // This read puts the diamond pickaxe back through resetCharacter, so this time the ore
            // does drop.
            read(p, "minecraft:gold_ore");
            // Jumping 12,001 ticks past the reading makes the pickup late, and the check expects
            // no credit from it.
            clock.setGameTime(level.getGameTime() + 12_001L);
            p.gameMode.destroyBlock(ore);
            loaded.ensureVisible();
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(ore).inflate(2.0))) {
                drop.setNoPickUpDelay();
                drop.playerTouch(p);
            }
            check(RitualChoices.collected(p) == before, "expired_reading_rejects_late_pickup");
            JsonObject status = new JsonObject();
            // appendSnapshot adds a "ritualConditions" object that must report one required step,
            // already complete.
            br.com.dalnoren.server.AdvancementRituals.appendSnapshot(p, status);
            check(status.getAsJsonObject("ritualConditions").get("complete").getAsBoolean()
                            && status.getAsJsonObject("ritualConditions").get("completedSteps").getAsInt() == 1
                            && status.getAsJsonObject("ritualConditions").get("totalSteps").getAsInt() == 1,
                    "status_counts_one_required_achievement");

            // A divined resource node counts only once its harvest is actually delivered.
            WorldContent.Source source = WorldContent.Source.forIngredient("reagent_suco_de_baunilha_noturna");
            BlockPos sourceAt = base.west(2).above();
            restore.put(sourceAt, level.getBlockState(sourceAt));
            level.setBlock(sourceAt, WorldContent.SOURCES.get(source).get().defaultBlockState(), 3);
            ResourceEntity node = (ResourceEntity) level.getBlockEntity(sourceAt);
            node.initializeNatural();
            // The node's reading uses the "lotm:" namespace plus its block id, like the ore
            // readings.
            read(p, "lotm:" + source.blockId);
            // Every slot holds a full cobblestone stack, so the harvest cannot enter the inventory
            // and stays pending.
            for (int n = 0; n < p.getInventory().getContainerSize(); n++) {
                p.getInventory().setItem(n, new ItemStack(Items.COBBLESTONE, 64));
            }
            node.harvestNow(p, InteractionHand.MAIN_HAND);
            // Still 4, the distinct ores credited above, while the harvest waits undelivered.
            check(RitualChoices.collected(p) == 4, "reserved_delivery_does_not_count_before_receipt");
            // Freeing two slots gives deliverPending room, and the receipt must raise the count to
            // 5.
            p.getInventory().setItem(34, ItemStack.EMPTY);
            p.getInventory().setItem(35, ItemStack.EMPTY);
            br.com.dalnoren.world.WorldService.deliverPending(p);
            check(RitualChoices.collected(p) == 5, "divined_source_counts_after_actual_custody_delivery");

            // Native AdvancementProgress data owns the proof and survives loading.
            p.getAdvancements().save();
            p.getAdvancements().clearTriggers();
            Reader copy = new Reader(level, p.getUUID(), folder.resolve("player.json"));
            extras.add(copy);
            // Only advancements come from the file, so the attachment is copied by hand; the check
            // needs both to agree.
            copy.setData(LotmMod.RITUAL_CHOICES, p.getData(LotmMod.RITUAL_CHOICES));
            check(RitualChoices.collected(copy) == 5
                            && AdvancementRituals.done(copy,
                            AdvancementRituals.plan("fool_5").requirements().getFirst().advancementId()),
                    "native_advancement_file_and_attachment_reload");
            copy.getAdvancements().clearTriggers();
            // Different UUID with identical attachment data must see no collected ores and no
            // preserved fool_8 proof.
            Reader alien = new Reader(level, UUID.randomUUID(), folder.resolve("alien.json"));
            extras.add(alien);
            alien.setData(LotmMod.RITUAL_CHOICES, p.getData(LotmMod.RITUAL_CHOICES));
            check(RitualChoices.collected(alien) == 0
                    && !RitualChoices.preserved(alien, "fool_8"), "copied_owner_cannot_transfer_proof");
            alien.getAdvancements().clearTriggers();
            Reader old = new Reader(level, UUID.randomUUID(), folder.resolve("old.json"));
            extras.add(old);
            // Simulates an older save: three sun_8 step advancements are granted to a fresh player
            // before migrate runs.
            for (String id : java.util.List.of("lotm:ritual_requirements/sun_8/step_1",
                    "lotm:ritual_requirements/sun_8/step_2",
                    "lotm:ritual_requirements/sun_8/step_3")) {
                award(old, id, true);
            }
            AdvancementRituals.migrate(old);
            check(RitualChoices.preserved(old, "sun_8")
                    && AdvancementRituals.satisfied(old, "sun_8"), "all_previous_completed_sources_preserved_once");
            old.getAdvancements().clearTriggers();
            // Written only after every check passed; plans is a fixed number, and realPaidReadings
            // matches the nine read calls above.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("plans", 88);
            report.addProperty("alternativesIndividuallyTested", alternatives);
            report.addProperty("realPaidReadings", 9);
            report.addProperty("actualSurvivalMiningAndPickup", true);
            report.addProperty("clientOpened", false);
            // Relative path, resolved against the server's working directory.
            java.nio.file.Path out = java.nio.file.Path.of("../../build-reports/0150/ritual-choices-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, report.toString());
            return checks;
        } finally {
            // Runs whether the run passed or threw; clearing triggers on every Reader keeps their
            // advancement listeners from outliving the test.
            Divination.clear(p);
            p.getAdvancements().clearTriggers();
            for (Reader extra : extras) extra.getAdvancements().clearTriggers();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            // Discards dropped items left within ten blocks of base.
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(10.0))) {
                drop.discard();
            }
            for (Map.Entry<BlockPos, BlockState> entry : restore.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
            clock.setGameTime(time);
            // Leaves WorldService with a use-permission check that allows every player at every
            // position.
            br.com.dalnoren.world.WorldService.setUsePermission((who, pos) -> true);
            // Files.list does not recurse and the folder is deleted after its files, so it must
            // contain no subfolders.
            try (java.util.stream.Stream<Path> paths = Files.list(folder)) {
                for (Path file : paths.toList()) Files.deleteIfExists(file);
            }
            Files.deleteIfExists(folder);
        }
    }
}
