/*
 * Loads a table of weighted species and site entries from a bundled JSON resource once, when the
 * class is initialised, and answers per-biome weight lookups and weighted random picks from it.
 * While loading, the sun bird species entry is replaced with one whose biomes come from the
 * progression definitions. Both choose overloads filter a pool by biome and optional kind, work
 * out each candidate's weight, and pass those weights to WorldRules.weighted. The pathway overload
 * also scales each weight by LandmarkEcology.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.progression.SunProgressionDefinitions;
import br.com.dalnoren.world.expansion.LandmarkEcology;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PopulationPool {
	static final Data DATA;
	static {
		// A missing resource is turned into an IOException, so class initialisation fails with
		// ExceptionInInitializerError and DATA is never left null.
		try (InputStream stream = PopulationPool.class.getResourceAsStream("/data/lotm/world/population_pool.json")) {
			if (stream == null) throw new IOException("Missing world pool");
			var raw = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Data.class);
			// A mutable copy lets the sun bird entry be replaced without touching the parsed list.
			var species = new ArrayList<>(raw.species());
			// The sun bird entry is always rebuilt from the progression biome list.
			species.removeIf(entry -> entry.id().equals("divine_sun_bird"));
			species.add(new Entry("divine_sun_bird", SunProgressionDefinitions.BIOMES, "mob", 4.0d, Map.of(), "land"));
			DATA = new Data(List.copyOf(species), raw.sites());
		} catch (IOException bad) { throw new ExceptionInInitializerError(bad); }
	}

	record Entry(String id, List<String> biomes, String kind, double weight, Map<String, Double> multipliers, String medium) {
		/**
		 * The effective weight is the base weight times the biome multiplier, which defaults to
		 * 1.0. For example, weight 4.0 with multiplier 0.5 gives 2.0, and a null multiplier map
		 * counts as 1.0.
		 */
		double in(String biome) { return weight * (multipliers == null ? 1.0d : multipliers.getOrDefault(biome, 1.0d)); }
	}
	record Data(List<Entry> species, List<Entry> sites) {}
	public static double speciesWeight(String speciesId, String biome) {
		// Takes the first entry matching both id and biome, and gives 0.0 when the species is
		// absent or not listed for that biome.
		return DATA.species().stream().filter(entry -> entry.id().equals(speciesId) && entry.biomes().contains(biome)).mapToDouble(entry -> entry.in(biome)).findFirst().orElse(0.0d);
	}

	/**
	 * A null category accepts any kind. The result is null when no candidates remain, their
	 * weights sum to zero, or the roll falls outside [0, 1).
	 */
	static Entry choose(List<Entry> pool, String biome, String category, double roll) {
		var candidates = pool.stream().filter(entry -> entry.biomes().contains(biome) && (category == null || category.equals(entry.kind()))).toList();
		int index = WorldRules.weighted(roll, candidates.stream().map(entry -> entry.in(biome)).toList());
		return index < 0 ? null : candidates.get(index);
	}
	static Entry choose(List<Entry> pool, String biome, String category, double roll, String pathway) {
		var candidates = pool.stream().filter(entry -> entry.biomes().contains(biome) && (category == null || category.equals(entry.kind()))).toList();
		// Each weight is the biome weight multiplied by the pathway's creature factor, so a factor
		// of 0 removes that candidate from the draw.
		int index = WorldRules.weighted(roll, candidates.stream().map(entry -> entry.in(biome) * LandmarkEcology.creatureWeight(pathway, entry.id())).toList());
		return index < 0 ? null : candidates.get(index);
	}
}
