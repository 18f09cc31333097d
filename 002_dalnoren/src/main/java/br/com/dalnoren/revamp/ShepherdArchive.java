/*
 * Persists shepherd souls and per-owner shepherd state as JSON under the world folder, with one
 * archive per running server. Souls are spread over 64 shard files by source id, and each owner
 * has one file; both kinds are loaded lazily through part and personal and cached with the exact
 * text that was read. Each mutation checks the caller's expected value against the cached record,
 * builds and validates the new value, commits it alongside the previously read text, and only then
 * replaces the cache. A soul moves from ECHO (echo) to SOUL (capture, retain) to RELEASED
 * (release), while Owner holds the active soul, selected technique, mode and cooldowns checked by
 * use.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ShepherdArchive {
    /**
     * The one Gson instance serializes shards and owners and also deep-copies Owner in copy.
     */
    private static final Gson JSON = new Gson();

    public enum Status {
        ECHO,
        SOUL,
        RELEASED
    }
    public enum Mode {
        TECHNIQUES,
        PHYSIQUE
    }
    /**
     * A NaN or infinite component makes the sum non-finite, so one check covers all five before
     * the ranges; health must be strictly positive while the others may be zero.
     */
    public record Physique(double health, double attack, double armor, double speed, double spirituality) {
        public Physique {
            if (!Double.isFinite(health + attack + armor + speed + spirituality)
                    || health <= 0D || health > 1_000_000D
                    || attack < 0D || attack > 1_000_000D
                    || armor < 0D || armor > 1000D
                    || speed < 0D || speed > 10D
                    || spirituality < 0D || spirituality > 2_000_000D) {
                throw new IllegalArgumentException("shepherd_physique");
            }
        }
    }
    /**
     * Immutable record of a defeated source: candidates are the techniques it can offer and
     * retained the up to three kept once captured. The compact constructor copies both lists, so
     * later edits to the caller's lists never reach a stored soul.
     */
    public record Soul(UUID source, UUID owner, String name, String path, int rank, String dimension,
                       double x, double y, double z, long defeated, long echoUntil, Status status,
                       List<String> candidates, List<String> retained, Physique physique) {
        public Soul {
            candidates = List.copyOf(candidates);
            retained = List.copyOf(retained);
        }

        /**
         * Builds a soul without a physique, and activate refuses PHYSIQUE mode for such a soul.
         */
        public Soul(UUID source, UUID owner, String name, String path, int rank, String dimension, double x,
                    double y, double z, long defeated, long echoUntil, Status status, List<String> candidates,
                    List<String> retained) {
            this(source, owner, name, path, rank, dimension, x, y, z, defeated, echoUntil, status,
                    candidates, retained, null);
        }
    }
    /**
     * Mutable per-owner state handed out only as copies by owner; save accepts a copy only while
     * its revision still matches the cached one.
     */
    public static final class Owner {
        long revision;
        UUID active;
        UUID cursor;
        String technique = "";
        long globalUntil;
        Mode mode = Mode.TECHNIQUES;
        Map<String, Long> cooldowns = new LinkedHashMap<>();
        /**
         * Round-trips through JSON, so the result shares no map with the original.
         */
        Owner copy() { return JSON.fromJson(JSON.toJson(this), Owner.class); }
    }
    /**
     * Contents of one shard file: a revision bumped on every write, and souls keyed by their own
     * source id.
     */
    private static final class Shard { long revision; Map<UUID, Soul> souls = new LinkedHashMap<>(); }
    /**
     * Part and Personal keep the file, the text last read or committed, and its decoded data; that
     * text is handed back to commit as the previous contents.
     */
    private record Part(FinitePowerArchive file, String raw, Shard data) {}
    private record Personal(FinitePowerArchive file, String raw, Owner data) {}
    /**
     * Weak keys let an unreferenced server's archive be dropped; stopped also removes it
     * explicitly.
     */
    private static final Map<MinecraftServer, ShepherdArchive> STORES = new WeakHashMap<>();
    private final Path root;
    private final Map<Integer, Part> parts = new HashMap<>();
    private final Map<UUID, Personal> owners = new HashMap<>();
    private ShepherdArchive(Path root) { this.root = root; }
    /**
     * Creates the archive on first request, rooted at lotm/shepherd in the world folder; no file
     * is read until a shard or owner is needed.
     */
    public static ShepherdArchive get(MinecraftServer server) {
        return STORES.computeIfAbsent(server, s -> new ShepherdArchive(s.getWorldPath(LevelResource.ROOT).resolve("lotm/shepherd")));
    }
    /**
     * Masks the hash to 0..63; e.g. a hash of 138 gives 138 & 63 = 10, which part stores as
     * sources/0a.json.
     */
    private static int bucket(UUID id) { return id.hashCode() & 63; }
    /**
     * Throws unless the name is 1..128 non-control characters, Catalog resolves the path, rank is
     * 5..9, the dimension is a namespaced id, and the coordinates are in range. The echo window
     * may be at most 600 ticks after defeat. There must be 1..10 distinct candidates, and at most
     * 3 distinct retained that are all candidates.
     */
    static void validate(Soul s) {
        if (s == null || s.source == null || s.owner == null || s.name == null || s.name.isBlank()
                || s.name.length() > 128 || s.name.chars().anyMatch(Character::isISOControl)
                || Catalog.INSTANCE.pathway(s.path) == null || s.rank < 5 || s.rank > 9
                || s.dimension == null || !s.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !Double.isFinite(s.x + s.y + s.z) || Math.abs(s.x) > 30_000_000D
                || Math.abs(s.z) > 30_000_000D || s.y < -2048D || s.y > 4096D
                || s.defeated < 0 || s.echoUntil < s.defeated || s.echoUntil - s.defeated > 600
                || s.status == null || s.candidates == null || s.candidates.isEmpty()
                || s.candidates.size() > 10 || new HashSet<>(s.candidates).size() != s.candidates.size()
                || s.retained == null || s.retained.size() > 3
                || new HashSet<>(s.retained).size() != s.retained.size()
                || !s.candidates.containsAll(s.retained)) {
            throw new IllegalArgumentException("shepherd_source_schema");
        }
        // Every candidate must be among the spells WildBeyonderSpellbook lists for this exact path
        // and rank.
        List<String> actual = WildBeyonderSpellbook.spells(s.path, s.rank).stream()
                .map(WildBeyonderSpellbook.Spell::id).toList();
        if (!actual.containsAll(s.candidates)) throw new IllegalArgumentException("shepherd_foreign_or_higher_technique");
        // A captured soul keeps at least one technique, which activate relies on when it reads
        // retained.getFirst().
        if (s.status == Status.SOUL && s.retained.isEmpty()) throw new IllegalArgumentException("shepherd_empty_soul");
        // Building a Physique from the stored values reruns its bounds and throws if any fails.
        if (s.physique != null) new Physique(s.physique.health, s.physique.attack, s.physique.armor, s.physique.speed, s.physique.spirituality);
    }
    /**
     * Empty text means a shard never written and yields an empty one; otherwise both header
     * fields, at most 1024 souls and a valid soul under its own source id are required.
     */
    private static Shard decode(String raw) {
        if (raw.isEmpty()) return new Shard();
        JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();
        if (!obj.has("revision") || !obj.has("souls")) throw new IllegalArgumentException("shepherd_header");
        Shard data = JSON.fromJson(obj, Shard.class);
        if (data == null || data.revision < 0 || data.souls == null || data.souls.size() > 1024) {
            throw new IllegalArgumentException("shepherd_shard_bound");
        }
        for (Map.Entry<UUID, Soul> entry : data.souls.entrySet()) {
            validate(entry.getValue());
            if (!entry.getKey().equals(entry.getValue().source)) throw new IllegalArgumentException("shepherd_identity");
        }
        return data;
    }
    private Part part(int index) throws IOException {
        Part loaded = parts.get(index);
        if (loaded != null) return loaded;
        FinitePowerArchive file = new FinitePowerArchive(root.resolve("sources/%02x.json".formatted(index)), 1 << 20);
        String raw = file.read();
        try {
            Shard data = decode(raw);
            // A soul filed in the wrong shard would be unreachable, since find looks only in the
            // shard its id hashes to.
            if (data.souls.keySet().stream().anyMatch(id -> bucket(id) != index)) {
                throw new IllegalArgumentException("shepherd_wrong_shard");
            }
            loaded = new Part(file, raw, data);
            parts.put(index, loaded);
            return loaded;
        } catch (RuntimeException bad) {
            throw new IOException("shepherd_corrupt_source", bad);
        }
    }
    /**
     * A null source returns null without loading a shard; technique relies on this when no soul is
     * active.
     */
    public Soul find(UUID source) throws IOException {
        if (source == null) return null;
        return part(bucket(source)).data.souls.get(source);
    }
    /**
     * Loads and scans all 64 shards. More than 7 captured souls for one owner is rejected,
     * matching capture's ceiling, and results sort by defeat tick, then source id text.
     */
    public List<Soul> owned(UUID owner, Status status) throws IOException {
        ArrayList<Soul> result = new ArrayList<>();
        for (int index = 0; index < 64; index++) {
            for (Soul soul : part(index).data.souls.values()) {
                if (soul.owner.equals(owner) && soul.status == status) result.add(soul);
            }
        }
        if (status == Status.SOUL && result.size() > 7) {
            throw new IOException("shepherd_owner_capacity");
        }
        return result.stream().sorted(Comparator.comparingLong(Soul::defeated)
                .thenComparing(s -> s.source.toString())).toList();
    }
    /**
     * The stored record must equal expected (null for a new soul), or the write fails as stale.
     * The JSON round trip gives a fresh shard that decode checks again, so the cache is untouched
     * if anything throws. The 1024 cap applies only to inserts.
     */
    private void write(Soul expected, Soul actual) throws IOException {
        validate(actual);
        Soul current = find(actual.source);
        if (!Objects.equals(current, expected)) throw new IOException("shepherd_stale_source");
        int index = bucket(actual.source);
        Part part = part(index);
        Shard next = decode(JSON.toJson(part.data));
        if (current == null && next.souls.size() >= 1024) throw new IOException("shepherd_source_capacity");
        next.souls.put(actual.source, actual);
        next.revision++;
        String raw = JSON.toJson(next);
        // The cache is swapped only after commit returns.
        part.file.commit(part.raw, raw);
        parts.put(index, new Part(part.file, raw, next));
    }
    public Soul echo(UUID source, UUID owner, String name, String path, int rank, String dimension,
                     double x, double y, double z, long defeated, List<String> techniques) throws IOException {
        return echo(source, owner, name, path, rank, dimension, x, y, z, defeated, techniques, null);
    }
    /**
     * Returns null if the source already has a record in any status. The echo lasts 600 ticks, the
     * most validate allows; e.g. defeated 12000 gives echoUntil 12600.
     */
    public Soul echo(UUID source, UUID owner, String name, String path, int rank, String dimension,
                     double x, double y, double z, long defeated, List<String> techniques,
                     Physique physique) throws IOException {
        if (find(source) != null) return null;
        Soul value = new Soul(source, owner, name, path, rank, dimension, x, y, z, defeated,
                defeated + 600, Status.ECHO, techniques, List.of(), physique);
        write(null, value);
        return value;
    }
    /**
     * Returns null unless expected is an unexpired ECHO and the owner is below maximum clamped to
     * 4..7 (10 becomes 7, 2 becomes 4). The first three candidates become retained, never empty
     * since a soul has at least one candidate.
     */
    public Soul capture(Soul expected, int maximum, long now) throws IOException {
        if (expected.status != Status.ECHO || expected.echoUntil <= now
                || owned(expected.owner, Status.SOUL).size() >= Math.clamp(maximum, 4, 7)) {
            return null;
        }
        Soul captured = new Soul(expected.source, expected.owner, expected.name, expected.path,
                expected.rank, expected.dimension, expected.x, expected.y, expected.z, expected.defeated,
                expected.echoUntil, Status.SOUL, expected.candidates,
                expected.candidates.stream().limit(3).toList(), expected.physique);
        write(expected, captured);
        return captured;
    }
    /**
     * Toggles one candidate: it is removed unless it is the last retained, or added unless three
     * are kept; a refused toggle returns null without writing.
     */
    public Soul retain(Soul expected, String technique) throws IOException {
        if (expected.status != Status.SOUL || !expected.candidates.contains(technique)) return null;
        ArrayList<String> retained = new ArrayList<>(expected.retained);
        if (retained.contains(technique)) {
            if (retained.size() == 1) return null;
            retained.remove(technique);
        } else {
            if (retained.size() >= 3) return null;
            retained.add(technique);
        }
        Soul value = new Soul(expected.source, expected.owner, expected.name, expected.path, expected.rank,
                expected.dimension, expected.x, expected.y, expected.z, expected.defeated, expected.echoUntil,
                Status.SOUL, expected.candidates, retained, expected.physique);
        write(expected, value);
        return value;
    }
    /**
     * The soul is written first, with no retained techniques. If it was the owner's active soul,
     * active, technique and mode are then reset, and a failure there leaves the soul already
     * released.
     */
    public void release(Soul expected) throws IOException {
        if (expected.status == Status.RELEASED) return;
        write(expected, new Soul(expected.source, expected.owner, expected.name, expected.path, expected.rank,
                expected.dimension, expected.x, expected.y, expected.z, expected.defeated,
                expected.echoUntil, Status.RELEASED, expected.candidates, List.of(), expected.physique));
        Owner state = owner(expected.owner);
        if (expected.source.equals(state.active)) {
            state.active = null;
            state.technique = "";
            state.mode = Mode.TECHNIQUES;
            save(expected.owner, state);
        }
    }
    /**
     * Empty text yields a fresh Owner. Otherwise the file needs a non-negative revision and
     * globalUntil, technique text of at most 160 characters, and at most 212 cooldowns, each for a
     * spell WildBeyonderSpellbook knows and with a non-negative end tick.
     */
    private Personal personal(UUID id) throws IOException {
        Personal loaded = owners.get(id);
        if (loaded != null) return loaded;
        FinitePowerArchive file = new FinitePowerArchive(root.resolve("players/" + id + ".json"), 32_768);
        String raw = file.read();
        try {
            Owner data = raw.isEmpty() ? new Owner() : JSON.fromJson(raw, Owner.class);
            if (data == null || data.revision < 0 || data.technique == null || data.technique.length() > 160
                    || data.globalUntil < 0 || data.cooldowns == null || data.cooldowns.size() > 212
                    || data.cooldowns.entrySet().stream().anyMatch(entry ->
                            WildBeyonderSpellbook.get(entry.getKey()) == null || entry.getValue() == null || entry.getValue() < 0)) {
                throw new IllegalArgumentException("shepherd_owner_schema");
            }
            // A null mode is normalized to TECHNIQUES instead of being rejected.
            if (data.mode == null) data.mode = Mode.TECHNIQUES;
            loaded = new Personal(file, raw, data);
            owners.put(id, loaded);
            return loaded;
        } catch (RuntimeException bad) {
            throw new IOException("shepherd_corrupt_owner", bad);
        }
    }
    /**
     * Callers edit this copy and pass it back to save; the cached Owner is never exposed.
     */
    public Owner owner(UUID id) throws IOException { return personal(id).data.copy(); }
    /**
     * Rejects updates built from an older revision and bumps the revision on the caller's object
     * before committing; the cache keeps its own copy.
     */
    private void save(UUID id, Owner updated) throws IOException {
        Personal current = personal(id);
        if (updated.revision != current.data.revision) throw new IOException("shepherd_stale_owner");
        updated.revision++;
        String raw = JSON.toJson(updated);
        current.file.commit(current.raw, raw);
        owners.put(id, new Personal(current.file, raw, updated.copy()));
    }
    /**
     * Moves only the cursor, and only onto a captured soul of this owner.
     */
    public void cursor(UUID owner, UUID source) throws IOException {
        Soul target = find(source);
        if (target == null || target.status != Status.SOUL || !target.owner.equals(owner)) {
            throw new IOException("shepherd_foreign_soul");
        }
        Owner state = owner(owner);
        state.cursor = source;
        save(owner, state);
    }
    public void activate(UUID owner, Soul expected) throws IOException {
        activate(owner, expected, Mode.TECHNIQUES);
    }
    /**
     * expected must still equal the stored record, and PHYSIQUE mode needs a physique; activating
     * also moves the cursor and selects the first retained technique.
     */
    public void activate(UUID owner, Soul expected, Mode mode) throws IOException {
        if (!expected.owner.equals(owner) || expected.status != Status.SOUL
                || !expected.equals(find(expected.source)) || mode == null
                || mode == Mode.PHYSIQUE && expected.physique == null) {
            throw new IOException("shepherd_foreign_soul");
        }
        Owner state = owner(owner);
        state.active = expected.source;
        state.cursor = expected.source;
        state.technique = expected.retained.getFirst();
        state.mode = mode;
        save(owner, state);
    }
    public void deactivate(UUID owner) throws IOException {
        Owner state = owner(owner);
        state.active = null;
        state.technique = "";
        state.mode = Mode.TECHNIQUES;
        save(owner, state);
    }
    /**
     * Throws when nothing is active. Any candidate is accepted here, but use also requires the id
     * to be retained.
     */
    public void technique(UUID owner, String id) throws IOException {
        Owner state = owner(owner);
        Soul active = find(state.active);
        if (active == null || active.status != Status.SOUL || !active.owner.equals(owner)
                || !active.candidates.contains(id)) {
            throw new IOException("shepherd_foreign_technique");
        }
        state.technique = id;
        save(owner, state);
    }
    /**
     * Returns false without saving unless the mode is TECHNIQUES, expected is the current record
     * of this owner's active soul, id is retained and selected, and no global or per-technique
     * cooldown runs. E.g. now 1000 with 5000 requested gives globalUntil 1040 and a cooldown
     * ending at 2200 after clamping to 1..1200. Expired entries are pruned first.
     */
    public boolean use(UUID owner, Soul expected, String id, long now, int cooldownTicks) throws IOException {
        Owner state = owner(owner);
        if (state.mode == Mode.PHYSIQUE || !expected.equals(find(expected.source)) || !expected.owner.equals(owner)
                || expected.status != Status.SOUL || !expected.source.equals(state.active)
                || !expected.retained.contains(id) || !state.technique.equals(id)
                || state.globalUntil > now || state.cooldowns.getOrDefault(id, 0L) > now) return false;
        state.globalUntil = now + 40;
        state.cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        state.cooldowns.put(id, now + Math.clamp(cooldownTicks, 1, 1200));
        save(owner, state);
        return true;
    }
    /**
     * Runs only when the lotm.smoke system property is true; dropping the archive makes the next
     * get reread every file.
     */
    static void reload(MinecraftServer server) {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        STORES.remove(server);
    }
    static void stopped(MinecraftServer server) { STORES.remove(server); }
}
