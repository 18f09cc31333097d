/*
 * Keeps an insertion-ordered table of observations keyed by kind:id, limited to LIMIT rows and to
 * a 280000-character JSON form. record validates a sighting and adds it, or refreshes an existing
 * row when the sighting is a kill. drops merges item ids into a mob's row. write emits a versioned
 * JSON object. read rebuilds a table by replaying each stored note through record with the loading
 * flag set, then restores the stored last tick, kill count and drops, and checks the whole size
 * once at the end.
 */
package br.com.dalnoren.domain;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Bounded table of observed ingredients, mobs and structures. */
public final class ExplorationNotes {
    public static final int LIMIT = 768;
    public record Note(String kind, String id, String name, String dimension, int x, int y, int z,
                       long first, long last, int kills, double health, double damage, double armor,
                       List<String> drops) {
        /**
         * Stores an immutable copy of the drop list, and a null list becomes empty.
         */
        public Note { drops = drops == null ? List.of() : List.copyOf(drops); }
    }

    private static final Gson JSON = new Gson();
    private final LinkedHashMap<String, Note> rows = new LinkedHashMap<>();
    /**
     * Set only while read is running, so the per-call size rollback is skipped and a single check
     * runs on the finished table.
     */
    private boolean loading;

    public List<Note> entries() { return List.copyOf(rows.values()); }

    public boolean record(String kind, String id, String name, String dimension, int x, int y, int z,
                          long tick, boolean killed, double health, double damage, double armor) {
        // Bad input returns false instead of throwing: unknown kind, malformed or long id or name,
        // malformed dimension, negative tick, out-of-range coordinates, or non-finite stats.
        if (!Set.of("ingredient", "mob", "structure").contains(kind) || id == null || id.length() > 192
                || !id.matches("[a-z0-9_:./-]+") || name == null || name.length() > 200
                || dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || tick < 0 || Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L
                || y < -4096 || y > 4096 || !Double.isFinite(health) || !Double.isFinite(damage)
                || !Double.isFinite(armor)) return false;
        String key = kind + ":" + id;
        Note old = rows.get(key);
        // When the table is full, a new key is refused, but rows that already exist can still be
        // updated.
        if (old == null && rows.size() >= LIMIT) return false;
        // A repeat sighting of a known key that is not a kill changes nothing and reports false.
        if (old != null && !killed) return false;
        // Keeps the old first tick, sets last to this tick, and adds one kill when killed, capped
        // at 1000000; an old count of 3 plus a kill gives 4. It clamps the stats and carries the
        // old drops over.
        rows.put(key, new Note(kind, id, name, dimension, x, y, z, old == null ? tick : old.first(), tick,
                Math.min(1_000_000, (old == null ? 0 : old.kills()) + (killed ? 1 : 0)),
                Math.clamp(health, 0, 1_000_000), Math.clamp(damage, -1, 1_000_000),
                Math.clamp(armor, 0, 1_000_000), old == null ? List.of() : old.drops()));
        // If the table's JSON would pass 280000 characters, restores the previous row, or removes
        // the new one, and reports failure.
        if (!loading && write().length() > 280_000) {
            if (old == null) rows.remove(key); else rows.put(key, old);
            return false;
        }
        return true;
    }

    public String write() {
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.add("entries", JSON.toJsonTree(entries()));
        return out.toString();
    }

    public static ExplorationNotes read(String data) {
        ExplorationNotes result = new ExplorationNotes();
        result.loading = true;
        // Null or blank data gives an empty table instead of an error.
        if (data == null || data.isBlank()) { result.loading = false; return result; }
        if (data.length() > 300_000) throw new IllegalArgumentException("notes too large");
        JsonObject root = JsonParser.parseString(data).getAsJsonObject();
        if (root.get("version").getAsInt() != 1) throw new IllegalArgumentException("notes schema");
        for (JsonElement raw : root.getAsJsonArray("entries")) {
            if (result.rows.size() >= LIMIT) break;
            Note n = JSON.fromJson(raw, Note.class);
            // Replays with killed false and tick set to the stored first tick. A second note with
            // the same key therefore fails at the repeat-sighting rule and is skipped, so the
            // first one wins.
            if (!result.record(n.kind(), n.id(), n.name(), n.dimension(), n.x(), n.y(), n.z(), n.first(), false,
                    n.health(), n.damage(), n.armor())) continue;
            Note safe = result.rows.get(n.kind() + ":" + n.id());
            // Replaces the replayed row with the stored last tick (kept no earlier than first),
            // the kill count clamped to 0 through 1000000, and drops reduced to distinct
            // well-formed ids, at most 32.
            result.rows.put(n.kind() + ":" + n.id(), new Note(safe.kind(), safe.id(), safe.name(), safe.dimension(),
                    safe.x(), safe.y(), safe.z(), safe.first(), Math.max(safe.first(), n.last()),
                    Math.clamp(n.kills(), 0, 1_000_000), safe.health(), safe.damage(), safe.armor(),
                    n.drops().stream().filter(d -> d != null && d.length() <= 160
                            && d.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")).distinct().limit(32).toList()));
        }
        result.loading = false;
        // Runs the one size check that the loading flag deferred.
        if (result.write().length() > 280_000) throw new IllegalArgumentException("notes payload budget");
        return result;
    }

    /** Adds dropped item IDs to a mob's note; malformed IDs cannot enter the table. */
    public boolean drops(String id, List<String> items) {
        // Only mob rows can hold drops; any other id has no row under this key and returns false.
        String key = "mob:" + id;
        Note n = rows.get(key);
        if (n == null) return false;
        LinkedHashSet<String> values = new LinkedHashSet<>(n.drops());
        // Skips null, long or malformed ids. Once 32 distinct drops are stored, further items are
        // ignored.
        for (String item : items) {
            if (item == null || item.length() > 160 || !item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || values.size() >= 32) continue;
            values.add(item);
        }
        // If every item was a duplicate or invalid, reports false and leaves the row as it was.
        if (values.size() == n.drops().size()) return false;
        rows.put(key, new Note(n.kind(), n.id(), n.name(), n.dimension(), n.x(), n.y(), n.z(), n.first(),
                n.last(), n.kills(), n.health(), n.damage(), n.armor(), List.copyOf(values)));
        // Restores the previous row when the merged drops push the JSON past the size limit.
        if (write().length() > 280_000) { rows.put(key, n); return false; }
        return true;
    }

    /**
     * Instances come only from empty or read.
     */
    private ExplorationNotes() {}

    public static ExplorationNotes empty() { return new ExplorationNotes(); }
}
