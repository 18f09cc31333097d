/*
 * Keeps a bounded log of evidence facts, tested and presented strings and one result, stored as
 * Gson JSON in a player's persistent data under lotm_field_evidence. load, add and save each prune
 * first. Pruning drops facts older than 1200 units of RevampSupport.now or later than now, and
 * cuts each list to its newest 48 entries. read rejects anything outside fixed size and range
 * limits with an IllegalArgumentException, which load lets propagate.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class FieldEvidence {
    public record Fact(UUID id, String kind, UUID actor, String label, String material,
                       String dimension, int x, int y, int z, long at, float amount) {
    }

    public List<Fact> facts = new ArrayList<>();
    public List<String> tested = new ArrayList<>();
    public List<String> presented = new ArrayList<>();
    public String result = ""; public long resultAt;

    private static final Gson JSON = new Gson();
    public static FieldEvidence load(ServerPlayer player) {
        String raw = player.getPersistentData().getStringOr("lotm_field_evidence", "");
        FieldEvidence book = raw.isEmpty() ? new FieldEvidence() : read(raw);
        book.prune(RevampSupport.now(player));
        return book;
    }

    public void prune(long now) {
        // Age is now minus at. With now 5000, a fact at 3800 (age 1200) stays, while one at 3700
        // (age 1300) or at 5001 (in the future) is removed.
        facts.removeIf(f -> f.at > now || now - f.at > 1200L);
        // Keeps the tail, which holds the newest entries, copied out of the subList view into a
        // new list.
        if (facts.size() > 48) facts = new ArrayList<>(facts.subList(facts.size() - 48, facts.size()));
        if (tested.size() > 48) tested = new ArrayList<>(tested.subList(tested.size() - 48, tested.size()));
        if (presented.size() > 48) presented = new ArrayList<>(presented.subList(presented.size() - 48, presented.size()));
    }

    public void add(Fact fact, long now) {
        prune(now);
        // Pruning leaves at most 48 facts, so dropping the oldest keeps the list at 48 after the
        // append.
        if (facts.size() >= 48) facts.removeFirst();
        facts.add(fact);
    }

    public void save(ServerPlayer player) {
        prune(RevampSupport.now(player));
        player.getPersistentData().putString("lotm_field_evidence", write());
    }

    public String write() { return JSON.toJson(this); }

    public static FieldEvidence read(String raw) {
        if (raw == null || raw.length() > 32_000) throw new IllegalArgumentException("evidence_bounds");
        FieldEvidence book = JSON.fromJson(raw, FieldEvidence.class);
        if (book == null || book.facts == null || book.facts.size() > 48
                || book.tested == null || book.tested.size() > 48
                || book.presented == null || book.presented.size() > 48
                || book.result == null || book.result.length() > 1200 || book.resultAt < 0L)
            throw new IllegalArgumentException("evidence_archive");
        Set<UUID> seen = new HashSet<>();
        for (Fact fact : book.facts) {
            // Each fact needs a unique non-null id, one of the five listed kinds, bounded strings,
            // x and z within ±30,000,000, y within ±4,096, a non-negative time, and a finite
            // amount from 0 to 100,000. The long casts keep Math.abs clear of int overflow.
            if (fact == null || fact.id == null || !seen.add(fact.id)
                    || fact.actor == null || !Set.of("step", "strike", "impact", "mechanism", "break").contains(fact.kind)
                    || fact.label == null || fact.label.length() > 100
                    || fact.material == null || fact.material.length() > 160
                    || fact.dimension == null || fact.dimension.length() > 160
                    || Math.abs((long) fact.x) > 30_000_000L || Math.abs((long) fact.y) > 4_096L
                    || Math.abs((long) fact.z) > 30_000_000L
                    || fact.at < 0L || !Float.isFinite(fact.amount) || fact.amount < 0f || fact.amount > 100_000f)
                throw new IllegalArgumentException("evidence_fact");
        }
        for (List<String> list : List.of(book.tested, book.presented))
            for (String item : list)
                if (item == null || item.length() > 180) throw new IllegalArgumentException("evidence_proof");
        return book;
    }
}
