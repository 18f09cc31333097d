/*
 * Reads the bundled undying progression JSON and returns it as a DemigodProgression.Entry once its
 * shape passes the checks.
 */
package br.com.dalnoren.progression;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Undying digestion/ritual/acting contract. */
public final class UndyingProgression {
	/**
	 * A missing resource and an IO failure both end up as an IllegalStateException.
	 */
	public static byte[] bytes() { try (InputStream in = UndyingProgression.class.getResourceAsStream("/lotm/undying-progression.json")) {
		if (in == null) throw new IllegalStateException("undying_progression_missing"); return in.readAllBytes();
	} catch (IOException e) { throw new IllegalStateException(e); } }
	public static DemigodProgression.Entry entry() {
		DemigodProgression.Entry e = new Gson().fromJson(new String(bytes(), StandardCharsets.UTF_8), DemigodProgression.Entry.class);
		// Unlike the contract check, a shape failure here throws IllegalArgumentException. Ability
		// ids are checked only by count (three), so duplicates are not rejected.
		if (!e.sequenceId().equals("death_4") || e.ingredients().size() != 4 || e.abilityIds().size() != 3
				|| e.rituals().size() != 3 || e.acting().size() != 4) throw new IllegalArgumentException("undying_progression_contract");
		return e;
	}
	private UndyingProgression() {}
}
