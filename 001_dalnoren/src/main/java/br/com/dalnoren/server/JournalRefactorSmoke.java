/*
 * Runs a server-side check sequence, only when the lotm.smoke system property is true, that places
 * two fake players in a loaded area. It then drives real inventory scans, a zombie kill, a
 * registered branch visit, ability binding and hotbar casts through the journal, player and power
 * services. Finally it saves and reloads the player to compare journal and binding data. Each
 * check bumps a static counter and throws a labelled exception on failure, so the first failing
 * step aborts the run. On success it writes a JSON report and returns the count; the finally block
 * removes the fixture data and both players either way.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ExplorationNotes;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.PerceptionPowers;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.structures.OrganizationStructureCatalog;
import br.com.dalnoren.world.structures.OrganizationStructureState;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** Native lifecycle proof for the exploration journal, real player attachment and world cast. */
public final class JournalRefactorSmoke {
    /**
     * Reset to zero at the start of each run and returned as the number of passed checks.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, so after a failure it includes the failing check; the
     * exception message is "journal_fixture_" plus the label.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) throw new IllegalStateException("journal_fixture_" + label);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads a JVM system property, so without it set to true the run throws
        // before touching the world.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        var level = server.overworld();
        // Fixed anchor for the players, the zombie and the branch record.
        var base = new BlockPos(5664, 288, 5664);
        var p = new net.neoforged.neoforge.common.util.FakePlayer(level,
                new com.mojang.authlib.GameProfile(UUID.randomUUID(), "LotmJournal"));
        var other = new net.neoforged.neoforge.common.util.FakePlayer(level,
                new com.mojang.authlib.GameProfile(UUID.randomUUID(), "LotmJournalOther"));
        var structures = OrganizationStructureState.get(level);
        // The player UUID is random, so the key is unique per run; the finally block removes the
        // branch stored under it.
        var key = "journal-fixture:" + p.getUUID();
        // Resources of a try-with-resources are closed before its finally block runs, so the area
        // is released before the cleanup below.
        try (var loaded = new SmokeLoadedArea(level, base)) {
            // Grants every player use permission at every position for the duration of the
            // fixture.
            WorldService.setUsePermission((who, pos) -> true);
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            p.connection.markClientLoaded();
            p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
            // The second player stands two blocks east and is used to show notes are per player.
            other.snapTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
            level.addNewPlayer(p);
            level.addNewPlayer(other);
            loaded.ensureVisible();

            check(ExplorationJournal.state(p).entries().isEmpty(), "new_player_has_no_catalogue_unlocks");
            // Takes the first input item of the catalogue recipe as the ingredient the player will
            // own.
            var source = Catalog.INSTANCE.recipe("potion_fool_9").inputItemIds().getFirst();
            p.getInventory().add(new ItemStack(LotmMod.item(source)));
            p.tickCount = 40;
            ExplorationJournal.scan(p);
            check(ExplorationJournal.state(p).entries().stream().anyMatch(n ->
                    n.kind().equals("ingredient") && n.id().equals(source)), "owned_physical_ingredient_is_recorded");
            // A second scan with the same inventory must leave the entry count unchanged.
            var before = ExplorationJournal.state(p).entries().size();
            ExplorationJournal.scan(p);
            check(ExplorationJournal.state(p).entries().size() == before, "repeated_inventory_scan_deduplicated");
            check(ExplorationJournal.state(other).entries().isEmpty(), "other_players_do_not_inherit_notes");

            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            check(zombie != null, "real_vanilla_actor");
            // Without AI the zombie stays where it is placed until it is hit.
            zombie.setNoAi(true);
            zombie.snapTo(p.getX(), p.getY(), p.getZ() + 3, 0, 0);
            zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // A drop chance of 1 makes the sword drop on every death, so the drops check is
            // deterministic.
            zombie.setDropChance(EquipmentSlot.MAINHAND, 1F);
            level.addFreshEntity(zombie);
            loaded.ensureVisible();
            // A 1000-point hit is far above a zombie's health, so one call kills it; the player
            // attack source attributes the death to p.
            check(zombie.hurtServer(level, level.damageSources().playerAttack(p), 1000F),
                    "real_player_kill");
            ExplorationNotes.Note killed = ExplorationJournal.state(p).entries().stream().filter(n ->
                    n.kind().equals("mob") && n.id().equals("minecraft:zombie")).findFirst().orElse(null);
            // The note's recorded health must equal the zombie's maximum health, not what remained
            // after the hit.
            check(killed != null && killed.kills() == 1 && killed.health() == zombie.getMaxHealth(),
                    "death_event_captures_health_and_kill");
            check(killed.drops().contains("minecraft:iron_sword"), "actual_equipment_drop_is_recorded");

            var d = OrganizationStructureCatalog.get("fool");
            // Registers a branch at the player's own position with the catalogue hash, so the next
            // scan finds the player standing at it.
            structures.branches.put(key, new OrganizationStructureState.Branch(
                    "fool", base.getX(), base.getY(), base.getZ(), d.sha256(), key));
            p.tickCount = 200;
            ExplorationJournal.scan(p);
            check(ExplorationJournal.state(p).entries().stream().anyMatch(n ->
                    n.id().equals("organization:fool") && n.x() == base.getX()),
                    "physical_registered_branch_visit_is_recorded");

            var state = CharacterState.newState();
            check(state.ingest("fool_9", true).allowed(), "acquired_seer_without_quest");
            var sight = "revamp_fool_visao";
            // The sight ability must be available yet refused for slot 0, 0, while the
            // spirit-world entry below binds to that same slot.
            check(state.availableAbilityIds().contains(sight) && !state.bind(0, 0, sight).allowed(),
                    "innate_sight_is_acquired_without_an_active_slot");
            // orElseThrow fails the run with NoSuchElementException if no spirit_world entry is
            // available.
            WorldAbilities.Entry control = WorldAbilities.available(state).stream()
                    .filter(e -> e.action().equals("spirit_world")).findFirst().orElseThrow();
            check(state.bind(0, 0, control.id()).allowed(),
                    "unified_spirit_control_binds_to_real_character");
            // Saving makes the later PlayerService.state(p) calls and hotbar actions see this
            // state.
            PlayerService.save(p, state);
            var beforeSight = state.spirituality();
            PerceptionPowers.tick(p);
            check(PerceptionPowers.active(p) && !SpiritSession.active(p)
                    && PlayerService.state(p).spirituality() == beforeSight,
                    "innate_sight_is_free_and_does_not_enter_spirit_world");
            // Opening the journal and a status action must leave spirituality unchanged.
            ExplorationJournal.action(p, "read");
            PlayerService.action(p, new LotmNetwork.Action("status", "", 0));
            check(PlayerService.state(p).spirituality() == beforeSight,
                    "reading_menu_does_not_cast_or_pay");
            // The first cast from the bound slot must enter the session and cost spirituality; the
            // second must leave it at no cost.
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(SpiritSession.active(p) && PlayerService.state(p).spirituality() < beforeSight,
                    "hotbar_enters_real_spirit_world");
            var sp = PlayerService.state(p).spirituality();
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(!SpiritSession.active(p) && PlayerService.state(p).spirituality() == sp,
                    "same_hotbar_slot_leaves_spirit_world_for_free");

            // Serializes the player with registry context and loads it into a new fake player with
            // the same UUID, so attached data is compared after a full round trip.
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            p.saveWithoutId(saved);
            var copy = new net.neoforged.neoforge.common.util.FakePlayer(level,
                    new com.mojang.authlib.GameProfile(p.getUUID(), "LotmJournalReload"));
            copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            check(ExplorationJournal.state(copy).write().equals(ExplorationJournal.state(p).write()),
                    "native_player_attachment_round_trip");
            check(PlayerService.state(copy).bindings().equals(PlayerService.state(p).bindings()),
                    "native_hotbar_binding_round_trip");

            // Reached only after every check passed; the flag values are written as constants.
            var report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("nativeKillAndDrops", true);
            report.addProperty("nativeAttachmentRoundTrip", true);
            report.addProperty("hotbarWorldDispatch", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // Relative to the working directory; createDirectories makes any missing parent
            // folders.
            var out = Path.of("../../build-reports/0107/journal-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, report.toString());
            return checks;
        } finally {
            // Cleanup runs whether the checks passed or threw.
            structures.branches.remove(key);
            WorldService.setUsePermission((who, pos) -> true);
            SpiritSession.exit(p);
            PerceptionPowers.clear(p);
            ExplorationJournal.action(p, "close");
            SkillFeedback.clear(p);
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            level.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
        }
    }

    private JournalRefactorSmoke() {}
}
