/*
 * Declares three Fool-pathway level-4 active abilities with fixed cost, cooldown and range, looked
 * up by id. available offers all three only to a character whose current sequence is fool at level
 * 4 or lower, and otherwise an empty set.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BizarroAbilities {
	public static final String THEATRE = "fool_4_marionette_theatre";
	public static final String WORMS = "fool_4_spirit_worms";
	public static final String SWAP = "fool_4_marionette_interchange";

	/**
	 * Translation keys are built from the id with a bizarro prefix and a help suffix; the other
	 * catalog fields are fixed.
	 */
	private static Catalog.Ability entry(String id, double cost, int cooldown, double range) {
		return new Catalog.Ability(id, "lotm.bizarro." + id, "lotm.bizarro." + id + ".help", "active", "fool_4", id, cost,
				cooldown, range, "", "", "capability", "", List.of(), List.of(), "IMPLEMENTED");
	}

	private static final Map<String, Catalog.Ability> ALL = Map.of(
			THEATRE, entry(THEATRE, 30, 100, 150),
			WORMS, entry(WORMS, 8, 0, 150),
			SWAP, entry(SWAP, 25, 100, 1000));

	/**
	 * A null id returns null instead of reaching Map.get, which would throw on an immutable map.
	 */
	public static Catalog.Ability get(String id) { return id == null ? null : ALL.get(id); }
	public static Set<String> ids() { return ALL.keySet(); }
	public static boolean acquired(CharacterState c) {
		Catalog.Sequence s = c.currentSequence();
		return s != null && s.pathwayId().equals("fool") && s.level() <= 4;
	}
	public static Set<String> available(CharacterState c) { return acquired(c) ? ids() : Set.of(); }
	private BizarroAbilities() {}
}
