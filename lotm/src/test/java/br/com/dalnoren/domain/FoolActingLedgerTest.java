/*
 * Tests how a Sequence 9 Fool character made with CharacterState.adminSequence accepts or refuses
 * acting facts, and how its ledger saves and reloads. Each recordFoolFact or recordAuraObservation
 * call returns a result, and the test checks either allowed() or the refusal code(). Every call in
 * a test changes one shared state, so the order of the assertions matters: a receipt accepted
 * early is what makes a later repeat fail. The last test round-trips toJson and fromJson, then
 * edits the saved JSON to check that reloading refuses receipts that recording would never have
 * accepted.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Sequence 9 Fool acting receipts, as the server records them on the character. */
class FoolActingLedgerTest {
    /**
     * Fresh random ids keep facts apart, except where a test reuses an id on purpose to provoke a
     * duplicate.
     */
    private static UUID id() { return UUID.randomUUID(); }

    /**
     * Builds a prediction with fresh ids in the other two id slots and all three booleans true, so
     * only the given contract and result can clash with earlier receipts. Setting one boolean
     * false is refused as INVALID_PROOF in the first test.
     */
    private static FoolActingFact.Prediction prediction(UUID contract, UUID result) {
        return new FoolActingFact.Prediction(id(), contract, id(), result, true, true, true);
    }

    @Test
    void predictionsCountOnceEachUpToEightAndOneEventServesOneFactOnly() {
        var s = CharacterState.adminSequence("fool", 9);
        long epoch = s.epoch();
        // An epoch one past the state's own is refused as stale before the fact itself is judged,
        // so facts must carry the epoch read from the same state.
        assertEquals("STALE_ACQUISITION", s.recordFoolFact(epoch + 1, prediction(id(), id())).code());
        assertEquals("INVALID_PROOF", s.recordFoolFact(epoch, new FoolActingFact.Prediction(id(), id(), id(), id(), true, false, true)).code());
        UUID contract = id(), result = id();
        assertTrue(s.recordFoolFact(epoch, prediction(contract, result)).allowed());
        // Reusing either the contract or the result is enough for a duplicate, even when the other
        // id is new.
        assertEquals("DUPLICATE_RESULT", s.recordFoolFact(epoch, prediction(contract, id())).code(), "same contract");
        assertEquals("DUPLICATE_RESULT", s.recordFoolFact(epoch, prediction(id(), result)).code(), "same result");
        // The event id is checked across fact kinds: a Cache uses it first, so a Banish carrying
        // the same event is refused.
        UUID event = id();
        assertTrue(s.recordFoolFact(epoch, new FoolActingFact.Cache(event, id(), id(), true, true, true)).allowed());
        assertEquals("DUPLICATE_EVENT", s.recordFoolFact(epoch, new FoolActingFact.Banish(event, id(), id(), id(), true, true, true, true)).code());
        // One prediction is already counted, so seven more bring it to eight, and the ninth is
        // refused as OBJECTIVE_COMPLETE rather than counted.
        for (int i = 1; i < 8; i++) assertTrue(s.recordFoolFact(epoch, prediction(id(), id())).allowed());
        assertEquals("OBJECTIVE_COMPLETE", s.recordFoolFact(epoch, prediction(id(), id())).code());
        assertEquals(8, s.actingProgress().get("acting_fool_9_1"));
        // A full objective of eight predictions shows as 25 percent acting overall.
        assertEquals(25, s.actingPercent());
    }

    @Test
    void auraReadingNeedsSixteenCreaturesFromAtLeastFourFamilies() {
        var s = CharacterState.adminSequence("fool", 9);
        long epoch = s.epoch();
        UUID first = id();
        assertTrue(s.recordAuraObservation(epoch, id(), first, AuraFamily.UNDEAD, true).allowed());
        // The second id is the creature observed; seeing the same creature again is refused even
        // when it is reported in another family.
        assertEquals("DUPLICATE_TARGET", s.recordAuraObservation(epoch, id(), first, AuraFamily.ANIMAL, true).code());
        assertEquals("INVALID_PROOF", s.recordAuraObservation(epoch, id(), id(), AuraFamily.ANIMAL, false).code());
        for (int i = 1; i < 16; i++) assertTrue(s.recordAuraObservation(epoch, id(), id(), AuraFamily.UNDEAD, true).allowed());
        // Sixteen UNDEAD are accepted and the seventeenth is refused, so one family can supply at
        // most sixteen of the creatures counted.
        assertEquals("FAMILY_SAMPLE_COMPLETE", s.recordAuraObservation(epoch, id(), id(), AuraFamily.UNDEAD, true).code());
        for (AuraFamily f : new AuraFamily[] {AuraFamily.ANIMAL, AuraFamily.ANIMAL, AuraFamily.AQUATIC, AuraFamily.AQUATIC})
            assertTrue(s.recordAuraObservation(epoch, id(), id(), f, true).allowed());
        // 16 undead plus 2 animal plus 2 aquatic makes 20 creatures, enough in number, but only
        // three families.
        assertFalse(s.actingDetails().get("acting_fool_9_2").complete(), "20 creatures in 3 families");
        assertTrue(s.recordAuraObservation(epoch, id(), id(), AuraFamily.SPIRIT, true).allowed());
        // A SPIRIT creature brings the families to four, which completes the objective at 21
        // creatures.
        assertTrue(s.actingDetails().get("acting_fool_9_2").complete());
        assertEquals("OBJECTIVE_COMPLETE", s.recordAuraObservation(epoch, id(), id(), AuraFamily.OTHER, true).code());
    }

    @Test
    void aSavedLedgerReloadsButReceiptsLivePlayCouldNotMakeAreRefused() {
        var s = CharacterState.adminSequence("fool", 9);
        s.recordFoolFact(s.epoch(), prediction(id(), id()));
        String json = s.toJson();
        // A reload writes back the identical string, so the saved form has a single stable shape.
        assertEquals(json, CharacterState.fromJson(json).toJson());
        JsonObject duplicated = JsonParser.parseString(json).getAsJsonObject();
        var predictions = duplicated.getAsJsonObject("foolActing").getAsJsonArray("predictions");
        // A deep copy of the only receipt is appended, giving the ledger the same prediction
        // twice.
        predictions.add(predictions.get(0).deepCopy());
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(duplicated.toString()));
        JsonObject upper = JsonParser.parseString(json).getAsJsonObject();
        var receipt = upper.getAsJsonObject("foolActing").getAsJsonArray("predictions").get(0).getAsJsonObject();
        // Upper-casing the result id still names the same UUID, but reloading refuses it because
        // the saved form must match the lower-case text UUID.toString writes.
        receipt.addProperty("resultId", receipt.get("resultId").getAsString().toUpperCase());
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(upper.toString()), "noncanonical id");
        JsonObject elsewhere = JsonParser.parseString(CharacterState.adminSequence("door", 9).toJson()).getAsJsonObject();
        // The Fool ledger is grafted onto a Door character's JSON, and reloading refuses receipts
        // that do not belong to that pathway.
        elsewhere.add("foolActing", JsonParser.parseString(json).getAsJsonObject().get("foolActing"));
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(elsewhere.toString()), "Fool receipts on a Door character");
    }
}
