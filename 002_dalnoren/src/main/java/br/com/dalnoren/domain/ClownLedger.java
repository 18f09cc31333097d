/*
 * Keeps the receipts that count toward four Clown acting objectives: one list per objective, plus
 * a set of every accepted event id. record() accepts a ClownFacts value only after checking the
 * fact itself, event and result uniqueness, completion, and per-actor sample caps. progress()
 * reads the lists back as counts against fixed targets. snapshot() exports the lists, and
 * restore() rebuilds a ledger by replaying each saved receipt through record(), so saved data must
 * pass the same rules as live events.
 */
package br.com.dalnoren.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ClownLedger {
    static final String TRAVERSE = "acting_fool_8_1";
    static final String DEFLECT = "acting_fool_8_2";
    static final String PERFORM = "acting_fool_8_3";
    static final String COUNTER = "acting_fool_8_4";

    record Receipt(String event, String result, List<String> actors) {}
    record Snapshot(List<Receipt> traversals, List<Receipt> deflections,
                    List<Receipt> performances, List<Receipt> counters) {}

    private final List<Receipt> traversals = new ArrayList<>();
    private final List<Receipt> deflections = new ArrayList<>();
    private final List<Receipt> performances = new ArrayList<>();
    private final List<Receipt> counters = new ArrayList<>();
    /**
     * Event ids across all objectives. This set is not in the snapshot; restore rebuilds it
     * through replay.
     */
    private final Set<String> events = new HashSet<>();

    Snapshot snapshot() {
        return new Snapshot(List.copyOf(traversals), List.copyOf(deflections),
                List.copyOf(performances), List.copyOf(counters));
    }

    /**
     * Empty exactly when no receipt has been accepted, since every accepted receipt adds its
     * event.
     */
    boolean empty() { return events.isEmpty(); }

    private List<Receipt> list(String objective) {
        return switch (objective) {
            case TRAVERSE -> traversals;
            case DEFLECT -> deflections;
            case PERFORM -> performances;
            case COUNTER -> counters;
            default -> throw new IllegalArgumentException("Unknown Clown objective");
        };
    }

    /**
     * legacy only adds an informational count; it never changes completion or the requirements.
     */
    ActingProgress progress(String objective, Set<String> legacy) {
        List<Receipt> rows = list(objective);
        int target = switch (objective) {
            case TRAVERSE -> 12;
            case DEFLECT -> 24;
            case PERFORM -> 6;
            default -> 20;
        };
        // Distinct actors across all rows: shooters for deflections, witnesses for performances,
        // and 0 for traversals and counters, which store no actors.
        int variety = (int) rows.stream().flatMap(r -> r.actors.stream()).distinct().count();
        var values = new LinkedHashMap<String, Integer>();
        var required = new LinkedHashMap<String, Integer>();
        String unit = switch (objective) {
            case TRAVERSE -> "routes";
            case DEFLECT -> "projectiles";
            case PERFORM -> "shows";
            default -> "hostiles";
        };
        values.put(unit, rows.size());
        required.put(unit, target);
        // Example: 24 deflections from only 11 shooters reach the count but stay incomplete until
        // a twelfth shooter appears.
        boolean complete = rows.size() >= target;
        if (objective.equals(DEFLECT)) {
            values.put("shooters", variety); required.put("shooters", 12);
            complete &= variety >= 12;
        }
        if (objective.equals(PERFORM)) {
            values.put("spectators", variety); required.put("spectators", 3);
            complete &= variety >= 3;
        }
        if (!legacy.isEmpty()) values.put("legacy_unverified", legacy.size());
        return new ActingProgress(rows.size(), target, complete, values, required);
    }

    CharacterState.Result record(ClownFacts fact) {
        if (fact == null || fact.eventId() == null) return CharacterState.Result.denied("INVALID_PROOF");
        if (events.contains(fact.eventId().toString())) {
            return CharacterState.Result.denied("DUPLICATE_EVENT");
        }
        String objective;
        String result;
        List<String> actors = List.of();
        // The switch is exhaustive over the sealed ClownFacts, so objective and result are always
        // assigned after it.
        switch (fact) {
            case ClownFacts.Traversal f -> {
                if (f.routeId() == null || f.gapBlocks() < 6 || !f.acrobaticsUsed()
                        || !f.withoutFalling() || !f.usefulDestination()) {
                    return CharacterState.Result.denied("INVALID_PROOF");
                }
                objective = TRAVERSE; result = f.routeId().toString();
            }
            case ClownFacts.Deflection f -> {
                if (f.projectileId() == null || f.shooterId() == null || !f.realHostile()
                        || !f.deflected()) return CharacterState.Result.denied("INVALID_PROOF");
                objective = DEFLECT; result = f.projectileId().toString();
                actors = List.of(f.shooterId().toString());
            }
            case ClownFacts.Performance f -> {
                if (f.showId() == null || f.witnesses().isEmpty() || f.witnesses().size() > 8
                        || f.correctGestures() < 3 || !f.uninterrupted()) {
                    return CharacterState.Result.denied("INVALID_PROOF");
                }
                objective = PERFORM; result = f.showId().toString();
                // Witnesses are sorted so the stored actor list is deterministic for a given set.
                actors = f.witnesses().stream().map(UUID::toString).sorted().toList();
            }
            case ClownFacts.Counterstrike f -> {
                if (f.attackerId() == null || f.elapsedTicks() < 0 || f.elapsedTicks() > 60
                        || !f.announcedAttack() || !f.evaded()
                        || !f.actualHit() || !f.realHostile()) return CharacterState.Result.denied("INVALID_PROOF");
                objective = COUNTER; result = f.attackerId().toString();
            }
        }
        List<Receipt> rows = list(objective);
        // Each route, projectile, show or attacker counts once per objective, even when it arrives
        // under a new event id.
        if (rows.stream().anyMatch(r -> r.result.equals(result)))
            return CharacterState.Result.denied("DUPLICATE_RESULT");
        // Once an objective is complete, further valid facts are refused rather than stored.
        if (progress(objective, Set.of()).complete()) return CharacterState.Result.denied("OBJECTIVE_COMPLETE");
        // An effectively final copy, because actors is reassigned in the switch and the lambdas
        // below must capture it.
        List<String> receiptActors = actors;
        // Deflection rows hold exactly one actor, the shooter, so a single shooter can supply at
        // most 24 receipts.
        if (objective.equals(DEFLECT) && rows.stream()
                .filter(r -> r.actors.getFirst().equals(receiptActors.getFirst())).count() >= 24)
            return CharacterState.Result.denied("SHOOTER_SAMPLE_COMPLETE");
        // A show is refused only when every one of its witnesses already appears in six or more
        // stored shows.
        if (objective.equals(PERFORM) && actors.stream().allMatch(actor ->
                rows.stream().filter(r -> r.actors.contains(actor)).count() >= 6))
            return CharacterState.Result.denied("AUDIENCE_SAMPLE_COMPLETE");
        rows.add(new Receipt(fact.eventId().toString(), result, actors));
        // The event is recorded only after every check passes, so a refused fact can be retried
        // under the same id.
        events.add(fact.eventId().toString());
        return CharacterState.Result.ok();
    }

    static ClownLedger restore(Snapshot data) {
        if (data == null) throw new IllegalArgumentException("Missing Clown ledger");
        ClownLedger out = new ClownLedger();
        List<List<Receipt>> lists = List.of(data.traversals(), data.deflections(),
                data.performances(), data.counters());
        // Size caps for each list, checked before replay, in snapshot order: traversals,
        // deflections, performances, counters.
        int[] limits = {12, 288, 18, 20};
        int index = 0;
        for (List<Receipt> rows : lists) {
            if (rows.size() > limits[index]) throw new IllegalArgumentException("Clown ledger bound");
            for (Receipt r : rows) {
                if (r == null || r.actors == null || r.actors.size() > 8)
                    throw new IllegalArgumentException("Clown receipt malformed");
                UUID event = uuid(r.event);
                UUID result = uuid(r.result);
                LinkedHashSet<UUID> actors = new LinkedHashSet<>();
                for (String a : r.actors) if (!actors.add(uuid(a)))
                    throw new IllegalArgumentException("Duplicate witness");
                // Receipts store only ids, so each fact is rebuilt with the minimum values
                // record() accepts, and replay re-applies the uniqueness rules and caps.
                ClownFacts fact = switch (index) {
                    case 0 -> {
                        if (!actors.isEmpty()) throw new IllegalArgumentException("Unexpected route actors");
                        yield new ClownFacts.Traversal(event, result, 6, true, true, true);
                    }
                    case 1 -> {
                        if (actors.size() != 1) throw new IllegalArgumentException("Invalid shooter");
                        yield new ClownFacts.Deflection(event, result, actors.getFirst(), true, true);
                    }
                    // An empty witness set is rejected by record() during replay.
                    case 2 -> new ClownFacts.Performance(event, result, actors, 3, true);
                    default -> {
                        if (!actors.isEmpty()) throw new IllegalArgumentException("Unexpected counter actors");
                        yield new ClownFacts.Counterstrike(event, result, 1, true, true, true, true);
                    }
                };
                // One duplicate event, duplicate result or exceeded cap in saved data rejects the
                // whole snapshot.
                if (!out.record(fact).allowed())
                    throw new IllegalArgumentException("Invalid/replayed Clown receipt");
            }
            index++;
        }
        return out;
    }

    /**
     * UUID.fromString accepts forms such as uppercase hex. Requiring the canonical text stops one
     * id from being stored under two spellings, which string comparisons would treat as different.
     */
    private static UUID uuid(String text) {
        if (text == null) throw new IllegalArgumentException("Missing UUID");
        UUID id = UUID.fromString(text);
        if (!id.toString().equals(text)) throw new IllegalArgumentException("Noncanonical UUID");
        return id;
    }
}
