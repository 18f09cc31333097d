/*
 * Keeps each server's infection bonds in a JSON file under the world folder, keyed by the infected
 * body's UUID, with one cached instance per server. Loading reads the whole file and checks every
 * receipt. Each change copies the current data through a JSON round trip, puts in one new receipt,
 * bumps the revision, checks the result again and only then commits it and swaps the in-memory
 * copy. The release and rest methods compare the caller's receipt with the stored one before they
 * overwrite it.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class InfectedArchive {
    private static final Gson JSON = new Gson();
    /**
     * A dead receipt whose readyAt is Long.MAX_VALUE is the tombstone that release writes for a
     * body that died.
     */
    public record Infection(UUID body, UUID owner, String label, String path, int sequence, String dimension,
                            String skill, boolean player, long created, long readyAt, boolean dead) {}
    private static final class Data { long revision; Map<UUID, Infection> bodies = new LinkedHashMap<>(); }
    /**
     * Keyed weakly by server, so an entry that is not removed through stopped can still be
     * collected once its server is unreachable.
     */
    private static final Map<MinecraftServer, InfectedArchive> STORES = new WeakHashMap<>();
    /**
     * encoded is the text last read or committed, and it is handed to commit with each replacement
     * text.
     */
    private final FinitePowerArchive file; private String encoded; private Data data;

    InfectedArchive(Path path) throws IOException {
        // Uses the same one-mebibyte bound that decode enforces.
        file = new FinitePowerArchive(path, 1_048_576);
        encoded = file.read();
        try { data = decode(encoded); } catch (RuntimeException ex) { throw new IOException("infection_archive_invalid", ex); }
    }
    public static InfectedArchive get(MinecraftServer server) throws IOException {
        InfectedArchive value = STORES.get(server);
        if (value == null) {
            value = new InfectedArchive(server.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/infections.json"));
            STORES.put(server, value);
        }
        return value;
    }
    /**
     * An empty file yields a new empty Data. Any other text must be at most 1,048,576 characters
     * with at most 2,048 entries, and each entry's key must equal its body.
     */
    static Data decode(String text) {
        if (text.isEmpty()) return new Data();
        if (text.length() > 1_048_576) throw new IllegalArgumentException("infection_bound");
        Data d = JSON.fromJson(text, Data.class);
        if (d == null || d.revision < 0 || d.bodies == null || d.bodies.size() > 2_048)
            throw new IllegalArgumentException("infection_header");
        // Counts only living receipts per owner. For example, three living and two dead receipts
        // for one owner pass, but a fourth living one throws infection_capacity.
        var counts = new HashMap<UUID, Integer>();
        for (var entry : d.bodies.entrySet()) {
            var v = entry.getValue();
            if (v == null || v.body == null || v.owner == null
                    || !v.body.equals(entry.getKey()) || v.label == null || v.label.length() > 80
                    || v.path == null || !v.path.matches("[a-z_]{1,40}") || v.sequence < 1 || v.sequence > 9
                    || v.dimension == null || !v.dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")
                    || !Set.of("revamp_fool_persona", "revamp_fool_fios").contains(v.skill)
                    || v.created < 0 || v.readyAt < 0)
                throw new IllegalArgumentException("infection_receipt");
            // Only living bonds count towards an owner's capacity.
            if (!v.dead && counts.merge(v.owner, 1, Integer::sum) > 3)
                throw new IllegalArgumentException("infection_capacity");
        }
        return d;
    }
    public Infection find(UUID body) { return data.bodies.get(body); }
    /**
     * Returns only living bonds, oldest first, with ties broken by the body UUID string so the
     * order stays stable.
     */
    public List<Infection> owned(UUID owner) {
        return data.bodies.values().stream().filter(v -> v.owner.equals(owner) && !v.dead)
                .sorted(Comparator.comparingLong(Infection::created)
                        .thenComparing(v -> v.body.toString())).toList();
    }
    /**
     * Returns null if the body already has a living bond or the owner is at capacity. Capacity is
     * clamped to 1..3, so 0 acts as 1 and 5 acts as 3. The label is cut to the 80 characters that
     * decode allows.
     */
    public Infection claim(UUID body, UUID owner, String label, String path, int rank,
                           String dimension, String skill, boolean player, long now, int capacity) throws IOException {
        var old = find(body);
        if ((old != null && !old.dead) || owned(owner).size() >= Math.clamp(capacity, 1, 3)) return null;
        // A non-player body with the death tombstone cannot be claimed again. A dead receipt with
        // a finite readyAt can be claimed, and readyAt is not compared with now.
        if (old != null && old.dead && old.readyAt == Long.MAX_VALUE && !player) return null;
        var next = new Infection(body, owner, label.substring(0, Math.min(80, label.length())), path,
                rank, dimension, skill, player, now, 0L, false);
        write(next); return next;
    }
    /**
     * The round trip gives a separate copy. A full store, a failed check or a failed commit
     * therefore leaves data and encoded unchanged.
     */
    private void write(Infection value) throws IOException {
        var next = decode(JSON.toJson(data));
        // Replacing an existing key is still allowed when 2,048 entries are stored. Only a new key
        // is refused.
        if (!next.bodies.containsKey(value.body) && next.bodies.size() >= 2_048)
            throw new IOException("infection_full");
        next.bodies.put(value.body, value); next.revision++;
        // Checks the final text again, so an invalid receipt or a fourth living bond throws
        // IllegalArgumentException before anything reaches the file.
        String text = JSON.toJson(next); decode(text);
        file.commit(encoded, text); encoded = text; data = next;
    }
    /**
     * Record equality guards against overwriting a newer receipt. The bond always becomes
     * inactive. dead=true stores the Long.MAX_VALUE tombstone, and otherwise the given readyAt is
     * kept.
     */
    public void release(Infection expected, boolean dead, long readyAt) throws IOException {
        if (!expected.equals(find(expected.body))) throw new IOException("infection_stale");
        write(new Infection(expected.body, expected.owner, expected.label, expected.path, expected.sequence,
                expected.dimension, expected.skill, expected.player, expected.created,
                dead ? Long.MAX_VALUE : readyAt, true));
    }
    /**
     * Keeps the bond living and only moves readyAt.
     */
    public void rest(Infection expected, long readyAt) throws IOException {
        if (!expected.equals(find(expected.body)) || expected.dead) throw new IOException("infection_stale");
        write(new Infection(expected.body, expected.owner, expected.label, expected.path, expected.sequence,
                expected.dimension, expected.skill, expected.player, expected.created, readyAt, false));
    }
    static void stopped(MinecraftServer server) { STORES.remove(server); }
}
