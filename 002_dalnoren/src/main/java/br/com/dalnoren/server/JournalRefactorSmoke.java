/*
 * Server-side fixture that exercises the exploration journal, hotbar perception casting and player
 * attachment persistence against the live overworld. It refuses to run unless the lotm.smoke
 * system property is true. It places two fake players in a loaded area and drives inventory scans,
 * a real zombie kill, a registered organization branch and the seer ability through the real
 * services, counting each assertion in a static counter. On success it writes a PASS report with
 * that count; any failed check throws a labelled exception, and the finally block undoes the world
 * and player changes either way.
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
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class JournalRefactorSmoke {
    /**
     * Reset at the start of each run and reported as the check total.
     */
    private static int checks;

    /**
     * Counts every assertion, then throws an IllegalStateException whose message is the label
     * prefixed with journal_fixture_, which stops the run at the first failure.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) {
            throw new IllegalStateException("journal_fixture_" + label);
        }
    }

    public static int run(MinecraftServer server) throws Exception {
        // Boolean.getBoolean reads a system property, so the fixture does nothing unless the JVM
        // was started with lotm.smoke=true.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("fixture_only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos base = new BlockPos(5664, 288, 5664);
        // Both fake players get fresh random UUIDs; the second one only serves to show that notes
        // stay per player.
        FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmJournal"));
        FakePlayer other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmJournalOther"));
        OrganizationStructureState structures = OrganizationStructureState.get(level);
        // Unique per run because it embeds the random player UUID; the finally block removes the
        // branch stored under this key.
        String key = "journal-fixture:" + p.getUUID();
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
            // Grants use permission at every position for the duration of the fixture.
            WorldService.setUsePermission((who, pos) -> true);
            p.setGameMode(GameType.SURVIVAL);
            p.connection.markClientLoaded();
            p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
            other.snapTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
            level.addNewPlayer(p);
            level.addNewPlayer(other);
            loaded.ensureVisible();
            check(ExplorationJournal.state(p).entries().isEmpty(), "new_player_has_no_catalogue_unlocks");

            // The first input of the fool 9 recipe becomes the physical item placed in the
            // inventory.
            String source = Catalog.INSTANCE.recipe("potion_fool_9").inputItemIds().getFirst();
            p.getInventory().add(new ItemStack(LotmMod.item(source)));
            p.tickCount = 40;
            ExplorationJournal.scan(p);
            check(ExplorationJournal.state(p).entries().stream()
                    .anyMatch(n -> n.kind().equals("ingredient") && n.id().equals(source)),
                    "owned_physical_ingredient_is_recorded");
            // Record count after the first scan, compared after a second scan to show that
            // rescanning the same inventory adds nothing.
            int before = ExplorationJournal.state(p).entries().size();
            ExplorationJournal.scan(p);
            check(ExplorationJournal.state(p).entries().size() == before, "repeated_inventory_scan_deduplicated");
            check(ExplorationJournal.state(other).entries().isEmpty(), "other_players_do_not_inherit_notes");

            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            check(zombie != null, "real_vanilla_actor");
            zombie.setNoAi(true);
            zombie.snapTo(p.getX(), p.getY(), p.getZ() + 3, 0, 0);
            zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // A drop chance of 1 makes the sword drop certain, so the recorded drops can be
            // checked for it.
            zombie.setDropChance(EquipmentSlot.MAINHAND, 1f);
            level.addFreshEntity(zombie);
            loaded.ensureVisible();
            // 1000 damage from a player-attack source kills the zombie in one hit, which exercises
            // the real death handling that records the kill.
            check(zombie.hurtServer(level, level.damageSources().playerAttack(p), 1000f), "real_player_kill");
            ExplorationNotes.Note killed = ExplorationJournal.state(p).entries().stream()
                    .filter(n -> n.kind().equals("mob") && n.id().equals("minecraft:zombie"))
                    .findFirst().orElse(null);
            check(killed != null && killed.kills() == 1
                    && killed.health() == zombie.getMaxHealth(), "death_event_captures_health_and_kill");
            // The previous check throws when no note was found, so killed is non-null here.
            check(killed.drops().contains("minecraft:iron_sword"), "actual_equipment_drop_is_recorded");

            OrganizationStructureCatalog.Building d = OrganizationStructureCatalog.get("fool");
            // Registers a fool branch at the base position with the catalog building's hash; the
            // following scan must then record an organization note with the branch's x coordinate.
            structures.branches.put(key, new OrganizationStructureState.Branch("fool", base.getX(), base.getY(),
                    base.getZ(), d.sha256(), key));
            p.tickCount = 200;
            ExplorationJournal.scan(p);
            check(ExplorationJournal.state(p).entries().stream()
                    .anyMatch(n -> n.id().equals("organization:fool") && n.x() == base.getX()),
                    "physical_registered_branch_visit_is_recorded");

            // A fresh character that ingests fool 9 directly, without a quest, must be allowed and
            // must gain the sight ability but none of the world actions named sight or exit.
            CharacterState state = CharacterState.newState();
            check(state.ingest("fool_9", true).allowed(), "acquired_seer_without_quest");
            String sight = "revamp_fool_visao";
            check(state.availableAbilityIds().contains(sight)
                            && WorldAbilities.available(state).stream().noneMatch(e ->
                            e.action().equals("sight") || e.action().equals("exit")),
                    "current_seer_uses_canonical_toggle_without_retired_world_controls");
            check(state.bind(0, 0, sight).allowed(), "current_sight_binds_to_real_character");
            // Stores the bound state on the player, because the cast actions below go through
            // PlayerService rather than this local object.
            PlayerService.save(p, state);
            double beforeSight = state.spirituality();
            // The first cast must turn perception on without opening a spirit session and must
            // cost exactly one spirituality.
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(PerceptionPowers.active(p) && !SpiritSession.active(p)
                            && PlayerService.state(p).spirituality() == beforeSight - 1,
                    "hotbar_activates_current_sight_and_pays_one_sp");
            double sp = PlayerService.state(p).spirituality();
            // Opening the reading view and requesting status must leave spirituality unchanged.
            ExplorationJournal.action(p, "read");
            PlayerService.action(p, new LotmNetwork.Action("status", "", 0));
            check(PlayerService.state(p).spirituality() == sp, "reading_menu_does_not_cast_or_pay");
            // Casting the same binding again turns perception off and costs nothing.
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(!PerceptionPowers.active(p) && PlayerService.state(p).spirituality() == sp,
                    "same_hotbar_slot_toggles_off_for_free");

            // Serializes the player and loads the data into a new fake player with the same UUID;
            // the journal and hotbar bindings are then compared to prove both survive a native
            // save and load.
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            p.saveWithoutId(saved);
            FakePlayer copy = new FakePlayer(level, new GameProfile(p.getUUID(), "LotmJournalReload"));
            copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            check(ExplorationJournal.state(copy).write().equals(ExplorationJournal.state(p).write()),
                    "native_player_attachment_round_trip");
            check(PlayerService.state(copy).bindings().equals(PlayerService.state(p).bindings()),
                    "native_hotbar_binding_round_trip");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("nativeKillAndDrops", true);
            report.addProperty("nativeAttachmentRoundTrip", true);
            report.addProperty("hotbarWorldDispatch", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // Resolved relative to the server's working directory.
            Path out = Path.of("../../build-reports/0107/journal-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, report.toString());
            return checks;
        } finally {
            // Runs on both success and failure: it removes the fixture branch, restores the
            // allow-all permission, ends any spirit or perception session, closes the journal
            // view, clears skill feedback and discards both players.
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

    private JournalRefactorSmoke() {
    }
}
