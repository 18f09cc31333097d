/*
 * Runs a scripted server-side check of the divination feature and returns the number of checks it
 * made. It refuses to run unless the `lotm.smoke` system property is true. It clears and floors a
 * small block region, adds two fake players and a motionless zombie, and then runs a series of
 * scenarios. Each scenario resets the reader with `reset`, starts a reading with `read`, and
 * resolves it with `complete` or single ticks. Every assertion goes through `check`, which counts
 * it and aborts on failure. On success a JSON report is written; either way the `finally` block
 * restores blocks, entities, hooks and the game clock.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class DivinationSmoke {
    /**
     * Reset to zero at the start of `run` and incremented by every `check`. The final count is
     * both returned and written to the report.
     */
    private static int checks;

    private DivinationSmoke() {
    }

    /**
     * The counter is incremented before the condition is tested, so a failing check is counted
     * too. The exception aborts `run`, but its `finally` cleanup still executes.
     */
    private static void check(boolean ok, String why) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("divination_fixture_" + why);
        }
    }

    /**
     * Builds a survival-mode fake player that can take damage and is marked as client-loaded. It
     * is centred on the block (x+0.5, z+0.5), standing on the ground, and added to the level.
     * Callers record it in `people` so it can be removed afterwards.
     */
    private static FakePlayer player(ServerLevel level, String name, BlockPos at) {
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.setPermanentlyInvulnerable(false);
        p.connection.markClientLoaded();
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        p.setOnGround(true);
        level.addNewPlayer(p);
        return p;
    }

    /**
     * Rebuilds the character from a fresh state's JSON, with full spirituality and a history from
     * rank 9 down to `rank`. For example, ("fool", 9) gives sequenceId "fool_9", epoch 1 and
     * history ["fool_9"]. ("door", 7) gives "door_7", epoch 3 and history door_9, door_8, door_7.
     * A brand-new OccultState means any earlier readings and evidence are dropped, so later
     * `readings.size() == 1` checks count only the current scenario. Only the zombie and diamond
     * ore are known as targets.
     */
    private static void reset(ServerPlayer p, String path, int rank) {
        Divination.clear(p);
        SkillFeedback.clear(p);
        JsonObject json = JsonParser.parseString(br.com.dalnoren.domain.CharacterState.newState().toJson()).getAsJsonObject();
        json.addProperty("sequenceId", path + "_" + rank);
        json.addProperty("epoch", 10 - rank);
        json.addProperty("spirituality", 100);
        JsonArray history = new JsonArray();
        for (int i = 9; i >= rank; i--) {
            history.add(path + "_" + i);
        }
        json.add("history", history);
        PlayerService.save(p, br.com.dalnoren.domain.CharacterState.fromJson(json.toString()));
        OccultState s = new OccultState();
        s.discoverMob("minecraft:zombie");
        s.discoverOre("minecraft:diamond_ore");
        OccultService.save(p, s);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
    }

    /**
     * Collects the divination state into a new JSON object. The scenarios treat the presence of
     * the "guide" key as "a live marker is shown".
     */
    private static JsonObject snapshot(ServerPlayer p) {
        JsonObject j = new JsonObject();
        Divination.snapshot(p, j);
        return j;
    }

    /**
     * Returns the result string of the newest archived reading. It relies on at least one reading
     * existing, since `getLast` throws on an empty list.
     */
    private static String outcome(ServerPlayer p) {
        return OccultService.state(p).readings.getLast().result();
    }

    /**
     * Seeds the player's random generator with 1 so each reading starts from the same draws. Then
     * it opens the ability, selects the query, and requires the reading to have been accepted.
     */
    private static void read(ServerPlayer p, String id, String query) {
        p.getRandom().setSeed(1L);
        Divination.open(p, id);
        Divination.select(p, query);
        check(Divination.busy(p), "accepted_known_question");
    }

    /**
     * Ticks at most 150 times and stops early once the reading is no longer busy. If it is still
     * busy after 150 ticks, the check fails.
     */
    private static void complete(ServerPlayer p) {
        for (int t = 0; t < 150 && Divination.busy(p); t++) {
            Divination.tick(p);
        }
        check(!Divination.busy(p), "finite_resolution");
    }

    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("fixture_only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        // A fixed location. The block region built around it is recorded in `blocks` before
        // anything is overwritten.
        BlockPos base = new BlockPos(4976, 290, 4976);
        // Insertion-ordered so the `finally` block restores original states in the order they were
        // captured.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<FakePlayer> people = new ArrayList<>();
        ArrayList<Entity> entities = new ArrayList<>();
        ArrayList<LotmNetwork.SkillCue> cues = new ArrayList<>();
        ArrayList<UUID> recipients = new ArrayList<>();
        // The lists declared above live outside the try so the `finally` block can undo whatever
        // was created before a failure.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
        // Covers x and z from -2 to 8 and y from -1 to 2: 11 × 4 × 11 = 484 positions. The bottom
        // layer becomes stone and the rest becomes air. Only block states are saved, so a position
        // holding a block entity fails the check rather than being overwritten.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-2, -1, -2), base.offset(8, 2, 8))) {
            // `betweenClosed` yields a reused mutable position, so a copy is needed before it can
            // serve as a map key.
            BlockPos at = pos.immutable();
            check(level.getBlockEntity(at) == null, "safe_fixture_floor");
            blocks.put(at, level.getBlockState(at));
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(at, (at.getY() == base.getY() - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        }
        FakePlayer p = player(level, "LotmDiviner", base);
        people.add(p);
        FakePlayer other = player(level, "LotmWitness", base.east(2));
        people.add(other);
        loaded.ensureVisible();
        // The zombie stands 5 blocks along +z from the diviner. With AI off it stays where it is
        // placed, and it is tracked in `entities` for removal.
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        zombie.snapTo(p.getX(), p.getY(), p.getZ() + 5.0, 0.0F, 0.0F);
        zombie.setNoAi(true);
        entities.add(zombie);
        level.addFreshEntity(zombie);
        loaded.ensureVisible();
        // Records every cue and its recipient. This is later used to prove the witness never
        // received a reading cue.
        SkillActions.probeForSmoke((who, cue) -> {
            cues.add(cue);
            recipients.add(who.getUUID());
        });
        // Allows every use. Later scenarios swap in narrower rules, and each one restores this
        // afterwards.
        WorldService.setUsePermission((who, at) -> true);
        String ability = "fool_9_adivinhacao_ritual";
        reset(p, "fool", 9);
        // Without an off-hand instrument, selecting a known target must be refused and cost
        // nothing.
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Divination.open(p, ability);
        Divination.select(p, "mob|minecraft:zombie");
        check(!Divination.busy(p) && PlayerService.state(p).spirituality() == 100, "missing_instrument_no_charge");
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
        Divination.select(p, "mob|minecraft:ender_dragon");
        check(!Divination.busy(p) && PlayerService.state(p).spirituality() == 100, "unknown_target_no_charge");
        // A real scan of the area is expected to record the zombie as overworld evidence before
        // any reading is made.
        p.tickCount = 20;
        OccultService.tick(p);
        check(DivinationEvidence.last(OccultService.state(p), "mob", "minecraft:zombie", "minecraft:overworld") != null,
                "actual_visible_discovery_records_evidence");
        read(p, ability, "mob|minecraft:zombie");
        // The visual id is captured now and compared after completion, which shows the whole
        // reading produced one action receipt.
        long action = SkillFeedback.lastForSmoke(p).visual().id();
        check(PlayerService.channeling(p), "ordinary_channel_includes_reading");
        complete(p);
        JsonObject found = snapshot(p);
        check(found.has("guide") && outcome(p).equals("found"), "actual_mob_found");
        check(!zombie.isCurrentlyGlowing(), "private_outline_not_global_effect");
        check(SkillFeedback.lastForSmoke(p).phase().equals("divination")
                && SkillFeedback.lastForSmoke(p).visual().id() == action, "one_p05_action_receipt");
        check(recipients.stream().noneMatch(other.getUUID()::equals), "no_reading_cue_to_observer");

        // Denies use only at the zombie's block. The next tick must remove the marker while the
        // single archived reading stays.
        WorldService.setUsePermission((who, at) -> !at.equals(zombie.blockPosition()));
        Divination.tick(p);
        check(!snapshot(p).has("guide") && OccultService.state(p).readings.size() == 1, "changed_permission_revokes_marker_keeps_archive");
        WorldService.setUsePermission((who, at) -> true);
        // Saves the player into a tag and loads it into a new fake player with a different UUID.
        // The archive must survive through the attachment. The copy is never added to the level,
        // so it needs no removal.
        TagValueOutput save = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        p.saveWithoutId(save);
        FakePlayer copy = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmReload"));
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), save.buildResult()));
        check(OccultService.state(copy).readings.size() == 1 && OccultService.state(copy).readings.getLast().result().equals("found"),
                "native_attachment_save_load_keeps_archive");
        // Clearing divination state stands in for a relog: the marker must not come back, but the
        // history keeps its one entry.
        Divination.clear(p);
        check(!snapshot(p).has("guide") && snapshot(p).getAsJsonArray("readingHistory").size() == 1,
                "relog_cleanup_no_tracker_resurrection");

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        complete(p);
        // Moves the world clock 601 ticks past the player's current time, and the next tick must
        // expire the marker.
        clock.setGameTime(OccultService.now(p) + 601L);
        Divination.tick(p);
        check(!snapshot(p).has("guide") && OccultService.state(p).readings.size() == 1, "marker_expiry_keeps_archive");

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        complete(p);
        Vec3 zombieAt = zombie.position();
        // Sends the zombie to a far position whose chunk is not loaded. Tracking it must drop the
        // marker without loading that chunk. The zombie is then put back.
        zombie.snapTo(100000.0, 290.0, 100000.0, 0.0F, 0.0F);
        check(!level.hasChunkAt(zombie.blockPosition()), "remote_target_chunk_not_loaded");
        Divination.tick(p);
        check(!snapshot(p).has("guide") && !level.hasChunkAt(zombie.blockPosition()), "lost_target_does_not_force_load");
        zombie.snapTo(zombieAt.x, zombieAt.y, zombieAt.z, 0.0F, 0.0F);
        loaded.ensureVisible();

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // Taking the instrument away mid-reading must interrupt it. Spirituality stays below 100
        // because the cost spent at the start is not refunded.
        p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Divination.tick(p);
        check(outcome(p).equals("interrupted") && !Divination.busy(p) && PlayerService.state(p).spirituality() < 100,
                "instrument_removed_cancels_without_refund");

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // A 5-block move along +x must not cancel the reading. The player is returned to the base
        // centre afterwards.
        p.snapTo(p.getX() + 5.0, p.getY(), p.getZ(), 0.0F, 0.0F);
        Divination.tick(p);
        check(Divination.busy(p), "walking_preserves_divination");
        complete(p);
        check(outcome(p).equals("found"), "moving_reading_still_finds_observed_mob");
        p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // Cancels through the menu action while a reading is busy. Feedback must report a "cancel"
        // phase.
        OccultService.action(p, "cancel_reading", 0);
        check(!Divination.busy(p) && outcome(p).equals("interrupted")
                && SkillFeedback.lastForSmoke(p).phase().equals("cancel"), "menu_cancel_while_busy");

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // Invulnerability frames and damage cooldown are cleared so the 1.0 damage actually lands.
        // Health is restored after the check.
        p.setInvulnerableTime(0);
        p.damageCooldownTime = 0;
        p.hurtServer(level, level.damageSources().generic(), 1.0F);
        check(!Divination.busy(p) && outcome(p).equals("interrupted"), "real_damage_interrupts");
        p.setHealth(p.getMaxHealth());

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // Denying every use makes the caster's own permission fail on the next tick, which must
        // interrupt the reading.
        WorldService.setUsePermission((who, at) -> false);
        Divination.tick(p);
        check(outcome(p).equals("interrupted"), "caster_permission_rechecked");
        WorldService.setUsePermission((who, at) -> true);

        reset(p, "fool", 9);
        // Registering the witness as met lets a "player|uuid" query be accepted. The marker must
        // carry that exact UUID.
        OccultState known = OccultService.state(p);
        known.meet(other.getUUID(), "LotmWitness");
        OccultService.save(p, known);
        read(p, ability, "player|" + other.getUUID());
        complete(p);
        check(snapshot(p).has("guide") && snapshot(p).getAsJsonObject("guide").get("uuid")
                .getAsString().equals(other.getUUID().toString()), "exact_known_player_uuid");
        // Gives the witness an anti-divination expiry 1000 ticks ahead, which must revoke the
        // existing marker. The key is removed so later scenarios are unaffected.
        other.getPersistentData().putLong("lotm_anti_divination_until", OccultService.now(p) + 1000L);
        Divination.tick(p);
        check(!snapshot(p).has("guide"), "anti_divination_revokes_existing_mark");
        other.getPersistentData().remove("lotm_anti_divination_until");

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // The zombie turns invisible after the reading starts, so resolution must report "empty"
        // and show no marker.
        zombie.setInvisible(true);
        complete(p);
        check(outcome(p).equals("empty") && !snapshot(p).has("guide"), "invisible_target_not_revealed");
        zombie.setInvisible(false);

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // Finds the smallest seed whose first `nextDouble` from `RandomSource.create` is 0.75 or
        // more. It then reseeds the player's generator after `read` had set it to 1. The check
        // expects the "uncertain" result, which differs from the "empty" result for absence.
        long seed = 0L;
        while (RandomSource.create(seed).nextDouble() < 0.75) {
            seed++;
        }
        p.getRandom().setSeed(seed);
        complete(p);
        check(outcome(p).equals("uncertain"), "chance_failure_distinct_from_local_absence");

        // The ore goes at (4,0,4) from the base, inside the floored region. After 30 ticks the
        // reading must still be busy.
        BlockPos ore = base.offset(4, 0, 4);
        level.setBlock(ore, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        reset(p, "fool", 9);
        read(p, ability, "ore|minecraft:diamond_ore");
        for (int t = 0; t < 30; t++) {
            Divination.tick(p);
        }
        check(Divination.busy(p), "minimum_reading_duration");
        // The ore is removed before the reading commits, so the commit must see the change and
        // report "changed" with no marker.
        level.setBlock(ore, Blocks.AIR.defaultBlockState(), 3);
        complete(p);
        check(outcome(p).equals("changed") && !snapshot(p).has("guide"), "ore_revalidated_at_commit");
        // Restoring the ore and resetting wipes earlier evidence. Looking at the ore's centre lets
        // the next occult tick record it by raycast, and only then can a reading find it.
        level.setBlock(ore, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        reset(p, "fool", 9);
        p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(ore));
        p.tickCount = 20;
        OccultService.tick(p);
        check(DivinationEvidence.last(OccultService.state(p), "ore", "minecraft:diamond_ore", "minecraft:overworld") != null,
                "real_raycast_indexes_seen_ore");
        read(p, ability, "ore|minecraft:diamond_ore");
        complete(p);
        check(snapshot(p).has("guide"), "survival_reading_finds_actionable_ore");
        // Standing 2 blocks north of the ore with an iron pickaxe, survival mining must remove it.
        // It must also drop a diamond within 3 blocks. The drops are tracked for discard.
        p.snapTo(ore.getX() + 0.5, ore.getY(), ore.getZ() - 2, 0.0F, 0.0F);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        check(p.gameMode.destroyBlock(ore) && level.getBlockState(ore).isAir(), "survival_native_mining_after_reading");
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(ore).inflate(3.0),
                e -> e.getItem().is(Items.DIAMOND));
        check(!drops.isEmpty(), "located_ore_gives_real_native_diamond_drop");
        entities.addAll(drops);
        // With the source mined, the next tick must clear the marker.
        Divination.tick(p);
        check(!snapshot(p).has("guide"), "mined_source_clears_mark");

        // There is no reset here, so the sighting recorded above remains. Advancing 1000 ticks
        // makes a trace query return "memory" with an age of at least 1000 and no live marker.
        clock.setGameTime(OccultService.now(p) + 1000L);
        read(p, ability, "trace|ore|minecraft:diamond_ore");
        complete(p);
        check(outcome(p).equals("memory") && !snapshot(p).has("guide")
                && snapshot(p).getAsJsonArray("readingHistory").get(0).getAsJsonObject().get("ageTicks").getAsLong() >= 1000L,
                "past_sighting_aged_not_live_tracker");

        // After reset no sighting exists, so a trace query must be refused without charge.
        reset(p, "fool", 9);
        Divination.open(p, ability);
        Divination.select(p, "trace|ore|minecraft:diamond_ore");
        check(!Divination.busy(p) && PlayerService.state(p).spirituality() == 100, "no_fabricated_preinstallation_past");

        // Each entry runs independently because `reset` starts it. The ranks are door 7,
        // wheel_of_fortune 8 and fool 9. With an empty off hand the method must refuse; with the
        // item named by `Divination.instrument` it must start, and its visual must be private.
        // Cancelling leaves the next entry idle.
        for (Map.Entry<String, String> entry : Map.of(
                "fool", "fool_9_r2_pendulo_de_prospeccao",
                "door", "door_7_mapa_astral",
                "wheel_of_fortune", "wheel_of_fortune_8_divinacao").entrySet()) {
            reset(p, entry.getKey(), entry.getKey().equals("door") ? 7 : (entry.getKey().equals("wheel_of_fortune") ? 8 : 9));
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            Divination.open(p, entry.getValue());
            Divination.select(p, "mob|minecraft:zombie");
            check(!Divination.busy(p), "method_specific_instrument_required");
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(BuiltInItem.item(Divination.instrument(entry.getValue()))));
            read(p, entry.getValue(), "mob|minecraft:zombie");
            check(SkillFeedback.lastForSmoke(p).visual().privateOnly(), "every_method_private");
            Divination.cancel(p);
        }

        p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0.0F, 0.0F);
        // This position is 32 blocks along +x and 12 up from the base, outside the floored region.
        // Its chunk is loaded and its state recorded so `finally` restores it. The earlier ore was
        // mined, so this is the only diamond ore in range, and the marker's y must equal base+12.
        BlockPos edge = base.offset(32, 12, 0);
        level.getChunk(edge);
        blocks.put(edge, level.getBlockState(edge));
        level.setBlock(edge, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        reset(p, "fool", 9);
        read(p, ability, "ore|minecraft:diamond_ore");
        complete(p);
        check(snapshot(p).has("guide")
                && snapshot(p).getAsJsonObject("guide").get("y").getAsInt() == edge.getY(),
                "ore_marker_matches_horizontal_and_vertical_scan_bounds");
        level.setBlock(edge, Blocks.AIR.defaultBlockState(), 3);

        // One block west of the base, inside the recorded region. The source's registry id is
        // checked as an ore even though it has no `lotm` prefix.
        BlockPos mint = base.west();
        level.setBlock(mint, WorldContent.SOURCES.get(WorldContent.Source.MINT).get().defaultBlockState(), 3);
        String mintId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(mint).getBlock()).toString();
        check(OccultService.ore(mintId), "non_prefixed_lotm_source_discoverable");
        reset(p, "fool", 9);
        OccultState index = OccultService.state(p);
        index.discoverOre(mintId);
        OccultService.save(p, index);
        read(p, ability, "ore|" + mintId);
        complete(p);
        // A freshly placed source is expected to read as "empty". Only after `initializeNatural`
        // does the next reading locate it.
        check(outcome(p).equals("empty"), "renewing_source_not_advertised_as_ready");
        ((ResourceEntity) level.getBlockEntity(mint)).initializeNatural();
        reset(p, "fool", 9);
        index = OccultService.state(p);
        index.discoverOre(mintId);
        OccultService.save(p, index);
        read(p, ability, "ore|" + mintId);
        complete(p);
        check(snapshot(p).has("guide"), "mature_source_located");
        // Setting MATURE to false marks the source as spent, and the next tick must drop the
        // marker.
        level.setBlock(mint, level.getBlockState(mint).setValue(ResourceBlock.MATURE, false), 3);
        Divination.tick(p);
        check(!snapshot(p).has("guide"), "spent_source_revokes_mark");

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        // Health 0 followed by an occult tick must interrupt the reading. Health is restored for
        // later scenarios.
        p.setHealth(0.0F);
        OccultService.tick(p);
        check(!Divination.busy(p) && outcome(p).equals("interrupted"), "dead_reader_stops_before_respawn");
        p.setHealth(p.getMaxHealth());

        reset(p, "fool", 9);
        read(p, ability, "mob|minecraft:zombie");
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Uses the built-in teleport into the nether at y 120. The following tick must interrupt
        // the reading and show no marker from the old dimension. The player is then teleported
        // back.
        check(p.teleportTo(nether, base.getX() + 0.5, 120.0, base.getZ() + 0.5, Set.of(), 0.0F, 0.0F, false),
                "native_dimension_travel");
        Divination.tick(p);
        check(!Divination.busy(p) && outcome(p).equals("interrupted") && !snapshot(p).has("guide"),
                "dimension_change_interrupts_without_old_marker");
        check(p.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() + 0.5, Set.of(), 0.0F, 0.0F, false),
                "native_dimension_return");
        loaded.ensureVisible();

        JsonObject report = new JsonObject();
        report.addProperty("status", "PASS");
        report.addProperty("checks", checks);
        report.addProperty("realSurvivalMining", true);
        report.addProperty("nativeAttachmentRoundTrip", true);
        report.addProperty("privateFakeObserverDelivery", true);
        report.addProperty("clientOpened", false);
        report.addProperty("connectedMultiplayer", false);
        // A relative path. `createDirectories` makes any missing parent folders before the report
        // is written.
        Path out = Path.of("../../build-reports/0105/divination-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, report.toString());
        return checks;
        } finally {
            // Runs on success or failure. It removes the cue probe, restores allow-all permissions
            // and clears each fake player's state before removing them. It then discards tracked
            // entities not already removed, restores every recorded block state, and resets the
            // clock.
            SkillActions.probeForSmoke(null);
            WorldService.setUsePermission((who, at) -> true);
            for (FakePlayer p : people) {
                Divination.clear(p);
                SkillFeedback.clear(p);
                p.level().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            for (Entity e : entities) {
                if (!e.isRemoved()) {
                    e.discard();
                }
            }
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), 3);
            }
            clock.setGameTime(original);
        }
    }

    /**
     * Resolves an item id string through the built-in item registry so the method-specific
     * instrument can be put in the off hand.
     */
    private static final class BuiltInItem {
        static net.minecraft.world.item.Item item(String id) {
            return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(id));
        }
    }
}
