/*
 * Stores receipts that prove progress on four Fool acting objectives and works out progress
 * against fixed targets. observe takes aura sightings and record takes prediction, cache and
 * banish facts. Both reject reused event ids, duplicate targets or results, and objectives that
 * are already complete, and they store a receipt and its event id only when they succeed.
 * Caller-supplied legacy id sets count toward progress alongside the stored receipts. snapshot and
 * restore move receipts to and from plain lists, and restore re-checks bounds, canonical UUIDs and
 * uniqueness.
 */
package br.com.dalnoren.domain;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Receipts for the Sequence 9 Fool acting objectives. */
final class FoolActingLedger {
    /**
     * Objective ids that progress and record switch on; any other string makes progress throw.
     */
    static final String PREDICTION = "acting_fool_9_1", AURA = "acting_fool_9_2",
            CACHE = "acting_fool_9_3", BANISH = "acting_fool_9_4";
    /**
     * Maximum aura receipts kept for a single family; restore multiplies it by the family count to
     * bound the whole aura list.
     */
    static final int PER_FAMILY_LIMIT = 16;

    record AuraReceipt(String eventId, String targetId, AuraFamily family) {}
    record PredictionReceipt(String eventId, String contractId, String clueId, String resultId) {}
    record CacheReceipt(String eventId, String contractId, String cacheId) {}
    record BanishReceipt(String eventId, String encounterId, String apparitionId, String protectedSiteId) {}
    record Snapshot(List<AuraReceipt> aura, List<PredictionReceipt> predictions,
                    List<CacheReceipt> caches, List<BanishReceipt> banishments) {}

    private final List<AuraReceipt> aura = new ArrayList<>();
    private final List<PredictionReceipt> predictions = new ArrayList<>();
    private final List<CacheReceipt> caches = new ArrayList<>();
    private final List<BanishReceipt> banishments = new ArrayList<>();
    /**
     * One set for all receipt kinds, so an event id can be spent only once anywhere in the ledger.
     */
    private final Set<String> eventIds = new HashSet<>();

    Snapshot snapshot() {
        return new Snapshot(List.copyOf(aura), List.copyOf(predictions), List.copyOf(caches),
                List.copyOf(banishments));
    }

    boolean empty() {
        return aura.isEmpty() && predictions.isEmpty() && caches.isEmpty() && banishments.isEmpty();
    }

    private static CharacterState.Result deny(String reason) { return CharacterState.Result.denied(reason); }

    /**
     * For aura, counts distinct creatures from legacy plus receipts, but counts families only from
     * receipts. It is complete at 16 creatures and 4 families, so 20 creatures from 3 families is
     * still incomplete.
     */
    ActingProgress progress(String objective, Set<String> legacy) {
        if (AURA.equals(objective)) {
            Set<String> targets = new HashSet<>(legacy);
            EnumMap<AuraFamily, Integer> families = new EnumMap<>(AuraFamily.class);
            for (AuraReceipt r : aura) {
                targets.add(r.targetId());
                families.merge(r.family(), 1, Integer::sum);
            }
            Map<String, Integer> counters = new LinkedHashMap<>();
            counters.put("creatures", targets.size());
            counters.put("families", families.size());
            counters.put("legacy_unclassified", legacy.size());
            families.forEach((k, v) -> counters.put("family_" + k.name().toLowerCase(Locale.ROOT), v));
            return new ActingProgress(targets.size(), 16, targets.size() >= 16 && families.size() >= 4,
                    counters, Map.of("creatures", 16, "families", 4));
        }
        // For the other objectives, counts distinct result, cache or apparition ids joined with
        // the legacy set against 8, 6 or 12. For example, 5 legacy caches and one new cache id
        // give 6, which completes the cache objective.
        Set<String> results = new HashSet<>(legacy);
        int target;
        switch (objective) {
            case PREDICTION -> { target = 8; predictions.forEach(r -> results.add(r.resultId())); }
            case CACHE -> { target = 6; caches.forEach(r -> results.add(r.cacheId())); }
            case BANISH -> { target = 12; banishments.forEach(r -> results.add(r.apparitionId())); }
            default -> throw new IllegalArgumentException("Unknown Fool objective");
        }
        return new ActingProgress(results.size(), target, results.size() >= target,
                Map.of("results", results.size()), Map.of("results", target));
    }

    CharacterState.Result observe(UUID eventId, UUID targetId, AuraFamily family,
                                  boolean completed, Set<String> legacy) {
        // Checks run in order: invalid proof, reused event, repeated target, completed objective,
        // full family. The first failure decides the denial reason.
        if (eventId == null || targetId == null || family == null || !completed) return deny("INVALID_PROOF");
        if (eventIds.contains(eventId.toString())) return deny("DUPLICATE_EVENT");
        if (aura.stream().anyMatch(r -> r.targetId().equals(targetId.toString()))) return deny("DUPLICATE_TARGET");
        if (progress(AURA, legacy).complete()) return deny("OBJECTIVE_COMPLETE");
        if (aura.stream().filter(r -> r.family() == family).count() >= PER_FAMILY_LIMIT)
            return deny("FAMILY_SAMPLE_COMPLETE");
        aura.add(new AuraReceipt(eventId.toString(), targetId.toString(), family));
        // The event id is stored only after the receipt is stored, so a denied attempt leaves no
        // trace and the same event can be tried again.
        eventIds.add(eventId.toString());
        return CharacterState.Result.ok();
    }

    CharacterState.Result record(FoolActingFact fact, Map<String, ? extends Set<String>> legacy) {
        if (fact == null || fact.eventId() == null) return deny("INVALID_PROOF");
        if (eventIds.contains(fact.eventId().toString())) return deny("DUPLICATE_EVENT");
        final String objective;
        CharacterState.Result invalid = null;
        // The first switch only validates and chooses the objective without changing state; the
        // second switch adds the receipt only after the completion check passes.
        switch (fact) {
            case FoolActingFact.Prediction f -> {
                objective = PREDICTION;
                if (f.contractId() == null || f.clueId() == null || f.resultId() == null
                        || !f.physicalClueVerified() || !f.confirmedInWorld() || !f.eligibleContribution())
                    invalid = deny("INVALID_PROOF");
                else if (predictions.stream().anyMatch(r -> r.contractId().equals(f.contractId().toString())
                        || r.resultId().equals(f.resultId().toString()))
                        || legacyContains(legacy, PREDICTION, f.resultId()))
                    invalid = deny("DUPLICATE_RESULT");
            }
            case FoolActingFact.Cache f -> {
                objective = CACHE;
                if (f.contractId() == null || f.cacheId() == null || !f.followedPendulum()
                        || !f.proofCollected() || !f.eligibleContribution())
                    invalid = deny("INVALID_PROOF");
                else if (caches.stream().anyMatch(r -> r.cacheId().equals(f.cacheId().toString()))
                        || legacyContains(legacy, CACHE, f.cacheId()))
                    invalid = deny("DUPLICATE_RESULT");
            }
            case FoolActingFact.Banish f -> {
                objective = BANISH;
                if (f.encounterId() == null || f.apparitionId() == null || f.protectedSiteId() == null
                        || !f.sealUsed() || !f.threatenedNpcOrHabitation() || !f.resolved()
                        || !f.eligibleContribution()) invalid = deny("INVALID_PROOF");
                else if (banishments.stream().anyMatch(r -> r.apparitionId().equals(f.apparitionId().toString()))
                        || legacyContains(legacy, BANISH, f.apparitionId())) invalid = deny("DUPLICATE_RESULT");
            }
        }
        if (invalid != null) return invalid;
        // An objective with no legacy entry is treated as having no legacy ids.
        Set<String> prior = legacy.containsKey(objective) ? legacy.get(objective) : Set.of();
        // A valid new fact is still refused once the target is reached, so receipts never exceed
        // the target.
        if (progress(objective, prior).complete()) return deny("OBJECTIVE_COMPLETE");
        switch (fact) {
            case FoolActingFact.Prediction f -> predictions.add(new PredictionReceipt(
                    f.eventId().toString(), f.contractId().toString(), f.clueId().toString(),
                    f.resultId().toString()));
            case FoolActingFact.Cache f -> caches.add(new CacheReceipt(
                    f.eventId().toString(), f.contractId().toString(), f.cacheId().toString()));
            case FoolActingFact.Banish f -> banishments.add(new BanishReceipt(
                    f.eventId().toString(), f.encounterId().toString(), f.apparitionId().toString(),
                    f.protectedSiteId().toString()));
        }
        eventIds.add(fact.eventId().toString());
        return CharacterState.Result.ok();
    }

    private static boolean legacyContains(Map<String, ? extends Set<String>> legacy, String objective, UUID id) {
        return legacy.containsKey(objective) && legacy.get(objective).contains(id.toString());
    }

    static FoolActingLedger restore(Snapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("Missing Fool acting snapshot");
        // Each bound matches its objective's target (8, 6, 12) or the per-family aura limit. Any
        // failed check throws IllegalArgumentException with the given reason.
        check(snapshot.aura() != null && snapshot.aura().size() <= AuraFamily.values().length * PER_FAMILY_LIMIT,
                "Aura receipt bound");
        check(snapshot.predictions() != null && snapshot.predictions().size() <= 8, "Prediction receipt bound");
        check(snapshot.caches() != null && snapshot.caches().size() <= 6, "Cache receipt bound");
        check(snapshot.banishments() != null && snapshot.banishments().size() <= 12, "Banishment receipt bound");
        FoolActingLedger result = new FoolActingLedger();
        // targets, contracts and results enforce uniqueness within one kind, while result.eventIds
        // collects ids across all kinds.
        Set<String> targets = new HashSet<>();
        Set<String> contracts = new HashSet<>();
        Set<String> results = new HashSet<>();
        EnumMap<AuraFamily, Integer> families = new EnumMap<>(AuraFamily.class);
        for (AuraReceipt r : snapshot.aura()) {
            check(r != null && r.family() != null, "Invalid aura receipt");
            uuid(r.eventId()); uuid(r.targetId());
            check(result.eventIds.add(r.eventId()) && targets.add(r.targetId()), "Duplicate aura event/target");
            check(families.merge(r.family(), 1, Integer::sum) <= PER_FAMILY_LIMIT, "Family receipt bound");
            result.aura.add(r);
        }
        for (PredictionReceipt r : snapshot.predictions()) {
            check(r != null, "Null prediction");
            uuid(r.eventId()); uuid(r.contractId()); uuid(r.clueId()); uuid(r.resultId());
            check(result.eventIds.add(r.eventId()) && contracts.add(r.contractId())
                    && results.add(r.resultId()), "Duplicate prediction receipt");
            result.predictions.add(r);
        }
        // Cleared between kinds, so a cache id equal to a prediction result id is allowed but a
        // repeat within one kind is not.
        results.clear();
        for (CacheReceipt r : snapshot.caches()) {
            check(r != null, "Null cache"); uuid(r.eventId()); uuid(r.contractId()); uuid(r.cacheId());
            check(result.eventIds.add(r.eventId()) && results.add(r.cacheId()), "Duplicate cache receipt");
            result.caches.add(r);
        }
        results.clear();
        for (BanishReceipt r : snapshot.banishments()) {
            check(r != null, "Null banishment"); uuid(r.eventId()); uuid(r.encounterId());
            uuid(r.apparitionId()); uuid(r.protectedSiteId());
            check(result.eventIds.add(r.eventId()) && results.add(r.apparitionId()), "Duplicate banishment receipt");
            result.banishments.add(r);
        }
        return result;
    }

    private static void uuid(String value) {
        // Requires the exact canonical text: UUID.fromString throws on malformed input, and
        // uppercase input fails because toString returns lowercase.
        check(value != null && UUID.fromString(value).toString().equals(value), "Invalid canonical receipt UUID");
    }

    private static void check(boolean value, String reason) {
        if (!value) throw new IllegalArgumentException(reason);
    }
}
