/*
 * Keeps two kinds of mind data: short-lived emotion episodes on living entities in a weak
 * in-memory map, and a per-player notebook of observed entities saved as JSON in the player's
 * persistent data. put checks the kind and clamps intensity; get returns an episode only before it
 * expires. note loads the book, replaces any earlier entry for the same actor, drops the oldest
 * entry when there are 16, and re-validates the JSON with read before saving. load turns stored
 * data that cannot be read into a book flagged invalid, which note refuses to overwrite.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class MindFacts {
    public record Episode(UUID id, String kind, int intensity, UUID source, int rank, long until) {}
    public record Entry(UUID actor, String label, String kind, int intensity, long at, String dimension) {}
    /**
     * Weak keys let entries disappear once an entity is no longer referenced; get does not remove
     * expired episodes.
     */
    private static final Map<LivingEntity, Episode> EPISODES = new WeakHashMap<>();
    private static final Set<String> KINDS = Set.of("anger", "pain", "fear", "calm", "suggestion", "torpor");
    /**
     * until is exclusive: with until 100 and now 100, this returns null.
     */
    public static Episode get(LivingEntity actor, long now) { Episode e = EPISODES.get(actor); return e != null && e.until > now ? e : null; }
    public static void put(LivingEntity actor, String kind, int intensity, LivingEntity source, int rank, long now, int duration) {
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("emotion");
        // An intensity of 5 is stored as 3 and 0 as 1; a null source records the actor as its own
        // source; each call replaces the old episode with a new id.
        EPISODES.put(actor, new Episode(UUID.randomUUID(), kind, Math.clamp(intensity, 1, 3), source == null ? actor.getUUID() : source.getUUID(), rank, now + duration));
    }
    /**
     * Removes any episode, expired or not.
     */
    public static void calm(LivingEntity actor, long now) { EPISODES.remove(actor); }

    /**
     * valid is transient, so it is never written to JSON and defaults to true.
     */
    public static final class Book { public int version = 1; public List<Entry> entries = new ArrayList<>(); public transient boolean valid = true; }
    public static Book read(String raw) {
        // The length limit is checked before parsing.
        if (raw.length() > 18_000) throw new IllegalArgumentException("mind_notes_bound");
        Book b = new Gson().fromJson(raw, Book.class);
        if (b == null || b.version != 1 || b.entries == null || b.entries.size() > 16) throw new IllegalArgumentException("mind_notes");
        // Notes also accept unknown and obscured kinds, allow intensity 0 to 3, and require a
        // namespaced dimension id.
        for (Entry e : b.entries) if (e == null || e.actor == null || e.label == null || e.label.length() > 100 || (!KINDS.contains(e.kind) && !Set.of("unknown", "obscured").contains(e.kind)) || e.intensity < 0 || e.intensity > 3 || e.at < 0 || e.dimension == null || !e.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("mind_note");
        return b;
    }
    /**
     * A missing key gives an empty book; any parse or validation failure gives an empty book
     * flagged invalid.
     */
    public static Book load(ServerPlayer p) { String raw = p.getPersistentData().getStringOr("lotm_mind_notes_v1", ""); try { return raw.isEmpty() ? new Book() : read(raw); } catch (RuntimeException bad) { Book b = new Book(); b.valid = false; return b; } }
    public static void note(ServerPlayer p, LivingEntity actor, String kind, int intensity) {
        // An invalid book is left alone, so stored notes that cannot be read are not overwritten.
        Book b = load(p); if (!b.valid) return;
        // Truncation keeps the label within read's 100-character limit.
        String label = actor.getDisplayName().getString(); if (label.length() > 100) label = label.substring(0, 100);
        // Re-noting an actor moves it to the end; with 16 other actors, the first entry is dropped
        // so the total stays 16.
        b.entries.removeIf(e -> e.actor.equals(actor.getUUID())); if (b.entries.size() == 16) b.entries.removeFirst();
        b.entries.add(new Entry(actor.getUUID(), label, kind, intensity, RevampSupport.now(p), ArcaneFieldNotes.dimension(p)));
        // validate the serialized book before storing it
        String raw = new Gson().toJson(b); read(raw); p.getPersistentData().putString("lotm_mind_notes_v1", raw);
    }
    private MindFacts() {}
}
