/*
 * Exercises CharacterState directly against the catalog, with no game running. The tests cover
 * potion ingestion and its eligibility, acting percentage, expansion acting tied to native
 * advancements, the admin shortcuts, spirituality with pact reserves, bindings with activations,
 * and JSON saves. Each result is read through its code() or allowed(), and a refusal is expected
 * to change no state. The epoch counts the sequences ingested, and recorded facts must carry the
 * current epoch.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.progression.ExpansionProgression;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

/** The character rules every ingestion, binding, activation and save rests on (catalog only, no game). */
class CharacterStateTest {
    /**
     * Parses a save, applies one edit, and serialises it again, so each broken case differs from a
     * valid save in a single point.
     */
    private static String edited(String json, Consumer<JsonObject> edit) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        edit.accept(o);
        return o.toString();
    }

    @Test
    void ingestionStartsAtNineAndStepsDownOnePathwayOneSequenceAtATime() {
        var s = CharacterState.newState();
        assertEquals("UNKNOWN_SEQUENCE", s.ingest("fool_10", true).code());
        assertEquals("MUST_START_AT_9", s.ingest("fool_8", true).code());
        assertTrue(s.ingest("fool_9", false).allowed(), "Sequence 9 needs no ritual");
        // One ingested sequence makes epoch 1, matching the one-entry history checked below.
        assertEquals(1, s.epoch());
        assertEquals(120, s.spirituality(), "the first potion fills spirituality");
        // Full acting ensures the next refusals come from the pathway and the ladder, not from
        // acting.
        s.adminActing(100);
        assertEquals("PATH_SWITCH_NOT_IMPLEMENTED", s.ingest("door_8", true).code());
        assertEquals("MUST_ADVANCE_ONE_SEQUENCE", s.ingest("fool_7", true).code());
        assertEquals("MUST_ADVANCE_ONE_SEQUENCE", s.ingestRisky("fool_7").code(), "risk skips acting, not the ladder");
        assertEquals(List.of("fool_9"), s.history());
        assertEquals(1, s.epoch(), "a denial changes nothing");
    }

    @Test
    void safeIngestionNeedsEightyPercentActingAndTheRitualWhileRiskyIngestionNeedsNeither() {
        // Admin sequence 9 is used as the starting point for acting.
        var s = CharacterState.adminSequence("fool", 9);
        // 1800 lived seconds give the 25 time points named in the assertion.
        for (int i = 0; i < 1800; i++) s.livedSecond();
        s.livedExperience(250);
        s.livedRitual();
        assertEquals(75, s.actingPercent(), "25 time + 30 experience + 20 ritual");
        // 75 is below the 80 that safe ingestion needs, so the ritual flag alone does not help.
        assertEquals("ACTING_INCOMPLETE", s.eligibility("fool_8", true).code());
        // Eight complete predictions finish one objective worth 25, raising 75 + 25 to the cap of
        // 100.
        for (int i = 0; i < 8; i++) {
            var fact = new FoolActingFact.Prediction(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), true, true, true);
            assertTrue(s.recordFoolFact(s.epoch(), fact).allowed());
        }
        assertEquals(100, s.actingPercent(), "one complete objective (25) on top, capped at 100");
        // The boolean says whether the ritual is done; full acting without it is still refused.
        assertEquals("RITUAL_INCOMPLETE", s.eligibility("fool_8", false).code());
        assertTrue(s.eligibility("fool_8", true).allowed());

        var risky = CharacterState.adminSequence("fool", 9);
        // 79 is just below the 80 percent threshold.
        risky.adminActing(79);
        assertEquals("ACTING_INCOMPLETE", risky.eligibility("fool_8", true).code());
        assertTrue(risky.eligibilityRisky("fool_8", false).allowed());
        // Spending 100 of the 120 leaves 20; ingesting then adds only the 60 by which the maximum
        // rises, giving 80.
        assertTrue(risky.spendSpirituality(100).allowed());
        assertTrue(risky.ingestRisky("fool_8").allowed());
        assertEquals(80, risky.spirituality(), 1e-9, "only the rise of the maximum (120 -> 180) is added");
        assertEquals(0, risky.actingPercent(), "acting restarts with the new sequence");
        assertEquals(2, risky.epoch());
    }

    @Test
    void expansionSequencesCountOnlyTheOwnersWholeAdvancementOncePerObjective() {
        var s = CharacterState.adminSequence("door", 9);
        long epoch = s.epoch();
        UUID owner = UUID.randomUUID();
        // Picks the expansion objective that corresponds to the first acting objective of door_9.
        var objective = ExpansionProgression.objective("door_9", s.actingObjectives().getFirst().id());
        // Expansion objectives refuse the generic proof and accept only native advancement
        // records.
        assertEquals("NATIVE_ADVANCEMENT_REQUIRED", s.recordActingProof(epoch, objective.id(), UUID.randomUUID(), true).code());
        // Native acting must be initialised for this owner and epoch before any record is
        // accepted.
        assertEquals("STALE_ACQUISITION", s.recordNativeActing(owner, epoch, objective.id(), objective.advancementId(), true).code(), "not initialised");
        assertEquals("STALE_ACQUISITION", s.initializeNativeActing(owner, epoch + 1).code());
        assertTrue(s.initializeNativeActing(owner, epoch).allowed());
        assertEquals("ALREADY_INITIALIZED", s.initializeNativeActing(owner, epoch).code());
        assertEquals("OWNER_MISMATCH", s.initializeNativeActing(UUID.randomUUID(), epoch).code());
        // A record from another owner is reported as stale, not as a mismatch.
        assertEquals("STALE_ACQUISITION", s.recordNativeActing(UUID.randomUUID(), epoch, objective.id(), objective.advancementId(), true).code());
        assertEquals("INVALID_NATIVE_PROOF", s.recordNativeActing(owner, epoch, objective.id(), objective.advancementId(), false).code());
        assertEquals("INVALID_NATIVE_PROOF", s.recordNativeActing(owner, epoch, objective.id(), "lotm:other", true).code());
        assertTrue(s.recordNativeActing(owner, epoch, objective.id(), objective.advancementId(), true).allowed());
        // The objective counts once; a second valid record changes nothing.
        assertEquals("OBJECTIVE_COMPLETE", s.recordNativeActing(owner, epoch, objective.id(), objective.advancementId(), true).code());
        // One finished objective is worth 25 percent.
        assertEquals(25, s.actingPercent());
        // The round trip keeps the native acting state.
        assertEquals(s.toJson(), CharacterState.fromJson(s.toJson()).toJson());
    }

    @Test
    void administrativeShortcutsStayWithinTheirBounds() {
        // A fresh character has no sequence to set acting for.
        assertThrows(IllegalStateException.class, () -> CharacterState.newState().adminActing(50));
        var s = CharacterState.adminSequence("fool", 9);
        // Admin acting is clamped to the range 0 to 100, as the two assertions show.
        s.adminActing(150);
        assertEquals(100, s.actingPercent());
        s.adminActing(-5);
        assertEquals(0, s.actingPercent());
        // Sequence 3 is refused, a sequence without a catalog entry is refused, and so is an
        // unknown pathway.
        assertThrows(IllegalArgumentException.class, () -> CharacterState.adminSequence("fool", 3));
        assertThrows(IllegalArgumentException.class, () -> CharacterState.adminSequence("moon", 4), "no demigod entry for moon_4");
        assertThrows(IllegalArgumentException.class, () -> CharacterState.adminSequence("nowhere", 9));
        var demigod = CharacterState.adminSequence("fool", 4);
        // Admin sequence 4 walks every step from 9, so history, epoch and known books each hold
        // six entries.
        assertEquals(List.of("fool_9", "fool_8", "fool_7", "fool_6", "fool_5", "fool_4"), demigod.history());
        assertEquals(6, demigod.epoch());
        assertEquals(750, demigod.spirituality());
        assertEquals(6, demigod.knownBooks().size(), "each step's formula is learnt");
    }

    @Test
    void spiritualitySpendsAndPactReservesStayWithinTheMaximum() {
        var s = CharacterState.adminSequence("fool", 9);
        // 201 exceeds the per-spend limit of 200, and 121 exceeds the 120 available.
        assertEquals("INVALID_COST", s.spendSpirituality(201).code());
        assertEquals("INSUFFICIENT_SPIRITUALITY", s.spendSpirituality(121).code());
        assertTrue(s.spendSpirituality(60).allowed());
        UUID pact = UUID.randomUUID();
        // After spending 60, holdings plus reserves may not pass the maximum: 60 + 61 = 121 > 120.
        assertThrows(IllegalArgumentException.class, () -> s.reservePact(pact, 61), "60 held + 61 reserved > 120");
        s.reservePact(pact, 40);
        assertThrows(IllegalArgumentException.class, () -> s.reservePact(pact, 1), "one reserve per token");
        // With 40 reserved, regeneration stops at 120 - 40 = 80.
        s.regenerate(100);
        assertEquals(80, s.spirituality(), 1e-9, "regeneration stops at the maximum minus reserves");
        // Releasing refunds the given fraction of the reserve, 40 × 0.25 = 10, which brings
        // spirituality to 90.
        assertEquals(10, s.releasePact(pact, 0.25), 1e-9);
        assertEquals(90, s.spirituality(), 1e-9);
        assertEquals(0, s.releasePact(UUID.randomUUID(), 1), "an unknown pact refunds nothing");
        // With the first pact released, six new ones fill the limit and a seventh is refused.
        for (int i = 0; i < 6; i++) s.reservePact(UUID.randomUUID(), 1);
        assertThrows(IllegalArgumentException.class, () -> s.reservePact(UUID.randomUUID(), 1), "six pacts at most");
    }

    @Test
    void bindingsAndActivationsRefuseBeforeTheyChargeAnything() {
        var s = CharacterState.adminSequence("fool", 9);
        // The arguments are page, slot and ability. Pages run 0 to 2 and slots 0 to 8; index 22
        // below is page 2, slot 4 at 9 slots a page.
        String ritual = "revamp_fool_ritual"; // bindable, cost 5, cooldown 600
        assertEquals("INVALID_SLOT", s.bind(3, 0, ritual).code());
        assertEquals("INVALID_SLOT", s.bind(0, 9, ritual).code());
        assertEquals("NOT_BINDABLE", s.bind(0, 0, "revamp_fool_visao").code());
        assertEquals("NOT_ACQUIRED", s.bind(0, 0, "no_such_ability").code());
        assertTrue(s.bind(0, 0, ritual).allowed());
        assertTrue(s.bind(0, 0, ritual).allowed(), "rebinding its own slot");
        // One ability may appear once per page, but it may appear on several pages.
        assertEquals("DUPLICATE_PAGE_BINDING", s.bind(0, 1, ritual).code());
        assertTrue(s.bind(1, 0, ritual).allowed(), "another page may hold it");
        assertEquals("INVALID_PAGE", s.setPage(3).code());

        Set<String> implemented = Set.of(ritual);
        assertEquals("NOT_IMPLEMENTED", s.tryActivate("revamp_fool_adivinhacao", 100, implemented).code());
        // A negative explicit cost counts as unconfigured and is refused before any charge.
        assertEquals("UNCONFIGURED_COST", s.tryActivate(ritual, 100, implemented, -1).code());
        // At tick 100 the cost of 5 leaves 115, and the ability is on cooldown until 700.
        assertTrue(s.tryActivate(ritual, 100, implemented).allowed());
        assertEquals(115, s.spirituality(), 1e-9);
        assertEquals("COOLDOWN", s.tryActivate(ritual, 699, implemented).code());
        assertEquals(1, s.cooldownRemaining(ritual, 699));
        // At tick 700 the cooldown is over, and an explicit cost of 115 spends everything.
        assertTrue(s.tryActivate(ritual, 700, implemented, 115).allowed());
        // At tick 1300 the cooldown has ended but no spirituality is left; the refusal keeps the
        // cooldown stamped at 700.
        assertEquals("INSUFFICIENT_SPIRITUALITY", s.tryActivate(ritual, 1300, implemented).code());
        assertEquals(600, s.cooldownRemaining(ritual, 700), "a refused activation sets no cooldown");
    }

    @Test
    void savesRoundTripAndAStateNoPlayCouldReachIsRefused() {
        var s = CharacterState.adminSequence("fool", 9);
        s.adminActing(55);
        s.setPage(2);
        s.bind(2, 4, "revamp_fool_ritual");
        s.spendSpirituality(30);
        s.reservePact(UUID.randomUUID(), 12.5);
        String json = s.toJson();
        var back = CharacterState.fromJson(json);
        assertEquals(json, back.toJson());
        assertEquals(55, back.actingPercent());
        // Page 2, slot 4 is stored at index 2 × 9 + 4 = 22.
        assertEquals("revamp_fool_ritual", back.bindings().get(22));
        // Blank text loads as a fresh character with an empty sequence id.
        assertEquals("", CharacterState.fromJson("  ").sequenceId(), "no save is a fresh character");

        // Each case breaks one rule in a save that otherwise loads. The version is written as a
        // decimal, or set to 9. The epoch disagrees with a one-entry history. Spirituality exceeds
        // the maximum of 120. Admin acting exceeds 100. The native epoch is a string. The history
        // switches pathway. The ritual is bound a second time on page 2, at slot 5. A pact key is
        // an upper-case UUID.
        var broken = List.of(
                edited(json, o -> o.addProperty("version", 8.0)),
                edited(json, o -> o.addProperty("version", 9)),
                edited(json, o -> o.addProperty("epoch", 2)),
                edited(json, o -> o.addProperty("spirituality", 121)),
                edited(json, o -> o.addProperty("administrativeActing", 101)),
                edited(json, o -> o.addProperty("nativeActingEpoch", "0")),
                edited(json, o -> { JsonArray h = new JsonArray(); h.add("fool_9"); h.add("door_8");
                        o.add("history", h); o.addProperty("sequenceId", "door_8"); o.addProperty("epoch", 2); }),
                edited(json, o -> o.getAsJsonArray("bindings").set(23, new com.google.gson.JsonPrimitive("revamp_fool_ritual"))),
                edited(json, o -> o.getAsJsonObject("pactReserves").addProperty(UUID.randomUUID().toString().toUpperCase(), 1)));
        for (String bad : broken) assertThrows(IllegalArgumentException.class, () -> CharacterState.fromJson(bad), bad);
    }
}
