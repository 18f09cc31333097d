/*
 * Holds one temporary trial attempt as public mutable fields, which toJson writes whole through
 * Gson. begin starts an attempt under a fresh random UUID and fail marks it failed; no method here
 * advances the counters, which are plain fields. fromJson first checks the raw JSON types, then
 * lets Gson fill an instance, then rejects any result outside the field ranges, the allowed status
 * and mode names, or the cross-field rules tying attempts, traversal delivery and completion
 * receipts together.
 */
package br.com.dalnoren.quest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Identity-bound recovery receipt for one temporary trial. */
public final class TrialState {
	/**
	 * fromJson requires block to be one of four trial block ids and each position to appear only
	 * once in a list.
	 */
	public record Placed(long position, String block) {}
	private static final Gson JSON = new Gson();
	/**
	 * fromJson accepts only the integer 1 here.
	 */
	public int version = 1;
	/**
	 * Loaded ranges: elapsed 0 to 6000, gestures 0 to 6, held 0 to 20, phase 0 to 2, outbound and
	 * returned 0 to 12.
	 */
	public int elapsed, gestures, held, phase, outbound, returned;
	/**
	 * epoch and completedEpoch must lie between 0 and 9 on load.
	 */
	public long epoch, origin, completedEpoch;
	/**
	 * status must be IDLE, PREPARED, ACTIVE, READY, COMPLETE or FAILED, and mode empty, ritual,
	 * traverse or performance.
	 */
	public String owner = "", attempt = "", scenario = "", dimension = "", mode = "", status = "IDLE", completedAttempt = "", lastFailure = "";
	public boolean shieldProof, mask, gestureArmed;
	public double lastX, lastY, lastZ;
	public boolean hasLast;
	public List<Placed> placed = new ArrayList<>();
	public List<String> witnesses = new ArrayList<>();
	public List<String> usedRoutes = new ArrayList<>();

	public boolean active() { return status.equals("ACTIVE"); }
	/**
	 * completedAttempt is set only together with a nonzero completedEpoch, so a caller passing 0
	 * never gets true.
	 */
	public boolean ritualComplete(long acquisition) { return completedEpoch == acquisition && !completedAttempt.isEmpty(); }
	/**
	 * Resets counters, flags, lastFailure and witnesses, but keeps placed, usedRoutes, shieldProof
	 * and any earlier completion receipt; scenario starts equal to the new attempt.
	 */
	public void begin(String candidate, String kind, long acquisition, String world, long center) { owner = candidate; mode = kind; epoch = acquisition; dimension = world; origin = center; attempt = UUID.randomUUID().toString(); scenario = attempt; status = "PREPARED"; returned = outbound = phase = held = gestures = elapsed = 0; gestureArmed = hasLast = mask = false; lastFailure = ""; witnesses = new ArrayList<>(); }
	/**
	 * Only held and the movement and mask flags are cleared; the other counters keep their values.
	 */
	public void fail(String reason) { status = "FAILED"; lastFailure = reason; hasLast = mask = false; held = 0; }
	public String toJson() { return JSON.toJson(this); }

	public static TrialState fromJson(String text) {
		if (text == null || text.isBlank()) return new TrialState();
		if (text.length() > 100_000) throw new IllegalArgumentException("Trial JSON bound");
		JsonObject o = JsonParser.parseString(text).getAsJsonObject();
		if (!o.has("version") || !o.get("version").isJsonPrimitive() || !o.getAsJsonPrimitive("version").isNumber() || !o.get("version").getAsString().equals("1")) throw new IllegalArgumentException("Unsupported trial schema");
		// Each integer field must be plain integer text that fits a long, so 1.0 or 1e2 throws
		// before Gson sees it.
		for (String key : List.of("epoch", "origin", "completedEpoch", "elapsed", "gestures", "held", "phase", "outbound", "returned")) if (o.has(key)) { JsonElement n = o.get(key); if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isNumber() || !n.getAsString().matches("-?(0|[1-9][0-9]*)")) throw new IllegalArgumentException("Trial integer type"); Long.parseLong(n.getAsString()); }
		// The int-typed fields must also fit an int: 3000000000 passes the long check above but
		// makes Integer.parseInt throw here.
		for (String key : List.of("elapsed", "gestures", "held", "phase", "outbound", "returned")) if (o.has(key)) Integer.parseInt(o.get(key).getAsString());
		for (String key : List.of("owner", "attempt", "scenario", "dimension", "mode", "status", "completedAttempt", "lastFailure")) if (o.has(key) && (!o.get(key).isJsonPrimitive() || !o.getAsJsonPrimitive(key).isString())) throw new IllegalArgumentException("Trial string type");
		for (String key : List.of("shieldProof", "mask", "hasLast", "gestureArmed")) if (o.has(key) && (!o.get(key).isJsonPrimitive() || !o.getAsJsonPrimitive(key).isBoolean())) throw new IllegalArgumentException("Trial boolean type");
		for (String key : List.of("lastX", "lastY", "lastZ")) if (o.has(key) && (!o.get(key).isJsonPrimitive() || !o.getAsJsonPrimitive(key).isNumber())) throw new IllegalArgumentException("Trial coordinate type");
		if (o.has("placed")) { if (!o.get("placed").isJsonArray()) throw new IllegalArgumentException("Trial placements type"); for (JsonElement e : o.getAsJsonArray("placed")) { if (!e.isJsonObject()) throw new IllegalArgumentException("Trial placement object"); JsonObject p = e.getAsJsonObject(); if (!p.has("position") || !p.get("position").isJsonPrimitive() || !p.getAsJsonPrimitive("position").isNumber() || !p.get("position").getAsString().matches("-?(0|[1-9][0-9]*)")) throw new IllegalArgumentException("Trial placement integer"); Long.parseLong(p.get("position").getAsString()); if (!p.has("block") || !p.get("block").isJsonPrimitive() || !p.getAsJsonPrimitive("block").isString()) throw new IllegalArgumentException("Trial placement block"); } }
		// Gson builds the instance through its no-argument constructor, so an absent key keeps the
		// field initializer's default.
		TrialState s = JSON.fromJson(o, TrialState.class);
		// Catches reference fields still null after mapping, such as an explicit null for
		// witnesses or usedRoutes, which no earlier check covers.
		if (s == null || s.owner == null || s.attempt == null || s.scenario == null || s.dimension == null || s.mode == null || s.status == null || s.completedAttempt == null || s.lastFailure == null || s.placed == null || s.witnesses == null || s.usedRoutes == null) throw new IllegalArgumentException("Missing trial fields");
		// Caps list sizes at 160 placements, 8 witnesses and 64 routes, and lastFailure at 256
		// characters.
		if (s.placed.size() > 160 || s.witnesses.size() > 8 || s.usedRoutes.size() > 64 || s.lastFailure.length() > 256 || s.elapsed < 0 || s.elapsed > 6000 || s.gestures < 0 || s.gestures > 6 || s.held < 0 || s.held > 20 || s.phase < 0 || s.phase > 2 || s.outbound < 0 || s.outbound > 12 || s.returned < 0 || s.returned > 12 || s.epoch < 0 || s.epoch > 9 || s.completedEpoch < 0 || s.completedEpoch > 9) throw new IllegalArgumentException("Trial bounds");
		if (!Set.of("IDLE", "PREPARED", "ACTIVE", "READY", "COMPLETE", "FAILED").contains(s.status) || !Set.of("", "ritual", "traverse", "performance").contains(s.mode)) throw new IllegalArgumentException("Trial phase");
		// With an attempt, the ids must be canonical UUIDs and dimension a namespaced id such as
		// minecraft:overworld; without one, the state must be IDLE with epoch 0 and no placements.
		if (!s.attempt.isEmpty()) { uuid(s.owner); uuid(s.attempt); uuid(s.scenario); if (s.epoch == 0 || s.mode.isEmpty() || s.dimension.length() > 160 || !s.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Trial identity"); } else if (!s.status.equals("IDLE") || s.epoch != 0 || !s.placed.isEmpty()) throw new IllegalArgumentException("Trial lacks attempt");
		// READY is accepted only for a traverse attempt at phase 2 with the mask set and exactly 6
		// outbound and 6 returned.
		if (s.status.equals("READY") && (!s.mode.equals("traverse") || s.phase != 2 || !s.mask || s.outbound != 6 || s.returned != 6)) throw new IllegalArgumentException("Traversal delivery without physical return");
		// A completed ritual must carry its own attempt and epoch as the receipt and sit at 6
		// gestures and 12 outbound and returned, the top of each range.
		if (s.status.equals("COMPLETE") && s.mode.equals("ritual") && (s.completedEpoch != s.epoch || !s.completedAttempt.equals(s.attempt) || s.gestures != 6 || s.outbound != 12 || s.returned != 12)) throw new IllegalArgumentException("Ritual completion lacks phases");
		// completedAttempt and completedEpoch must be set or empty together.
		if (!s.completedAttempt.isEmpty()) { uuid(s.completedAttempt); if (s.completedEpoch == 0) throw new IllegalArgumentException("Ritual receipt lacks epoch"); } else if (s.completedEpoch != 0) throw new IllegalArgumentException("Ritual epoch lacks receipt");
		if (!Double.isFinite(s.lastX) || !Double.isFinite(s.lastY) || !Double.isFinite(s.lastZ)) throw new IllegalArgumentException("Invalid trial movement");
		// Rejects null entries, unknown block ids and any position repeated within the list.
		HashSet<Long> positions = new HashSet<>(); for (Placed p : s.placed) if (p == null || p.block == null || !Set.of("lotm:trial_stage", "lotm:trial_beam", "lotm:trial_goal", "lotm:trial_step").contains(p.block) || !positions.add(p.position)) throw new IllegalArgumentException("Invalid trial placement");
		HashSet<String> ids = new HashSet<>(); for (String id : s.witnesses) { uuid(id); if (!ids.add(id)) throw new IllegalArgumentException("Repeated spectator"); }
		// The same set is reused for routes after clearing, so an id may appear once as a witness
		// and once as a route.
		ids.clear(); for (String id : s.usedRoutes) { uuid(id); if (!ids.add(id)) throw new IllegalArgumentException("Repeated route"); }
		return s;
	}

	/**
	 * Same rule as the migration receipt: text must equal the lower-case hyphenated form UUID
	 * prints.
	 */
	private static void uuid(String value) { if (value == null || !UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException("Noncanonical trial UUID"); }
}
