/*
 * Keeps one captured-guest archive per server, spread over 64 JSON shard files under the world
 * folder and chosen by the low six bits of the source UUID hash. Shards are loaded lazily, checked
 * strictly on decode and cached with the exact text read. Every change goes through write, which
 * rebuilds the shard from a copy, validates the new text and commits it against the old text
 * before replacing the cache. An owner may hold guests worth at most three slots, with released
 * guests not counted. claim, exhaust and release all check the stored record first and stop when
 * it does not fit.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class NightGuestArchive {
    private static final Gson JSON = new Gson();

    public enum Kind {
        /**
         * SENTINEL and MIST take one slot, BANSHEE and GUARDIAN two; an owner's unreleased guests
         * may sum to at most 3.
         */
        SENTINEL(1), MIST(1), BANSHEE(2), GUARDIAN(2);
        public final int slots;
        Kind(int slots) { this.slots = slots; }
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    public record Guest(UUID source, UUID owner, Kind kind, String species, long captured, long readyAt, long restAt, int stability, boolean released) {
        /**
         * Stability recovers one point per 100 time units after the later of readyAt and restAt,
         * capped at 100: stability 40, readyAt 1000, restAt 900 and now 3500 give 40 + 2500/100 =
         * 65.
         */
        public int rested(long now) { return Math.min(100, stability + (int) Math.min(100, Math.max(0, now - Math.max(readyAt, restAt)) / 100L)); }
    }

    private static final class Shard { long revision; Map<UUID, Guest> guests = new LinkedHashMap<>(); }
    private record Part(FinitePowerArchive file, String raw, Shard shard) {}
    private static final Map<MinecraftServer, NightGuestArchive> STORES = new WeakHashMap<>();
    private final Path root;
    private final Map<Integer, Part> parts = new HashMap<>();

    private NightGuestArchive(Path root) { this.root = root; }
    /**
     * One archive per server; stopped drops the entry, so the next get rereads everything from
     * disk.
     */
    public static NightGuestArchive get(MinecraftServer server) { return STORES.computeIfAbsent(server, s -> new NightGuestArchive(s.getWorldPath(LevelResource.ROOT).resolve("lotm/night-guests"))); }
    // guests are spread over 64 shard files
    private static int bucket(UUID id) { return id.hashCode() & 63; }

    private Part part(int id) throws IOException {
        Part p = parts.get(id); if (p != null) return p;
        // Shard files are named by two lowercase hex digits, 00 through 3f, and each is bounded to
        // 1 << 20.
        FinitePowerArchive file = new FinitePowerArchive(root.resolve(String.format(Locale.ROOT, "%02x.json", id)), 1 << 20);
        String raw = file.read(); Shard shard;
        try {
            shard = decode(raw);
            // A guest stored in the wrong shard would never be found by find, so the whole shard
            // is rejected instead.
            for (UUID source : shard.guests.keySet()) if (bucket(source) != id) throw new IllegalArgumentException("guest_shard_identity");
        } catch (RuntimeException corrupt) { throw new IOException("night_guest_archive_invalid", corrupt); }
        p = new Part(file, raw, shard); parts.put(id, p); return p;
    }

    static Shard decode(String raw) {
        // An empty file is a new, empty shard at revision 0.
        if (raw.isEmpty()) return new Shard();
        if (raw.length() > (1 << 20)) throw new IllegalArgumentException("guest_archive_bound");
        JsonElement root = JsonParser.parseString(raw);
        if (!root.isJsonObject() || !root.getAsJsonObject().has("revision") || !root.getAsJsonObject().has("guests")) throw new IllegalArgumentException("guest_archive_header");
        Shard s = JSON.fromJson(root, Shard.class);
        if (s == null || s.revision < 0 || s.guests == null || s.guests.size() > 1024) throw new IllegalArgumentException("guest_archive");
        for (Map.Entry<UUID, Guest> e : s.guests.entrySet()) {
            Guest g = e.getValue();
            // Each map key must equal its guest's source; the owner, kind and a species of 1 to
            // 100 characters from lowercase letters, digits, underscore and colon must be present;
            // times must be non-negative and stability within 0..100.
            if (g == null || e.getKey() == null || !e.getKey().equals(g.source) || g.owner == null || g.kind == null || g.species == null || !g.species.matches("[a-z0-9_:]{1,100}") || g.captured < 0 || g.readyAt < 0 || g.restAt < 0 || g.stability < 0 || g.stability > 100) throw new IllegalArgumentException("guest_receipt");
        }
        return s;
    }

    public Guest find(UUID source) throws IOException { return part(bucket(source)).shard.guests.get(source); }
    public List<Guest> owned(UUID owner) throws IOException {
        ArrayList<Guest> list = new ArrayList<>();
        for (int i = 0; i < 64; i++) for (Guest g : part(i).shard.guests.values()) if (g.owner.equals(owner) && !g.released) list.add(g);
        // An owner's loaded records adding up to more than three slots is treated as corruption,
        // not silently trimmed.
        if (list.stream().mapToInt(g -> g.kind.slots).sum() > 3) throw new IOException("night_guest_owner_capacity_invalid");
        // Oldest capture first, ties broken by the source UUID text, so the order is stable across
        // shard layouts.
        return list.stream().sorted(Comparator.comparingLong(Guest::captured).thenComparing(g -> g.source.toString())).toList();
    }

    public Guest claim(UUID source, UUID owner, Kind kind, String species, long now) throws IOException {
        // Returns null when the source already has any record, including a released one, or when
        // the new slots would exceed 3: an owner holding BANSHEE and SENTINEL (3) cannot claim a
        // MIST.
        if (find(source) != null || owned(owner).stream().mapToInt(g -> g.kind.slots).sum() + kind.slots > 3) return null;
        Guest g = new Guest(source, owner, kind, species, now, 0, now, 100, false); write(g); return g;
    }

    // works on a deep copy and validates the new text before committing it over the old one
    private void write(Guest next) throws IOException {
        // The JSON round trip yields an independent copy, so a failure below leaves the cached
        // shard untouched.
        int id = bucket(next.source); Part prior = part(id); Shard copy = decode(JSON.toJson(prior.shard));
        if (!copy.guests.containsKey(next.source) && copy.guests.size() >= 1024) throw new IOException("night_guest_shard_full");
        copy.revision++; copy.guests.put(next.source, next); String raw = JSON.toJson(copy); decode(raw);
        // The cache is updated only after commit returns, so a failed commit keeps the previously
        // read text and shard.
        prior.file.commit(prior.raw, raw); parts.put(id, new Part(prior.file, raw, copy));
    }

    public Guest exhaust(Guest expected, long now, int strain, int recovery) throws IOException {
        // The caller's copy must match the stored record exactly; any change since it was read
        // aborts the call.
        if (!expected.equals(find(expected.source)) || expected.released) throw new IOException("night_guest_stale");
        // Recovery never moves readyAt earlier, rest restarts at now, and strain comes off the
        // recovered value: rested 65 and strain 30 leave 35.
        Guest g = new Guest(expected.source, expected.owner, expected.kind, expected.species, expected.captured, Math.max(expected.readyAt, now + recovery), now, Math.max(0, expected.rested(now) - strain), false);
        write(g); return g;
    }

    public void release(Guest expected) throws IOException {
        if (!expected.equals(find(expected.source))) throw new IOException("night_guest_stale");
        // The record is kept and marked released, which frees the owner's slots while still
        // blocking a new claim of the same source.
        write(new Guest(expected.source, expected.owner, expected.kind, expected.species, expected.captured, expected.readyAt, expected.restAt, expected.stability, true));
    }

    static void reload(MinecraftServer server) {
        // Only allowed when the lotm.smoke system property is true; otherwise it throws.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        STORES.remove(server);
    }
    static void stopped(MinecraftServer server) { STORES.remove(server); }

    private NightGuestArchive() { throw new AssertionError(); }
}
