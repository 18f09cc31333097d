/*
 * Records Sequence 8 Clown acting facts on a CharacterState and checks the receipts. Every fact
 * kind has its own conditions and is counted once per identifying key. Some objectives also cap
 * how many facts one shooter or one spectator can supply, so they can only be completed with
 * enough variety. The ledger is written into the JSON save, and loading it again checks for
 * replayed events and malformed actors.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Sequence 8 Clown acting receipts, as the server records them on the character. */
class ClownLedgerTest {
    /**
     * Every call gives a new random id, so each fact is distinct unless a test reuses an id on
     * purpose.
     */
    private static UUID id() { return UUID.randomUUID(); }

    @Test
    void eachFactMustMeetItsConditionsAndCountsOncePerRoute() {
        var s = CharacterState.adminSequence("fool", 8);
        long epoch = s.epoch();
        UUID route = id();
        // A Sequence 9 character is refused for these facts, as stale.
        assertEquals("STALE_ACQUISITION", CharacterState.adminSequence("fool", 9).recordClownFact(1, new ClownFacts.Traversal(id(), route, 6, true, true, true)).code());
        // The third argument is the gap in blocks; 6 is accepted and 5 is refused.
        assertEquals("INVALID_PROOF", s.recordClownFact(epoch, new ClownFacts.Traversal(id(), route, 5, true, true, true)).code(), "gap under 6 blocks");
        assertTrue(s.recordClownFact(epoch, new ClownFacts.Traversal(id(), route, 6, true, true, true)).allowed());
        // The route already counted, so a second traversal of it is refused even with a wider gap
        // of 9.
        assertEquals("DUPLICATE_RESULT", s.recordClownFact(epoch, new ClownFacts.Traversal(id(), route, 9, true, true, true)).code());
        // The counter must land within 60 ticks: 60 is accepted and 61 is refused.
        assertEquals("INVALID_PROOF", s.recordClownFact(epoch, new ClownFacts.Counterstrike(id(), id(), 61, true, true, true, true)).code(), "counter after 60 ticks");
        assertTrue(s.recordClownFact(epoch, new ClownFacts.Counterstrike(id(), id(), 60, true, true, true, true)).allowed());
        Set<UUID> nine = Set.of(id(), id(), id(), id(), id(), id(), id(), id(), id());
        // A performance needs 1 to 8 witnesses and at least 3 gestures.
        assertEquals("INVALID_PROOF", s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), nine, 3, true)).code(), "more than 8 witnesses");
        assertEquals("INVALID_PROOF", s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), null, 3, true)).code(), "no witness");
        assertEquals("INVALID_PROOF", s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), Set.of(id()), 2, true)).code(), "too few gestures");
    }

    @Test
    void deflectionsAndShowsNeedVarietyNotJustVolume() {
        var s = CharacterState.adminSequence("fool", 8);
        long epoch = s.epoch();
        UUID shooter = id();
        // One shooter may supply 24 deflections; the 25th is refused, and the objective is still
        // incomplete.
        for (int i = 0; i < 24; i++) assertTrue(s.recordClownFact(epoch, new ClownFacts.Deflection(id(), id(), shooter, true, true)).allowed());
        assertEquals("SHOOTER_SAMPLE_COMPLETE", s.recordClownFact(epoch, new ClownFacts.Deflection(id(), id(), shooter, true, true)).code());
        assertFalse(s.actingDetails().get("acting_fool_8_2").complete(), "24 projectiles from one shooter");
        // Eleven new shooters join the first, giving 12 distinct shooters, which completes the
        // objective; any further deflection is refused.
        for (int i = 0; i < 11; i++) assertTrue(s.recordClownFact(epoch, new ClownFacts.Deflection(id(), id(), id(), true, true)).allowed());
        assertTrue(s.actingDetails().get("acting_fool_8_2").complete(), "12 shooters");
        assertEquals("OBJECTIVE_COMPLETE", s.recordClownFact(epoch, new ClownFacts.Deflection(id(), id(), id(), true, true)).code());

        UUID regular = id();
        // Six shows before the same single spectator are accepted, and a seventh is refused.
        for (int i = 0; i < 6; i++) assertTrue(s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), Set.of(regular), 3, true)).allowed());
        assertFalse(s.actingDetails().get("acting_fool_8_3").complete(), "6 shows before one spectator");
        assertEquals("AUDIENCE_SAMPLE_COMPLETE", s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), Set.of(regular), 3, true)).code());
        // Adding new spectators lets shows count again, until three distinct spectators complete
        // the objective.
        assertTrue(s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), Set.of(regular, id()), 3, true)).allowed());
        assertTrue(s.recordClownFact(epoch, new ClownFacts.Performance(id(), id(), Set.of(id()), 3, true)).allowed());
        assertTrue(s.actingDetails().get("acting_fool_8_3").complete(), "3 spectators");
        // Two completed objectives, at 25 each, make 50.
        assertEquals(50, s.actingPercent());
    }

    @Test
    void aSavedLedgerIsReplayedAndAReplayedEventIsRefused() {
        var s = CharacterState.adminSequence("fool", 8);
        s.recordClownFact(s.epoch(), new ClownFacts.Deflection(id(), id(), id(), true, true));
        s.recordClownFact(s.epoch(), new ClownFacts.Performance(id(), id(), Set.of(id(), id()), 3, true));
        String json = s.toJson();
        assertEquals(json, CharacterState.fromJson(json).toJson());
        JsonObject replayed = JsonParser.parseString(json).getAsJsonObject();
        var clown = replayed.getAsJsonObject("clownActing");
        // The copy gets a new result id but keeps everything else, so loading it is refused as the
        // same event recorded twice.
        var copy = clown.getAsJsonArray("deflections").get(0).deepCopy().getAsJsonObject();
        copy.addProperty("result", id().toString());
        clown.getAsJsonArray("deflections").add(copy);
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(replayed.toString()), "same event twice");
        JsonObject twoShooters = JsonParser.parseString(json).getAsJsonObject();
        // A second actor on a deflection is refused, because a projectile has only one shooter.
        twoShooters.getAsJsonObject("clownActing").getAsJsonArray("deflections").get(0).getAsJsonObject()
                .getAsJsonArray("actors").add(id().toString());
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(twoShooters.toString()), "a projectile has one shooter");
    }
}
