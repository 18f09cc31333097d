/*
 * Reads the bundled prophet progression JSON from the classpath and parses it into a
 * DemigodProgression.Entry. Any entry whose shape breaks the expected contract is rejected.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.revamp.ProphetAbilities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/** Prophet digestion/ritual/acting contract. */
public final class ProphetProgression {
	/**
	 * A missing resource and an IO failure both end up as an IllegalStateException.
	 */
	public static byte[] bytes() {
		try (InputStream in = ProphetProgression.class.getResourceAsStream("/lotm/prophet-progression.json")) {
			if (in == null) throw new IllegalStateException("prophet_progression_missing"); return in.readAllBytes();
		} catch (IOException ex) { throw new IllegalStateException(ex); }
	}
	public static DemigodProgression.Entry entry() {
		DemigodProgression.Entry e = new Gson().fromJson(new String(bytes(), StandardCharsets.UTF_8), DemigodProgression.Entry.class);
		// Requires sequence white_tower_4, four distinct ingredients, three rituals and four
		// acting entries. The ability ids must equal ProphetAbilities.ids as a set, so order and
		// repeats are ignored.
		if (!e.sequenceId().equals("white_tower_4") || e.ingredients().size() != 4 || new HashSet<>(e.ingredients()).size() != 4
				|| e.rituals().size() != 3 || e.acting().size() != 4
				|| !new HashSet<>(e.abilityIds()).equals(ProphetAbilities.ids())) throw new IllegalStateException("prophet_progression_invalid");
		return e;
	}
	private ProphetProgression() {}
}
