/*
 * Keeps a list of at most 64 solo or two-party pacts as one JSON document in an archive, and every
 * change follows the same path: copy the whole state, change the copy, validate it, then commit.
 * Readers receive deep copies, so editing a returned Pact changes nothing until it is passed back
 * to update. A commit raises the revision and hands both the old and the new encoding to the
 * archive before the in-memory state is swapped, so a failed validation or write leaves memory
 * unchanged. Once a pact is no longer live, each party may claim its refund once.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class PactLedger {
    private static final Gson JSON = new Gson();
    public enum Clause { GUARD, ESCORT, DELIVER, PEACE }
    public enum Status { OFFER, PREPARING, ACTIVE, COMPLETE, BREACHED, REPAIRED, RESCINDED }

    public static final class Pact {
        /**
         * guardSince defaults to -1, which is the only negative value validate accepts for it.
         */
        public UUID id; public UUID owner; public UUID partner; public UUID offender; public Clause clause; public Status status = Status.OFFER;
        public String dimension; public String item = ""; public double x, y, z; public double ownerReserve, partnerReserve;
        public long offered, deadline, starts, guardSince = -1, repairUntil, ownerEpoch, partnerEpoch;
        public boolean ownerPaid, partnerPaid, ownerVote, partnerVote;
        public List<UUID> people() { return partner == null ? List.of(owner) : List.of(owner, partner); }
        public boolean includes(UUID id) { return owner.equals(id) || Objects.equals(partner, id); }
        public boolean live() { return status == Status.OFFER || status == Status.PREPARING || status == Status.ACTIVE; }
        public double reserve(UUID id) { return owner.equals(id) ? ownerReserve : Objects.equals(partner, id) ? partnerReserve : 0; }
        /**
         * Returns nothing to outsiders or while the pact is live. For a reserve of 40, an offender
         * gets 20 if the pact is REPAIRED and 0 otherwise, while the other party gets the full 40.
         */
        public double refund(UUID id) { if (!includes(id) || live()) return 0; double n = reserve(id); return id.equals(offender) ? status == Status.REPAIRED ? n * .5 : 0 : n; }
        public boolean paid(UUID id) { return owner.equals(id) ? ownerPaid : partnerPaid; }
        /**
         * A pact with an offender is kept until it is repaired or repairUntil has passed. It is
         * also kept until every party's paid flag is set, so unclaimed refunds keep it on the
         * ledger.
         */
        public boolean disposable(long now) { return !live() && (offender == null || status == Status.REPAIRED || now > repairUntil) && people().stream().allMatch(this::paid); }
    }
    private static final class State { long revision; List<Pact> pacts = new ArrayList<>(); }

    private final FinitePowerArchive archive; private String encoded; private State state;
    /**
     * An empty read starts a fresh state, and any parse or validation failure is rethrown as an
     * IOException.
     */
    public PactLedger(Path path) throws IOException { archive = new FinitePowerArchive(path, 131072); encoded = archive.read(); try { state = encoded.isEmpty() ? new State() : JSON.fromJson(encoded, State.class); validate(state); } catch (RuntimeException e) { throw new IOException("pact_ledger_invalid", e); } }

    private static void require(boolean ok) { if (!ok) throw new IllegalArgumentException("Invalid pact authority"); }
    private static void validate(State s) {
        require(s != null && s.revision >= 0 && s.pacts != null && s.pacts.size() <= 64);
        HashSet<UUID> ids = new HashSet<>();
        for (Pact p : s.pacts) {
            // ids.add fails on a repeated id. The partner may be null but may not equal the owner.
            require(p != null && p.id != null && ids.add(p.id) && p.owner != null && !p.owner.equals(p.partner)
                    && p.clause != null && p.status != null && p.dimension != null && p.dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")
                    && p.item != null && p.item.length() < 120 && Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z)
                    && p.offered >= 0 && p.starts >= 0 && p.deadline >= 0 && p.guardSince >= -1 && p.repairUntil >= 0
                    && p.ownerEpoch >= 0 && p.partnerEpoch >= 0);
            require(Double.isFinite(p.ownerReserve) && p.ownerReserve >= 0 && p.ownerReserve <= 100 && Double.isFinite(p.partnerReserve)
                    && p.partnerReserve >= 0 && p.partnerReserve <= 100 && (p.offender == null || p.includes(p.offender)));
            // Only GUARD pacts may have no partner.
            require(p.partner != null || p.clause == Clause.GUARD);
            require(p.clause != Clause.DELIVER || p.item.matches("minecraft:[a-z0-9_]+"));
            // Offers must not hold any reserve yet.
            require(p.status != Status.OFFER || (p.ownerReserve == 0 && p.partnerReserve == 0));
            require(p.status != Status.BREACHED && p.status != Status.REPAIRED || p.offender != null);
        }
    }
    public List<Pact> all() { return state.pacts.stream().map(PactLedger::copy).toList(); }
    public Pact get(UUID id) { return state.pacts.stream().filter(p -> p.id.equals(id)).findFirst().map(PactLedger::copy).orElse(null); }
    /**
     * Makes a deep copy by round-tripping through Gson, so stored pacts are never shared with
     * callers.
     */
    private static Pact copy(Pact p) { return JSON.fromJson(JSON.toJson(p), Pact.class); }
    public static int duration(Clause clause) { return switch (clause) { case GUARD -> 20 * 60; case ESCORT, DELIVER -> 20 * 120; case PEACE -> 20 * 40; }; }
    /**
     * Takes ten percent of max spirituality, rounded to hundredths, and gives 0 without a
     * sequence. For example, 12.345 becomes round(123.45) = 123, which gives 1.23.
     */
    public static double guarantee(CharacterState state) { return state.currentSequence() == null ? 0 : Math.round(state.maxSpirituality() * 10.0) / 100D; }

    /**
     * PEACE and non-PEACE pacts are counted separately, so a player may hold one live PEACE pact
     * and two other live pacts at once.
     */
    public boolean capacity(UUID id, Clause clause) { long same = state.pacts.stream().filter(p -> p.live() && p.includes(id) && (p.clause == Clause.PEACE) == (clause == Clause.PEACE)).count(); return same < (clause == Clause.PEACE ? 1 : 2); }
    /**
     * Purging disposable pacts first lets finished, fully paid pacts free their slots before the
     * size and capacity checks.
     */
    public void add(Pact pact, long now) throws IOException { State next = copyState(); next.pacts.removeIf(p -> p.disposable(now)); require(next.pacts.size() < 64 && capacity(pact.owner, pact.clause) && (pact.partner == null || capacity(pact.partner, pact.clause))); next.pacts.add(copy(pact)); commit(next); }
    /**
     * The pact is replaced by id, and an unknown id throws.
     */
    public void update(Pact pact) throws IOException { State next = copyState(); int i = -1; for (int n = 0; n < next.pacts.size(); n++) if (next.pacts.get(n).id.equals(pact.id)) { i = n; break; } require(i >= 0); next.pacts.set(i, copy(pact)); commit(next); }
    private State copyState() { return JSON.fromJson(JSON.toJson(state), State.class); }
    private void commit(State next) throws IOException { next.revision = state.revision + 1; validate(next); String raw = JSON.toJson(next); archive.commit(encoded, raw); state = next; encoded = raw; }
    /**
     * Returns 0 instead of throwing when nothing is owed or the refund was already taken. The flag
     * is persisted before the amount is returned.
     */
    public double claim(UUID id, UUID player) throws IOException { Pact p = get(id); if (p == null || p.paid(player) || p.refund(player) <= 0) return 0; double amount = p.refund(player); if (p.owner.equals(player)) p.ownerPaid = true; else p.partnerPaid = true; update(p); return amount; }
    /**
     * Sets the paid flag without paying anything. It throws for a live pact or a non-party, and a
     * repeated call does nothing.
     */
    public void markPaid(UUID id, UUID player) throws IOException { Pact p = get(id); require(p != null && p.includes(player) && !p.live()); if (p.paid(player)) return; if (p.owner.equals(player)) p.ownerPaid = true; else p.partnerPaid = true; update(p); }
    /**
     * Sums the player's reserves across live pacts whose paid flag is not yet set for them.
     */
    public double reserved(UUID id) { return state.pacts.stream().filter(p -> p.includes(id) && !p.paid(id) && p.live()).mapToDouble(p -> p.reserve(id)).sum(); }
}
