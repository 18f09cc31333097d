/*
 * Persists captured guests for each server in 64 JSON shard files under the world's
 * `lotm/night-guests` folder. The shard is picked from the source UUID's hash. Shards load lazily
 * into a cache and are validated on load. Each write copies the cached shard through a JSON round
 * trip, bumps its revision, validates the result again, commits it through `FinitePowerArchive`
 * along with the previously read text, and only then replaces the cache entry. Claims are bounded
 * by per-owner slot totals. `exhaust` and `release` require the caller's `Guest` to equal the
 * stored one.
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
     * `slots` counts toward an owner's capacity: `BANSHEE` and `GUARDIAN` each cost 2, the others
     * 1.
     */
    SENTINEL(1), MIST(1), BANSHEE(2), GUARDIAN(2);
    public final int slots;

    Kind(int slots) {
      this.slots = slots;
    }

    public String key() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  public record Guest(UUID source, UUID owner, Kind kind, String species, long captured, long readyAt,
      long restAt, int stability, boolean released) {
    /**
     * Stability recovers one point per 100 time units past the later of `readyAt` and `restAt`,
     * capped at 100. For example, stability 40, `readyAt` 1000, `restAt` 500 and now 3500 give
     * 2500/100 = 25, so the result is 65; before that start time the gain is 0.
     */
    public int rested(long now) {
      return Math.min(100, stability + (int) Math.min(100L, Math.max(0L, now - Math.max(readyAt, restAt)) / 100L));
    }
  }

  private static final class Shard {
    long revision;
    Map<UUID, Guest> guests = new LinkedHashMap<>();
  }

  /**
   * `raw` is the text last read or written for the shard and is passed to `commit` alongside the
   * new text.
   */
  private record Part(FinitePowerArchive file, String raw, Shard shard) {}

  private static final Map<MinecraftServer, NightGuestArchive> STORES = new WeakHashMap<>();
  private final Path root;
  private final Map<Integer, Part> parts = new HashMap<>();

  private NightGuestArchive(Path root) {
    this.root = root;
  }

  public static NightGuestArchive get(MinecraftServer server) {
    return STORES.computeIfAbsent(server,
        live -> new NightGuestArchive(live.getWorldPath(LevelResource.ROOT).resolve("lotm/night-guests")));
  }

  private static int bucket(UUID id) {
    // Masking with 63 gives 0..63 even for negative hash codes; for example, -1 maps to 63.
    return id.hashCode() & 63;
  }

  private Part part(int id) throws IOException {
    Part found = parts.get(id);
    if (found != null) return found;
    // The name is two lowercase hex digits, so shard 10 becomes `0a.json`. The bound matches
    // `decode`'s length check.
    var file = new FinitePowerArchive(root.resolve(String.format(Locale.ROOT, "%02x.json", id)), 1 << 20);
    var raw = file.read();
    Shard shard;
    try {
      shard = decode(raw);
      // A guest filed under the wrong shard makes the file invalid, because `find` looks only in
      // the shard its bucket names.
      for (UUID source : shard.guests.keySet())
        if (bucket(source) != id) throw new IllegalArgumentException("guest_shard_identity");
    } catch (RuntimeException failure) {
      throw new IOException("night_guest_archive_invalid", failure);
    }
    found = new Part(file, raw, shard);
    parts.put(id, found);
    return found;
  }

  static Shard decode(String raw) {
    // Empty content yields an empty shard at revision 0.
    if (raw.isEmpty()) return new Shard();
    if (raw.length() > 1 << 20) throw new IllegalArgumentException("guest_archive_bound");
    JsonElement root = JsonParser.parseString(raw);
    // Requiring both keys before Gson runs stops a missing field from silently defaulting.
    if (!root.isJsonObject() || !root.getAsJsonObject().has("revision") || !root.getAsJsonObject().has("guests"))
      throw new IllegalArgumentException("guest_archive_header");
    var shard = JSON.fromJson(root, Shard.class);
    if (shard == null || shard.revision < 0 || shard.guests == null || shard.guests.size() > 1024)
      throw new IllegalArgumentException("guest_archive");
    for (var entry : shard.guests.entrySet()) {
      var guest = entry.getValue();
      // Each map key must equal its guest's `source`, and `species` must match the lowercase
      // pattern. Times must be non-negative and stability must lie within 0..100.
      if (guest == null || entry.getKey() == null || !entry.getKey().equals(guest.source)
          || guest.owner == null || guest.kind == null || guest.species == null
          || !guest.species.matches("[a-z0-9_:]{1,100}") || guest.captured < 0 || guest.readyAt < 0
          || guest.restAt < 0 || guest.stability < 0 || guest.stability > 100) {
        throw new IllegalArgumentException("guest_receipt");
      }
    }
    return shard;
  }

  public Guest find(UUID source) throws IOException {
    return part(bucket(source)).shard.guests.get(source);
  }

  public List<Guest> owned(UUID owner) throws IOException {
    var owned = new ArrayList<Guest>();
    // Scans all 64 shards, loading any that are not cached yet.
    for (int id = 0; id < 64; ++id) for (Guest guest : part(id).shard.guests.values())
      if (guest.owner.equals(owner) && !guest.released) owned.add(guest);
    // No call to `claim` can accept a capacity above 32, so a larger total is treated as invalid
    // data.
    if (owned.stream().mapToInt(guest -> guest.kind.slots).sum() > 32)
      throw new IOException("night_guest_owner_capacity_invalid");
    // Ordered by capture time, with ties broken by source string.
    return owned.stream().sorted(Comparator.comparingLong(Guest::captured).thenComparing(guest -> guest.source.toString()))
        .toList();
  }

  public Guest claim(UUID source, UUID owner, Kind kind, String species, long now) throws IOException {
    return claim(source, owner, kind, species, now, 3);
  }

  public Guest claim(UUID source, UUID owner, Kind kind, String species, long now, int capacity) throws IOException {
    // Returns null when the capacity is out of range or the source already exists, even if
    // released, or when the slots would overflow. An owner holding `SENTINEL` + `BANSHEE` (3
    // slots) at the default capacity of 3 cannot add `MIST`, since 4 > 3.
    if (capacity < 1 || capacity > 32 || find(source) != null
        || owned(owner).stream().mapToInt(guest -> guest.kind.slots).sum() + kind.slots > capacity) return null;
    var guest = new Guest(source, owner, kind, species, now, 0L, now, 100, false);
    write(guest);
    return guest;
  }

  private void write(Guest next) throws IOException {
    int id = bucket(next.source);
    var prior = part(id);
    // Working on a copy leaves the cached shard untouched if anything fails before the commit.
    var copy = decode(JSON.toJson(prior.shard));
    // Replacing an existing key is allowed even when the shard holds 1024 entries.
    if (!copy.guests.containsKey(next.source) && copy.guests.size() >= 1024)
      throw new IOException("night_guest_shard_full");
    copy.revision++;
    copy.guests.put(next.source, next);
    var raw = JSON.toJson(copy);
    // Validates the serialized text before it reaches the file.
    decode(raw);
    prior.file.commit(prior.raw, raw);
    parts.put(id, new Part(prior.file, raw, copy));
  }

  public Guest exhaust(Guest expected, long now, int strain, int recovery) throws IOException {
    // Record equality compares every field, so any write since the caller read the guest makes the
    // copy stale.
    if (!expected.equals(find(expected.source)) || expected.released)
      throw new IOException("night_guest_stale");
    // `readyAt` is only ever pushed later. Stability becomes the rested value minus `strain`,
    // floored at 0; for example, a rested value of 65 with strain 30 gives 35.
    var next = new Guest(expected.source, expected.owner, expected.kind, expected.species,
        expected.captured, Math.max(expected.readyAt, now + recovery), now,
        Math.max(0, expected.rested(now) - strain), false);
    write(next);
    return next;
  }

  public void release(Guest expected) throws IOException {
    if (!expected.equals(find(expected.source))) throw new IOException("night_guest_stale");
    // The released record stays stored, so `claim` still finds the source and refuses it.
    write(new Guest(expected.source, expected.owner, expected.kind, expected.species, expected.captured,
        expected.readyAt, expected.restAt, expected.stability, true));
  }

  static void reload(MinecraftServer server) {
    // Allowed only when the `lotm.smoke` property is set; afterwards `get` builds a fresh store
    // that reads the files again.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
    STORES.remove(server);
  }

  static void stopped(MinecraftServer server) {
    STORES.remove(server);
  }

  private NightGuestArchive() {
    throw new AssertionError();
  }
}
