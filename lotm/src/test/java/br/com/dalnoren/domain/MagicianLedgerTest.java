/*
 * Tests the Sequence 7 Magician acting ledger, held by a Fool character at sequence 7. Facts go
 * through recordMagicianFact with the state's current epoch, and each result is checked for
 * allowed() or its refusal code. The numeric arguments sit on both sides of each threshold, so the
 * accepted and refused values fix where the limits lie. The last test saves the ledger, reloads it
 * unchanged, and then checks that edited receipts, or receipts on a character past Sequence 7, are
 * refused when read back.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Sequence 7 Magician acting receipts, as the server records them on the character. */
class MagicianLedgerTest {
    private static UUID id() { return UUID.randomUUID(); }

    @Test
    void hitsAndSubstitutesCountOnlyPastTheirThresholds() {
        var s = CharacterState.adminSequence("fool", 7);
        long epoch = s.epoch();
        // An AirHit at 7.9 blocks is refused while the one at exactly 8 below is accepted, so the
        // distance bound is inclusive at 8. A damage of 0 is refused and 1 is accepted.
        assertEquals("INVALID_PROOF", s.recordMagicianFact(epoch, new MagicianFacts.AirHit(id(), id(), 7.9, 2f, true)).code(), "closer than 8 blocks");
        assertEquals("INVALID_PROOF", s.recordMagicianFact(epoch, new MagicianFacts.AirHit(id(), id(), 12, 0f, true)).code(), "no damage");
        assertTrue(s.recordMagicianFact(epoch, new MagicianFacts.AirHit(id(), id(), 8, 1f, true)).allowed());
        // With damage 5, the substitute counts at health 4, where the hit would have killed, but
        // not at health 20. A damage of 7 at health 20 is accepted, so a large enough hit counts
        // without being lethal.
        assertEquals("INVALID_PROOF", s.recordMagicianFact(epoch, new MagicianFacts.Substitute(id(), id(), id(), 5f, 20f, true, true)).code(), "a small hit at high health");
        assertTrue(s.recordMagicianFact(epoch, new MagicianFacts.Substitute(id(), id(), id(), 5f, 4f, true, true)).allowed(), "a small hit that would have killed");
        assertTrue(s.recordMagicianFact(epoch, new MagicianFacts.Substitute(id(), id(), id(), 7f, 20f, true, true)).allowed());
        // A flame route whose last argument is 0 is refused, while the save test records one with
        // 3.
        assertEquals("INVALID_PROOF", s.recordMagicianFact(epoch, new MagicianFacts.FlameTravel(id(), id(), true, true, 0)).code());
    }

    @Test
    void rescuesNeedDistinctContractsAndCargoesUpToEight() {
        var s = CharacterState.adminSequence("fool", 7);
        long epoch = s.epoch();
        UUID contract = id(), cargo = id();
        // The contract and cargo are kept so the next two rescues can reuse one each.
        assertTrue(s.recordMagicianFact(epoch, new MagicianFacts.Rescue(id(), contract, cargo, true, true, true)).allowed());
        assertEquals("DUPLICATE_RESULT", s.recordMagicianFact(epoch, new MagicianFacts.Rescue(id(), contract, id(), true, true, true)).code());
        // A new contract with a cargo already rescued gets its own refusal code, separate from
        // DUPLICATE_RESULT.
        assertEquals("DUPLICATE_CARGO", s.recordMagicianFact(epoch, new MagicianFacts.Rescue(id(), id(), cargo, true, true, true)).code());
        for (int i = 1; i < 8; i++) assertTrue(s.recordMagicianFact(epoch, new MagicianFacts.Rescue(id(), id(), id(), true, true, true)).allowed());
        // One rescue is already counted, so seven more make eight, and a ninth is refused as
        // OBJECTIVE_COMPLETE.
        assertEquals("OBJECTIVE_COMPLETE", s.recordMagicianFact(epoch, new MagicianFacts.Rescue(id(), id(), id(), true, true, true)).code());
        // The duplicate check runs before the completion check, so a repeated contract is still
        // reported as a repeat on a full objective.
        assertEquals("DUPLICATE_RESULT", s.recordMagicianFact(epoch, new MagicianFacts.Rescue(id(), contract, id(), true, true, true)).code(), "a repeat on a full objective is still a repeat");
        assertEquals(25, s.actingPercent());
    }

    @Test
    void aSavedLedgerIsReplayedAndReceiptsOfTheWrongShapeAreRefused() {
        var s = CharacterState.adminSequence("fool", 7);
        s.recordMagicianFact(s.epoch(), new MagicianFacts.FlameTravel(id(), id(), true, true, 3));
        s.recordMagicianFact(s.epoch(), new MagicianFacts.Rescue(id(), id(), id(), true, true, true));
        String json = s.toJson();
        // The ledger holds one flame route and one rescue, and a reload writes back exactly the
        // same JSON.
        assertEquals(json, CharacterState.fromJson(json).toJson());
        JsonObject actor = JsonParser.parseString(json).getAsJsonObject();
        // An extra actor field added to a flame receipt is enough for reloading to refuse it, so
        // receipts must keep their exact shape.
        actor.getAsJsonObject("magicianActing").getAsJsonArray("flames").get(0).getAsJsonObject().addProperty("actor", id().toString());
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(actor.toString()), "a flame route has no actor");
        JsonObject cargo = JsonParser.parseString(json).getAsJsonObject();
        var rescues = cargo.getAsJsonObject("magicianActing").getAsJsonArray("rescues");
        // The copy gets a new event and a new result so that only the repeated cargo can cause the
        // refusal.
        var again = rescues.get(0).deepCopy().getAsJsonObject();
        again.addProperty("event", id().toString());
        again.addProperty("result", id().toString());
        rescues.add(again);
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(cargo.toString()), "the same cargo rescued twice");
        JsonObject elsewhere = JsonParser.parseString(CharacterState.adminSequence("fool", 6).toJson()).getAsJsonObject();
        // The Magician ledger is moved onto a Sequence 6 character, which reloading refuses.
        elsewhere.add("magicianActing", JsonParser.parseString(json).getAsJsonObject().get("magicianActing"));
        assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(elsewhere.toString()), "Magician receipts after Sequence 7");
    }
}
