/*
 * Stores verified Magician objective proofs as receipts, with one list per objective, and reports
 * progress toward fixed targets. record() validates a fact, then rejects a repeated event id, a
 * repeated result within the objective, a repeated cargo for rescues, or an addition past the
 * target. Only then does it append the receipt and remember the event id. snapshot() returns
 * immutable copies. restore() rebuilds a ledger by replaying every stored receipt through
 * record(), so restored state obeys the same limits as live state.
 */
package br.com.dalnoren.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MagicianLedger {
    /**
     * Objective ids. rows() and target() dispatch on these strings and throw for any other id.
     */
    static final String FLAME = "acting_fool_7_1";
    static final String AIR = "acting_fool_7_2";
    static final String PAPER = "acting_fool_7_3";
    static final String RESCUE = "acting_fool_7_4";

    record Receipt(String event, String result, String actor) {}
    record Snapshot(List<Receipt> flames, List<Receipt> hits, List<Receipt> substitutes, List<Receipt> rescues) {}
    private final List<Receipt> flames = new ArrayList<>(), hits = new ArrayList<>(), substitutes = new ArrayList<>(), rescues = new ArrayList<>();
    /**
     * Holds event ids across all four lists, so one event can count toward only one objective.
     */
    private final Set<String> events = new HashSet<>();
    Snapshot snapshot() { return new Snapshot(List.copyOf(flames), List.copyOf(hits), List.copyOf(substitutes), List.copyOf(rescues)); }
    boolean empty() { return events.isEmpty(); }
    private List<Receipt> rows(String id) { return switch (id) { case FLAME -> flames; case AIR -> hits; case PAPER -> substitutes; case RESCUE -> rescues; default -> throw new IllegalArgumentException("Unknown Magician objective"); }; }
    private static int target(String id) { return switch (id) { case FLAME, PAPER -> 16; case AIR -> 30; case RESCUE -> 8; default -> throw new IllegalArgumentException("Unknown Magician objective"); }; }

    ActingProgress progress(String id, Set<String> legacy) {
        // Any id other than the first three is labelled cargoes here, but the rows() call below
        // still throws for unknown ids.
        var values = new LinkedHashMap<String, Integer>(); String unit = switch (id) { case FLAME -> "routes"; case AIR -> "hostiles"; case PAPER -> "avoided_hits"; default -> "cargoes"; };
        // Legacy entries appear only as an extra value; they do not add to the counted progress or
        // to completion.
        int count = rows(id).size(); values.put(unit, count); if (!legacy.isEmpty()) values.put("legacy_unverified", legacy.size());
        return new ActingProgress(count, target(id), count >= target(id), values, Map.of(unit, target(id)));
    }

    CharacterState.Result record(MagicianFacts fact) {
        if (fact == null || fact.eventId() == null) return CharacterState.Result.denied("INVALID_PROOF");
        if (events.contains(fact.eventId().toString())) return CharacterState.Result.denied("DUPLICATE_EVENT");
        String id; String result; String actor = "";
        switch (fact) {
            case MagicianFacts.FlameTravel f -> { if (f.routeId() == null || !f.actualFlameJump() || !f.usefulDelivered() || f.gapBlocks() < 1) return CharacterState.Result.denied("INVALID_PROOF"); id = FLAME; result = f.routeId().toString(); }
            case MagicianFacts.AirHit f -> { if (f.targetId() == null || !Double.isFinite(f.distance()) || f.distance() < 8 || !Float.isFinite(f.actualDamage()) || f.actualDamage() <= 0 || !f.realHostile()) return CharacterState.Result.denied("INVALID_PROOF"); id = AIR; result = f.targetId().toString(); }
            // Avoided damage of 6 or less counts only if it would have been lethal. For example, 5
            // avoided at 4 health passes, while 5 at 20 health is denied. Anything above 6 passes.
            case MagicianFacts.Substitute f -> { if (f.attackId() == null || f.attackerId() == null || !Float.isFinite(f.avoidedDamage()) || !Float.isFinite(f.healthBefore()) || f.healthBefore() <= 0 || f.avoidedDamage() <= 0 || (f.avoidedDamage() <= 6 && f.avoidedDamage() < f.healthBefore()) || !f.realHostile() || !f.actuallyAvoided()) return CharacterState.Result.denied("INVALID_PROOF"); id = PAPER; result = f.attackId().toString(); actor = f.attackerId().toString(); }
            case MagicianFacts.Rescue f -> { if (f.contractId() == null || f.cargoId() == null || !f.actualTubeUse() || !f.surfaceReached() || !f.delivered()) return CharacterState.Result.denied("INVALID_PROOF"); id = RESCUE; result = f.contractId().toString(); actor = f.cargoId().toString(); }
        }
        var rows = rows(id);
        if (rows.stream().anyMatch(r -> r.result.equals(result))) return CharacterState.Result.denied("DUPLICATE_RESULT");
        if (id.equals(RESCUE)) { String cargo = actor; if (rows.stream().anyMatch(r -> r.actor.equals(cargo))) return CharacterState.Result.denied("DUPLICATE_CARGO"); }
        // Runs after the duplicate tests, so a repeat is reported as a duplicate even when the
        // objective is already full.
        if (rows.size() >= target(id)) return CharacterState.Result.denied("OBJECTIVE_COMPLETE");
        // The event id is stored only on success, so a denied fact's event id can be submitted
        // again.
        rows.add(new Receipt(fact.eventId().toString(), result, actor)); events.add(fact.eventId().toString()); return CharacterState.Result.ok();
    }

    static MagicianLedger restore(Snapshot data) {
        if (data == null || data.flames == null || data.hits == null || data.substitutes == null || data.rescues == null) throw new IllegalArgumentException("Missing Magician ledger");
        var out = new MagicianLedger(); int i = 0;
        for (var rows : List.of(data.flames, data.hits, data.substitutes, data.rescues)) {
            // The bounds match target() in list order: 16 flames, 30 hits, 16 substitutes and 8
            // rescues.
            if (rows.size() > new int[]{16, 30, 16, 8}[i]) throw new IllegalArgumentException("Magician receipt bound");
            for (var r : rows) {
                if (r == null || r.actor == null) throw new IllegalArgumentException("Malformed Magician receipt");
                // Flame and hit receipts store no actor, so a non-empty actor in those lists is
                // rejected.
                UUID event = uuid(r.event), result = uuid(r.result); if (i < 2 && !r.actor.isEmpty()) throw new IllegalArgumentException("Unexpected actor");
                // Each receipt is replayed through record() so restored data passes the same duplicate checks.
                MagicianFacts fact = switch (i) {
                    // The fixed proof values sit at or just past each validation threshold, so
                    // only the identity and duplicate checks can deny a replayed receipt.
                    case 0 -> new MagicianFacts.FlameTravel(event, result, true, true, 1);
                    case 1 -> new MagicianFacts.AirHit(event, result, 8, 1F, true);
                    case 2 -> new MagicianFacts.Substitute(event, result, uuid(r.actor), 7F, 20F, true, true);
                    default -> new MagicianFacts.Rescue(event, result, uuid(r.actor), true, true, true);
                }; if (!out.record(fact).allowed()) throw new IllegalArgumentException("Duplicate Magician receipt");
            } i++;
        } return out;
    }

    /**
     * Comparing against toString() rejects text that UUID.fromString accepts but that differs from
     * the lowercase canonical form, such as uppercase hex digits.
     */
    private static UUID uuid(String text) { if (text == null) throw new IllegalArgumentException("Missing UUID"); var id = UUID.fromString(text); if (!id.toString().equals(text)) throw new IllegalArgumentException("Noncanonical UUID"); return id; }
}
