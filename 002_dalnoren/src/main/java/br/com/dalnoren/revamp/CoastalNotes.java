/*
 * Stores each player's marks, at most 6, and walked trail, at most 32 points, as JSON under one
 * persistent-data key. read turns any size, parse or validation failure into an empty instance
 * flagged invalid. mark, walk and save do nothing on such an instance, so the stored string is
 * left as it is. mark drops marks within 4 blocks of the new spot and selects the new one. walk
 * adds a trail point only 8 or more blocks from the last one.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Bounded per-player marks and walked trail, stored as JSON in persistent data. */
public final class CoastalNotes {
	public int version = 1;
	public List<Point> marks = new ArrayList<>();
	public List<Point> trail = new ArrayList<>();
	public int selected;
	/**
	 * Marked transient so Gson neither writes it nor reads it, leaving it true after parsing.
	 */
	public transient boolean valid = true;

	public record Point(String dimension, int x, int y, int z, long at) {
		public BlockPos pos() {
			return new BlockPos(x, y, z);
		}
	}

	private static final String KEY = "lotm_coastal_notes_v1";
	private static final Gson JSON = new Gson();

	public static CoastalNotes parse(String raw) {
		// The length check runs before Gson sees the text.
		if (raw.length() > 16000)
			throw new IllegalArgumentException("coastal_bound");
		CoastalNotes n = JSON.fromJson(raw, CoastalNotes.class);
		// selected is bounded by the 6-mark limit, not the actual count; chosen clamps it.
		if (n == null || n.version != 1 || n.marks == null || n.trail == null || n.marks.size() > 6
				|| n.trail.size() > 32 || n.selected < 0 || n.selected > 5)
			throw new IllegalArgumentException("coastal_notes");
		for (var list : List.of(n.marks, n.trail))
			for (Point p : list)
				if (p == null || p.dimension == null
						|| !p.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
						|| p.dimension.length() > 160
						|| Math.abs((long) p.x) > 30_000_000 || Math.abs((long) p.z) > 30_000_000
						|| Math.abs((long) p.y) > 4096 || p.at < 0)
					throw new IllegalArgumentException("coastal_point");
		return n;
	}

	public static CoastalNotes read(ServerPlayer p) {
		String raw = p.getPersistentData().getStringOr(KEY, "");
		if (raw.isEmpty())
			return new CoastalNotes();
		try {
			return parse(raw);
		} catch (RuntimeException e) {
			CoastalNotes n = new CoastalNotes();
			n.valid = false;
			return n;
		}
	}

	public void save(ServerPlayer p) {
		if (valid)
			p.getPersistentData().putString(KEY, JSON.toJson(this));
	}

	public static Point here(ServerPlayer p) {
		BlockPos b = p.blockPosition();
		return new Point(p.level().dimension().identifier().toString(), b.getX(), b.getY(), b.getZ(),
				RevampSupport.now(p));
	}

	public boolean mark(ServerPlayer p) {
		if (!valid)
			return false;
		Point h = here(p);
		// A squared distance below 16 means closer than 4 blocks in the same dimension.
		marks.removeIf(q -> q.dimension.equals(h.dimension) && q.pos().distSqr(h.pos()) < 16);
		// When full, the oldest mark is dropped to make room.
		if (marks.size() == 6)
			marks.removeFirst();
		marks.add(h);
		selected = marks.size() - 1;
		save(p);
		return true;
	}

	public void walk(ServerPlayer p) {
		if (!valid)
			return;
		Point h = here(p);
		if (!trail.isEmpty()) {
			Point last = trail.getLast();
			// A squared distance below 64 means the player has moved less than 8 blocks, so
			// nothing is recorded.
			if (last.dimension.equals(h.dimension) && last.pos().distSqr(h.pos()) < 64)
				return;
		}
		if (trail.size() == 32)
			trail.removeFirst();
		trail.add(h);
		save(p);
	}

	public Point chosen() {
		// Clamps a stale index: selected 5 with three marks returns the mark at index 2.
		return marks.isEmpty() ? null : marks.get(Math.min(selected, marks.size() - 1));
	}

	private CoastalNotes() {}
}
