/*
 * Stress-tests input bounds and every bindable ability on the server. For each pathway and each
 * sequence from 9 down to 5 it resets one fixture player to an admin state with full acting, sends
 * seven actions with out-of-range integers, and then binds each eligible ability to page 2, slot 8
 * and casts it in two scenarios. The tick and reset helpers advance the fixture clock and all
 * ability subsystems together, so every case shares one clock that only moves forward. Each
 * passing case becomes a JSON row, a failure rethrows with its case label, and the summary report
 * is written to disk.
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

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Valid/invalid command matrix: fixed slot/page bounds and every bindable power as the final slot's cast. */
public final class SkillBoundsSmoke {
    private SkillBoundsSmoke() {
    }

    /**
     * Game time and tickCount advance together by one, so code reading either value sees the same
     * tick. The subsystems are then ticked in a fixed order.
     */
    private static void tick(SeaFixture f) {
        f.clock.setGameTime(f.clock.getGameTime() + 1L);
        f.p.tickCount++;
        RevampRuntime.tick(f.p);
        FoolAbilities.tick(f.p);
        ClownAbilities.tick(f.p);
        MagicianAbilities.tick(f.p);
        ExpansionPowers.tick(f.p);
        SunPowers.tick(f.p);
        OccultService.tick(f.p);
    }

    /**
     * Wipes per-player state in every subsystem, the inventory, effects, movement, the silence key
     * and occult state, then saves c as the only character state. The position is reset to the
     * fixture origin.
     */
    private static void reset(SeaFixture f, CharacterState c) {
        f.p.closeContainer();
        RevampRuntime.clear(f.p);
        FoolAbilities.clear(f.p.getUUID());
        ClownAbilities.clear(f.p.getUUID());
        MagicianAbilities.clear(f.p.getUUID());
        ExpansionPowers.clear(f.p.getUUID());
        SunPowers.clear(f.p.getUUID());
        Divination.cancel(f.p);
        SpiritSession.exit(f.p);
        f.p.removeAllEffects();
        f.p.getInventory().clearContent();
        f.p.setShiftKeyDown(false);
        f.p.snapTo(f.at.x, f.at.y, f.at.z, 0, 0);
        f.p.setOnGround(true);
        f.p.setDeltaMovement(Vec3.ZERO);
        f.p.getPersistentData().remove("lotm_spell_silence_until");
        OccultService.save(f.p, new OccultState());
        PlayerService.save(f.p, c);
        f.fresh(f.p);
        // Move the clock well past the previous case.
        f.clock.setGameTime(f.clock.getGameTime() + 1000L);
        f.p.tickCount += 1000;
    }

    private static void send(SeaFixture f, String action, int number) {
        // Each input is spaced twenty ticks after the previous one.
        f.clock.setGameTime(f.clock.getGameTime() + 20L);
        // Advancing before each action means no two inputs share a tick.
        f.p.tickCount += 20;
        PlayerService.action(f.p, new LotmNetwork.Action(action, "", number));
    }

    public static int run(MinecraftServer server) throws Exception {
        JsonObject report = new JsonObject();
        JsonArray cases = new JsonArray();
        HashSet<String> ids = new HashSet<>();
        // kits counts pathway/sequence pairs, dispatches counts cast and aux inputs, and invalid
        // counts boundary-integer inputs.
        int kits = 0, dispatches = 0, invalid = 0;
        try (SeaFixture f = new SeaFixture(server, 24512)) {
            // Every pathway from Sequence nine down to Sequence five.
            for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
                for (int rank = 9; rank >= 5; rank--) {
                    CharacterState template = CharacterState.adminSequence(pathway.id(), rank);
                    template.adminActing(100);
                    kits++;
                    reset(f, template);

                    // Out-of-range slot and page numbers must leave the hotbar length and page bounded.
                    for (int n : new int[] {Integer.MIN_VALUE, -1000, -28, -9, -1, 9, 27, 1000, Integer.MAX_VALUE}) {
                        for (String action : List.of("cast", "magician_aux", "bind", "clear", "page",
                                "revamp_direction", "clown_dodge")) {
                            send(f, action, n);
                            invalid++;
                        }
                    }
                    // After all 63 inputs the binding list must still hold 27 entries and the page
                    // must stay within 0–2.
                    f.ck(PlayerService.state(f.p).bindings().size() == 27, "fixed hotbar length " + pathway.id() + rank);
                    f.ck(PlayerService.state(f.p).page() >= 0 && PlayerService.state(f.p).page() < 3,
                            "page is bounded");
                    tick(f);

                    // Out-of-world or malformed coordinates must not open a Traveller portal.
                    if (pathway.id().equals("door") && rank == 5) {
                        for (String coordinates : List.of("2147483647 70 0", "-2147483648 70 0", "30000000 70 0",
                                "0 -2048 0", "0 2048 0", "0 70 99999999", "", "0 0", "0 nan 0")) {
                            // A JSON round trip gives each coordinate case its own state copy, so
                            // the template itself is never mutated.
                            reset(f, CharacterState.fromJson(template.toJson()));
                            // Sneak is held only for the cast and released before the coordinates
                            // are submitted.
                            f.p.setShiftKeyDown(true);
                            TravellerDoors.cast(f.p, "revamp_door_viagem");
                            f.p.setShiftKeyDown(false);
                            TravellerDoors.acceptCoordinates(f.p, coordinates);
                            TravellerDoors.cancelInput(f.p);
                            f.ck(!TravellerDoors.sustained(f.p),
                                    "out-of-world coordinate refuses portal: " + coordinates);
                        }
                    }

                    // Every bindable ability is cast from the last hotbar slot, once in an empty world and once at a
                    // target removed right after the cast input.
                    Stream<String> candidates = Stream.concat(
                            template.availableAbilityIds().stream(),
                            WorldAbilities.available(template).stream().map(WorldAbilities.Entry::id));
                    for (String id : candidates
                            .map(abilityId -> RevampModules.canonical(template, abilityId))
                            .distinct().sorted().toList()) {
                        // Retired ids are skipped, as are ids that are neither bindable powers nor
                        // world abilities acquired by the template.
                        if (RevampModules.retired(id)
                                || (!PowerDefinitions.bindable(id) && !WorldAbilities.acquired(template, id))) {
                            continue;
                        }
                        // Skills already covered by an earlier kit are only revisited at Sequence five.
                        boolean first = ids.add(id);
                        if (!first && rank != 5) {
                            continue;
                        }
                        for (boolean removedTarget : new boolean[] {false, true}) {
                            String label = pathway.id() + "/" + rank + "/" + id + "/"
                                    + (removedTarget ? "removed-target" : "empty-world");
                            try {
                                reset(f, CharacterState.fromJson(template.toJson()));
                                CharacterState c = PlayerService.state(f.p);
                                // Binding to page 2, slot 8 and switching to page 2 makes the cast
                                // input number 8 hit the final slot of the final page.
                                CharacterState.Result binding = c.bind(2, 8, id);
                                f.ck(binding.allowed(), "last slot " + label + " " + binding.code());
                                c.setPage(2);
                                PlayerService.save(f.p, c);

                                // The removed-target case aims at a zombie that is discarded right after the cast.
                                LivingEntity target = null;
                                if (removedTarget) {
                                    target = f.zombie(0, 3);
                                    f.aim(target.getEyePosition());
                                } else {
                                    // Aim at empty space so no entity is in view.
                                    f.aim(f.at.add(0, 1, 12));
                                }
                                // The target is discarded only after the cast input, so the
                                // ability has to resolve against an entity that has vanished.
                                send(f, "cast", 8);
                                dispatches++;
                                if (target != null) {
                                    target.discard();
                                }
                                for (int t = 0; t < 3; t++) {
                                    tick(f);
                                }
                                // After three ticks the clock jumps 400 ticks with one more tick,
                                // letting timed effects from the cast run out before the aux
                                // inputs.
                                f.clock.setGameTime(f.clock.getGameTime() + 400L);
                                f.p.tickCount += 400;
                                tick(f);

                                // Follow with the auxiliary input, plain and while sneaking.
                                send(f, "magician_aux", 8);
                                dispatches++;
                                f.p.setShiftKeyDown(true);
                                send(f, "magician_aux", 8);
                                dispatches++;
                                f.p.setShiftKeyDown(false);
                                tick(f);
                                send(f, "cancel_cast", 0);
                                // The state read after cancel_cast must still have 27 bindings and
                                // page 2, so no cast or aux input resized the hotbar or changed
                                // the page.
                                CharacterState snapshot = PlayerService.state(f.p);
                                f.ck(snapshot.bindings().size() == 27 && snapshot.page() == 2,
                                        "state remains bounded " + label);
                                JsonObject row = new JsonObject();
                                row.addProperty("case", label);
                                row.addProperty("status", "PASS");
                                cases.add(row);
                            } catch (Throwable failure) {
                                // Wrapping with the label identifies which pathway, sequence,
                                // ability and scenario failed.
                                throw new IllegalStateException("skill_bounds_case=" + label, failure);
                            }
                        }
                    }
                    System.out.println("SkillBoundsSmoke kit=" + pathway.id() + "/" + rank
                            + " cases=" + cases.size());
                }
            }
            // Ends with a fresh state so the player does not carry the last case's abilities.
            reset(f, CharacterState.newState());
            report.addProperty("status", "PASS");
            report.addProperty("kits", kits);
            report.addProperty("uniqueBindableSkills", ids.size());
            report.addProperty("dispatches", dispatches);
            report.addProperty("boundaryIntegerActions", invalid);
            report.addProperty("checks", f.checks);
            // 9 matches the number of coordinate strings tried for the door pathway.
            report.addProperty("outOfWorldCoordinateCases", 9);
            report.addProperty("gameplayCompleteness", false);
            // Server-side only: this proof does not open a graphical client.
            report.addProperty("graphicalClientOpened", false);
            report.add("cases", cases);
            Path out = Path.of("build-reports/0671/skill-bounds-server.json");
            Files.createDirectories(out.getParent());
            // createDirectories runs first so the write works on a clean build directory.
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            System.out.println("SkillBoundsSmoke PASS kits=" + kits + " unique=" + ids.size()
                    + " cases=" + cases.size() + " invalid=" + invalid + " dispatches=" + dispatches);
            // The result adds checks, boundary inputs and dispatches into one count.
            return f.checks + invalid + dispatches;
        }
    }
}
