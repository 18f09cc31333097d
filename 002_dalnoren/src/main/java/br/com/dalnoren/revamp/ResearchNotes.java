/*
 * Keeps a per-player list of research entries, each pairing a catalog recipe id with an item id as
 * the sample, stored as one JSON string in the player's persistent data. remember keeps at most
 * one entry per recipe/sample pair and the 24 newest entries. write and read both cap the text at
 * 12,000 characters. read also rejects unknown recipes, samples that are not registered item ids,
 * negative timestamps and repeated pairs. load and save round-trip through read and write.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Bounded, typed research-archive save data. */
public final class ResearchNotes {
    private static final String TAG = "lotm_research_archive";
    private static final Gson JSON = new Gson();

    public record Entry(String recipe, String sample, boolean matched, long at) {
    }

    public final List<Entry> entries = new ArrayList<>();

    public void remember(Entry note) {
        // Removing the old copy first puts a re-remembered pair at the end, so it counts as newest
        // when trimming.
        entries.removeIf(e -> e.recipe.equals(note.recipe) && e.sample.equals(note.sample));
        entries.add(note);
        // Example: 24 entries plus one new pair gives 25, and one removeFirst drops the oldest.
        while (entries.size() > 24) {
            entries.removeFirst();
        }
    }

    public String write() {
        String raw = JSON.toJson(this);
        // Because this throws before returning, save never reaches putString, and the stored value
        // stays unchanged.
        if (raw.length() > 12_000) {
            throw new IllegalStateException("research bounds");
        }
        return raw;
    }

    public static ResearchNotes read(String raw) {
        // A missing tag arrives from load as the empty default, which yields an empty archive.
        if (raw.isBlank()) {
            return new ResearchNotes();
        }
        if (raw.length() > 12_000) {
            throw new IllegalArgumentException("research bounds");
        }

        ResearchNotes notes = JSON.fromJson(raw, ResearchNotes.class);
        if (notes == null || notes.entries == null || notes.entries.size() > 24) {
            throw new IllegalArgumentException("research archive");
        }

        HashSet<String> unique = new HashSet<>();
        for (Entry note : notes.entries) {
            if (note == null
                    || Catalog.INSTANCE.recipe(note.recipe) == null
                    || note.sample == null
                    || !note.sample.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || note.sample.length() > 160
                    || !BuiltInRegistries.ITEM.containsKey(Identifier.parse(note.sample))
                    || note.at < 0L
                    || !unique.add(note.recipe + ':' + note.sample)) {
                throw new IllegalArgumentException("research entry");
            }
        }
        return notes;
    }

    public static ResearchNotes load(ServerPlayer player) {
        return read(player.getPersistentData().getStringOr(TAG, ""));
    }

    public void save(ServerPlayer player) {
        player.getPersistentData().putString(TAG, write());
    }
}
