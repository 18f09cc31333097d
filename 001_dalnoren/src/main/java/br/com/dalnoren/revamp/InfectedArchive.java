/*
 * Keeps a per-server JSON record of infected bodies, their marionette orders and grants, saved
 * body details, resume choices and worm or time losses. Every read goes to the decoded Data held
 * in memory. Every change follows the same steps: copy the state by encoding and decoding it, edit
 * the copy, then hand it to commit or write. Those bump the revision, check the new text again
 * with decode, and store it in the file before swapping the in-memory copy. If any step throws,
 * the old state stays in place.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;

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
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class InfectedArchive {
	private static final Gson JSON = new Gson();

	/**
	 * One row per body. Dead rows are kept rather than removed, so their readyAt can still block
	 * or allow a later claim.
	 */
	public record Infection(UUID body, UUID owner, String label, String path, int sequence, String dimension, String skill, boolean player, long created, long readyAt, boolean dead) {
	}

	public record Marionette(int group, String order, UUID target, double x, double y, double z, List<String> grants, String species) {
		public Marionette {
			grants = List.copyOf(grants);
		}

		/**
		 * A new marionette starts in group 3 with the "reserve" order, no target and no grants.
		 */
		public static Marionette initial(String species, double x, double y, double z) {
			return new Marionette(3, "reserve", null, x, y, z, List.of(), species);
		}
	}

	public record Body(String stage, String species, double x, double y, double z, float health, float maxHealth, double spirituality, double maxSpirituality, int digestion, double sanity, long seen) {
	}

	public record Resume(UUID body, boolean observe) {
	}

	/**
	 * Gson fills this holder directly. revision grows by one on each successful commit or write.
	 * Each map here is capped at 2048 entries by decode.
	 */
	private static final class Data {
		long revision;
		Map<UUID, Infection> bodies = new LinkedHashMap<>();
		Map<UUID, Marionette> theatre = new LinkedHashMap<>();
		Map<UUID, Integer> lostWorms = new LinkedHashMap<>();
		Map<UUID, Integer> acknowledgedWorms = new LinkedHashMap<>();
		Map<UUID, Body> details = new LinkedHashMap<>();
		Map<UUID, Resume> resumes = new LinkedHashMap<>();
		Map<UUID, Integer> timeLosses = new LinkedHashMap<>();
	}

	/**
	 * A WeakHashMap, so an archive held for a server that is no longer referenced can be dropped.
	 * stopped removes the entry explicitly.
	 */
	private static final Map<MinecraftServer, InfectedArchive> STORES = new WeakHashMap<>();
	private final FinitePowerArchive file;
	private String encoded;
	private Data data;

	InfectedArchive(Path path) throws IOException {
		// The same 1,048,576 limit is checked again on the text in decode.
		this.file = new FinitePowerArchive(path, 1_048_576);
		this.encoded = file.read();
		try {
			this.data = decode(encoded);
		} catch (RuntimeException ex) {
			throw new IOException("infection_archive_invalid", ex);
		}
	}

	/**
	 * Builds the archive on first use for a server and caches it. The file lives at
	 * lotm/infections.json under the world root.
	 */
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
	 * Checks all parsed data and rejects the whole document on the first bad field, using a short
	 * error code. Empty text gives a fresh, empty state. Maps that are missing from the JSON are
	 * replaced with empty ones, so callers never see a null map.
	 */
	static Data decode(String text) {
		if (text.isEmpty()) return new Data();
		if (text.length() > 1_048_576) throw new IllegalArgumentException("infection_bound");
		Data d = JSON.fromJson(text, Data.class);
		if (d == null || d.revision < 0 || d.bodies == null || d.bodies.size() > 2048) {
			throw new IllegalArgumentException("infection_header");
		}
		if (d.acknowledgedWorms == null) d.acknowledgedWorms = new LinkedHashMap<>();
		if (d.acknowledgedWorms.size() > 2048 || d.acknowledgedWorms.entrySet().stream()
				.anyMatch(entry -> entry.getKey() == null || entry.getValue() == null
						|| entry.getValue() < 0 || entry.getValue() > 100)) {
			throw new IllegalArgumentException("worm_ack");
		}
		if (d.theatre == null) d.theatre = new LinkedHashMap<>();
		if (d.lostWorms == null) d.lostWorms = new LinkedHashMap<>();
		if (d.details == null) d.details = new LinkedHashMap<>();
		if (d.resumes == null) d.resumes = new LinkedHashMap<>();
		if (d.timeLosses == null) d.timeLosses = new LinkedHashMap<>();
		if (d.details.size() > 2048 || d.resumes.size() > 2048 || d.timeLosses.size() > 2048) {
			throw new IllegalArgumentException("body_bound");
		}
		for (var e : d.details.entrySet()) {
			Body b = e.getValue();
			// A detail entry may only exist for a body that is present in bodies. Coordinates must
			// stay within 30,000,000 on each axis, and digestion and sanity must stay within 0 to
			// 100.
			if (!d.bodies.containsKey(e.getKey()) || b == null || !Set.of("hidden", "deep", "avatar").contains(b.stage)
					|| b.species == null || b.species.length() > 160
					|| !Double.isFinite(b.x) || !Double.isFinite(b.y) || !Double.isFinite(b.z)
					|| Math.abs(b.x) > 30_000_000 || Math.abs(b.y) > 30_000_000 || Math.abs(b.z) > 30_000_000
					|| !Float.isFinite(b.health) || !Float.isFinite(b.maxHealth) || b.health < 0 || b.maxHealth < 0
					|| !Double.isFinite(b.spirituality) || !Double.isFinite(b.maxSpirituality)
					|| b.spirituality < 0 || b.maxSpirituality < 0
					|| b.digestion < 0 || b.digestion > 100
					|| !Double.isFinite(b.sanity) || b.sanity < 0 || b.sanity > 100 || b.seen < 0) {
				throw new IllegalArgumentException("body_detail");
			}
		}
		for (var e : d.resumes.entrySet()) {
			Resume r = e.getValue();
			Infection b = r == null ? null : d.bodies.get(r.body);
			// A resume is stored under an owner's UUID. The body it points to must exist and
			// belong to that same owner.
			if (e.getKey() == null || b == null || !b.owner.equals(e.getKey())) {
				throw new IllegalArgumentException("body_resume");
			}
		}
		for (var e : d.timeLosses.entrySet()) {
			if (e.getKey() == null || e.getValue() == null || e.getValue() < 0 || e.getValue() > 16) {
				throw new IllegalArgumentException("time_worm_loss");
			}
		}
		if (d.theatre.size() > 2048 || d.lostWorms.size() > 2048) {
			throw new IllegalArgumentException("theatre_bound");
		}
		for (var e : d.lostWorms.entrySet()) {
			if (e.getKey() == null || e.getValue() == null || e.getValue() < 0 || e.getValue() > 100) {
				throw new IllegalArgumentException("worm_loss");
			}
		}
		for (var e : d.theatre.entrySet()) {
			Marionette m = e.getValue();
			if (!d.bodies.containsKey(e.getKey()) || m == null || m.group < 0 || m.group > 3
					|| !Set.of("reserve", "follow", "attack", "defend", "surround", "retreat", "formation").contains(m.order)
					|| !Double.isFinite(m.x) || !Double.isFinite(m.y) || !Double.isFinite(m.z)
					|| Math.abs(m.x) > 30_000_000 || Math.abs(m.z) > 30_000_000 || Math.abs(m.y) > 30_000_000
					|| m.species == null || m.species.length() > 160
					|| m.grants.size() > 5
					|| new HashSet<>(m.grants).size() != m.grants.size()
					|| m.grants.stream().anyMatch(grant -> !Set.of("air_cannon", "flame_jump", "illusion", "paper_substitute", "flame_manipulation").contains(grant))) {
				throw new IllegalArgumentException("theatre_record");
			}
		}
		HashMap<UUID, Integer> counts = new HashMap<>();
		for (var entry : d.bodies.entrySet()) {
			Infection v = entry.getValue();
			if (v == null || v.body == null || v.owner == null || !v.body.equals(entry.getKey())
					|| v.label == null || v.label.length() > 80 || v.path == null || !v.path.matches("[a-z_]{0,40}")
					|| v.sequence < 1 || v.sequence > 10
					|| v.dimension == null || !v.dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")
					|| !Set.of("revamp_fool_persona", "revamp_fool_fios", "revamp_fool_marionete",
							"fool_4_marionette_theatre", "error_4_parasitism", "error_4_time_worms").contains(v.skill)
					|| v.created < 0 || v.readyAt < 0) {
				throw new IllegalArgumentException("infection_receipt");
			}
			// Only living rows count toward the per-owner limit of 100. Dead rows of that owner do
			// not.
			if (!v.dead && counts.merge(v.owner, 1, Integer::sum) > 100) {
				throw new IllegalArgumentException("infection_capacity");
			}
		}
		return d;
	}

	public Infection find(UUID body) {
		return data.bodies.get(body);
	}

	public Body detail(UUID body) {
		return data.details.get(body);
	}

	public String stage(UUID body) {
		Body b = detail(body);
		// A body with no saved detail reports "deep".
		return b == null ? "deep" : b.stage;
	}

	public Resume resume(UUID owner) {
		return data.resumes.get(owner);
	}

	public int timeLosses(UUID owner) {
		return data.timeLosses.getOrDefault(owner, 0);
	}

	public void resume(UUID owner, Resume value) throws IOException {
		// An unchanged value returns early, so no revision is spent and no file write happens.
		// Passing null removes the owner's resume.
		if (Objects.equals(data.resumes.get(owner), value)) return;
		Data next = decode(JSON.toJson(data));
		if (value == null) next.resumes.remove(owner);
		else next.resumes.put(owner, value);
		commit(next);
	}

	public void snapshot(Infection expected, Body value, String path, int sequence, String dimension) throws IOException {
		// Compares against the stored row with record equality. Any field changed since the caller
		// read it makes the call fail.
		if (!expected.equals(find(expected.body)) || expected.dead) throw new IOException("body_stale");
		Infection row = new Infection(expected.body, expected.owner, expected.label, path, sequence,
				dimension, expected.skill, expected.player, expected.created, expected.readyAt, false);
		// Nothing is written when neither the row nor the detail would change.
		if (row.equals(expected) && value.equals(detail(expected.body))) return;
		Data next = decode(JSON.toJson(data));
		next.bodies.put(row.body, row);
		next.details.put(row.body, value);
		commit(next);
	}

	public void stage(Infection expected, String stage) throws IOException {
		Body b = detail(expected.body);
		if (b == null) throw new IOException("body_missing");
		// Rewrites only the stage and keeps every other saved detail. It goes through snapshot, so
		// the same staleness checks apply.
		snapshot(expected, new Body(stage, b.species, b.x, b.y, b.z, b.health, b.maxHealth,
				b.spirituality, b.maxSpirituality, b.digestion, b.sanity, b.seen),
				expected.path, expected.sequence, expected.dimension);
	}

	public List<Infection> owned(UUID owner) {
		// Lists only living bodies, ordered by creation time. Ties are broken by the UUID text, so
		// the order stays stable between calls.
		return data.bodies.values().stream()
				.filter(v -> v.owner.equals(owner) && !v.dead)
				.sorted(Comparator.comparingLong(Infection::created)
						.thenComparing(v -> v.body.toString()))
				.toList();
	}

	public Infection claim(UUID body, UUID owner, String label, String path, int rank, String dimension,
			String skill, boolean player, long now, int capacity) throws IOException {
		Infection old = find(body);
		// Returns null when the body is already held by a living row, or when the owner is at
		// capacity. Capacity is clamped to 1 to 100: a value of 0 acts as 1, and 250 acts as 100.
		if ((old != null && !old.dead) || owned(owner).size() >= Math.clamp(capacity, 1, 100)) return null;
		// A body released as dead has readyAt set to Long.MAX_VALUE. Only a player claim can take
		// that body again.
		if (old != null && old.dead && old.readyAt == Long.MAX_VALUE && !player) return null;
		// Truncating to 80 characters matches the label limit in decode, so long names are
		// shortened instead of rejected.
		String name = label.substring(0, Math.min(80, label.length()));
		Infection next = new Infection(body, owner, name, path, rank, dimension, skill, player, now, 0, false);
		write(next);
		return next;
	}

	/**
	 * Used for writes of a single row. It checks the 2048-body limit itself, so a new body gets
	 * the "infection_full" IOException instead of decode's generic rejection.
	 */
	private void write(Infection value) throws IOException {
		Data next = decode(JSON.toJson(data));
		if (!next.bodies.containsKey(value.body) && next.bodies.size() >= 2048) {
			throw new IOException("infection_full");
		}
		next.bodies.put(value.body, value);
		next.revision++;
		String text = JSON.toJson(next);
		decode(text);
		// The previous text is passed along with the new text. encoded and data change only after
		// this call returns normally.
		file.commit(encoded, text);
		encoded = text;
		data = next;
	}

	public void release(Infection expected, boolean dead, long readyAt) throws IOException {
		if (!expected.equals(find(expected.body))) throw new IOException("infection_stale");
		Data next = decode(JSON.toJson(data));
		Body detail = next.details.get(expected.body);
		// Losing a parasitism or time-worm body adds to the owner's time losses, capped at 16. For
		// example, 14 plus 4 for time worms gives 16, not 18.
		if (dead && (expected.skill.equals("error_4_parasitism") || expected.skill.equals("error_4_time_worms"))) {
			next.timeLosses.merge(expected.owner, expected.skill.equals("error_4_time_worms") ? 4 : 1,
					(current, added) -> Math.min(16, current + added));
		}
		// Resume choices that point at this body are dropped, so decode does not later reject a
		// resume whose body is no longer usable.
		next.resumes.entrySet().removeIf(e -> e.getValue().body.equals(expected.body));
		Marionette meta = next.theatre.remove(expected.body);
		if (meta != null && !meta.grants.isEmpty()) {
			// The worm cost of each grant still on the marionette becomes lost worms for the
			// owner, capped at 100.
			int lost = meta.grants.stream().mapToInt(id -> BizarroPowers.get(id).worms()).sum();
			next.lostWorms.merge(expected.owner, lost, (current, added) -> Math.min(100, current + added));
		}
		next.bodies.put(expected.body, new Infection(expected.body, expected.owner, expected.label, expected.path,
				expected.sequence, expected.dimension, expected.skill, expected.player, expected.created,
				dead ? Long.MAX_VALUE : readyAt, true));
		commit(next);
	}

	/**
	 * Shared final step for most changes. decode runs on the new text before it is stored, so data
	 * that fails validation throws IllegalArgumentException and never reaches the file.
	 */
	private void commit(Data next) throws IOException {
		next.revision++;
		String text = JSON.toJson(next);
		decode(text);
		file.commit(encoded, text);
		encoded = text;
		data = next;
	}

	public Marionette marionette(UUID body) {
		return data.theatre.get(body);
	}

	public int lostWorms(UUID owner) {
		return data.lostWorms.getOrDefault(owner, 0);
	}

	/**
	 * Lost worms minus the acknowledged amount, never below zero. For example, 30 lost with 20
	 * acknowledged gives 10.
	 */
	public int pendingWormLoss(UUID owner) {
		return Math.max(0, lostWorms(owner)
				- data.acknowledgedWorms.getOrDefault(owner, 0));
	}

	/**
	 * Records the current lost total as acknowledged, which brings pendingWormLoss down to 0 until
	 * more worms are lost.
	 */
	public void acknowledgeWormLoss(UUID owner) throws IOException {
		Data next = decode(JSON.toJson(data));
		next.acknowledgedWorms.put(owner, lostWorms(owner));
		commit(next);
	}

	/**
	 * Adds up the worm cost of every grant on the owner's living marionettes. Bodies without a
	 * theatre entry add nothing.
	 */
	public int distributed(UUID owner) {
		return owned(owner).stream()
				.map(r -> marionette(r.body))
				.filter(Objects::nonNull)
				.flatMap(m -> m.grants.stream())
				.mapToInt(id -> BizarroPowers.get(id).worms())
				.sum();
	}

	public void marionette(Infection expected, Marionette value) throws IOException {
		// Player bodies cannot be given a marionette record. The value itself is checked only by
		// decode inside commit.
		if (!expected.equals(find(expected.body)) || expected.dead || expected.player) {
			throw new IOException("theatre_stale");
		}
		Data next = decode(JSON.toJson(data));
		next.theatre.put(expected.body, value);
		commit(next);
	}

	public void severParasite(Infection expected) throws IOException {
		if (!expected.equals(find(expected.body)) || expected.dead
				|| !PersistentBodies.parasite(expected)) {
			throw new IOException("parasite_stale");
		}
		Data next = decode(JSON.toJson(data));
		// Cutting off a parasite adds the same time loss as dying in release: 4 for time worms,
		// otherwise 1, capped at 16. Unlike release, readyAt becomes 0, so the body is not locked
		// against a later claim.
		next.timeLosses.merge(expected.owner,
				expected.skill.equals("error_4_time_worms") ? 4 : 1,
				(current, added) -> Math.min(16, current + added));
		next.resumes.entrySet().removeIf(e -> e.getValue().body.equals(expected.body));
		next.bodies.put(expected.body, new Infection(expected.body, expected.owner, expected.label, expected.path,
				expected.sequence, expected.dimension, expected.skill, expected.player, expected.created, 0, true));
		commit(next);
	}

	public void severGrant(Infection expected, String id) throws IOException {
		if (!expected.equals(find(expected.body)) || expected.dead) {
			throw new IOException("theatre_stale");
		}
		Data next = decode(JSON.toJson(data));
		Marionette m = next.theatre.get(expected.body);
		// Returns without writing when the marionette or that grant is absent.
		if (m == null || !m.grants.contains(id)) return;
		ArrayList<String> grants = new ArrayList<>(m.grants);
		grants.remove(id);
		next.theatre.put(expected.body, new Marionette(m.group, m.order, m.target,
				m.x, m.y, m.z, grants, m.species));
		// The removed grant's worm cost is added to the owner's lost worms, capped at 100.
		next.lostWorms.merge(expected.owner, BizarroPowers.get(id).worms(),
				(current, added) -> Math.min(100, current + added));
		commit(next);
	}

	public void order(UUID owner, int group, String order, UUID target, double x, double y, double z)
			throws IOException {
		Data next = decode(JSON.toJson(data));
		// Changes every living marionette of the owner that is in the given group, and keeps its
		// grants and species. The commit happens even when nothing matched, so the revision still
		// increases.
		for (Infection row : owned(owner)) {
			Marionette m = next.theatre.get(row.body);
			if (m != null && m.group == group) {
				next.theatre.put(row.body, new Marionette(group, order, target, x, y, z, m.grants, m.species));
			}
		}
		commit(next);
	}

	/**
	 * Changes only readyAt and keeps the body alive.
	 */
	public void rest(Infection expected, long readyAt) throws IOException {
		if (!expected.equals(find(expected.body)) || expected.dead) throw new IOException("infection_stale");
		write(new Infection(expected.body, expected.owner, expected.label, expected.path, expected.sequence,
				expected.dimension, expected.skill, expected.player, expected.created, readyAt, false));
	}

	/**
	 * Changes only the dimension. The new value must still match the dimension pattern in decode.
	 */
	public void relocate(Infection expected, String dimension) throws IOException {
		if (!expected.equals(find(expected.body)) || expected.dead) throw new IOException("infection_stale");
		write(new Infection(expected.body, expected.owner, expected.label, expected.path, expected.sequence,
				dimension, expected.skill, expected.player, expected.created, expected.readyAt, false));
	}

	/**
	 * Drops the cached archive, so the next get for this server reads the file again.
	 */
	static void stopped(MinecraftServer server) {
		STORES.remove(server);
	}
}
