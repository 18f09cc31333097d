/*
 * Holds one character's progression state and checks every change to it: the current sequence and
 * its acquisition history, a spirituality pool with pact reserves held beside it, ability bindings
 * over three pages of nine slots, cooldowns keyed by family, and acting receipts with per-sequence
 * ledgers. ingest moves to the next sequence, increments epoch and resets all per-acquisition
 * tracking; the record methods take an expected epoch so facts from an earlier acquisition are
 * turned away. availableAbilityIds merges catalog abilities with the revamp and demigod modules,
 * and bind, tryActivate and extendCooldown all consult it. fromJson starts from a fresh state and
 * replays each saved part through the same checks, including bind and discoverBook, so loaded data
 * meets the rules that live calls enforce.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.ExpansionProgression;
import br.com.dalnoren.revamp.BizarroAbilities;
import br.com.dalnoren.revamp.BlackKnightAbilities;
import br.com.dalnoren.revamp.CataclysmAbilities;
import br.com.dalnoren.revamp.DemigodAbilities;
import br.com.dalnoren.revamp.IronBloodedAbilities;
import br.com.dalnoren.revamp.LegacyPracticalPassives;
import br.com.dalnoren.revamp.ManipulatorAbilities;
import br.com.dalnoren.revamp.NightwatcherAbilities;
import br.com.dalnoren.revamp.ParasiteAbilities;
import br.com.dalnoren.revamp.PracticalPassives;
import br.com.dalnoren.revamp.ProphetAbilities;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.SecretsAbilities;
import br.com.dalnoren.revamp.UndyingAbilities;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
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
 * The constructor is private, so instances come only from newState, adminSequence or fromJson.
 */
public final class CharacterState {
  /**
   * toJson always writes this value; fromJson accepts versions 1 through this value and reads some
   * fields only from certain versions on.
   */
  public static final int SCHEMA_VERSION = 8;
  /**
   * Three pages of nine slots; slot s on page p is stored at index p * 9 + s, so page 1 slot 4 is
   * index 13.
   */
  public static final int BINDING_COUNT = 27;
  /**
   * fromJson rejects any longer input before it parses anything.
   */
  public static final int MAX_JSON_LENGTH = 2_000_000;
  private static final Gson GSON = new Gson();

  /**
   * Outcome of a checked operation: ok carries the code "OK", and denied carries a reason code
   * such as "COOLDOWN" for the caller to act on.
   */
  public record Result(boolean allowed, String code) {
    public static Result ok() {
      return new Result(true, "OK");
    }

    public static Result denied(String code) {
      return new Result(false, code);
    }
  }

  /**
   * Persisted shape that Gson reads and writes; the component names become the JSON keys, and
   * fromJson validates each one before copying it into a live state.
   */
  private record Save(
      int version,
      String sequenceId,
      long epoch,
      List<String> history,
      double spirituality,
      List<String> bindings,
      int page,
      Map<String, List<String>> proofs,
      Map<String, Long> cooldowns,
      Set<String> knownBooks,
      FoolActingLedger.Snapshot foolActing,
      ClownLedger.Snapshot clownActing,
      MagicianLedger.Snapshot magicianActing,
      String nativeActingOwner,
      long nativeActingEpoch,
      Map<String, List<String>> legacyUntypedProofs,
      int administrativeActing,
      int revampRevision,
      LivedDigestion.Snapshot livedDigestion,
      Map<String, Double> pactReserves) {}

  /**
   * Empty until the first ingest; currentSequence resolves this id through the catalog on every
   * call.
   */
  private String sequenceId = "";
  /**
   * Incremented once per successful ingest, so it equals the history length; callers pass it back
   * as expectedEpoch so a fact gathered under an earlier acquisition is denied as
   * STALE_ACQUISITION.
   */
  private long epoch = 0;
  private final List<String> history = new ArrayList<>();
  private double spirituality = 0;
  /**
   * An empty string marks a free slot, and the list always keeps exactly BINDING_COUNT entries.
   */
  private final List<String> bindings =
      new ArrayList<>(java.util.Collections.nCopies(BINDING_COUNT, ""));
  private int page = 0;
  /**
   * Objective id to receipt ids; the insertion-ordered sets reject duplicates and keep the saved
   * order stable.
   */
  private final Map<String, LinkedHashSet<String>> proofs = new LinkedHashMap<>();
  /**
   * Family id, or module ability id, mapped to the tick until which activation is blocked.
   */
  private final Map<String, Long> cooldowns = new LinkedHashMap<>();
  private final Set<String> knownBooks = new LinkedHashSet<>();
  private FoolActingLedger foolActing = new FoolActingLedger();
  private ClownLedger clownActing = new ClownLedger();
  private MagicianLedger magicianActing = new MagicianLedger();
  /**
   * Owner UUID string and the epoch at which native acting was claimed; both are cleared on every
   * ingest.
   */
  private String nativeActingOwner = "";
  private long nativeActingEpoch = 0;
  /**
   * Percent floor applied by actingPercent, always kept within 0..100 and reset to 0 on ingest.
   */
  private int administrativeActing;
  public static final int REVAMP_REVISION = 32;

  /**
   * New states start at the current revision; fromJson may load a lower one, and migrateRevamp
   * lifts it and converts bindings and cooldowns.
   */
  private int revampRevision = REVAMP_REVISION;

  /** Espiritualidade reservada por pacto, indexada pelo token do pacto. */
  private final Map<String, Double> pactReserves = new LinkedHashMap<>();

  /**
   * Sums every reserved amount; an empty map gives 0.
   */
  public double pactReserved() {
    return pactReserves.values().stream().mapToDouble(Double::doubleValue).sum();
  }

  /**
   * Keys are stored as strings for JSON, so they are parsed back here; fromJson only accepts keys
   * already in canonical UUID form.
   */
  public Set<UUID> pactTokens() {
    return pactReserves.keySet().stream().map(UUID::fromString).collect(Collectors.toUnmodifiableSet());
  }

  /**
   * At most six reserves may be held at once.
   */
  public boolean canReservePact() {
    return pactReserves.size() < 6;
  }

  /**
   * The deposit is not taken from spirituality; instead spirituality plus all reserves plus the
   * new amount must fit under the maximum, with 1.0e-6 of slack for rounding. With maximum 100,
   * spirituality 60 and 20 reserved, a deposit of 25 gives 105 and is rejected. A zero amount
   * passes the checks but is not stored, so it does not use up one of the six places.
   */
  public void reservePact(UUID token, double amount) {
    if (token == null
        || !Double.isFinite(amount)
        || amount < 0
        || amount > 100
        || pactReserves.size() >= 6
        || pactReserves.containsKey(token.toString())
        || spirituality + pactReserved() + amount > maxSpirituality() + 1.0e-6) {
      throw new IllegalArgumentException("Invalid pact deposit");
    }
    if (amount > 0) {
      pactReserves.put(token.toString(), amount);
    }
  }

  /**
   * Removes the reserve and pays back amount * ratio through regenerate, which caps spirituality
   * at the maximum minus the reserves still held. Releasing a 30 deposit with ratio 0.5 returns
   * 15. An unknown token yields 0, and the value returned is the computed refund even when the cap
   * absorbs part of it.
   */
  public double releasePact(UUID token, double ratio) {
    if (token == null || !Double.isFinite(ratio) || ratio < 0 || ratio > 1) {
      throw new IllegalArgumentException("Invalid pact release");
    }
    Double amount = pactReserves.remove(token.toString());
    double refund = amount == null ? 0 : amount * ratio;
    regenerate(refund);
    return refund;
  }

  /**
   * Replaced with a fresh instance on every ingest, so lived points never carry across sequences.
   */
  private LivedDigestion livedDigestion = new LivedDigestion();

  public LivedDigestion.Snapshot livedDigestion() {
    return livedDigestion.snapshot();
  }

  /**
   * Both point counts depend on the current sequence's level and are 0 while no sequence is held.
   */
  public int livedTimePoints() {
    return currentSequence() == null ? 0 : livedDigestion.timePoints(currentSequence().level());
  }

  public int livedExperiencePoints() {
    return currentSequence() == null ? 0 : livedDigestion.experiencePoints(currentSequence().level());
  }

  public int livedRitualPoints() {
    return currentSequence() == null ? 0 : livedDigestion.ritualPoints();
  }

  /**
   * Time, experience and ritual events are dropped while no sequence is held, so an unstarted
   * character gathers nothing.
   */
  public void livedSecond() {
    if (currentSequence() != null) {
      livedDigestion.second();
    }
  }

  public void livedExperience(int amount) {
    if (currentSequence() != null) {
      livedDigestion.experience(amount);
    }
  }

  public void livedRitual() {
    if (currentSequence() != null) {
      livedDigestion.ritual();
    }
  }

  public int revampRevision() {
    return revampRevision;
  }

  public int administrativeActing() {
    return administrativeActing;
  }

  /**
   * Sets the floor percent, clamped so 150 becomes 100 and -5 becomes 0; it throws when no
   * sequence is held.
   */
  public void adminActing(int percent) {
    if (currentSequence() == null) {
      throw new IllegalStateException("No current Sequence");
    }
    administrativeActing = Math.clamp(percent, 0, 100);
  }

  /**
   * Walks from level 9 down to the requested rank with ingestRisky, which skips the acting and
   * ritual checks, and marks each step's recipe book as known. Rank 7 on a pathway ingests its _9,
   * _8 and _7 sequences in that order. The catalog and DemigodProgression checks come first, so an
   * invalid request throws before any state is built.
   */
  public static CharacterState adminSequence(String path, int rank) {
    if (Catalog.INSTANCE.pathway(path) == null || !DemigodProgression.rank(path, rank)) {
      throw new IllegalArgumentException("Playable Sequence required");
    }
    CharacterState c = newState();
    for (int n = 9; n >= rank; n--) {
      c.ingestRisky(path + "_" + n);
      c.discoverBook(
          Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(path + "_" + n).recipeId()).bookItemId());
    }
    return c;
  }

  private final Map<String, List<String>> legacyUntypedProofs = new LinkedHashMap<>();

  private CharacterState() {}

  public static CharacterState newState() {
    return new CharacterState();
  }

  public String sequenceId() {
    return sequenceId;
  }

  /**
   * May return null, and most methods test for that to treat the character as unstarted.
   */
  public Catalog.Sequence currentSequence() {
    return Catalog.INSTANCE.sequence(sequenceId);
  }

  public long epoch() {
    return epoch;
  }

  public double spirituality() {
    return spirituality;
  }

  /**
   * Taken from SequenceVitals for the current sequence, so the maximum changes only when the
   * sequence changes.
   */
  public double maxSpirituality() {
    return SequenceVitals.spirituality(currentSequence());
  }

  public int page() {
    return page;
  }

  /**
   * Returns a copy so callers cannot change slots without going through bind.
   */
  public List<String> bindings() {
    return List.copyOf(bindings);
  }

  public List<String> history() {
    return List.copyOf(history);
  }

  public Set<String> knownBooks() {
    return Set.copyOf(knownBooks);
  }

  /**
   * Sequences that ExpansionProgression supports use its objective list; the rest use the
   * catalog's acting list, and no sequence gives an empty list.
   */
  public List<Catalog.Objective> actingObjectives() {
    Catalog.Sequence current = currentSequence();
    return current == null
        ? List.of()
        : ExpansionProgression.supported(sequenceId)
            ? ExpansionProgression.objectives(sequenceId)
            : current.acting();
  }

  /**
   * True only for an owner set at the current, nonzero epoch; because ingest clears the owner and
   * epoch, a claim from an earlier acquisition reads as uninitialized.
   */
  public boolean nativeActingInitialized() {
    return nativeActingEpoch == epoch && epoch > 0 && !nativeActingOwner.isEmpty();
  }

  public boolean nativeActingOwnedBy(UUID owner) {
    return owner != null && nativeActingInitialized() && nativeActingOwner.equals(owner.toString());
  }

  /**
   * Claims native acting for one owner at the current epoch. It clears proofs first, so receipts
   * recorded before native tracking began do not count toward native objectives. A second claim is
   * denied with ALREADY_INITIALIZED for the same owner and OWNER_MISMATCH for another.
   */
  public Result initializeNativeActing(UUID owner, long expectedEpoch) {
    if (owner == null || expectedEpoch != epoch || !ExpansionProgression.supported(sequenceId)) {
      return Result.denied("STALE_ACQUISITION");
    }
    if (nativeActingInitialized()) {
      return Result.denied(nativeActingOwnedBy(owner) ? "ALREADY_INITIALIZED" : "OWNER_MISMATCH");
    }
    proofs.clear();
    nativeActingOwner = owner.toString();
    nativeActingEpoch = epoch;
    return Result.ok();
  }

  /**
   * Each native objective takes exactly one receipt, and only when the advancement id matches the
   * objective and the whole advancement is done. The receipt is a name-based UUID built from
   * owner, epoch and advancement id, so the same inputs always produce the same receipt; any later
   * record for that objective is denied with OBJECTIVE_COMPLETE.
   */
  public Result recordNativeActing(
      UUID owner, long expectedEpoch, String objectiveId, String advancementId, boolean wholeAdvancementDone) {
    if (expectedEpoch != epoch || !nativeActingOwnedBy(owner)) {
      return Result.denied("STALE_ACQUISITION");
    }
    var objective = ExpansionProgression.objective(sequenceId, objectiveId);
    if (objective == null || !objective.advancementId().equals(advancementId) || !wholeAdvancementDone) {
      return Result.denied("INVALID_NATIVE_PROOF");
    }
    var receipts = proofs.computeIfAbsent(objectiveId, k -> new LinkedHashSet<>());
    if (!receipts.isEmpty()) {
      return Result.denied("OBJECTIVE_COMPLETE");
    }
    receipts.add(UUID.nameUUIDFromBytes((owner + ":" + epoch + ":" + advancementId)
            .getBytes(StandardCharsets.UTF_8))
        .toString());
    return Result.ok();
  }

  /**
   * Valid pages are 0, 1 and 2, matching the three nine-slot pages of bindings.
   */
  public Result setPage(int value) {
    if (value < 0 || value >= 3) {
      return Result.denied("INVALID_PAGE");
    }
    page = value;
    return Result.ok();
  }

  /**
   * Only items that map to a recipe are accepted; adding a known book again is a no-op that still
   * returns ok.
   */
  public Result discoverBook(String itemId) {
    if (Catalog.INSTANCE.recipeForBook(itemId) == null) {
      return Result.denied("UNKNOWN_BOOK");
    }
    knownBooks.add(itemId);
    return Result.ok();
  }

  /**
   * Reduces actingDetails to plain counts, keeping the objective order.
   */
  public Map<String, Integer> actingProgress() {
    Map<String, Integer> result = new LinkedHashMap<>();
    actingDetails().forEach((k, v) -> result.put(k, v.count()));
    return Collections.unmodifiableMap(result);
  }

  /**
   * The three early fool sequences delegate to their ledgers, which receive the stored receipts
   * for that objective as prior input. Every other sequence counts stored receipts against the
   * target: two receipts toward a target of 3 give count 2 and not complete.
   */
  public Map<String, ActingProgress> actingDetails() {
    Map<String, ActingProgress> result = new LinkedHashMap<>();
    Catalog.Sequence current = currentSequence();
    if (current != null) {
      for (Catalog.Objective objective : actingObjectives()) {
        Set<String> prior = proofs.getOrDefault(objective.id(), new LinkedHashSet<>());
        if (sequenceId.equals("fool_9")) {
          result.put(objective.id(), foolActing.progress(objective.id(), prior));
        } else if (sequenceId.equals("fool_8")) {
          result.put(objective.id(), clownActing.progress(objective.id(), prior));
        } else if (sequenceId.equals("fool_7")) {
          result.put(objective.id(), magicianActing.progress(objective.id(), prior));
        } else {
          result.put(
              objective.id(),
              new ActingProgress(
                  prior.size(),
                  objective.target(),
                  prior.size() >= objective.target(),
                  Map.of("results", prior.size()),
                  Map.of("results", objective.target())));
        }
      }
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * Adds the weight of each complete objective and the lived-digestion points, caps the sum at
   * 100, then raises it to the administrative floor. Complete weights 40 and 30 plus 20 lived
   * points give 90, and a floor of 95 lifts that to 95. The get call relies on actingDetails
   * holding an entry for every objective returned by actingObjectives.
   */
  public int actingPercent() {
    Catalog.Sequence current = currentSequence();
    if (current == null) return 0;
    Map<String, ActingProgress> progress = actingDetails();
    int total = 0;
    for (Catalog.Objective objective : actingObjectives())
      if (progress.get(objective.id()).complete()) total += objective.weight();
    return Math.max(
        Math.min(100, total + livedDigestion.points(current.level())), administrativeActing);
  }

  /**
   * Union of the catalog abilities of each sequence in history, in acquisition order.
   */
  public Set<String> acquiredAbilityIds() {
    Set<String> result = new LinkedHashSet<>();
    for (String id : history) result.addAll(Catalog.INSTANCE.sequence(id).abilityIds());
    return Collections.unmodifiableSet(result);
  }

  /**
   * Keeps an acquired ability only when every ability in its upgradeOf list is also acquired, and
   * in that case drops the abilities it replaces; an empty upgradeOf always passes. Revamp modules
   * are then added. At revision 32 or later, each demigod module that is acquired first removes
   * its pathway's level-4 catalog abilities before adding its own, so the module set supersedes
   * them.
   */
  public Set<String> availableAbilityIds() {
    Set<String> acquired = acquiredAbilityIds();
    Set<String> result = new LinkedHashSet<>(acquired);
    for (String id : acquired) {
      Catalog.Ability a = Catalog.INSTANCE.ability(id);
      if (!acquired.containsAll(a.upgradeOf())) result.remove(id);
      else result.removeAll(a.replaces());
    }
    if (revampRevision > 0) {
      result.addAll(RevampModules.available(this));
    }
    if (revampRevision >= 32 && DemigodAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("sun_4").abilityIds());
    }
    result.addAll(DemigodAbilities.available(this));
    if (revampRevision >= 32 && SecretsAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("door_4").abilityIds());
    }
    result.addAll(SecretsAbilities.available(this));
    if (revampRevision >= 32 && BizarroAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("fool_4").abilityIds());
    }
    result.addAll(BizarroAbilities.available(this));
    if (revampRevision >= 32 && IronBloodedAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("red_priest_4").abilityIds());
    }
    result.addAll(IronBloodedAbilities.available(this));
    if (revampRevision >= 32 && ParasiteAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("error_4").abilityIds());
    }
    result.addAll(ParasiteAbilities.available(this));
    if (revampRevision >= 32 && ManipulatorAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("visionary_4").abilityIds());
    }
    result.addAll(ManipulatorAbilities.available(this));
    if (revampRevision >= 32 && BlackKnightAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("hanged_man_4").abilityIds());
    }
    result.addAll(BlackKnightAbilities.available(this));
    if (revampRevision >= 32 && CataclysmAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("tyrant_4").abilityIds());
    }
    result.addAll(CataclysmAbilities.available(this));
    if (revampRevision >= 32 && ProphetAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("white_tower_4").abilityIds());
    }
    result.addAll(ProphetAbilities.available(this));
    if (revampRevision >= 32 && NightwatcherAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("darkness_4").abilityIds());
    }
    result.addAll(NightwatcherAbilities.available(this));
    if (revampRevision >= 32 && UndyingAbilities.acquired(this)) {
      result.removeAll(Catalog.INSTANCE.sequence("death_4").abilityIds());
    }
    result.addAll(UndyingAbilities.available(this));
    return Collections.unmodifiableSet(result);
  }

  /**
   * The risky variants skip both the 80 percent acting check and the ritual check, but keep the
   * pathway and level rules.
   */
  public Result eligibility(String targetId, boolean ritualSatisfied) {
    return eligibility(targetId, ritualSatisfied, false);
  }

  public Result eligibilityRisky(String targetId, boolean ritualSatisfied) {
    return eligibility(targetId, ritualSatisfied, true);
  }

  /**
   * The first sequence must be level 9; after that the target must stay on the same pathway and be
   * exactly one level lower, so a level-8 character may only take level 7. Acting must reach 80
   * percent, and a target that requires a ritual needs ritualSatisfied unless risky.
   */
  private Result eligibility(String targetId, boolean ritualSatisfied, boolean risky) {
    Catalog.Sequence target = Catalog.INSTANCE.sequence(targetId);
    if (target == null) return Result.denied("UNKNOWN_SEQUENCE");
    Catalog.Sequence current = currentSequence();
    if (current == null) {
      if (target.level() != 9) return Result.denied("MUST_START_AT_9");
    } else {
      if (!current.pathwayId().equals(target.pathwayId()))
        return Result.denied("PATH_SWITCH_NOT_IMPLEMENTED");
      if (target.level() != current.level() - 1)
        return Result.denied("MUST_ADVANCE_ONE_SEQUENCE");
      if (!risky && actingPercent() < 80) return Result.denied("ACTING_INCOMPLETE");
    }
    if (!risky && ProgressionPolicy.requiresRitual(target) && !ritualSatisfied)
      return Result.denied("RITUAL_INCOMPLETE");
    return Result.ok();
  }

  public Result ingest(String targetId, boolean ritualSatisfied) {
    return ingest(targetId, ritualSatisfied, false);
  }

  public Result ingestRisky(String targetId) {
    return ingest(targetId, false, true);
  }

  /**
   * The old maximum is captured before sequenceId changes, because maxSpirituality reads the
   * current sequence. Everything tied to the previous acquisition is reset here, while cooldowns,
   * pact reserves and known books are kept.
   */
  private Result ingest(String targetId, boolean ritualSatisfied, boolean risky) {
    Result result = eligibility(targetId, ritualSatisfied, risky);
    if (!result.allowed()) return result;
    double previousMaximum = maxSpirituality();
    sequenceId = targetId;
    epoch++;
    history.add(targetId);
    proofs.clear();
    administrativeActing = 0;
    livedDigestion = new LivedDigestion();
    foolActing = new FoolActingLedger();
    clownActing = new ClownLedger();
    magicianActing = new MagicianLedger();
    nativeActingOwner = "";
    nativeActingEpoch = 0;
    legacyUntypedProofs.clear();
    // The first ingest fills the pool; later ones add only the growth in the maximum. Old maximum
    // 100, spirituality 40 and new maximum 150 give min(150, 40 + 50) = 90.
    if (history.size() == 1) spirituality = maxSpirituality();
    else
      spirituality =
          Math.min(
              maxSpirituality(), spirituality + maxSpirituality() - previousMaximum);
    // World abilities count as available here, so their bindings survive the rebinding pass below.
    HashSet<String> available = new HashSet<>(availableAbilityIds());
    for (WorldAbilities.Entry e : WorldAbilities.available(this)) available.add(e.id());
    // Each bound id is re-canonicalized for the new sequence and cleared when it is no longer
    // available.
    for (int i = 0; i < BINDING_COUNT; i++) {
      if (!bindings.get(i).isEmpty()) {
        String next = RevampModules.canonical(this, bindings.get(i));
        bindings.set(i, available.contains(next) ? next : "");
      }
    }
    return Result.ok();
  }

  /**
   * Generic proofs are only for sequences that use neither a typed ledger nor native advancements.
   * The duplicate check runs before the completion check: with target 2 and receipts a and b,
   * repeating a is DUPLICATE_PROOF and a new c is OBJECTIVE_COMPLETE.
   */
  public Result recordActingProof(
      long expectedEpoch, String criterionId, UUID proofId, boolean allConditionsSatisfied) {
    if (expectedEpoch != epoch || currentSequence() == null) {
      return Result.denied("STALE_ACQUISITION");
    }
    if (sequenceId.equals("fool_9") || sequenceId.equals("fool_8") || sequenceId.equals("fool_7")) {
      return Result.denied("TYPED_FACT_REQUIRED");
    }
    if (ExpansionProgression.supported(sequenceId)) {
      return Result.denied("NATIVE_ADVANCEMENT_REQUIRED");
    }
    if (proofId == null || !allConditionsSatisfied) return Result.denied("INVALID_PROOF");
    Catalog.Objective objective =
        currentSequence().acting().stream()
            .filter(o -> o.id().equals(criterionId))
            .findFirst()
            .orElse(null);
    if (objective == null) return Result.denied("UNKNOWN_OBJECTIVE");
    LinkedHashSet<String> receipts =
        proofs.computeIfAbsent(criterionId, k -> new LinkedHashSet<>());
    if (receipts.contains(proofId.toString())) return Result.denied("DUPLICATE_PROOF");
    if (receipts.size() >= objective.target()) return Result.denied("OBJECTIVE_COMPLETE");
    receipts.add(proofId.toString());
    return Result.ok();
  }

  public Result recordAuraObservation(
      long expectedEpoch,
      UUID eventId,
      UUID targetId,
      AuraFamily family,
      boolean completedServerObservation) {
    // Aura observations only apply while fool_9 is held, and the ledger receives the stored
    // receipts of objective acting_fool_9_2 as prior input.
    if (expectedEpoch != epoch || !sequenceId.equals("fool_9"))
      return Result.denied("STALE_ACQUISITION");
    // An event id already stored as a plain receipt cannot be counted again by a ledger.
    if (legacyProofSeen(eventId)) return Result.denied("DUPLICATE_EVENT");
    return foolActing.observe(
        eventId,
        targetId,
        family,
        completedServerObservation,
        proofs.getOrDefault("acting_fool_9_2", new LinkedHashSet<>()));
  }

  public Result recordFoolFact(long expectedEpoch, FoolActingFact fact) {
    if (expectedEpoch != epoch || !sequenceId.equals("fool_9"))
      return Result.denied("STALE_ACQUISITION");
    if (fact != null && legacyProofSeen(fact.eventId())) return Result.denied("DUPLICATE_EVENT");
    // The fool ledger receives the whole proofs map, unlike the clown and magician ledgers.
    return foolActing.record(fact, proofs);
  }

  public Result recordClownFact(long expectedEpoch, ClownFacts fact) {
    if (expectedEpoch != epoch || !sequenceId.equals("fool_8"))
      return Result.denied("STALE_ACQUISITION");
    if (fact != null && legacyProofSeen(fact.eventId())) return Result.denied("DUPLICATE_EVENT");
    return clownActing.record(fact);
  }

  public Result recordMagicianFact(long expectedEpoch, MagicianFacts fact) {
    if (expectedEpoch != epoch || !sequenceId.equals("fool_7"))
      return Result.denied("STALE_ACQUISITION");
    if (fact != null && legacyProofSeen(fact.eventId())) return Result.denied("DUPLICATE_EVENT");
    return magicianActing.record(fact);
  }

  /**
   * Scans every objective's receipts; a null id is never treated as seen.
   */
  private boolean legacyProofSeen(UUID eventId) {
    return eventId != null
        && proofs.values().stream().anyMatch(ids -> ids.contains(eventId.toString()));
  }

  /**
   * The public entry point always canonicalizes; fromJson calls the private overload with
   * canonicalize false when replaying saves below revision 32.
   */
  public Result bind(int page, int slot, String abilityId) {
    return bind(page, slot, abilityId, true);
  }

  /**
   * Null or empty ids clear the slot. Retired and deferred ids are refused only when
   * canonicalizing. World abilities skip the availability and bindable checks. An id may sit on
   * different pages but only once per page; for page 1 slot 4 the scan covers indexes 9 to 17 and
   * skips 13 itself, so rebinding the same slot is allowed.
   */
  private Result bind(int page, int slot, String abilityId, boolean canonicalize) {
    if (page < 0 || page >= 3 || slot < 0 || slot >= 9) return Result.denied("INVALID_SLOT");
    if (abilityId == null || abilityId.isEmpty()) return clearBinding(page, slot);
    if (canonicalize && RevampModules.retired(abilityId))
      return Result.denied("RETIRED_ABILITY");
    if (canonicalize && revampRevision > 0) {
      abilityId = RevampModules.canonical(this, abilityId);
      if (RevampModules.deferred(abilityId)) return Result.denied("NOT_ACQUIRED");
    }
    Catalog.Ability a = Catalog.INSTANCE.ability(abilityId);
    boolean world = WorldAbilities.acquired(this, abilityId);
    if (!world) {
      if (a == null || !availableAbilityIds().contains(abilityId))
        return Result.denied("NOT_ACQUIRED");
    }
    // Only during a non-canonicalizing replay of an older revision may certain passives be bound
    // even when PowerDefinitions does not mark them bindable.
    boolean legacyPassive =
        !canonicalize
            && revampRevision < 32
            && (PracticalPassives.contains(abilityId)
                || LegacyPracticalPassives.contains(abilityId));
    if (!world && !legacyPassive && !PowerDefinitions.bindable(abilityId))
      return Result.denied("NOT_BINDABLE");
    for (int i = page * 9; i < page * 9 + 9; i++)
      if (i != page * 9 + slot && bindings.get(i).equals(abilityId))
        return Result.denied("DUPLICATE_PAGE_BINDING");
    bindings.set(page * 9 + slot, abilityId);
    return Result.ok();
  }

  public Result clearBinding(int page, int slot) {
    // Uses the same page and slot bounds as bind.
    if (page < 0 || page >= 3 || slot < 0 || slot >= 9) return Result.denied("INVALID_SLOT");
    bindings.set(page * 9 + slot, "");
    return Result.ok();
  }

  /**
   * Reads the family cooldown of the canonical id, then takes the latest expiry among every
   * pre-revamp alias that maps to it, so a cooldown saved under an old id still blocks.
   * revamp_sol_santidade also inherits the cooldown of revamp_sol_julgamento and that id's
   * aliases. An expiry of 1200 at tick 1000 leaves 200; at tick 1300 it leaves 0, as do unknown
   * ids and negative ticks.
   */
  public long cooldownRemaining(String abilityId, long currentTick) {
    if (revampRevision > 0) {
      abilityId = RevampModules.canonical(this, abilityId);
    }
    Catalog.Ability a = Catalog.INSTANCE.ability(abilityId);
    if (a == null || currentTick < 0) return 0;
    long until = cooldowns.getOrDefault(a.familyId(), 0L);
    if (a.id().equals("revamp_sol_santidade")) {
      until = Math.max(until, cooldowns.getOrDefault("revamp_sol_julgamento", 0L));
      for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
        if (alias.getValue().equals("revamp_sol_julgamento")) {
          Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey());
          if (old != null) until = Math.max(until, cooldowns.getOrDefault(old.familyId(), 0L));
        }
      }
    }
    for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
      if (alias.getValue().equals(a.id())) {
        Catalog.Ability previous = Catalog.INSTANCE.ability(alias.getKey());
        if (previous != null) until = Math.max(until, cooldowns.getOrDefault(previous.familyId(), 0L));
      }
    }
    return Math.max(0, until - currentTick);
  }

  /**
   * Keeps the later of the stored and given expiry, so a call can never shorten a cooldown;
   * unknown or unavailable ids and negative ticks throw.
   */
  public void extendCooldown(String id, long until) {
    Catalog.Ability a = Catalog.INSTANCE.ability(id);
    if (a == null || !availableAbilityIds().contains(id) || until < 0)
      throw new IllegalArgumentException("Cooldown owner");
    cooldowns.merge(a.familyId(), until, Math::max);
  }

  /**
   * True when the current sequence has a DemigodProgression entry and the id is one of the
   * sequence's catalog abilities that the entry's own list does not include.
   */
  private boolean supersededS4Binding(String id) {
    var entry = DemigodProgression.get(sequenceId);
    return entry != null
        && currentSequence().abilityIds().contains(id)
        && !entry.abilityIds().contains(id);
  }

  /** Idempotente: leva vínculos e recargas para a revisão atual. */
  public void migrateRevamp() {
    // Returns at once when already current, so repeated calls change nothing; the revision is set
    // before the pass below runs.
    if (revampRevision >= REVAMP_REVISION) return;
    revampRevision = REVAMP_REVISION;
    java.util.HashSet<String> occupied = new java.util.HashSet<>();
    for (int i = 0; i < bindings.size(); i++) {
      String old = bindings.get(i);
      // The occupied set is reset at every ninth index, so duplicates are judged per page: the
      // first copy on a page keeps its slot and later copies are cleared.
      if (i % 9 == 0) occupied.clear();
      if (!old.isEmpty()) {
        if (supersededS4Binding(old)) bindings.set(i, "");
        else if (RevampModules.retired(old)) bindings.set(i, "");
        else {
          String current = RevampModules.canonical(this, old);
          if (RevampModules.deferred(current)
              || (!WorldAbilities.acquired(this, current)
                  && !PowerDefinitions.bindable(current))) {
            bindings.set(i, "");
          } else {
            bindings.set(i, occupied.add(current) ? current : "");
          }
        }
      }
    }
    // For each alias whose new ability is acquired, the old family's expiry is copied under the
    // new ability id as the key, keeping the later value; fromJson accepts module ids as cooldown
    // keys for this reason.
    for (var alias : RevampModules.aliasesView().entrySet()) {
      if (RevampModules.acquired(this, alias.getValue())) {
        Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey());
        if (old != null && cooldowns.containsKey(old.familyId()))
          cooldowns.merge(alias.getValue(), cooldowns.get(old.familyId()), Math::max);
      }
    }
  }

  public Result tryActivate(
      String abilityId, long currentTick, Set<String> implemented) {
    // NaN means no override, so the configured effective cost is used.
    return tryActivate(abilityId, currentTick, implemented, Double.NaN);
  }

  /**
   * Checks run in order: availability, bindable, implemented, configured cost and cooldown, tick
   * range, remaining cooldown, then spirituality. The tick test makes sure currentTick + cooldown
   * cannot overflow a long. On success a cost of 10 with 25 spirituality leaves 15, and a cooldown
   * of 100 at tick 500 stores 600 for the family, overwriting any earlier value.
   */
  public Result tryActivate(
      String abilityId,
      long currentTick,
      Set<String> implemented,
      double costOverride) {
    Catalog.Ability a = Catalog.INSTANCE.ability(abilityId);
    if (a == null || !availableAbilityIds().contains(abilityId)) return Result.denied("NOT_ACQUIRED");
    if (!PowerDefinitions.bindable(abilityId)) return Result.denied("NOT_BINDABLE");
    if (implemented == null || !implemented.contains(abilityId))
      return Result.denied("NOT_IMPLEMENTED");
    double cost = Double.isNaN(costOverride) ? PowerDefinitions.effectiveCost(abilityId) : costOverride;
    long cooldown = PowerDefinitions.effectiveCooldown(abilityId);
    if (cost < 0
        || (!Double.isNaN(costOverride) && (!Double.isFinite(costOverride) || costOverride < 0))
        || cooldown < 0 || !Double.isFinite(cost))
      return Result.denied("UNCONFIGURED_COST");
    if (currentTick < 0 || currentTick > Long.MAX_VALUE - cooldown)
      return Result.denied("INVALID_TICK");
    if (cooldownRemaining(abilityId, currentTick) > 0) return Result.denied("COOLDOWN");
    if (spirituality < cost) return Result.denied("INSUFFICIENT_SPIRITUALITY");
    spirituality -= cost;
    cooldowns.put(a.familyId(), currentTick + cooldown);
    return Result.ok();
  }

  /**
   * Caps the pool at the maximum minus reserves, never below 0. Maximum 100, 30 reserved,
   * spirituality 60 plus 20 gives min(70, 80) = 70. Because the cap applies on every call, even an
   * amount of 0 lowers a pool that sits above it; with no sequence nothing changes.
   */
  public void regenerate(double amount) {
    if (!Double.isFinite(amount) || amount < 0) {
      throw new IllegalArgumentException("Invalid spirituality regeneration");
    }
    if (currentSequence() != null) {
      spirituality =
          Math.min(
              Math.max(0, maxSpirituality() - pactReserved()), spirituality + amount);
    }
  }

  /**
   * A single spend is limited to 200, and nothing is spent without a sequence.
   */
  public Result spendSpirituality(double amount) {
    if (currentSequence() == null
        || !Double.isFinite(amount)
        || amount < 0
        || amount > 200) {
      return Result.denied("INVALID_COST");
    }
    if (spirituality < amount) return Result.denied("INSUFFICIENT_SPIRITUALITY");
    spirituality -= amount;
    return Result.ok();
  }

  /**
   * Receipt sets are copied to lists to fit the Save shape, and the version field is always the
   * current schema version.
   */
  public String toJson() {
    Map<String, List<String>> storedProofs = new LinkedHashMap<>();
    proofs.forEach((k, v) -> storedProofs.put(k, List.copyOf(v)));
    return GSON.toJson(
        new Save(
            SCHEMA_VERSION,
            sequenceId,
            epoch,
            history,
            spirituality,
            bindings,
            page,
            storedProofs,
            cooldowns,
            knownBooks,
            foolActing.snapshot(),
            clownActing.snapshot(),
            magicianActing.snapshot(),
            nativeActingOwner,
            nativeActingEpoch,
            legacyUntypedProofs,
            administrativeActing,
            revampRevision,
            livedDigestion.snapshot(),
            pactReserves));
  }

  /**
   * Blank input gives a new state. Otherwise each part is validated before it is applied, and
   * every failure surfaces as IllegalArgumentException, including malformed UUID strings. Input
   * that is not a JSON object is wrapped as malformed.
   */
  public static CharacterState fromJson(String json) {
    if (json == null || json.isBlank()) return newState();
    if (json.length() > MAX_JSON_LENGTH)
      throw new IllegalArgumentException("Character state exceeds bound");
    JsonObject object;
    try {
      object = JsonParser.parseString(json).getAsJsonObject();
    } catch (JsonParseException | IllegalStateException e) {
      throw new IllegalArgumentException("Malformed character state", e);
    }
    if (!object.has("version")) throw new IllegalArgumentException("Character state has no version");
    // The version must be a JSON number whose text is exactly one of the supported values from 1
    // to 8.
    require(
        object.get("version").isJsonPrimitive()
            && object.getAsJsonPrimitive("version").isNumber()
            && Set.of("1", "2", "3", "4", "5", "6", "7", "8")
                .contains(object.get("version").getAsString()),
        "Unsupported character schema");
    int version = object.get("version").getAsInt();
    if (version < 1 || version > SCHEMA_VERSION)
      throw new IllegalArgumentException("Unsupported character state version " + version);
    Save save;
    try {
      save = GSON.fromJson(object, Save.class);
    } catch (JsonParseException | IllegalStateException e) {
      throw new IllegalArgumentException("Malformed character state", e);
    }
    CharacterState state = newState();
    // The administrative floor must already lie within 0..100.
    require(
        save.administrativeActing() >= 0 && save.administrativeActing() <= 100,
        "Invalid administrator acting adjustment");
    state.administrativeActing = save.administrativeActing();
    // Lived digestion is required from version 7 on; older saves restore it from null.
    require(
        version < 7 || save.livedDigestion() != null,
        "Missing lived digestion");
    state.livedDigestion = LivedDigestion.restore(version < 7 ? null : save.livedDigestion());
    // A character with no sequence must carry an all-zero lived-digestion snapshot.
    require(
        save.sequenceId() != null
            && (!save.sequenceId().isEmpty()
                || state
                    .livedDigestion
                    .snapshot()
                    .equals(new LivedDigestion.Snapshot(0, 0, false))),
        "Uninitiated lived digestion");
    // The saved revision must be in range, but saves older than version 6 load as revision 0
    // whatever they hold, so migrateRevamp later converts them.
    require(
        save.revampRevision() >= 0 && save.revampRevision() <= REVAMP_REVISION,
        "Unsupported revamp revision");
    state.revampRevision = version < 6 ? 0 : save.revampRevision();
    // Pact reserves are required from version 8 on. Each key must already be a canonical UUID
    // string and each amount finite, positive and at most 100, which matches reservePact never
    // storing zero.
    require(version < 8 || save.pactReserves() != null, "Missing pact deposits");
    if (save.pactReserves() != null) {
      require(save.pactReserves().size() <= 6, "Too many pact deposits");
      for (var e : save.pactReserves().entrySet()) {
        require(
            e.getKey() != null
                && UUID.fromString(e.getKey()).toString().equals(e.getKey())
                && e.getValue() != null
                && Double.isFinite(e.getValue())
                && e.getValue() > 0
                && e.getValue() <= 100,
            "Invalid pact deposit");
        state.pactReserves.put(e.getKey(), e.getValue());
      }
    }
    // These bounds cap the size of each collection before any entry is examined.
    require(save.history() != null && save.history().size() <= 9, "Invalid acquisition history");
    require(save.bindings() != null && save.bindings().size() == BINDING_COUNT, "Invalid bindings length");
    require(save.proofs() != null && save.proofs().size() <= 4, "Invalid proof map");
    require(save.cooldowns() != null && save.cooldowns().size() <= 28 * 48, "Invalid cooldown map");
    require(save.knownBooks() != null && save.knownBooks().size() <= 22 * 9, "Invalid book map");
    // History must start at level 9, drop one level per entry and stay on one pathway; [x_9, x_8]
    // passes while [x_9, x_7] fails on the second entry.
    String path = null;
    int nextLevel = 9;
    for (String id : save.history()) {
      Catalog.Sequence s = Catalog.INSTANCE.sequence(id);
      require(s != null && s.level() == nextLevel, "Invalid history step");
      if (path == null) path = s.pathwayId();
      require(
          path.equals(s.pathwayId()),
          "Unsupported history path switch");
      nextLevel--;
    }
    // The current sequence must be the last history entry, or empty when there is none.
    require(
        save.sequenceId() != null
            && save.sequenceId().equals(save.history().isEmpty() ? "" : save.history().getLast()),
        "Current sequence/history mismatch");
    // Each ingest adds one history entry and one epoch, so the two must match.
    require(save.epoch() == save.history().size(), "Invalid acquisition epoch");
    require(
        Double.isFinite(save.spirituality())
            && save.spirituality() >= 0
            && save.spirituality()
                <= SequenceVitals.spirituality(Catalog.INSTANCE.sequence(save.sequenceId())),
        "Invalid spirituality");
    // A character with no history must not hold spirituality, proofs, cooldowns or pact reserves.
    if (save.history().isEmpty())
      require(
          save.spirituality() == 0
              && save.proofs().isEmpty()
              && save.cooldowns().isEmpty()
              && state.pactReserves.isEmpty(),
          "Uninitiated state has acquired resources");
    // These fields are set before the capacity check and the binding replay, since both read the
    // current sequence and its maximum.
    state.sequenceId = save.sequenceId();
    state.history.addAll(save.history());
    state.epoch = save.epoch();
    state.spirituality = save.spirituality();
    require(
        state.pactReserved() <= state.maxSpirituality() + 1.0e-6
            && state.spirituality + state.pactReserved() <= state.maxSpirituality() + 1.0e-6,
        "Pact deposits exceed acquired capacity");
    // Reuses setPage so the 0..2 page rule lives in one place.
    require(state.setPage(save.page()).allowed(), "Invalid page");
    // Each non-empty binding is replayed through bind, so it must be available and bindable under
    // the loaded state. From revision 32 on, superseded level-4, retired and deferred entries are
    // cleared first, and a spirit-world ability already bound earlier on the same page is dropped;
    // at index 13 the sublist covers indexes 9 to 12.
    for (int i = 0; i < BINDING_COUNT; i++) {
      String binding = save.bindings().get(i);
      require(binding != null, "Invalid persisted binding");
      if (state.revampRevision >= 32 && state.supersededS4Binding(binding)) binding = "";
      if (!binding.isEmpty()) {
        if (state.revampRevision >= 32
            && (RevampModules.retired(binding)
                || RevampModules.deferred(RevampModules.canonical(state, binding)))) {
          binding = "";
        }
        String merged = WorldAbilities.canonicalSpirit(state, binding);
        if (state.revampRevision >= 32
            && WorldAbilities.get(merged) != null
            && WorldAbilities.get(merged).action().equals("spirit_world")
            && state.bindings.subList(i / 9 * 9, i).contains(merged)) {
          binding = "";
        }
        require(
            state.bind(i / 9, i % 9, binding, state.revampRevision >= 32).allowed(),
            "Invalid persisted binding");
      }
    }
    // Objectives come from the catalog acting list for versions below 5 and from actingObjectives
    // after that. Receipts must be unique UUID strings no more numerous than the target.
    // Pre-version-5 receipts for expansion-supported sequences are moved into legacyUntypedProofs
    // instead of counting as proofs.
    for (var e : save.proofs().entrySet()) {
      Catalog.Objective objective =
          state.currentSequence() == null
              ? null
              : (version < 5
                      ? state.currentSequence().acting()
                      : state.actingObjectives())
                  .stream()
                  .filter(o -> o.id().equals(e.getKey()))
                  .findFirst()
                  .orElse(null);
      require(
          objective != null && e.getValue() != null && e.getValue().size() <= objective.target(),
          "Invalid proof collection");
      LinkedHashSet<String> receipts = new LinkedHashSet<>();
      for (String id : e.getValue()) {
        UUID.fromString(id);
        require(receipts.add(id), "Duplicate persisted proof");
      }
      if (version < 5 && ExpansionProgression.supported(state.sequenceId)) {
        state.legacyUntypedProofs.put(e.getKey(), List.copyOf(receipts));
      } else {
        state.proofs.put(e.getKey(), receipts);
      }
    }
    // Collects the keys a saved cooldown may use: family ids of acquired abilities,
    // revamp_sol_julgamento when santidade is acquired, and module ability ids, which
    // migrateRevamp uses as keys.
    java.util.Set<String> families = new java.util.HashSet<>();
    for (String id : state.acquiredAbilityIds())
      families.add(Catalog.INSTANCE.ability(id).familyId());
    if (RevampModules.acquired(state, "revamp_sol_santidade"))
      families.add("revamp_sol_julgamento");
    if (state.revampRevision > 0) families.addAll(RevampModules.available(state));
    families.addAll(DemigodAbilities.available(state));
    families.addAll(ManipulatorAbilities.available(state));
    families.addAll(BlackKnightAbilities.available(state));
    families.addAll(CataclysmAbilities.available(state));
    families.addAll(ProphetAbilities.available(state));
    families.addAll(NightwatcherAbilities.available(state));
    families.addAll(UndyingAbilities.available(state));
    families.addAll(SecretsAbilities.available(state));
    families.addAll(BizarroAbilities.available(state));
    families.addAll(ParasiteAbilities.available(state));
    families.addAll(IronBloodedAbilities.available(state));
    // Every saved cooldown key must be one of those collected above and its expiry must be
    // non-negative.
    for (var e : save.cooldowns().entrySet()) {
      require(families.contains(e.getKey()) && e.getValue() != null && e.getValue() >= 0, "Invalid cooldown");
      state.cooldowns.put(e.getKey(), e.getValue());
    }
    // Books are replayed through discoverBook, so each must still map to a recipe.
    for (String id : save.knownBooks())
      require(state.discoverBook(id).allowed(), "Invalid discovered book");
    // Ledger data is read only from the version that introduced it, and a non-empty ledger is
    // allowed only while its own sequence is held; for fool_9 each objective except
    // acting_fool_9_2 must stay within its target once old and new receipts are combined.
    if (version >= 2) {
      state.foolActing = FoolActingLedger.restore(save.foolActing());
      require(state.sequenceId.equals("fool_9") || state.foolActing.empty(), "Fool acting receipts outside their acquisition");
      if (state.sequenceId.equals("fool_9")) {
        for (var entry : state.actingDetails().entrySet()) {
          require(entry.getKey().equals("acting_fool_9_2")
              || entry.getValue().count() <= entry.getValue().target(),
              "Mixed legacy/current receipts exceed objective bound");
        }
      }
    }
    if (version >= 3) {
      state.clownActing = ClownLedger.restore(save.clownActing());
      require(state.sequenceId.equals("fool_8") || state.clownActing.empty(), "Clown receipts outside acquisition");
    }
    if (version >= 4) {
      state.magicianActing = MagicianLedger.restore(save.magicianActing());
      require(
          state.sequenceId.equals("fool_7") || state.magicianActing.empty(),
          "Magician receipts outside acquisition");
    }
    // These fields are checked on the raw JSON so they must be present with the right type; the
    // epoch text must be a plain non-negative integer with no sign, fraction or leading zero.
    if (version >= 5) {
      require(
          object.has("nativeActingEpoch")
              && object.get("nativeActingEpoch").isJsonPrimitive()
              && object.getAsJsonPrimitive("nativeActingEpoch").isNumber()
              && object.get("nativeActingEpoch").getAsString().matches("0|[1-9][0-9]*"),
          "Invalid native acquisition epoch");
      require(
          object.has("nativeActingOwner")
              && object.get("nativeActingOwner").isJsonPrimitive()
              && object.getAsJsonPrimitive("nativeActingOwner").isString(),
          "Invalid native acting owner");
      require(save.nativeActingOwner() != null, "Missing native acting owner");
      state.nativeActingOwner = save.nativeActingOwner();
      state.nativeActingEpoch = save.nativeActingEpoch();
      // A set owner must be a UUID claimed at the current epoch on a supported sequence; an empty
      // owner requires epoch 0 and no proofs on a supported sequence.
      if (!state.nativeActingOwner.isEmpty()) {
        UUID.fromString(state.nativeActingOwner);
        require(ExpansionProgression.supported(state.sequenceId)
            && state.nativeActingEpoch == state.epoch, "Native receipts outside acquisition");
      } else {
        require(state.nativeActingEpoch == 0
            && (!ExpansionProgression.supported(state.sequenceId) || state.proofs.isEmpty()),
            "Uninitialized native receipts");
      }
      // Archived receipts must name objectives from the catalog acting list of a supported
      // sequence and respect that objective's target, with each receipt a unique UUID string.
      require(save.legacyUntypedProofs() != null && save.legacyUntypedProofs().size() <= 4,
          "Invalid archived legacy receipts");
      for (var entry : save.legacyUntypedProofs().entrySet()) {
        Catalog.Objective old = state.currentSequence() == null
            ? null
            : state.currentSequence().acting().stream()
                .filter(o -> o.id().equals(entry.getKey()))
                .findFirst()
                .orElse(null);
        require(ExpansionProgression.supported(state.sequenceId)
            && old != null
            && entry.getValue() != null
            && entry.getValue().size() <= old.target(), "Invalid legacy objective");
        HashSet<String> seen = new HashSet<>();
        for (String receipt : entry.getValue()) {
          UUID.fromString(receipt);
          require(seen.add(receipt), "Duplicate archived receipt");
        }
        state.legacyUntypedProofs.put(entry.getKey(), List.copyOf(entry.getValue()));
      }
    }
    return state;
  }

  /**
   * Every validation failure in fromJson goes through here, so callers can handle one exception
   * type.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }
}
