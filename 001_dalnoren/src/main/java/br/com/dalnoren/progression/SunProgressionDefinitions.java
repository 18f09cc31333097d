/*
 * Builds the sun_4 progression data in code: four material sources, a bird species that drops two
 * of them, a four-objective acting plan and a three-requirement ritual plan. Materials are shared
 * by index, so the source list and the bird's drops stay in step.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.util.ArrayList;
import java.util.List;

public final class SunProgressionDefinitions {
	public static final String ID = "sun_4", BIRD = "divine_sun_bird";
	public static final List<String> MATERIALS = List.of("reagent_sangue_divino_do_sol",
			"reagent_penas_de_passaro_divino_do_sol_adulto", "reagent_rocha_de_brilho_sagrado",
			"reagent_sangue_de_passaro_divino_do_sol");
	public static final List<String> BIOMES = List.of("minecraft:sunflower_plains", "minecraft:desert");
	public static final String GOLD = "lotm:ritual_requirements/sun_4/golden_foundation",
			PURGE = "lotm:ritual_requirements/sun_4/purge";
	public static final int[] ACT_TARGETS = {160, 16, 160, 32};

	public static List<ExpansionWorldCatalog.Source> sources() {
		ArrayList<ExpansionWorldCatalog.Source> out = new ArrayList<>();
		// Even indices (0 and 2) are world nodes with a node id, renewal and a tool: index 0 is an
		// anomaly dug with a brush, index 2 a mineral mined with an iron pickaxe. Odd indices (1
		// and 3) are mob drops from BIRD, with the node fields left empty or zero.
		for (int i = 0; i < 4; i++) { String item = MATERIALS.get(i);
			String kind = i == 0 ? "anomaly" : i == 2 ? "mineral" : "mob"; boolean node = i % 2 == 0;
			out.add(new ExpansionWorldCatalog.Source("source_" + item, item, "item.lotm." + item, "sun", 4, kind,
					"minecraft:overworld", BIOMES, node ? "" : BIRD, node ? "expansion_source_" + item : "",
					node ? WorldRules.sourceRenewal(kind, 4) : 0, node ? 20 : 0,
					node ? 4 : 1, node ? 3 : 0, false, node ? (i == 0 ? "minecraft:brush" : "minecraft:iron_pickaxe") : "")); }
		// List.copyOf returns an unmodifiable list, so callers can't change the sources.
		return List.copyOf(out);
	}
	public static ExpansionCreatureCatalog.Species bird() {
		return new ExpansionCreatureCatalog.Species(BIRD, "entity.lotm." + BIRD, "bird", "parrot",
				"minecraft:overworld", BIOMES, "land", 0, "open_ground", List.of(List.of(1000, 11000)), 100, 4, 8, 6,
				30, 50, 100, 4, 24, 40, 4, List.of(MATERIALS.get(1), MATERIALS.get(3)), 12, "sun_divine_bird", "lotm.sun4.bird.combat");
	}
	public static ExpansionProgression.Plan acting() {
		ArrayList<ExpansionProgression.Objective> out = new ArrayList<>();
		// The ids follow the lotm:acting/<sequence>/objective_<n> pattern, the same one the acting
		// smoke test reads advancements by.
		for (int i = 1; i <= 4; i++) out.add(new ExpansionProgression.Objective("acting_" + ID + "_" + i,
				"lotm.sun4.act." + i + ".title", "lotm.sun4.act." + i + ".description",
				"lotm:acting/" + ID + "/objective_" + i, "sun4_result_" + i, 1, 25));
		return new ExpansionProgression.Plan(ID, "lotm.sun4.acting", List.copyOf(out));
	}
	public static AdvancementRituals.Plan ritual() {
		// Two requirements point to this mod's own advancements. The third reuses the vanilla
		// full-beacon advancement.
		return new AdvancementRituals.Plan(ID, "lotm.sun4.ritual", "lotm:rituals/" + ID, List.of(
			new AdvancementRituals.Requirement("gold", GOLD, "lotm.sun4.ritual.gold.title", "lotm.sun4.ritual.gold.description"),
			new AdvancementRituals.Requirement("purge", PURGE, "lotm.sun4.ritual.purge.title", "lotm.sun4.ritual.purge.description"),
			new AdvancementRituals.Requirement("beacon", "minecraft:nether/create_full_beacon",
				"lotm.sun4.ritual.beacon.title", "lotm.sun4.ritual.beacon.description")));
	}
	private SunProgressionDefinitions() {}
}
