/*
 * Holds one character's progression state: the current Sequence and its acquisition history,
 * spirituality and pact reservations, ability bindings across three pages of nine slots,
 * family-keyed cooldowns, discovered books and the acting receipts that decide advancement.
 * Ingestion moves the character exactly one level down a single pathway, increments the epoch and
 * resets every per-acquisition ledger, so callers pass the epoch they last saw and stale calls are
 * denied. Acting progress is counted from receipts, weighted into a percentage and gates ordinary
 * ingestion at 80. Most mutators report refusals as Result codes, while some argument checks
 * throw. toJson and fromJson round-trip the state, and fromJson rebuilds it through the same
 * mutators and throws on any broken invariant.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.progression.ExpansionProgression;
import br.com.dalnoren.revamp.RevampModules;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Authoritative character state. Every character begins with no Sequence and ingests one adjacent Sequence
 * at a time. Objective completion is derived from stored proofs rather than from persisted objective flags.
 */
public final class CharacterState {
    /**
     * Outcome of a state operation: ok() is always allowed with code OK, and denied(code) carries
     * a reason code that callers branch on instead of catching exceptions.
     */
    public record Result(boolean allowed, String code) { public static Result ok() { return new Result(true, "OK"); } public static Result denied(String code) { return new Result(false, code); } }
    /**
     * Written by toJson; fromJson accepts versions 1 to 8 and reads the ledgers from 2, 3 and 4,
     * native acting fields from 5, revamp revision from 6, lived digestion from 7 and pact
     * deposits from 8.
     */
    public static final int SCHEMA_VERSION = 8;
    /**
     * Three pages of nine slots; a slot's flat index is page * 9 + slot, so page 2 slot 4 is index
     * 22.
     */
    public static final int BINDING_COUNT = 27;
    /**
     * Checked in characters before parsing, so oversized input is rejected without building a JSON
     * tree.
     */
    public static final int MAX_JSON_LENGTH = 2_000_000;
    private static final Gson GSON = new Gson();
    /**
     * Gson wire shape; component names become JSON keys, so renaming one makes older saves lose
     * that field. Fields absent from an older schema deserialize as null or zero, which is why
     * fromJson checks each by version.
     */
    private record Save(int version, String sequenceId, long epoch, List<String> history, double spirituality, List<String> bindings, int page,
                        Map<String, List<String>> proofs, Map<String, Long> cooldowns, Set<String> knownBooks, FoolActingLedger.Snapshot foolActing, ClownLedger.Snapshot clownActing,
                        MagicianLedger.Snapshot magicianActing, String nativeActingOwner, long nativeActingEpoch, Map<String, List<String>> legacyUntypedProofs, int administrativeActing, int revampRevision, LivedDigestion.Snapshot livedDigestion, Map<String, Double> pactReserves) {}

    /**
     * Must equal the last history entry, or stay empty while history is empty; fromJson enforces
     * this.
     */
    private String sequenceId = "";
    /**
     * Counts ingestions and always equals history.size(); callers echo it back as expectedEpoch so
     * work started under an earlier Sequence is denied.
     */
    private long epoch = 0L;
    /**
     * Sequence ids in acquisition order, starting at level 9 and dropping one level per entry on
     * one pathway.
     */
    private final List<String> history = new ArrayList<>();
    /**
     * Current pool; activation and spending lower it, while regenerate caps it at
     * maxSpirituality() minus the pact reserves.
     */
    private double spirituality = 0.0D;
    /**
     * One entry per slot, matching BINDING_COUNT; an empty string marks an empty slot.
     */
    private final List<String> bindings = new ArrayList<>(Collections.nCopies(27, ""));
    /**
     * Selected binding page, kept in 0..2 by setPage.
     */
    private int page = 0;
    /**
     * Objective id to receipt ids (UUID strings) for the current acquisition; cleared on every
     * ingestion and when native acting is initialized.
     */
    private final Map<String, LinkedHashSet<String>> proofs = new LinkedHashMap<>();
    /**
     * Ability family id to the tick until which that family is cooling down.
     */
    private final Map<String, Long> cooldowns = new LinkedHashMap<>();
    private final Set<String> knownBooks = new LinkedHashSet<>();
    /**
     * The three acting ledgers hold typed facts for fool_9, fool_8 and fool_7 respectively and are
     * replaced with fresh instances on every ingestion.
     */
    private FoolActingLedger foolActing = new FoolActingLedger();
    private ClownLedger clownActing = new ClownLedger();
    private MagicianLedger magicianActing = new MagicianLedger();
    /**
     * Together with nativeActingEpoch, binds native advancement receipts to one owner and one
     * acquisition; both are reset on ingestion.
     */
    private String nativeActingOwner = "";
    private long nativeActingEpoch = 0L;
    /** Administrator-set acting percentage floor, cleared on each ingestion. */
    private int administrativeActing;
    /**
     * Pact token (canonical UUID string) to reserved amount; at most six entries, and the total
     * lowers the regeneration cap.
     */
    private final Map<String, Double> pactReserves = new LinkedHashMap<>();

    /**
     * Sum of all reservations, for example deposits of 20 and 35 give 55.
     */
    public double pactReserved() { return pactReserves.values().stream().mapToDouble(Double::doubleValue).sum(); }
    /**
     * Keys are stored as UUID strings, so they are parsed back here; fromJson only admits keys
     * that round-trip exactly.
     */
    public Set<UUID> pactTokens() { return pactReserves.keySet().stream().map(UUID::fromString).collect(Collectors.toUnmodifiableSet()); }
    public boolean canReservePact() { return pactReserves.size() < 6; }
    /**
     * Amount must be finite and in 0..100, the token new, fewer than six deposits held, and
     * spirituality plus all reservations must stay within maxSpirituality() with a 1e-6 tolerance.
     * With maximum 100, spirituality 60 and 30 reserved, 10 is accepted and 10.1 throws.
     * Spirituality itself is not deducted; the reservation only lowers the regeneration cap.
     */
    public void reservePact(UUID token, double amount) {
        if (token == null || !Double.isFinite(amount) || amount < 0 || amount > 100 || pactReserves.size() >= 6
            || pactReserves.containsKey(token.toString()) || spirituality + pactReserved() + amount > maxSpirituality() + 1.0E-6D)
            throw new IllegalArgumentException("Invalid pact deposit");
        // A zero deposit passes validation but is not stored, so the same token can be reserved
        // again later.
        if (amount > 0.0D) pactReserves.put(token.toString(), amount);
    }
    /**
     * Removes the deposit and refunds amount * ratio through regenerate; a deposit of 40 released
     * at ratio 0.25 refunds 10, and an unknown token refunds 0. Removal happens first so the
     * released amount no longer lowers the cap the refund is clamped to.
     */
    public double releasePact(UUID token, double ratio) {
        if (token == null || !Double.isFinite(ratio) || ratio < 0 || ratio > 1) throw new IllegalArgumentException("Invalid pact release");
        Double amount = pactReserves.remove(token.toString());
        double refund = amount == null ? 0.0D : amount * ratio;
        regenerate(refund);
        return refund;
    }
    /** Non-serialized until v7: old schemas truthfully restore with zeros. */
    private LivedDigestion livedDigestion = new LivedDigestion();
    public LivedDigestion.Snapshot livedDigestion() { return livedDigestion.snapshot(); }
    /**
     * The lived point queries return 0 without a current Sequence; time and experience points
     * receive the current level.
     */
    public int livedTimePoints() { return currentSequence() == null ? 0 : livedDigestion.timePoints(currentSequence().level()); }
    public int livedExperiencePoints() { return currentSequence() == null ? 0 : livedDigestion.experiencePoints(currentSequence().level()); }
    public int livedRitualPoints() { return currentSequence() == null ? 0 : livedDigestion.ritualPoints(); }
    /**
     * Lived counters accumulate only while a Sequence is held; otherwise these calls do nothing.
     */
    public void livedSecond() { if (currentSequence() != null) livedDigestion.second(); }
    public void livedExperience(int amount) { if (currentSequence() != null) livedDigestion.experience(amount); }
    public void livedRitual() { if (currentSequence() != null) livedDigestion.ritual(); }
    public int revampRevision() { return revampRevision; }
    public int administrativeActing() { return administrativeActing; }
    /**
     * Sets an acting floor clamped to 0..100, so 150 becomes 100 and -5 becomes 0; actingPercent
     * never reports below it, and ingestion resets it to 0.
     */
    public void adminActing(int percent) { if (currentSequence() == null) throw new IllegalStateException("No current Sequence"); administrativeActing = Math.clamp(percent, 0, 100); }
    /**
     * Builds a fresh state at path_rank by risky-ingesting every level from 9 down to rank and
     * discovering each step's recipe book; rank 7 ingests _9, _8 and _7 and ends at epoch 3. The
     * Results of those calls are not checked.
     */
    public static CharacterState adminSequence(String path, int rank) {
        if (Catalog.INSTANCE.pathway(path) == null || rank < 5 || rank > 9) throw new IllegalArgumentException("Playable Sequence required");
        CharacterState c = newState(); for (int n = 9; n >= rank; n--) { c.ingestRisky(path + "_" + n); c.discoverBook(Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(path + "_" + n).recipeId()).bookItemId()); }
        return c;
    }
    /** Pre-schema-5 untyped receipts archived for expansion Sequences. */
    private final Map<String, List<String>> legacyUntypedProofs = new LinkedHashMap<>();
    /** Current revamp revision; schemas before 6 restore as revision 0. */
    public static final int REVAMP_REVISION = 29;
    /**
     * New states start at the current revision; fromJson overwrites it from the save.
     */
    private int revampRevision = 29;

    /**
     * Instances come only from newState, adminSequence or fromJson.
     */
    private CharacterState() {}
    public static CharacterState newState() { return new CharacterState(); }

    public String sequenceId() { return sequenceId; }
    /**
     * Resolved through the catalog on every call rather than cached, so it always follows
     * sequenceId.
     */
    public Catalog.Sequence currentSequence() { return Catalog.INSTANCE.sequence(sequenceId); }
    public long epoch() { return epoch; }
    public double spirituality() { return spirituality; }
    /**
     * Capacity derived from the current Sequence; ingest, regenerate, pact checks and fromJson all
     * bound spirituality by it.
     */
    public double maxSpirituality() { return SequenceVitals.spirituality(currentSequence()); }
    public int page() { return page; }
    /**
     * The collection getters return copies, so callers cannot change internal state through them.
     */
    public List<String> bindings() { return List.copyOf(bindings); }
    public List<String> history() { return List.copyOf(history); }
    public Set<String> knownBooks() { return Set.copyOf(knownBooks); }

    /**
     * Expansion-supported Sequences take their objectives from ExpansionProgression instead of the
     * catalog's acting list; without a current Sequence the list is empty.
     */
    public List<Catalog.Objective> actingObjectives() {
        Catalog.Sequence current = currentSequence();
        return current == null ? List.of() : ExpansionProgression.supported(sequenceId)
            ? ExpansionProgression.objectives(sequenceId) : current.acting();
    }

    /** Whole-advancement proof is valid only inside one initialized acquisition epoch and one declared owner. */
    public boolean nativeActingInitialized() { return nativeActingEpoch == epoch && epoch > 0L && !nativeActingOwner.isEmpty(); }

    /**
     * True only for the exact owner recorded for the current, initialized acquisition; a null
     * owner is never an owner.
     */
    public boolean nativeActingOwnedBy(UUID owner) { return owner != null && nativeActingInitialized() && nativeActingOwner.equals(owner.toString()); }

    /**
     * Allowed once per acquisition, for the current epoch and only on expansion Sequences. Proofs
     * are cleared so native receipts start from nothing; a repeat call returns ALREADY_INITIALIZED
     * for the same owner and OWNER_MISMATCH for another.
     */
    public Result initializeNativeActing(UUID owner, long expectedEpoch) {
        if (owner == null || expectedEpoch != epoch || !ExpansionProgression.supported(sequenceId)) return Result.denied("STALE_ACQUISITION");
        if (nativeActingInitialized()) return Result.denied(nativeActingOwnedBy(owner) ? "ALREADY_INITIALIZED" : "OWNER_MISMATCH");
        proofs.clear(); nativeActingOwner = owner.toString(); nativeActingEpoch = epoch; return Result.ok();
    }

    /** Native receipt identity is always recomputed from owner, epoch and exact advancement. */
    public Result recordNativeActing(UUID owner, long expectedEpoch, String objectiveId, String advancementId, boolean wholeAdvancementDone) {
        // The stale denial also covers a wrong owner or an acquisition whose native acting was
        // never initialized.
        if (expectedEpoch != epoch || !nativeActingOwnedBy(owner)) return Result.denied("STALE_ACQUISITION");
        ExpansionProgression.Objective objective = ExpansionProgression.objective(sequenceId, objectiveId);
        // The proof must name the objective's own advancement and report the whole advancement
        // done.
        if (objective == null || !objective.advancementId().equals(advancementId) || !wholeAdvancementDone) return Result.denied("INVALID_NATIVE_PROOF");
        LinkedHashSet<String> receipts = proofs.computeIfAbsent(objectiveId, k -> new LinkedHashSet<>());
        // A native objective completes with a single receipt, so any later record for it is
        // denied.
        if (!receipts.isEmpty()) return Result.denied("OBJECTIVE_COMPLETE");
        // nameUUIDFromBytes gives a name-based UUID, so the same owner, epoch and advancement
        // always produce the same receipt id.
        receipts.add(UUID.nameUUIDFromBytes((owner + ":" + epoch + ":" + advancementId).getBytes(StandardCharsets.UTF_8)).toString());
        return Result.ok();
    }

    /**
     * Pages are 0, 1 and 2, matching the three nine-slot pages of bindings.
     */
    public Result setPage(int value) {
        if (value < 0 || value >= 3) return Result.denied("INVALID_PAGE");
        page = value; return Result.ok();
    }

    /**
     * Only items that map to a known recipe are accepted; the set ignores repeats.
     */
    public Result discoverBook(String itemId) {
        if (Catalog.INSTANCE.recipeForBook(itemId) == null) return Result.denied("UNKNOWN_BOOK");
        knownBooks.add(itemId); return Result.ok();
    }


    /**
     * Reduces actingDetails to each objective's count, in objective order.
     */
    public Map<String, Integer> actingProgress() {
        Map<String, Integer> result = new LinkedHashMap<>();
        actingDetails().forEach((k, v) -> result.put(k, v.count()));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Fool 9, 8 and 7 delegate per-objective progress to their typed ledgers, passing stored
     * receipts as prior evidence; every other Sequence counts receipts against the target, so 2
     * receipts for target 3 give count 2, incomplete.
     */
    public Map<String, ActingProgress> actingDetails() {
        Map<String, ActingProgress> result = new LinkedHashMap<>();
        Catalog.Sequence current = currentSequence();
        if (current == null) return Collections.unmodifiableMap(result);
        for (Catalog.Objective objective : actingObjectives()) {
            // The empty default is not stored, so reading progress never adds entries to proofs.
            Set<String> prior = proofs.getOrDefault(objective.id(), new LinkedHashSet<>());
            if (sequenceId.equals("fool_9")) result.put(objective.id(), foolActing.progress(objective.id(), prior));
            else if (sequenceId.equals("fool_8")) result.put(objective.id(), clownActing.progress(objective.id(), prior));
            else if (sequenceId.equals("fool_7")) result.put(objective.id(), magicianActing.progress(objective.id(), prior));
            else result.put(objective.id(), new ActingProgress(prior.size(), objective.target(), prior.size() >= objective.target(),
                Map.of("results", prior.size()), Map.of("results", objective.target())));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Sums the weights of complete objectives, adds lived digestion points, caps at 100, then
     * raises the result to the administrator floor. Complete weights 40 and 30 plus 15 lived
     * points give 85; with a floor of 90 the result is 90.
     */
    public int actingPercent() {
        Catalog.Sequence current = currentSequence();
        if (current == null) return 0;
        var progress = actingDetails(); int total = 0;
        // actingDetails holds an entry for every objective in actingObjectives, so the lookup
        // always finds one.
        for (Catalog.Objective objective : actingObjectives()) if (progress.get(objective.id()).complete()) total += objective.weight();
        return Math.max(Math.min(100, total + livedDigestion.points(current.level())), administrativeActing);
    }

    /**
     * Union of the abilities granted by every Sequence in history, in acquisition order.
     */
    public Set<String> acquiredAbilityIds() {
        Set<String> result = new LinkedHashSet<>();
        for (String id : history) result.addAll(Catalog.INSTANCE.sequence(id).abilityIds());
        return Collections.unmodifiableSet(result);
    }

    /**
     * Starts from all acquired abilities and resolves upgrades, then adds revamp modules once any
     * revamp revision applies.
     */
    public Set<String> availableAbilityIds() {
        Set<String> acquired = acquiredAbilityIds();
        Set<String> result = new LinkedHashSet<>(acquired);
        for (String id : acquired) {
            Catalog.Ability a = Catalog.INSTANCE.ability(id);
            // If every ability an entry upgrades from is acquired, the abilities it replaces drop
            // out; otherwise the entry itself drops. With B upgrading A and replacing A, holding
            // both leaves only B; an empty upgradeOf always passes and only removes replaces.
            if (acquired.containsAll(a.upgradeOf())) result.removeAll(a.replaces()); else result.remove(id);
        }
        if (revampRevision > 0) result.addAll(RevampModules.available(this));
        return Collections.unmodifiableSet(result);
    }

    /**
     * Normal eligibility: pathway, one-level step, acting of at least 80 and the ritual when the
     * target requires one.
     */
    public Result eligibility(String targetId, boolean ritualSatisfied) {
        return eligibility(targetId, ritualSatisfied, false);
    }

    /**
     * Risky eligibility keeps the unknown-target, start-at-9, same-pathway and one-level checks
     * but skips acting and ritual.
     */
    public Result eligibilityRisky(String targetId, boolean ritualSatisfied) {
        return eligibility(targetId, ritualSatisfied, true);
    }

    /**
     * Checks run in a fixed order and the first failure is returned. From level 8, target 7 on the
     * same pathway passes these checks while target 6 is MUST_ADVANCE_ONE_SEQUENCE; a fresh
     * character may only take a level 9 target.
     */
    private Result eligibility(String targetId, boolean ritualSatisfied, boolean risky) {
        Catalog.Sequence target = Catalog.INSTANCE.sequence(targetId);
        if (target == null) return Result.denied("UNKNOWN_SEQUENCE");
        Catalog.Sequence current = currentSequence();
        if (current == null) {
            if (target.level() != 9) return Result.denied("MUST_START_AT_9");
        } else if (!current.pathwayId().equals(target.pathwayId())) {
            return Result.denied("PATH_SWITCH_NOT_IMPLEMENTED");
        } else if (target.level() != current.level() - 1) {
            return Result.denied("MUST_ADVANCE_ONE_SEQUENCE");
        } else if (!risky && actingPercent() < 80) {
            return Result.denied("ACTING_INCOMPLETE");
        }
        // The ritual rule also applies to the first level 9 ingestion unless risky.
        if (!risky && ProgressionPolicy.requiresRitual(target) && !ritualSatisfied) return Result.denied("RITUAL_INCOMPLETE");
        return Result.ok();
    }

    public Result ingest(String targetId, boolean ritualSatisfied) {
        return ingest(targetId, ritualSatisfied, false);
    }

    /**
     * The ritual flag is irrelevant here because the risky path never checks it.
     */
    public Result ingestRisky(String targetId) {
        return ingest(targetId, false, true);
    }

    /**
     * Applies an eligible ingestion and resets everything tied to the previous acquisition before
     * adjusting spirituality and bindings.
     */
    private Result ingest(String targetId, boolean ritualSatisfied, boolean risky) {
        Result result = eligibility(targetId, ritualSatisfied, risky);
        if (!result.allowed()) return result;
        // Read before sequenceId changes, since maxSpirituality follows the current Sequence.
        double previousMaximum = maxSpirituality();
        // The epoch increment makes every outstanding expectedEpoch stale.
        sequenceId = targetId; epoch++; history.add(targetId);
        // Receipts, ledgers, lived digestion, the admin floor, native ownership and archived
        // receipts all belong to one acquisition and restart empty.
        proofs.clear();
        administrativeActing = 0; livedDigestion = new LivedDigestion();
        foolActing = new FoolActingLedger();
        clownActing = new ClownLedger();
        magicianActing = new MagicianLedger();
        nativeActingOwner = ""; nativeActingEpoch = 0L; legacyUntypedProofs.clear();
        // The first Sequence fills the pool; later ones add only the gain in capacity. Previous
        // maximum 100, new 150 and spirituality 40 give min(150, 40 + 50) = 90.
        if (history.size() == 1) spirituality = maxSpirituality();
        else spirituality = Math.min(maxSpirituality(), spirituality + maxSpirituality() - previousMaximum);
        // Existing bindings are canonicalized and cleared when the result is neither a
        // catalog-available nor a world ability of the new Sequence.
        java.util.HashSet<String> available = new java.util.HashSet<>(availableAbilityIds());
        for (WorldAbilities.Entry e : WorldAbilities.available(this)) available.add(e.id());
        for (int i = 0; i < BINDING_COUNT; i++) if (!bindings.get(i).isEmpty()) {
            String next = RevampModules.canonical(this, bindings.get(i));
            bindings.set(i, available.contains(next) ? next : "");
        }
        return Result.ok();
    }

    /** Mechanics query authoritative world facts and call this only when every objective condition is true. */
    public Result recordActingProof(long expectedEpoch, String criterionId, UUID proofId, boolean allConditionsSatisfied) {
        // Untyped proofs are refused for the typed Fool Sequences and for expansion Sequences,
        // which use their own record methods, before the proof itself is examined.
        if (expectedEpoch != epoch || currentSequence() == null) return Result.denied("STALE_ACQUISITION");
        if (sequenceId.equals("fool_9") || sequenceId.equals("fool_8") || sequenceId.equals("fool_7")) return Result.denied("TYPED_FACT_REQUIRED");
        if (ExpansionProgression.supported(sequenceId)) return Result.denied("NATIVE_ADVANCEMENT_REQUIRED");
        if (proofId == null || !allConditionsSatisfied) return Result.denied("INVALID_PROOF");
        // Objectives are looked up in the catalog's acting list for the current Sequence.
        Catalog.Objective objective = currentSequence().acting().stream().filter(value -> value.id().equals(criterionId)).findFirst().orElse(null);
        if (objective == null) return Result.denied("UNKNOWN_OBJECTIVE");
        LinkedHashSet<String> receipts = proofs.computeIfAbsent(criterionId, key -> new LinkedHashSet<>());
        // A repeated proof id is reported as a duplicate even when the objective is already
        // complete.
        if (receipts.contains(proofId.toString())) return Result.denied("DUPLICATE_PROOF");
        // Receipts stop at the objective's target, so a target of 3 accepts three distinct proofs.
        if (receipts.size() >= objective.target()) return Result.denied("OBJECTIVE_COMPLETE");
        receipts.add(proofId.toString()); return Result.ok();
    }

    /** Fool 9 cannot use the lexical objective overload; every observation names its event and target. */
    public Result recordAuraObservation(long expectedEpoch, UUID eventId, UUID targetId, AuraFamily family, boolean completedServerObservation) {
        // Observations count only while at fool_9 in the expected epoch; receipts already stored
        // for acting_fool_9_2 are handed to the ledger.
        if (expectedEpoch != epoch || !sequenceId.equals("fool_9")) return Result.denied("STALE_ACQUISITION");
        // An event already stored as an untyped receipt cannot be counted a second time as typed
        // evidence.
        if (legacyProofSeen(eventId)) return Result.denied("DUPLICATE_EVENT");
        return foolActing.observe(eventId, targetId, family, completedServerObservation, proofs.getOrDefault("acting_fool_9_2", new LinkedHashSet<>()));
    }

    /**
     * A null fact skips the duplicate scan and is left to the ledger, which receives the whole
     * proofs map.
     */
    public Result recordFoolFact(long expectedEpoch, FoolActingFact fact) {
        if (expectedEpoch != epoch || !sequenceId.equals("fool_9")) return Result.denied("STALE_ACQUISITION");
        if (fact != null && legacyProofSeen(fact.eventId())) return Result.denied("DUPLICATE_EVENT");
        return foolActing.record(fact, proofs);
    }

    /**
     * Same epoch, Sequence and duplicate rules as the Fool facts, for fool_8 and its clown ledger.
     */
    public Result recordClownFact(long expectedEpoch, ClownFacts fact) {
        if (expectedEpoch != epoch || !sequenceId.equals("fool_8")) return Result.denied("STALE_ACQUISITION");
        if (fact != null && legacyProofSeen(fact.eventId())) return Result.denied("DUPLICATE_EVENT");
        return clownActing.record(fact);
    }

    /**
     * Same rules again for fool_7 and the magician ledger.
     */
    public Result recordMagicianFact(long expectedEpoch, MagicianFacts fact) {
        if (expectedEpoch != epoch || !sequenceId.equals("fool_7")) return Result.denied("STALE_ACQUISITION");
        if (fact != null && legacyProofSeen(fact.eventId())) return Result.denied("DUPLICATE_EVENT");
        return magicianActing.record(fact);
    }

    /** Rejects event ids already recorded as untyped proof receipts. */
    private boolean legacyProofSeen(UUID eventId) {
        // Scans the receipts of every objective, not only one.
        return eventId != null && proofs.values().stream().anyMatch(ids -> ids.contains(eventId.toString()));
    }

    /**
     * Public binding always canonicalizes and rejects retired ids.
     */
    public Result bind(int page, int slot, String abilityId) { return bind(page, slot, abilityId, true); }
    /**
     * fromJson passes canonicalize false for saves below the current revision, so stored ids are
     * checked as written. An ability must be a world ability or catalog-available and bindable,
     * and may appear once per page but on several pages; page 1 slot 4 writes index 13.
     */
    private Result bind(int page, int slot, String abilityId, boolean canonicalize) {
        if (page < 0 || page >= 3 || slot < 0 || slot >= 9) return Result.denied("INVALID_SLOT");
        // An empty or null id is a request to clear the slot.
        if (abilityId == null || abilityId.isEmpty()) return clearBinding(page, slot);
        if (canonicalize && RevampModules.retired(abilityId)) return Result.denied("RETIRED_ABILITY");
        if (canonicalize && revampRevision > 0) abilityId = RevampModules.canonical(this, abilityId);
        Catalog.Ability a = Catalog.INSTANCE.ability(abilityId);
        boolean world = WorldAbilities.acquired(this, abilityId);
        if (!world && (a == null || !availableAbilityIds().contains(abilityId))) return Result.denied("NOT_ACQUIRED");
        if (!world && !PowerDefinitions.bindable(abilityId)) return Result.denied("NOT_BINDABLE");
        // The target slot itself is skipped, so rebinding the same ability into its own slot is
        // allowed.
        for (int i = page * 9; i < page * 9 + 9; i++) {
            if (i != page * 9 + slot && bindings.get(i).equals(abilityId)) return Result.denied("DUPLICATE_PAGE_BINDING");
        }
        bindings.set(page * 9 + slot, abilityId); return Result.ok();
    }

    /**
     * Only validates the position; clearing an already empty slot still succeeds.
     */
    public Result clearBinding(int page, int slot) {
        if (page < 0 || page >= 3 || slot < 0 || slot >= 9) return Result.denied("INVALID_SLOT");
        bindings.set(page * 9 + slot, ""); return Result.ok();
    }

    /**
     * Returns ticks left, taking the latest end among the ability's family and the families of
     * every legacy alias that canonicalizes to it, so cooldowns recorded before migration still
     * apply. An end of 1200 at tick 1000 leaves 200; unknown abilities and negative ticks report
     * 0.
     */
    public long cooldownRemaining(String abilityId, long currentTick) {
        if (revampRevision > 0) abilityId = RevampModules.canonical(this, abilityId);
        Catalog.Ability a = Catalog.INSTANCE.ability(abilityId);
        if (a == null || currentTick < 0) return 0;
        long until = cooldowns.getOrDefault(a.familyId(), 0L);
        // revamp_sol_santidade also honours the revamp_sol_julgamento key and every alias that
        // maps to revamp_sol_julgamento.
        if (a.id().equals("revamp_sol_santidade")) { until = Math.max(until, cooldowns.getOrDefault("revamp_sol_julgamento", 0L));
            for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) if (alias.getValue().equals("revamp_sol_julgamento")) { Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey()); if (old != null) until = Math.max(until, cooldowns.getOrDefault(old.familyId(), 0L)); } }
        for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) if (alias.getValue().equals(a.id())) { Catalog.Ability previous = Catalog.INSTANCE.ability(alias.getKey()); if (previous != null) until = Math.max(until, cooldowns.getOrDefault(previous.familyId(), 0L)); }
        // Clamped at zero once the end tick has passed.
        return Math.max(0, until - currentTick);
    }

    /** Cooldowns are keyed by the ability's declared family, and only currently available abilities may extend them. */
    public void extendCooldown(String id, long until) {
        // merge with max means a shorter end never overwrites a longer one: an existing 500 stays
        // 500 when asked for 300.
        Catalog.Ability a = Catalog.INSTANCE.ability(id);
        if (a == null || !availableAbilityIds().contains(id) || until < 0) throw new IllegalArgumentException("Cooldown owner");
        cooldowns.merge(a.familyId(), until, Math::max);
    }

    /** Canonicalizes legacy records exactly once; replaying a completed revision is therefore harmless. */
    public void migrateRevamp() {
        // The revision is set first, and later calls return at the guard.
        if (revampRevision >= REVAMP_REVISION) return;
        revampRevision = REVAMP_REVISION;
        java.util.HashSet<String> occupied = new java.util.HashSet<>();
        // occupied resets at the start of each nine-slot page; retired ids are cleared, canonical
        // ids that are neither world abilities nor bindable are cleared, and a second copy of the
        // same canonical id on a page is cleared while the first stays.
        for (int i = 0; i < BINDING_COUNT; i++) {
            String old = bindings.get(i); if (i % 9 == 0) occupied.clear(); if (old.isEmpty()) continue;
            if (RevampModules.retired(old)) bindings.set(i, "");
            else { String current = RevampModules.canonical(this, old);
                if (!WorldAbilities.acquired(this, current) && !PowerDefinitions.bindable(current)) bindings.set(i, "");
                else bindings.set(i, occupied.add(current) ? current : ""); }
        }
        // Old cooldown keys are kept; the canonical ability inherits the longer of the recorded cooldowns.
        for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) if (RevampModules.acquired(this, alias.getValue())) {
            Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey());
            // The inherited value is merged under the canonical ability id as the key, keeping any
            // longer value already there.
            if (old != null && cooldowns.containsKey(old.familyId())) cooldowns.merge(alias.getValue(), cooldowns.get(old.familyId()), Math::max);
        }
    }

    /**
     * NaN marks that no override was given, so the configured cost is used.
     */
    public Result tryActivate(String abilityId, long currentTick, Set<String> implemented) { return tryActivate(abilityId, currentTick, implemented, Double.NaN); }

    /**
     * Checks run in order: available, bindable, implemented by the caller, cost and cooldown
     * configured, tick valid, cooldown elapsed, enough spirituality. Success spends the cost and
     * records the end tick under the family, so activating at tick 1000 with cooldown 200 stores
     * 1200.
     */
    public Result tryActivate(String abilityId, long currentTick, Set<String> implemented, double costOverride) {
        Catalog.Ability a = Catalog.INSTANCE.ability(abilityId);
        if (a == null || !availableAbilityIds().contains(abilityId)) return Result.denied("NOT_ACQUIRED");
        if (!PowerDefinitions.bindable(abilityId)) return Result.denied("NOT_BINDABLE");
        if (implemented == null || !implemented.contains(abilityId)) return Result.denied("NOT_IMPLEMENTED");
        double cost = Double.isNaN(costOverride) ? PowerDefinitions.effectiveCost(abilityId) : costOverride;
        long cooldown = PowerDefinitions.effectiveCooldown(abilityId);
        // Either the configured cost or an explicit override must be finite and non-negative, and
        // the configured cooldown non-negative.
        if (cost < 0 || (!Double.isNaN(costOverride) && (!Double.isFinite(costOverride) || costOverride < 0)) || cooldown < 0 || !Double.isFinite(cost)) return Result.denied("UNCONFIGURED_COST");
        // Guarantees currentTick + cooldown cannot overflow a long.
        if (currentTick < 0 || currentTick > Long.MAX_VALUE - cooldown) return Result.denied("INVALID_TICK");
        if (cooldownRemaining(abilityId, currentTick) > 0) return Result.denied("COOLDOWN");
        // The check is against the raw pool, without subtracting pact reservations.
        if (spirituality < cost) return Result.denied("INSUFFICIENT_SPIRITUALITY");
        spirituality -= cost;
        // The cooldown is recorded under the ability's family, not its own id.
        cooldowns.put(a.familyId(), currentTick + cooldown);
        return Result.ok();
    }

    /**
     * Caps at maxSpirituality() minus the reserves, never below zero: maximum 100, 30 reserved and
     * spirituality 60 plus 20 gives 70. If spirituality already exceeds that cap, even an amount
     * of 0 lowers it to the cap; without a Sequence nothing changes.
     */
    public void regenerate(double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid spirituality regeneration");
        if (currentSequence() != null) spirituality = Math.min(Math.max(0.0D, maxSpirituality() - pactReserved()), spirituality + amount);
    }
    /**
     * Accepts finite costs from 0 to 200 and only while a Sequence is held.
     */
    public Result spendSpirituality(double amount) {
        if (currentSequence() == null || !Double.isFinite(amount) || amount < 0 || amount > 200) return Result.denied("INVALID_COST");
        if (spirituality < amount) return Result.denied("INSUFFICIENT_SPIRITUALITY");
        spirituality -= amount; return Result.ok();
    }

    /**
     * Always writes the current schema; receipt sets become lists for Gson while keeping their
     * order.
     */
    public String toJson() {
        Map<String, List<String>> storedProofs = new LinkedHashMap<>();
        proofs.forEach((k, v) -> storedProofs.put(k, List.copyOf(v)));
        return GSON.toJson(new Save(SCHEMA_VERSION, sequenceId, epoch, history, spirituality, bindings, page, storedProofs, cooldowns, knownBooks,
            foolActing.snapshot(), clownActing.snapshot(), magicianActing.snapshot(), nativeActingOwner, nativeActingEpoch, legacyUntypedProofs, administrativeActing, revampRevision, livedDigestion.snapshot(), pactReserves));
    }

    /**
     * Blank input yields a fresh state. Otherwise the save is validated in an order where each
     * step relies on the previous: sequence, history and spirituality first, since pact capacity,
     * bindings, proofs and cooldown families all read the current Sequence. Every violation throws
     * IllegalArgumentException.
     */
    public static CharacterState fromJson(String json) {
        if (json == null || json.isBlank()) return newState();
        if (json.length() > MAX_JSON_LENGTH) throw new IllegalArgumentException("Character state exceeds bound");
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        if (!object.has("version")) throw new IllegalArgumentException("Character state has no version");
        // The version must be a JSON number spelled exactly as 1 to 8, so "8" as a string or 8.0
        // is rejected.
        require(object.get("version").isJsonPrimitive() && object.getAsJsonPrimitive("version").isNumber()
            && Set.of("1", "2", "3", "4", "5", "6", "7", "8").contains(object.get("version").getAsString()), "Unsupported character schema");
        int version = object.get("version").getAsInt();
        if (version < 1 || version > SCHEMA_VERSION) throw new IllegalArgumentException("Unsupported character state version " + version);
        Save save = GSON.fromJson(object, Save.class);
        CharacterState state = newState();
        require(save.administrativeActing() >= 0 && save.administrativeActing() <= 100, "Invalid administrator acting adjustment");
        state.administrativeActing = save.administrativeActing();
        // Saves before version 7 pass null to restore; from 7 the snapshot is mandatory.
        require(version < 7 || save.livedDigestion() != null, "Missing lived digestion"); state.livedDigestion = LivedDigestion.restore(version < 7 ? null : save.livedDigestion());
        // A state without a Sequence must carry the zero lived-digestion snapshot.
        require(save.sequenceId() != null && (!save.sequenceId().isEmpty() || state.livedDigestion.snapshot().equals(new LivedDigestion.Snapshot(0L, 0L, false))), "Uninitiated lived digestion");
        require(save.revampRevision() >= 0 && save.revampRevision() <= REVAMP_REVISION, "Unsupported revamp revision");
        // Schemas before 6 predate revamp revisions.
        state.revampRevision = version < 6 ? 0 : save.revampRevision();
        require(version < 8 || save.pactReserves() != null, "Missing pact deposits");
        if (save.pactReserves() != null) { require(save.pactReserves().size() <= 6, "Too many pact deposits");
            // Each key must be a canonical UUID string that round-trips unchanged, and each amount
            // finite in the range above 0 up to 100.
            for (var e : save.pactReserves().entrySet()) { require(e.getKey() != null && UUID.fromString(e.getKey()).toString().equals(e.getKey()) && e.getValue() != null && Double.isFinite(e.getValue()) && e.getValue() > 0 && e.getValue() <= 100, "Invalid pact deposit"); state.pactReserves.put(e.getKey(), e.getValue()); } }
        // At most nine entries, one for each level from 9 down to 1.
        require(save.history() != null && save.history().size() <= 9, "Invalid acquisition history");
        require(save.bindings() != null && save.bindings().size() == BINDING_COUNT, "Invalid bindings length");
        // The remaining counts bound how much a save may carry before entries are examined.
        require(save.proofs() != null && save.proofs().size() <= 4, "Invalid proof map");
        require(save.cooldowns() != null && save.cooldowns().size() <= 1344, "Invalid cooldown map");
        require(save.knownBooks() != null && save.knownBooks().size() <= 198, "Invalid book map");
        // History must start at level 9 and drop one level per entry on one pathway: fool_9 then
        // fool_8 passes, fool_9 then fool_7 fails.
        String path = null; int nextLevel = 9;
        for (String id : save.history()) {
            Catalog.Sequence s = Catalog.INSTANCE.sequence(id); require(s != null && s.level() == nextLevel, "Invalid history step");
            if (path == null) path = s.pathwayId(); require(path.equals(s.pathwayId()), "Unsupported history path switch"); nextLevel--;
        }
        // An empty history requires an empty sequenceId; otherwise it must match the last entry.
        require(save.sequenceId() != null && save.sequenceId().equals(save.history().isEmpty() ? "" : save.history().getLast()), "Current sequence/history mismatch");
        // Ties the epoch to ingestions, so a save cannot carry a larger epoch.
        require(save.epoch() == save.history().size(), "Invalid acquisition epoch");
        // Capacity is read from the saved Sequence because the state's own Sequence is not set
        // yet.
        require(Double.isFinite(save.spirituality()) && save.spirituality() >= 0 && save.spirituality() <= SequenceVitals.spirituality(Catalog.INSTANCE.sequence(save.sequenceId())), "Invalid spirituality");
        if (save.history().isEmpty()) require(save.spirituality() == 0 && save.proofs().isEmpty() && save.cooldowns().isEmpty() && state.pactReserves.isEmpty(), "Uninitiated state has acquired resources");
        // Sequence, history, epoch and spirituality are applied before pact capacity, bindings and
        // proofs, which all depend on them.
        state.sequenceId = save.sequenceId();
        state.history.addAll(save.history()); state.epoch = save.epoch(); state.spirituality = save.spirituality();
        require(state.pactReserved() <= state.maxSpirituality() + 1.0E-6D && state.spirituality + state.pactReserved() <= state.maxSpirituality() + 1.0E-6D, "Pact deposits exceed acquired capacity");
        require(state.setPage(save.page()).allowed(), "Invalid page");
        for (int i = 0; i < BINDING_COUNT; i++) {
            String binding = save.bindings().get(i);
            require(binding != null, "Invalid persisted binding");
            String merged = WorldAbilities.canonicalSpirit(state, binding);
            // From revision 29, a Spirit World binding already placed in an earlier slot of the
            // same page is dropped; with the same one in page 0 slots 0 and 5, slot 5 is cleared.
            if (/* revision 29 drops duplicate Spirit World bindings on a page */ state.revampRevision >= 29 && WorldAbilities.get(merged) != null && WorldAbilities.get(merged).action().equals("spirit_world") && state.bindings.subList(i / 9 * 9, i).contains(merged)) binding = "";
            // Bindings rebind through the normal rules, canonicalized only when the save's
            // revision is current, so a save whose ability is no longer available fails.
            require(state.bind(i / 9, i % 9, binding, state.revampRevision >= REVAMP_REVISION).allowed(), "Invalid persisted binding");
        }
        for (Map.Entry<String, List<String>> e : save.proofs().entrySet()) {
            // Saves before version 5 match objective ids against the catalog's acting list; later
            // ones use actingObjectives.
            Catalog.Objective objective = state.currentSequence() == null ? null : (version < 5 ? state.currentSequence().acting() : state.actingObjectives())
                .stream().filter(o -> o.id().equals(e.getKey())).findFirst().orElse(null);
            require(objective != null && e.getValue() != null && e.getValue().size() <= objective.target(), "Invalid proof collection");
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            // Each receipt must parse as a UUID and appear once within its objective.
            for (String id : e.getValue()) { UUID.fromString(id); require(ids.add(id), "Duplicate persisted proof"); }
            // Pre-5 receipts for expansion Sequences are archived instead of counting as proofs.
            if (version < 5 && ExpansionProgression.supported(state.sequenceId)) state.legacyUntypedProofs.put(e.getKey(), List.copyOf(ids));
            else state.proofs.put(e.getKey(), ids);
        }
        // Cooldown keys must name a family of an acquired ability, revamp_sol_julgamento when
        // santidade is acquired, or an available revamp module.
        java.util.Set<String> families = new java.util.HashSet<>();
        for (String id : state.acquiredAbilityIds()) families.add(Catalog.INSTANCE.ability(id).familyId());
        if (RevampModules.acquired(state, "revamp_sol_santidade")) families.add("revamp_sol_julgamento");
        if (state.revampRevision > 0) families.addAll(RevampModules.available(state));
        for (Map.Entry<String, Long> e : save.cooldowns().entrySet()) {
            require(families.contains(e.getKey()) && e.getValue() != null && e.getValue() >= 0, "Invalid cooldown");
            state.cooldowns.put(e.getKey(), e.getValue());
        }
        // Each book goes through discoverBook, so only known recipe books survive.
        for (String id : save.knownBooks()) require(state.discoverBook(id).allowed(), "Invalid discovered book");
        if (version >= 2) { state.foolActing = FoolActingLedger.restore(save.foolActing());
            require(state.sequenceId.equals("fool_9") || state.foolActing.empty(), "Fool acting receipts outside their acquisition");
            // For fool_9 the combined legacy and typed counts must stay within each target, except
            // acting_fool_9_2.
            if (state.sequenceId.equals("fool_9")) for (var entry : state.actingDetails().entrySet()) require(entry.getKey().equals("acting_fool_9_2") || entry.getValue().count() <= entry.getValue().target(), "Mixed legacy/current receipts exceed objective bound"); }
        if (version >= 3) { state.clownActing = ClownLedger.restore(save.clownActing());
            // Each ledger may hold entries only while its own Sequence is current.
            require(state.sequenceId.equals("fool_8") || state.clownActing.empty(), "Clown receipts outside acquisition"); }
        if (version >= 4) { state.magicianActing = MagicianLedger.restore(save.magicianActing());
            require(state.sequenceId.equals("fool_7") || state.magicianActing.empty(), "Magician receipts outside acquisition"); }
        if (version >= 5) {
            // Read from the raw JSON: the epoch must be a non-negative integer written without
            // sign, fraction or leading zeros, and the owner must be a JSON string.
            require(object.has("nativeActingEpoch") && object.get("nativeActingEpoch").isJsonPrimitive() && object.getAsJsonPrimitive("nativeActingEpoch").isNumber()
                && object.get("nativeActingEpoch").getAsString().matches("0|[1-9][0-9]*"), "Invalid native acquisition epoch");
            require(object.has("nativeActingOwner") && object.get("nativeActingOwner").isJsonPrimitive() && object.getAsJsonPrimitive("nativeActingOwner").isString(), "Invalid native acting owner");
            require(save.nativeActingOwner() != null, "Missing native acting owner"); state.nativeActingOwner = save.nativeActingOwner(); state.nativeActingEpoch = save.nativeActingEpoch();
            // A recorded owner must parse as a UUID and belong to the current expansion
            // acquisition.
            if (!state.nativeActingOwner.isEmpty()) {
                UUID.fromString(state.nativeActingOwner);
                require(ExpansionProgression.supported(state.sequenceId) && state.nativeActingEpoch == state.epoch, "Native receipts outside acquisition");
            } else require(state.nativeActingEpoch == 0L && (!ExpansionProgression.supported(state.sequenceId) || state.proofs.isEmpty()), "Uninitialized native receipts");
            require(save.legacyUntypedProofs() != null && save.legacyUntypedProofs().size() <= 4, "Invalid archived legacy receipts");
            for (var entry : save.legacyUntypedProofs().entrySet()) {
                Catalog.Objective old = state.currentSequence() == null ? null : state.currentSequence().acting().stream().filter(o -> o.id().equals(entry.getKey())).findFirst().orElse(null);
                // Archived receipts are accepted only for expansion Sequences, matched against the
                // catalog's acting list and bounded by its targets.
                require(ExpansionProgression.supported(state.sequenceId) && old != null && entry.getValue() != null && entry.getValue().size() <= old.target(), "Invalid legacy objective");
                // Each archived receipt must parse as a UUID and appear once per objective.
                HashSet<String> seen = new HashSet<>(); for (String receipt : entry.getValue()) { UUID.fromString(receipt); require(seen.add(receipt), "Duplicate archived receipt"); }
                state.legacyUntypedProofs.put(entry.getKey(), List.copyOf(entry.getValue()));
            }
        }
        return state;
    }

    /**
     * Turns any failed invariant into an IllegalArgumentException carrying its message.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
}
