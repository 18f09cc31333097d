/*
 * Keeps a player's remembered sightings of other entities' techniques, their relations and found
 * clues, serialized with Gson under one persistent-data key. load parses and validates the stored
 * text and, on any runtime failure, returns empty notes flagged invalid, which save then declines
 * to write, leaving the stored text as it was. record, relation and clue return early when invalid
 * and cap their lists at 32, 32 and 16 by evicting the oldest entry; write further trims oldest
 * entries until the JSON fits 48,000 characters and re-runs read's checks on the result.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-player notes of observed patterns, relations and clues, stored as bounded JSON
 * in the player's persistent data.
 */
public final class BehaviorNotes {
    private static final Gson JSON = new Gson();
    private static final String KEY = "lotm_behavior_notes_v1";
    public record Pattern(UUID actor, String dimension, String form, String technique, String label, int count, long at, long event, double range) {}
    public record Relation(UUID actor, UUID other, String label, String otherLabel, String relation, String dimension, long at) {}
    public record Clue(String signature, String dimension, int x, int y, int z, String kind, String counter, long at) {}
    public int version = 1;
    public List<Pattern> patterns = new ArrayList<>();
    public List<Relation> relations = new ArrayList<>();
    public List<Clue> clues = new ArrayList<>();
    /**
     * Transient, so it is never written to JSON; false marks notes built from unreadable stored
     * data.
     */
    public transient boolean valid = true;

    public static BehaviorNotes read(String raw) {
        // The length check comes before parsing so oversized text is rejected without building
        // objects.
        if (raw.length() > 48_000) throw new IllegalArgumentException("behavior_bounds");
        var notes = JSON.fromJson(raw, BehaviorNotes.class);
        if (notes == null || notes.version != 1 || notes.patterns == null || notes.patterns.size() > 32
            || notes.relations == null || notes.relations.size() > 32 || notes.clues == null || notes.clues.size() > 16)
            throw new IllegalArgumentException("behavior_notes");
        // Count must stay in 1..2 and range in 0..128, the bounds record clamps both to.
        for (var p : notes.patterns) if (p == null || p.actor == null || !id(p.dimension) || !text(p.form, 300)
            || !text(p.technique, 180) || !text(p.label, 160) || p.count < 1 || p.count > 2
            || p.at < 0 || p.event < 0 || !Double.isFinite(p.range) || p.range < 0 || p.range > 128)
            throw new IllegalArgumentException("behavior_pattern");
        for (var r : notes.relations) if (r == null || r.actor == null || r.other == null || !id(r.dimension)
            || !text(r.label, 160) || !text(r.otherLabel, 160) || !Set.of("attention", "trade").contains(r.relation)
            || r.at < 0) throw new IllegalArgumentException("behavior_relation");
        // Coordinates are widened to long before Math.abs, since Math.abs(Integer.MIN_VALUE) stays
        // negative and would pass the bound.
        for (var c : notes.clues) if (c == null || !text(c.signature, 300) || !id(c.dimension)
            || !Set.of("alarm", "boundary", "ward", "illusion", "technique").contains(c.kind)
            || !text(c.counter, 160) || c.at < 0 || Math.abs((long) c.x) > 30_000_000 || Math.abs((long) c.z) > 30_000_000
            || Math.abs((long) c.y) > 4096) throw new IllegalArgumentException("behavior_clue");
        return notes;
    }

    private static boolean text(String s, int max) { return s != null && !s.isEmpty() && s.length() <= max; }
    /**
     * Accepts lowercase namespace:path ids such as minecraft:overworld.
     */
    private static boolean id(String s) { return text(s, 160) && s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"); }

    public static BehaviorNotes load(ServerPlayer p) {
        try {
            String raw = p.getPersistentData().getStringOr(KEY, "");
            // A missing key gives valid empty notes; any parse or validation exception instead
            // yields invalid ones.
            return raw.isEmpty() ? new BehaviorNotes() : read(raw);
        } catch (RuntimeException bad) {
            var notes = new BehaviorNotes();
            notes.valid = false;
            return notes;
        }
    }

    /**
     * Eviction drops all patterns first, then relations, then clues; the final read throws if any
     * entry, for example a clue whose kind is outside read's set, breaks the rules.
     */
    public String write() {
        String raw = JSON.toJson(this);
        while (raw.length() > 48_000) {
            if (!patterns.isEmpty()) patterns.removeFirst();
            else if (!relations.isEmpty()) relations.removeFirst();
            else if (!clues.isEmpty()) clues.removeFirst();
            else throw new IllegalArgumentException("behavior_bounds");
            raw = JSON.toJson(this);
        }
        read(raw);
        return raw;
    }

    public void save(ServerPlayer p) { if (valid) p.getPersistentData().putString(KEY, write()); }
    public static String limited(String s, int max) { return s.substring(0, Math.min(s.length(), max)); }

    /**
     * Entity type id, main-hand item id and a display name cut to 100 characters, the whole cut to
     * 300 to fit read's form limit.
     */
    public static String form(LivingEntity e) {
        return limited(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + "/"
            + BuiltInRegistries.ITEM.getKey(e.getMainHandItem().getItem()) + "/"
            + limited(e.getDisplayName().getString(), 100), 300);
    }

    /** Records only distinct events; a pattern counts as known once it has been seen twice. */
    public boolean record(LivingEntity actor, String technique, long now, long event, double range) {
        if (!valid) return false;
        String dimension = actor.level().dimension().identifier().toString();
        String form = form(actor);
        // Entries for this actor under an older form or another dimension are discarded, so
        // switching held item or dimension restarts its notes.
        patterns.removeIf(stored -> stored.actor.equals(actor.getUUID()) && (!stored.form.equals(form) || !stored.dimension.equals(dimension)));
        for (int i = 0; i < patterns.size(); i++) {
            var p = patterns.get(i);
            if (!p.actor.equals(actor.getUUID()) || !p.technique.equals(technique)) continue;
            // The same event never counts twice, and a known pattern refreshes at most every 20
            // ticks: count 1 at tick 100, count 2 at 105, rejected at 110, refreshed with count
            // still 2 at 125.
            if (p.event == event || p.count >= 2 && now - p.at < 20) return false;
            // Keeps the label from the first sighting.
            patterns.set(i, new Pattern(p.actor, dimension, form, technique, p.label, Math.min(2, p.count + 1), now, event, Math.min(128, range)));
            return true;
        }
        if (patterns.size() == 32) patterns.removeFirst();
        patterns.add(new Pattern(actor.getUUID(), dimension, form, technique, limited(actor.getDisplayName().getString(), 160), 1, now, event, Math.min(128, range)));
        return true;
    }

    public Pattern known(LivingEntity actor, String technique) {
        // Matches the actor's current form and dimension; an empty technique matches any, and the
        // latest sighting wins.
        return patterns.stream().filter(p -> p.actor.equals(actor.getUUID()) && p.form.equals(form(actor))
            && p.dimension.equals(actor.level().dimension().identifier().toString()) && p.count >= 2
            && (technique.isEmpty() || p.technique.equals(technique))).max(Comparator.comparingLong(Pattern::at)).orElse(null);
    }

    public boolean relation(LivingEntity actor, LivingEntity other, String type, long now) {
        if (!valid) return false;
        var old = relations.stream().filter(r -> r.actor.equals(actor.getUUID()) && r.other.equals(other.getUUID())
            && r.relation.equals(type)).findFirst().orElse(null);
        // A 200-tick cooldown per actor, other and type; when old is null the remove below changes
        // nothing.
        if (old != null && now - old.at < 200) return false;
        relations.remove(old);
        if (relations.size() == 32) relations.removeFirst();
        // type must be attention or trade, or the next write fails validation and throws.
        relations.add(new Relation(actor.getUUID(), other.getUUID(), limited(actor.getDisplayName().getString(), 160),
            limited(other.getDisplayName().getString(), 160), type, actor.level().dimension().identifier().toString(), now));
        return true;
    }

    public void clue(Clue clue) {
        if (!valid) return;
        // A repeated signature replaces the earlier clue and moves it to the newest end.
        clues.removeIf(c -> c.signature.equals(clue.signature));
        if (clues.size() == 16) clues.removeFirst();
        clues.add(clue);
    }

    /**
     * Works even when invalid, in which case clues is empty and the answer is false.
     */
    public boolean deciphered(String signature) { return clues.stream().anyMatch(c -> c.signature.equals(signature)); }

    private BehaviorNotes() {}
}
