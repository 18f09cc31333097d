/*
 * Drives the scribe recording and replay powers end to end on a live server level, using two fake
 * players and three real mobs, and throws on the first broken expectation. run clears a box of
 * blocks, places the actors, then walks through fixed scenarios in order: a recorded blaze
 * fireball with exact cost and provenance, replay after turning away, refusals that must not
 * charge, the eight-page cap with selection and discard, denied use, and capture of another
 * player's own hotbar casts. The helpers share the static check counter and move time by stepping
 * the world clock and ticking the power runtimes by hand. The finally block undoes permissions,
 * runtime state, entities, blocks and game time.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.presentation.RecordedSkillNames;
import br.com.dalnoren.revamp.CounterRepertoire;
import br.com.dalnoren.revamp.RevampBook;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.RevampStorage;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Current player-path smoke for real source provenance, finite charges, disk-backed replay,
 * source cost rollback/commit, projectile travel/look-away, movement/inventory independence, denial,
 * bookmarks, and real actor damage.
 */
public final class ScribeSmoke {
    /**
     * Counts every check attempted in the current run; reset at the start of run, returned on
     * success and written into the report.
     */
    private static int checks;

    /**
     * The counter goes up before the test, so a failing check is counted too, but that count is
     * never reported because run then exits by exception. The message is the fixed prefix plus the
     * label, so a failure names the exact expectation that broke.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) throw new IllegalStateException("scribe_fixture_" + label);
    }

    /**
     * Fake player built for the fixture. Each instance gets a random UUID, so the two probes never
     * collide. It is made vulnerable and put in survival so damage and spirituality costs apply,
     * and its connection's client is marked loaded before the player joins the level.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmScribe"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Puts a player into a known state before each scenario: the power runtimes and occult state
     * are cleared, and effects, sneaking, ground contact and health are reset. It then saves a
     * fresh door sequence 6 character with acting 100, with the given legacy id bound at slot
     * (0,0). Both checks require the bind to be accepted and the stored binding to be the
     * canonical id rather than the legacy one. The recorded book is not touched here, so pages
     * carry over from one ready call to the next.
     */
    private static void ready(ServerPlayer p, String legacy, String canonical) {
        RevampRuntime.clear(p);
        ExpansionPowers.clear(p.getUUID());
        OccultService.save(p, new OccultState());
        p.removeAllEffects();
        p.setShiftKeyDown(false);
        p.setOnGround(true);
        p.setHealth(p.getMaxHealth());
        CharacterState state = CharacterState.adminSequence("door", 6);
        state.adminActing(100);
        check(state.bind(0, 0, legacy).allowed(), "legacy_binding_accepted_" + legacy);
        check(state.bindings().getFirst().equals(canonical), "legacy_binding_targets_current_recording_" + legacy);
        PlayerService.save(p, state);
    }

    /**
     * Sends a plain "cast" action through the same PlayerService entry point the network uses,
     * with an empty argument and index 0.
     */
    private static void cast(ServerPlayer p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Same path as cast but with the "cancel_cast" action, which ends an open observation.
     */
    private static void cancel(ServerPlayer p) {
        PlayerService.action(p, new LotmNetwork.Action("cancel_cast", "", 0));
    }

    /**
     * Simulates game ticks for one player only. Each step adds 1 to the world game time and the
     * player's tickCount, then ticks RevampRuntime before ExpansionPowers. The second probe is not
     * ticked here, which is why the capture loop further down ticks both players itself.
     */
    private static void advance(ServerLevelData clock, ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            p.tickCount++;
            RevampRuntime.tick(p);
            ExpansionPowers.tick(p);
        }
    }

    /**
     * Produces a genuine blaze manifestation: a small fireball owned by the blaze, aimed along +z
     * from its eye, added to the level and then discarded at once. The checks after each call
     * depend only on that addition producing or not producing a page, not on the fireball flying.
     */
    private static void manifest(ServerLevel level, Blaze blaze) {
        SmallFireball projectile = new SmallFireball(level, blaze, new Vec3(0, 0, 1));
        projectile.setPos(blaze.getEyePosition());
        check(level.addFreshEntity(projectile), "real_blaze_manifestation_added");
        projectile.discard();
    }

    /**
     * One full registrar capture, used to fill the book. At cast the transfer must be open and
     * spirituality must drop by the module's own cost, within 1e-4. After the manifestation the
     * transfer must be closed and the book must hold exactly one more page.
     */
    private static void record(ServerPlayer p, Blaze blaze, ServerLevel level) throws Exception {
        ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
        p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
        int count = RevampStorage.book(p).pages.size();
        double before = PlayerService.state(p).spirituality();
        cast(p);
        check(RevampTransfers.busy(p) && Math.abs(PlayerService.state(p).spirituality()
                - (before - RevampModules.get("revamp_door_registrar").cost())) < 1.0e-4,
                "real_hotbar_exact_record_cost");
        manifest(level, blaze);
        check(!RevampTransfers.busy(p) && RevampStorage.book(p).pages.size() == count + 1,
                "actual_manifestation_creates_one_finite_page");
    }

    /**
     * Runs only when the JVM has the system property lotm.smoke set to true, and otherwise throws
     * before touching the world. It returns the number of checks passed.
     */
    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // The clock is advanced many times below, so its starting game time is kept here and
        // written back in finally.
        long original = clock.getGameTime();
        // Every fixture position is an offset from this base point. The cleared box spans x
        // -3..14, z -3..18 and y -1..4 around it.
        BlockPos base = new BlockPos(5968, 288, 5968);
        Probe p = new Probe(level);
        Probe source = new Probe(level);
        // Spawned mobs and overwritten blocks are collected as the run goes, so finally undoes
        // exactly what was touched; the LinkedHashMap keeps insertion order for the restore.
        ArrayList<Entity> actors = new ArrayList<>();
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            // During setup every use is allowed; the denial scenario narrows this permission for a
            // short while.
            WorldService.setUsePermission((who, pos) -> true);
            // 18 × 22 × 6 = 2376 positions. Each has its old state saved first, then gets stone at
            // y -1 and air above, giving a flat empty floor. Flag 2 sends the change to clients.
            for (int x = -3; x <= 14; x++) for (int z = -3; z <= 18; z++) for (int y = -1; y <= 4; y++) {
                BlockPos at = base.offset(x, y, z); blocks.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            // The main probe stands at the centre of the base block. The source probe starts 12
            // blocks further along x, so it sits outside the early scenarios.
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p);
            source.snapTo(base.getX() + 12.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addNewPlayer(source);
            // create may return null, so the three results are checked together before any use.
            Blaze blaze = EntityTypes.BLAZE.create(level, EntitySpawnReason.EVENT);
            Husk enemy = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
            Cow cow = EntityTypes.COW.create(level, EntitySpawnReason.EVENT);
            check(blaze != null && enemy != null && cow != null, "native_actors");
            // Each mob has AI turned off so it stays where it is placed. The max health attribute
            // is raised to 100 before setHealth(100), because setHealth is clamped to the current
            // maximum.
            for (Mob mob : List.of(blaze, enemy, cow)) {
                mob.setNoAi(true);
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
                mob.setHealth(100);
                mob.snapTo(p.getX() + 10, p.getY(), p.getZ() + 10, 0, 0);
                level.addFreshEntity(mob);
                actors.add(mob);
            }
            // The blaze is moved 8 blocks straight ahead in z, in line with the probe's view for
            // the first recording.
            blaze.snapTo(p.getX(), p.getY(), p.getZ() + 8, 0, 0);
            loaded.ensureVisible();

            // Exact hotbar path, vanilla continuity, source/provenance, durability, and identity.
            ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
            // Three diamonds in slot 4 act as a witness that recording leaves the inventory
            // untouched.
            p.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
            p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
            double before = PlayerService.state(p).spirituality();
            cast(p);
            // The cast must open the transfer at once and take exactly 10 spirituality (within
            // 1e-4) before anything has manifested.
            check(RevampTransfers.busy(p) && Math.abs(PlayerService.state(p).spirituality() - (before - 10)) < 1.0e-4,
                    "real_hotbar_cost_and_observation");
            p.snapTo(p.getX() + 0.2, p.getY(), p.getZ(), 90, 0); // movement is ordinary and explicitly allowed.
            advance(clock, p, 4);
            check(RevampTransfers.busy(p), "walking_and_looking_away_preserve_source_observation");
            manifest(level, blaze);
            // The selected page must name the blaze as actor, "vanilla_blaze_fireball" as source,
            // and rank 7.
            RevampBook.Page first = RevampStorage.book(p).page();
            check(first != null && first.actor().equals(blaze.getUUID())
                    && first.source().equals("vanilla_blaze_fireball") && first.rank() == 7,
                    "native_projectile_records_exact_source_provenance");
            check(p.getInventory().getItem(4).getCount() == 3 && blaze.isAlive(),
                    "source_and_inventory_identity_preserved");
            UUID token = first.token();
            // Clearing the player's storage and reading the book again must give back the same
            // page token, which shows the page was persisted.
            RevampStorage.clear(p);
            check(RevampStorage.book(p).page().token().equals(token), "page_survives_real_disk_reopen");

            // Replay: turn away immediately after committing; the recorded projectile still originates
            // at the preserved source and travels after the casting method has returned.
            blaze.snapTo(base.getX() + 8, p.getY(), base.getZ() + 8, 0, 0);
            // The enemy is 12 blocks ahead in z, far enough that the projectile is still in flight
            // when the windup ends.
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 12, 0, 0);
            loaded.ensureVisible();
            ready(p, "door_6_reproduzir_registro", "revamp_door_reproduzir");
            p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
            // The replay cost is read before casting so the deduction can be compared exactly
            // afterwards.
            double replayCost = RevampTransfers.displayCost(p, "revamp_door_reproduzir");
            before = PlayerService.state(p).spirituality();
            float health = enemy.getHealth();
            cast(p);
            // Turning fully around right after the cast shows that aim is fixed at cast time.
            p.setYRot(180); p.setXRot(-40);
            check(RevampTransfers.busy(p) && Math.abs(PlayerService.state(p).spirituality() - (before - replayCost)) < 1.0e-4,
                    "actual_source_cost_paid_once");
            // After exactly the module's windup ticks, the page must already be spent while the
            // distant enemy is still unhurt. The next 25 ticks must bring the hit, along with
            // fire.
            advance(clock, p, RevampModules.get("revamp_door_reproduzir").windup());
            check(RevampStorage.book(p).pages.isEmpty() && enemy.getHealth() == health,
                    "durable_page_spent_before_distant_projectile_impact");
            advance(clock, p, 25);
            check(enemy.getHealth() < health && enemy.isOnFire(),
                    "recorded_projectile_hits_after_turning_with_source_fire_effect");
            RevampStorage.clear(p);
            // The consumed page must stay gone after the stored book is reloaded.
            check(RevampStorage.book(p).pages.isEmpty(), "disk_reopen_cannot_resurrect_consumed_page");
            ready(p, "door_6_reproduzir_registro", "revamp_door_reproduzir");
            before = PlayerService.state(p).spirituality();
            cast(p);
            // With an empty book the replay must refuse: no transfer and no change in
            // spirituality.
            check(!RevampTransfers.busy(p) && PlayerService.state(p).spirituality() == before,
                    "empty_replay_refuses_without_payment");

            // Cancellation, expiry, a non-magical target and logout all end the observation without a page.
            enemy.snapTo(base.getX() + 12, p.getY(), base.getZ() + 14, 0, 0);
            blaze.snapTo(base.getX() + 0.5, p.getY(), base.getZ() + 8.5, 0, 0);
            loaded.ensureVisible();
            ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
            p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
            cast(p);
            // Spirituality is read after paying, so the equality below shows the cancel gave no
            // refund.
            double paid = PlayerService.state(p).spirituality();
            cancel(p); // cancelling closes the observation without a refund.
            manifest(level, blaze);
            check(!RevampTransfers.busy(p) && RevampStorage.book(p).pages.isEmpty()
                    && PlayerService.state(p).spirituality() == paid, "cancel_blocks_late_capture_without_refund");

            ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
            p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
            cast(p);
            // 121 ticks pass with no manifestation, so the observation lapses before the fireball
            // appears.
            advance(clock, p, 121);
            manifest(level, blaze);
            check(!RevampTransfers.busy(p) && RevampStorage.book(p).pages.isEmpty(), "expired_observation_does_not_fabricate_page");

            ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
            // Looking at a cow, the cast must refuse outright and charge nothing.
            p.lookAt(EntityAnchorArgument.Anchor.EYES, cow.getEyePosition());
            before = PlayerService.state(p).spirituality();
            cast(p);
            check(!RevampTransfers.busy(p) && PlayerService.state(p).spirituality() == before,
                    "ordinary_animal_without_manifestation_does_not_invent_magic");
            ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
            p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
            cast(p);
            // A logged-out event is fired directly at PlayerService while the observation is open.
            PlayerService.logout(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(p));
            manifest(level, blaze);
            check(!RevampTransfers.busy(p) && RevampStorage.book(p).pages.isEmpty(), "native_logout_cancels_source_watch");

            // Durable cap and selection/deliberate deletion on a real disk round trip.
            for (int i = 0; i < 8; i++) { record(p, blaze, level); advance(clock, p, 1); }
            check(RevampStorage.book(p).pages.stream().map(RevampBook.Page::token).distinct().count() == 8L,
                    "eight_distinct_actual_charge_receipts");
            ready(p, "door_6_registrar_capacidade", "revamp_door_registrar");
            p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
            before = PlayerService.state(p).spirituality();
            // A ninth registrar cast on a full book must refuse without payment and keep the count
            // at 8.
            cast(p);
            check(!RevampTransfers.busy(p) && PlayerService.state(p).spirituality() == before
                    && RevampStorage.book(p).pages.size() == 8, "full_book_rejects_without_payment_or_overflow");
            ready(p, "door_6_reproduzir_registro", "revamp_door_reproduzir");
            UUID selected = RevampStorage.book(p).page().token();
            // Without sneaking, the auxiliary action moves the selection to another page and adds
            // none.
            PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
            check(!RevampStorage.book(p).page().token().equals(selected)
                    && RevampStorage.book(p).pages.size() == 8, "secondary_selects_existing_page_without_duplication");
            // With sneaking, the same action discards exactly one page, taking the book from 8 to
            // 7.
            p.setShiftKeyDown(true);
            PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
            p.setShiftKeyDown(false);
            check(RevampStorage.book(p).pages.size() == 7, "deliberate_discard_removes_only_one_charge");
            RevampStorage.clear(p);
            check(RevampStorage.book(p).pages.size() == 7, "selected_page_and_discard_survive_disk_reopen");

            // Use denial: a protected target is not hit, and the spent page is not refunded.
            advance(clock, p, 150);
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 8, 0, 0);
            enemy.setHealth(100);
            enemy.setInvulnerableTime(0);
            // Invulnerability and damage cooldown are zeroed and fire cleared, so any hit that did
            // land would show up in health or fire state.
            enemy.damageCooldownTime = 0;
            enemy.clearFire();
            blaze.snapTo(base.getX() + 10, p.getY(), base.getZ() + 10, 0, 0);
            loaded.ensureVisible();
            ready(p, "door_6_reproduzir_registro", "revamp_door_reproduzir");
            p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
            // Use is allowed only below base z + 5. The enemy stands at p.z + 8, i.e. base z +
            // 8.5, so it is denied, yet the replay still spends a page: 7 becomes 6.
            WorldService.setUsePermission((who, pos) -> pos.getZ() < base.getZ() + 5);
            cast(p);
            advance(clock, p, 40);
            check(enemy.getHealth() == 100 && !enemy.isOnFire() && RevampStorage.book(p).pages.size() == 6,
                    "protected_target_not_hit_and_consumed_page_not_refunded");
            WorldService.setUsePermission((who, pos) -> true);

            // Each source is captured through its ordinary hotbar cast, bookmarked, and replayed
            // through the canonical durable action.
            for (String skill : List.of("revamp_paragon_estrelas", "revamp_chained_geada")) {
                RevampRuntime.clear(p);
                RevampRuntime.clear(source);
                ExpansionPowers.clear(source.getUUID());
                CharacterState observer = CharacterState.adminSequence("door", 5);
                observer.adminActing(100);
                check(observer.bind(0, 0, "revamp_door_registrar").allowed(), "current_observer_binding");
                PlayerService.save(p, observer);

                RevampModules.Definition module = RevampModules.get(skill);
                // The source player's character uses the module's own pathway and sequence, so the
                // skill binds through the normal hotbar rules.
                CharacterState caster = CharacterState.adminSequence(module.design().pathway(), module.sequence());
                check(caster.bind(0, 0, skill).allowed(), "actual_source_hotbar_" + skill);
                PlayerService.save(source, caster);
                source.setOnGround(true); source.setShiftKeyDown(false);
                source.snapTo(base.getX() + 3.5, base.getY(), base.getZ() + 3.5, 0, 0);
                enemy.snapTo(base.getX() + 3.5, base.getY(), base.getZ() + 11.5, 0, 0);
                // The enemy is set on fire for 10 seconds so the frost replay can later show that
                // it puts fire out.
                enemy.removeAllEffects(); enemy.setHealth(100); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0; enemy.igniteForSeconds(10);
                loaded.ensureVisible();

                // The observer casts first so its watch is already open when the source casts.
                p.lookAt(EntityAnchorArgument.Anchor.EYES, source.getEyePosition());
                cast(p);
                check(RevampTransfers.busy(p), "watching_real_player_before_manifestation");
                source.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
                cast(source);
                // Both players are ticked by hand for 45 steps, the source before the observer, so
                // its power can hit before the page is read.
                for (int i = 0; i < 45; i++) {
                    clock.setGameTime(clock.getGameTime() + 1L);
                    p.tickCount++; source.tickCount++;
                    RevampRuntime.tick(source); RevampRuntime.tick(p);
                    ExpansionPowers.tick(source); ExpansionPowers.tick(p);
                }
                RevampBook.Page captured = RevampStorage.book(p).page();
                check(captured != null && captured.source().equals(skill)
                        && captured.actor().equals(source.getUUID()), "actual_canonical_hotbar_source_recorded_" + skill);
                check(enemy.getHealth() < 100, "source_power_really_hit_before_capture_" + skill);
                int pages = RevampStorage.book(p).pages.size();

                check(RecordedSkillNames.key(skill).equals(module.name()),
                        "canonical_recording_uses_its_own_translated_title_" + skill);
                // Only the frost source must yield a typed counter source, and its id must equal
                // the page token; the star source must yield none.
                RevampTransfers.CounterSource counter = RevampTransfers.counterSource(p);
                if (skill.equals("revamp_chained_geada")) {
                    check(counter != null && counter.id().equals(captured.token())
                            && counter.pattern() == ScribeNotebook.Pattern.FROST,
                            "canonical_frost_retains_typed_counter_source");
                } else {
                    check(counter == null,
                            "star_is_not_falsely_treated_as_fire_frost_or_shock");
                }
                CharacterState repertoire = PlayerService.state(p);
                // Slot (0,1) gets the repertoire power, and the sneaking auxiliary action with
                // index 1 bookmarks the selected page.
                check(repertoire.bind(0, 1, "revamp_door_repertorio").allowed(),
                        "current_repertoire_binding");
                PlayerService.save(p, repertoire);
                p.setShiftKeyDown(true);
                PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 1));
                p.setShiftKeyDown(false);
                JsonObject view = new JsonObject();
                CounterRepertoire.snapshot(p, view);
                // The first favorite in the snapshot must be live and carry the skill id and its
                // module name key.
                JsonObject favorite = view.getAsJsonObject("repertoire").getAsJsonArray("favorites")
                        .get(0).getAsJsonObject();
                check(favorite.get("live").getAsBoolean()
                        && favorite.get("source").getAsString().equals(skill)
                        && favorite.get("nameKey").getAsString().equals(module.name()),
                        "canonical_archive_snapshot_name_and_source_" + skill);
                check(RevampStorage.book(p).pages.size() == pages,
                        "bookmark_does_not_duplicate_actual_recording_charge");

                // The source is cleared and moved back out, so the replay cannot draw on a live
                // source. The enemy is placed 10 blocks ahead of the observer.
                RevampRuntime.clear(source);
                source.snapTo(base.getX() + 12.5, base.getY(), base.getZ() + 0.5, 0, 0);
                enemy.snapTo(p.getX(), p.getY(), p.getZ() + 10, 0, 0);
                enemy.removeAllEffects(); enemy.setHealth(100); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0; enemy.igniteForSeconds(10);
                loaded.ensureVisible();
                // A fresh door sequence 5 character with the replay power at slot (0,0) replaces
                // the observer character.
                CharacterState playback = CharacterState.adminSequence("door", 5);
                check(playback.bind(0, 0, "revamp_door_reproduzir").allowed(), "current_replay_binding");
                PlayerService.save(p, playback);
                p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
                cast(p);
                p.setYRot(180);
                advance(clock, p, 40);
                check(RevampStorage.book(p).pages.size() == pages - 1 && enemy.getHealth() < 100,
                        "canonical_recorded_projectile_consumed_and_hit_" + skill);
                // Charge availability and durable source provenance are separate. Replaying the page
                // correctly consumed charge, but it must not restore a disappeared source as an
                // archived live counter option.
                view = new JsonObject();
                CounterRepertoire.snapshot(p, view);
                check(!view.getAsJsonObject("repertoire").getAsJsonArray("favorites")
                        .get(0).getAsJsonObject().get("live").getAsBoolean(),
                        "consumed_source_cannot_be_reused_through_bookmark_" + skill);
                // Each replay must keep its source's own effect: weakness for the star skill, and
                // slowness plus extinguishing for frost.
                if (skill.equals("revamp_paragon_estrelas")) {
                    check(enemy.hasEffect(MobEffects.WEAKNESS),
                            "star_replay_preserves_weakness_instead_of_substituting_slowness");
                } else {
                    check(enemy.hasEffect(MobEffects.SLOWNESS) && !enemy.isOnFire(),
                            "frost_replay_preserves_slow_and_extinguishing");
                }
            }

            // The pass report records the check count and fixed scope flags, and is written to a
            // relative path; parent directories are created first.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("nativeSourceProvenance", true);
            report.addProperty("currentCanonicalHotbar", true);
            report.addProperty("durableCapacity", 8);
            report.addProperty("atomicReplayAndRealDamage", true);
            report.addProperty("clientRendered", false);
            report.addProperty("connectedMultiplayer", false);
            report.addProperty("scope", "Current actual-source recording and replay; obsolete synthetic WARD/STEP notebook adapters are intentionally not player-facing.");
            Path out = Path.of("build-reports/0796/scribe-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Cleanup runs on success or failure: permission reset, runtime and feedback cleared
            // for both probes, and living actors discarded. Then both players are removed, every
            // saved block is restored in insertion order, and the clock is set back.
            WorldService.setUsePermission((who, pos) -> true);
            RevampRuntime.clear(p);
            ExpansionPowers.clear(p.getUUID());
            SkillFeedback.clear(p);
            for (Entity actor : actors) if (!actor.isRemoved()) actor.discard();
            RevampRuntime.clear(source);
            ExpansionPowers.clear(source.getUUID());
            SkillFeedback.clear(source);
            level.removePlayerImmediately(source, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 2);
            clock.setGameTime(original);
        }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ScribeSmoke() {}
}
