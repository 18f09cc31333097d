/*
 * Declares three hanged_man level-4 active abilities with fixed cost, cooldown and range, looked
 * up by id. available returns every id only when the current sequence is hanged_man at level 4 or
 * lower; any other character gets an empty set.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BlackKnightAbilities {
	public static final String ARMOR = "hanged_man_4_black_knight",
			SHADOWS = "hanged_man_4_corrupted_shadows", FLOCK = "hanged_man_4_nine_souls";

	/**
	 * Keys use the blackknight prefix and a help suffix; the other catalog fields are fixed.
	 */
	private static Catalog.Ability entry(String id, double cost, int cooldown, double range) {
		return new Catalog.Ability(id, "lotm.blackknight." + id, "lotm.blackknight." + id + ".help", "active",
				"hanged_man_4", id, cost, cooldown, range, "", "", "capability", "", List.of(), List.of(),
				"IMPLEMENTED");
	}

	/**
	 * Map.of is immutable, and the order of ids() is unspecified.
	 */
	private static final Map<String, Catalog.Ability> ALL = Map.of(ARMOR, entry(ARMOR, 40, 100, 6),
			SHADOWS, entry(SHADOWS, 30, 100, 20), FLOCK, entry(FLOCK, 40, 100, 24));

	public static Catalog.Ability get(String id) { return id == null ? null : ALL.get(id); }
	public static Set<String> ids() { return ALL.keySet(); }
	public static boolean acquired(CharacterState c) {
		Catalog.Sequence s = c.currentSequence();
		return s != null && s.pathwayId().equals("hanged_man") && s.level() <= 4;
	}
	public static Set<String> available(CharacterState c) { return acquired(c) ? ids() : Set.of(); }
	private BlackKnightAbilities() {}
}
