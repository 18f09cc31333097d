/*
 * Records, once per instance, which player a legacy ritual migration was seen for and, when a
 * ritual target existed, its sequence, epoch and receipt UUID. observe fills the fields, legacy
 * matches a later request against them, and toJson and fromJson carry them through a version 1
 * JSON object. fromJson applies observe's target, epoch and UUID rules plus cross-field rules, so
 * a loaded instance has only shapes observe can produce.
 */
package br.com.dalnoren.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.UUID;

/** Owner-scoped terminal migration receipt for a legacy ritual. */
public final class RitualMigrationState {
	/**
	 * Once true, observe returns at once, so the first call fixes the receipt for good.
	 */
	private boolean observed;
	private String owner = "";
	private String target = "";
	private String attempt = "";
	private long epoch;

	public boolean observed() { return observed; }
	/**
	 * Only a call that observed a non-empty sequence sets attempt, so an owner recorded without a
	 * target never matches here.
	 */
	public boolean legacy(UUID player, String sequence, long acquisition) { return observed && owner.equals(player.toString()) && target.equals(sequence) && epoch == acquisition && !attempt.isEmpty(); }

	public void observe(UUID player, String sequence, long acquisition, String receipt) {
		if (observed) return;
		// holder is read first but written last: if a target, epoch or receipt check below throws,
		// no field has changed and the state stays unobserved.
		String holder = player.toString();
		if (sequence != null && !sequence.isEmpty()) {
			// Accepted epochs run from 1 to 9, so acquisition 0 or 10 throws.
			if (!Set.of("fool_8", "fool_7").contains(sequence) || acquisition < 1L || acquisition > 9L) throw new IllegalArgumentException("Invalid legacy ritual target");
			canonical(receipt);
			target = sequence;
			epoch = acquisition;
			attempt = receipt;
		}
		owner = holder;
		observed = true;
	}

	public String toJson() {
		JsonObject j = new JsonObject();
		j.addProperty("version", 1);
		j.addProperty("observed", observed);
		j.addProperty("owner", owner);
		j.addProperty("target", target);
		j.addProperty("epoch", epoch);
		j.addProperty("attempt", attempt);
		return j.toString();
	}

	public static RitualMigrationState fromJson(String text) {
		if (text == null || text.isBlank()) return new RitualMigrationState();
		if (text.length() > 2048) throw new IllegalArgumentException("Ritual migration bound");
		JsonElement parsed = JsonParser.parseString(text);
		if (!parsed.isJsonObject()) throw new IllegalArgumentException("Ritual migration object required");
		final JsonObject j = parsed.getAsJsonObject();
		if (!j.has("version") || !integer(j, "version").equals("1")) throw new IllegalArgumentException("Unsupported ritual migration version");
		if (!j.has("observed") || !j.get("observed").isJsonPrimitive() || !j.getAsJsonPrimitive("observed").isBoolean()) throw new IllegalArgumentException("Ritual migration boolean required");
		RitualMigrationState s = new RitualMigrationState();
		s.observed = j.get("observed").getAsBoolean();
		s.owner = string(j, "owner");
		s.target = string(j, "target");
		s.attempt = string(j, "attempt");
		// Digits beyond the long range make Long.parseLong throw NumberFormatException, which is
		// itself an IllegalArgumentException.
		s.epoch = Long.parseLong(integer(j, "epoch"));
		if (!s.observed) {
			// An unobserved record must look like a new instance: empty strings and epoch 0.
			if (!s.owner.isEmpty() || !s.target.isEmpty() || !s.attempt.isEmpty() || s.epoch != 0L) throw new IllegalArgumentException("Unobserved migration has a receipt");
			return s;
		}
		canonical(s.owner);
		// An observed record with no target is the shape observe leaves for a null or empty
		// sequence.
		if (s.target.isEmpty()) {
			if (!s.attempt.isEmpty() || s.epoch != 0L) throw new IllegalArgumentException("Receipt without ritual target");
		} else {
			if (!Set.of("fool_8", "fool_7").contains(s.target) || s.epoch < 1L || s.epoch > 9L) throw new IllegalArgumentException("Invalid legacy ritual target");
			canonical(s.attempt);
		}
		return s;
	}

	private static String string(JsonObject j, String key) {
		if (!j.has(key) || !j.get(key).isJsonPrimitive() || !j.getAsJsonPrimitive(key).isString()) throw new IllegalArgumentException("Ritual migration string required");
		return j.get(key).getAsString();
	}

	private static String integer(JsonObject j, String key) {
		// Checks the number's text as written, so only unsigned integers with no fraction,
		// exponent or leading zero pass; 1.0, -1 and 01 all fail.
		if (!j.has(key) || !j.get(key).isJsonPrimitive() || !j.getAsJsonPrimitive(key).isNumber() || !j.get(key).getAsString().matches("0|[1-9][0-9]*")) throw new IllegalArgumentException("Ritual migration integer required");
		return j.get(key).getAsString();
	}

	private static void canonical(String id) {
		// UUID.fromString rejects malformed text, and comparing with toString also rejects text it
		// parses but prints differently, such as upper-case hex.
		if (id == null || !UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException("Canonical ritual receipt UUID required");
	}
}
