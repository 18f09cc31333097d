/*
 * Drives the /lotm admin command tree as the operator player and reads its effects back from chat
 * lines, the first line of /lotm status, the occult state and nearby corrupted bodies. All tests
 * share one session and one player, so each test first sets the sequence or sanity it depends on.
 * The crimson moon test and the permission test change world time, a game rule or operator status.
 * Each undoes those changes in a finally block, so later tests in the shared session are not
 * affected.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.revamp.InfiniteDoors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.clock.WorldClocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator's /lotm admin commands, typed by the op player "Dev". */
class AdminControlsTest {
    /**
     * Shared by every test in the class, which is why each test sets up its own starting state.
     */
    static StandInLauncher.Session session;
    static ServerPlayer player;

    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        player = session.player();
    }

    @AfterAll
    static void stop() {
        session.close();
    }

    /**
     * Same as a plain chat line but with placeholder arguments, for keys such as the sanity value
     * or the crimson moon rise.
     */
    static String chat(String key, Object... args) {
        return "[chat] " + Component.translatable(key, args).getString();
    }

    static String status() {
        // Only the first output line is used; it holds the sequence id and the acting percentage.
        return session.run("/lotm status").getFirst();
    }

    static List<WildBeyonderEntity> corruptedNearby() {
        // Counts corrupted wild Beyonders touching the player's box grown by 2 blocks on every
        // side. This catches bodies spawned at the caller and ignores distant ones.
        return player.level().getEntitiesOfClass(WildBeyonderEntity.class, player.getBoundingBox().inflate(2), WildBeyonderEntity::corrupted);
    }

    @Test
    void sequenceRebuildsTheCharacterWithFullSanityAndHealth() {
        // Sanity is lowered to 30 and health to 4 first, so the checks after the sequence command
        // pass only if that command restored both to full.
        session.run("/lotm admin sanity set @s 30");
        player.setHealth(4);

        // The only reply is the admin choices message with a count of 1, meaning one character was
        // rebuilt.
        assertEquals(List.of(chat("lotm.ritual.choices.admin", 1)), session.run("/lotm admin sequence @s door 7"));
        // A freshly set sequence starts with acting at 0%.
        assertEquals("[chat] LotM: door_7 · atuação 0%", status());
        assertEquals(100.0, OccultService.state(player).sanity);
        assertEquals(player.getMaxHealth(), player.getHealth());
    }

    @Test
    void sequenceFirstTearsDownASequence4ArtStillUnderWay() {
        // Starts from door Sequence 4 so the Infinite Doors power can be bound and cast before the
        // switch to Sequence 7.
        PlayerService.save(player, CharacterState.adminSequence("door", 4));
        LotmNetwork.sendAction("bind", "door_4_infinite_doors", 0);
        LotmNetwork.sendAction("cast", "", 0);
        // One tick lets the cast take effect, so at least one door layer stands before the switch.
        session.run("tick");
        assertTrue(InfiniteDoors.layers(player) > 0, "the Secrets Sorcerer's doors stand");
        session.run("/lotm admin sequence @s door 7");
        session.run("tick 20"); // a door left standing would end here under a character that no longer owns it
        assertEquals(0, InfiniteDoors.layers(player), "the doors came down with the old sequence");
    }

    @Test
    void actSetsTheActingAndActAddCapsItAtOneHundred() {
        session.run("/lotm admin sequence @s fool 9");
        // Acting is set to exactly 50, as the next status line shows.
        session.run("/lotm admin act @s 50");
        assertEquals("[chat] LotM: fool_9 · atuação 50%", status());
        // Adding 70 to 50 gives 120, which the status shows capped at 100%.
        session.run("/lotm admin act_add @s 70");
        assertEquals("[chat] LotM: fool_9 · atuação 100%", status());
    }

    @Test
    void corruptionSpawnPutsACorruptedBeyonderOfThePathwayAtTheCaller() {
        // Counting first lets the test tolerate bodies that other tests left nearby; exactly one
        // more must appear.
        int before = corruptedNearby().size();
        assertEquals(List.of(chat("lotm.ritual.choices.admin", 1)), session.run("/lotm admin corruption spawn moon 6"));
        List<WildBeyonderEntity> nearby = corruptedNearby();
        assertEquals(before + 1, nearby.size());
        // Requires a body with the pathway and sequence given to the command, not just any
        // corrupted body.
        assertTrue(nearby.stream().anyMatch(e -> e.pathway().equals("moon") && e.sequence() == 6), "a moon 6 body: " + nearby);
    }

    @Test
    void sanityGetSetAddAndRestore() {
        // The expected line names the player by display name and formats sanity with two decimals,
        // "40.00". Set, get by name and the bare form must all return this same line, so the bare
        // form acts on the caller.
        String value = chat("lotm.admin.sanity.value", player.getDisplayName(), "40.00");
        assertEquals(List.of(value), session.run("/lotm admin sanity set @s 40"));
        assertEquals(List.of(value), session.run("/lotm admin sanity get Dev"));
        assertEquals(List.of(value), session.run("/lotm admin sanity"));
        // 40 − 55 = −15 is clamped to 0. Adding 25.5 then gives exactly 25.5, which proves the
        // clamp stored 0 and not −15.
        session.run("/lotm admin sanity add @s -55");
        assertEquals(0.0, OccultService.state(player).sanity, "add clamps at 0");
        session.run("/lotm admin sanity add @s 25.5");
        assertEquals(25.5, OccultService.state(player).sanity);
        // restore with no target acts on the caller and brings sanity to 100, shown as "100.00".
        assertEquals(List.of(chat("lotm.admin.sanity.value", player.getDisplayName(), "100.00")), session.run("/lotm admin sanity restore"));
        assertEquals(100.0, OccultService.state(player).sanity);
    }

    @Test
    void crimsonMoonOverridesOnlyAtNightAndAutoFollowsTheChanceRule() {
        var clocks = session.server().overworld().clockManager();
        var clock = Holder.direct(WorldClocks.OVERWORLD_CLOCK);
        // day is the index of the day after the current overworld time, so the times set below
        // never run the clock backwards. For example, at 30000 ticks floorDiv gives 1, day is 2,
        // and daytime is set to 54000.
        long day = Math.floorDiv(clocks.overworldTicks(), 24000L) + 1;
        try {
            // 6000 ticks into the day is daytime, so start is refused with the night-only message
            // and status stays off.
            clocks.setTotalTicks(clock, day * 24000L + 6000L);
            assertEquals(List.of(chat("lotm.crimson.night_only")), session.run("/lotm admin crimson_moon start"));
            assertEquals(List.of(chat("lotm.crimson.status_off")), session.run("/lotm admin crimson_moon status"));

            // An out-of-range value must be refused.
            session.run("/gamerule lotm:crimson_moon_chance 150");
            // The rule still reads 20 after the failed set, which shows it was refused rather than
            // clamped to 100.
            assertEquals(20, player.level().getGameRules().get(GameplayRules.CRIMSON_CHANCE.get()), "150 is out of the rule's range");
            session.run("/gamerule lotm:crimson_moon_chance 100");

            // 14000 ticks into the same day is night. With chance 100, auto raises the moon at
            // once and replies with the rise line, then the command line naming auto mode.
            clocks.setTotalTicks(clock, day * 24000L + 14000L);
            assertEquals(List.of(chat("lotm.crimson.rise", 2, 50, 2), chat("lotm.crimson.command", Component.translatable("lotm.crimson.mode.auto"))),
                    session.run("/lotm admin crimson_moon auto"), "a new night rolls with chance 100");
            assertEquals(List.of(chat("lotm.crimson.end"), chat("lotm.crimson.command", Component.translatable("lotm.crimson.mode.stop"))),
                    session.run("/lotm admin crimson_moon stop"));
            assertEquals(List.of(chat("lotm.crimson.status_off")), session.run("/lotm admin crimson_moon status"));
            // After stop, a manual start at night turns the status on.
            session.run("/lotm admin crimson_moon start");
            assertEquals(List.of(chat("lotm.crimson.status_on")), session.run("/lotm admin crimson_moon status"));
        } finally {
            // Stops the moon, puts the chance back to 20, and moves the clock to 1000 ticks into
            // the following day. One tick then lets the change apply before other tests run.
            session.run("/lotm admin crimson_moon stop");
            session.run("/gamerule lotm:crimson_moon_chance 20");
            clocks.setTotalTicks(clock, (day + 1) * 24000L + 1000L);
            session.run("tick");
        }
    }

    @Test
    void badArgumentsAndNonOperatorsChangeNothing() {
        // Baseline of fool 9, sanity 50 and the current body count; every refused command below
        // must leave all three unchanged.
        session.run("/lotm admin sequence @s fool 9");
        session.run("/lotm admin sanity set @s 50");
        int bodies = corruptedNearby().size();

        // An unknown pathway produces no output at all, while the out-of-range values below each
        // produce exactly one line.
        assertEquals(List.of(), session.run("/lotm admin sequence @s nopath 8"), "unknown pathway: silent");
        assertEquals(1, session.run("/lotm admin sequence @s fool 4").size(), "rank 4 is refused by the argument");
        assertEquals(1, session.run("/lotm admin act @s 101").size());
        assertEquals(1, session.run("/lotm admin sanity set @s 150").size());
        assertEquals(List.of(), session.run("/lotm admin corruption spawn nopath 7"));
        assertEquals("[chat] LotM: fool_9 · atuação 0%", status());
        assertEquals(50.0, OccultService.state(player).sanity);
        assertEquals(bodies, corruptedNearby().size());

        // Removing Dev's operator status makes the same commands fail their permission check. The
        // status reply must then be neither the on nor the off message.
        NameAndId dev = new NameAndId(player.getGameProfile());
        session.server().getPlayerList().deop(dev);
        try {
            session.run("/lotm admin sequence @s door 9");
            session.run("/lotm admin sanity restore");
            List<String> shown = session.run("/lotm admin crimson_moon status");
            assertTrue(!shown.contains(chat("lotm.crimson.status_off")) && !shown.contains(chat("lotm.crimson.status_on")), "refused: " + shown);
            assertEquals("[chat] LotM: fool_9 · atuação 0%", status());
            assertEquals(50.0, OccultService.state(player).sanity);
        } finally {
            // Restores operator status at owner level even on failure, so the other tests still
            // run as an operator.
            session.server().getPlayerList().op(dev, PermissionLevel.OWNERS);
        }
    }
}
