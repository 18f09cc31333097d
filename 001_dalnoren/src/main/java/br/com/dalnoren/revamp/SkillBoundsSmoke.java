/*
 * Runs a server-side smoke test over every catalog pathway at ranks nine down to five, using one
 * fixture player throughout. For each rank it first floods the action handler with out-of-range
 * slot numbers. It then binds each skill the rank offers to the last hotbar slot and casts it,
 * once at empty air and once at a zombie that is removed right after the cast. tick, reset and
 * send share the fixture clock and the player's tick count, and every case starts with reset so no
 * state carries over between cases. Passing cases are collected into a JSON report, and any
 * failure is rethrown with the case label.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.ClownAbilities;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.MagicianAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.sun.SunPowers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SkillBoundsSmoke {
    private SkillBoundsSmoke() {
    }

    /**
     * Advances game time and the player's tick count together by one, then runs each ability
     * system's per-player tick in a fixed order.
     */
    private static void tick(SeaFixture fixture) {
        fixture.clock.setGameTime(fixture.clock.getGameTime() + 1);
        fixture.p.tickCount++;
        RevampRuntime.tick(fixture.p);
        FoolAbilities.tick(fixture.p);
        ClownAbilities.tick(fixture.p);
        MagicianAbilities.tick(fixture.p);
        ExpansionPowers.tick(fixture.p);
        SunPowers.tick(fixture.p);
        OccultService.tick(fixture.p);
    }

    /**
     * Wipes the player's per-system ability state, menus, divination, spirit session, effects,
     * inventory, sneaking, position, motion and the spell-silence key, then saves a blank occult
     * state and the given character. Both clocks then jump 1000 ticks, so timed state from the
     * previous case lies at least that far in the past.
     */
    private static void reset(SeaFixture fixture, CharacterState character) {
        fixture.p.closeContainer();
        RevampRuntime.clear(fixture.p);
        FoolAbilities.clear(fixture.p.getUUID());
        ClownAbilities.clear(fixture.p.getUUID());
        MagicianAbilities.clear(fixture.p.getUUID());
        ExpansionPowers.clear(fixture.p.getUUID());
        SunPowers.clear(fixture.p.getUUID());
        Divination.cancel(fixture.p);
        SpiritSession.exit(fixture.p);
        fixture.p.removeAllEffects();
        fixture.p.getInventory().clearContent();
        fixture.p.setShiftKeyDown(false);
        // Returns the player to the fixture anchor facing yaw 0 and pitch 0, so every case aims
        // from the same pose.
        fixture.p.snapTo(fixture.at.x, fixture.at.y, fixture.at.z, 0F, 0F);
        fixture.p.setOnGround(true);
        fixture.p.setDeltaMovement(Vec3.ZERO);
        fixture.p.getPersistentData().remove("lotm_spell_silence_until");
        OccultService.save(fixture.p, new OccultState());
        PlayerService.save(fixture.p, character);
        fixture.fresh(fixture.p);
        fixture.clock.setGameTime(fixture.clock.getGameTime() + 1000);
        fixture.p.tickCount += 1000;
    }

    /**
     * Moves both clocks forward 20 ticks before each action, so consecutive actions never share a
     * game time, then passes the number through as the action's integer argument.
     */
    private static void send(SeaFixture fixture, String action, int number) {
        fixture.clock.setGameTime(fixture.clock.getGameTime() + 20);
        fixture.p.tickCount += 20;
        PlayerService.action(fixture.p, new LotmNetwork.Action(action, "", number));
    }

    /**
     * Returns the sum of fixture checks, boundary actions and cast dispatches; any failed check or
     * case escapes as an exception instead.
     */
    public static int run(MinecraftServer server) throws Exception {
        JsonObject report = new JsonObject();
        JsonArray cases = new JsonArray();
        HashSet<String> ids = new HashSet<>();
        int kits = 0;
        int dispatches = 0;
        int invalid = 0;
        int deferredBindings = 0;
        TreeSet<String> deferredIds = new TreeSet<>();
        // The fixture is closed by try-with-resources, including when a case throws.
        try (SeaFixture f = new SeaFixture(server, 24512)) {
            for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
                // Five kits per pathway: ranks 9, 8, 7, 6 and 5.
                for (int rank = 9; rank >= 5; rank--) {
                    CharacterState template = CharacterState.adminSequence(pathway.id(), rank);
                    template.adminActing(100);
                    kits++;
                    reset(f, template);
                    // Send out-of-range and overflowing integers with every slot-taking action.
                    for (int button : new int[]{Integer.MIN_VALUE, -1000, -28, -9, -1, 9, 27, 1000, Integer.MAX_VALUE}) {
                        // The nine boundary values times seven actions give 63 sends per kit, each
                        // counted in invalid.
                        for (String action : List.of("cast", "magician_aux", "bind", "clear", "page", "revamp_direction", "clown_dodge")) {
                            send(f, action, button);
                            invalid++;
                        }
                    }
                    // After the barrage the hotbar must still hold exactly 27 entries and the page
                    // must lie in 0 to 2.
                    f.ck(PlayerService.state(f.p).bindings().size() == 27, "fixed hotbar length " + pathway.id() + rank);
                    f.ck(PlayerService.state(f.p).page() >= 0 && PlayerService.state(f.p).page() < 3, "page is bounded");
                    tick(f);
                    // Only the door pathway at rank five runs the portal coordinate cases. The
                    // nine strings cover integer extremes, large horizontal and vertical
                    // positions, blank input, too few parts and a non-number.
                    if (pathway.id().equals("door") && rank == 5) {
                        for (String coordinates : List.of(
                                "2147483647 70 0", "-2147483648 70 0", "30000000 70 0",
                                "0 -2048 0", "0 2048 0", "0 70 99999999",
                                "", "0 0", "0 nan 0")) {
                            // Each attempt starts from a fresh copy of the template made by a JSON
                            // round trip, so earlier attempts cannot leave a sustained portal
                            // behind.
                            reset(f, CharacterState.fromJson(template.toJson()));
                            f.p.setShiftKeyDown(true);
                            TravellerDoors.cast(f.p, "revamp_door_viagem");
                            f.p.setShiftKeyDown(false);
                            TravellerDoors.acceptCoordinates(f.p, coordinates);
                            TravellerDoors.cancelInput(f.p);
                            f.ck(!TravellerDoors.sustained(f.p), "out-of-world coordinate refuses portal: " + coordinates);
                        }
                    }

                    // Joins the template's ability ids with its world-ability entries. After
                    // canonicalising, duplicates are dropped and the ids are sorted, so the order
                    // of cases is deterministic.
                    Stream<String> candidates = Stream.concat(
                            template.availableAbilityIds().stream(),
                            WorldAbilities.available(template).stream().map(WorldAbilities.Entry::id));
                    for (String raw : candidates
                            .map(id -> RevampModules.canonical(template, id))
                            .distinct().sorted().toList()) {
                        if (RevampModules.retired(raw)) {
                            continue;
                        }
                        // A deferred module must be refused at page 2, slot 8. With 27 bindings on
                        // 3 pages that is index 2*9+8 = 26, which must stay empty. Casting that
                        // slot must then neither start channeling nor change spirituality.
                        if (RevampModules.deferred(raw)) {
                            reset(f, CharacterState.fromJson(template.toJson()));
                            CharacterState state = PlayerService.state(f.p);
                            CharacterState.Result rejected = state.bind(2, 8, raw);
                            f.ck(!rejected.allowed() && state.bindings().get(26).isEmpty(),
                                    "deferred module cannot occupy active slot " + pathway.id() + rank + raw);
                            double spirituality = state.spirituality();
                            state.setPage(2);
                            PlayerService.save(f.p, state);
                            send(f, "cast", 8);
                            tick(f);
                            f.ck(!PlayerService.channeling(f.p)
                                            && PlayerService.state(f.p).spirituality() == spirituality,
                                    "rejected deferred binding cannot cast or debit "
                                            + pathway.id() + rank + raw);
                            deferredBindings++;
                            deferredIds.add(raw);
                            continue;
                        }
                        // Ids that are neither bindable powers nor acquired world abilities have
                        // nothing to cast and are skipped.
                        if (!PowerDefinitions.bindable(raw) && !WorldAbilities.acquired(template, raw)) {
                            continue;
                        }
                        boolean firstKit = ids.add(raw);
                        // Only the first kit that offers a skill and every rank five kit
                        // exercise its body; other repeats are skipped.
                        if (!firstKit && rank != 5) {
                            continue;
                        }
                        // Two variants per skill. With false the player aims at open air 12 blocks
                        // ahead. With true the player aims at a zombie 3 blocks ahead, and the
                        // zombie is discarded once the cast is sent.
                        for (boolean removeTarget : new boolean[]{false, true}) {
                            String label = pathway.id() + "/" + rank + "/" + raw + "/"
                                    + (removeTarget ? "removed-target" : "empty-world");
                            // Any failure inside the case is wrapped with its label, so the report
                            // names the exact pathway, rank, skill and variant.
                            try {
                            reset(f, CharacterState.fromJson(template.toJson()));
                            CharacterState state = PlayerService.state(f.p);
                            CharacterState.Result bind = state.bind(2, 8, raw);
                            // The bind uses the same page 2, slot 8 position as the deferred
                            // check, and the failure message includes the refusal code.
                            f.ck(bind.allowed(), "last slot " + label + " " + bind.code());
                            state.setPage(2);
                            PlayerService.save(f.p, state);
                            final LivingEntity target;
                            if (removeTarget) {
                                target = f.zombie(0, 3);
                                f.aim(target.getEyePosition());
                            } else {
                                target = null;
                                f.aim(f.at.add(0, 1, 12));
                            }

                            send(f, "cast", 8);
                            dispatches++;
                            if (target != null) {
                                // The target is removed after dispatch but before any tick, so the
                                // skill's later ticks run against an entity that is gone.
                                target.discard();
                            }
                            for (int i = 0; i < 3; i++) {
                                tick(f);
                            }
                            // Let the cast run out, then send the auxiliary action plain and with Shift.
                            f.clock.setGameTime(f.clock.getGameTime() + 400);
                            f.p.tickCount += 400;
                            tick(f);
                            send(f, "magician_aux", 8);
                            dispatches++;
                            f.p.setShiftKeyDown(true);
                            send(f, "magician_aux", 8);
                            dispatches++;
                            f.p.setShiftKeyDown(false);
                            tick(f);
                            // Cancelling last means the post-case state check sees the state left
                            // once any remaining cast is stopped.
                            send(f, "cancel_cast", 0);
                            // The saved state must still have 27 bindings and be on the page set
                            // before the cast.
                            CharacterState reloaded = PlayerService.state(f.p);
                            f.ck(reloaded.bindings().size() == 27 && reloaded.page() == 2,
                                    "state remains bounded " + label);
                            JsonObject row = new JsonObject();
                            row.addProperty("case", label);
                            row.addProperty("status", "PASS");
                            cases.add(row);
                            } catch (Throwable failure) {
                                throw new IllegalStateException("skill_bounds_case=" + label, failure);
                            }
                        }
                    }
                    // Prints a progress line per kit with the running total of passed cases.
                    System.out.println("SkillBoundsSmoke kit=" + pathway.id() + "/" + rank + " cases=" + cases.size());
                }
            }
            // Leaves the fixture player with a blank character before the report is written.
            reset(f, CharacterState.newState());

            report.addProperty("status", "PASS");
            report.addProperty("kits", kits);
            report.addProperty("uniqueBindableSkills", ids.size());
            report.addProperty("dispatches", dispatches);
            report.addProperty("boundaryIntegerActions", invalid);
            report.addProperty("checks", f.checks);
            report.addProperty("deferredBindingRejections", deferredBindings);
            report.add("deferredIdsRejected", new Gson().toJsonTree(deferredIds));
            // Nine is the length of the coordinate list above.
            report.addProperty("outOfWorldCoordinateCases", 9);
            report.addProperty("gameplayCompleteness", false);
            report.addProperty("graphicalClientOpened", false);
            report.add("cases", cases);
            // The relative path resolves against the server's working directory, and its parent
            // directories are created before writing.
            Path target = Path.of("build-reports/0671/skill-bounds-server.json");
            Files.createDirectories(target.getParent());
            Files.writeString(target, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            System.out.println("SkillBoundsSmoke PASS kits=" + kits + " unique=" + ids.size()
                    + " cases=" + cases.size() + " invalid=" + invalid + " dispatches=" + dispatches);
            return f.checks + invalid + dispatches;
        }
    }
}
