/*
 * Loads species and site pools from a bundled JSON resource once, during class initialization, and
 * picks weighted entries for a biome. An entry's weight is scaled by an optional per-biome
 * multiplier. choose keeps the entries listed for the biome, and of the given kind when one is
 * given, then passes their scaled weights and the roll to WorldRules.weighted. The pathway
 * overload also multiplies each weight by LandmarkEcology.creatureWeight.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.world.expansion.LandmarkEcology;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Species and site pools loaded from bundled JSON data, with weighted selection per biome.
 */
public final class PopulationPool {
    record Entry(String id, List<String> biomes, String kind, double weight,
                 Map<String, Double> multipliers, String medium) {
        /**
         * Base weight times the biome multiplier, which is 1.0 when the map or the biome key is
         * absent; weight 2.0 with multiplier 0.5 gives 1.0.
         */
        double in(String biome) {
            return weight * (multipliers == null ? 1.0 : multipliers.getOrDefault(biome, 1.0));
        }
    }
    record Data(List<Entry> species, List<Entry> sites) {}
    /**
     * A missing resource or read error becomes ExceptionInInitializerError, so the class fails to
     * load instead of holding no pool.
     */
    static final Data DATA; static {
        try (InputStream in = PopulationPool.class.getResourceAsStream("/data/lotm/world/population_pool.json")) {
            if (in == null) throw new IOException("Missing world pool");
            DATA = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException bad) { throw new ExceptionInInitializerError(bad); }
    }

    public static double speciesWeight(String speciesId, String biome) {
        // Returns the first matching entry's scaled weight, or 0.0 when the species is unknown or
        // not listed for the biome.
        return DATA.species().stream().filter(s -> s.id().equals(speciesId) && s.biomes().contains(biome))
                .mapToDouble(s -> s.in(biome)).findFirst().orElse(0.0);
    }

    /**
     * A null category accepts every kind; a negative index from WorldRules.weighted makes this
     * return null, which callers must handle.
     */
    static Entry choose(List<Entry> pool, String biome, String category, double roll) {
        var candidates = pool.stream().filter(e -> e.biomes().contains(biome)
                && (category == null || category.equals(e.kind()))).toList();
        int index = WorldRules.weighted(roll, candidates.stream().map(e -> e.in(biome)).toList());
        return index < 0 ? null : candidates.get(index);
    }

    static Entry choose(List<Entry> pool, String biome, String category, double roll, String pathway) {
        var candidates = pool.stream().filter(e -> e.biomes().contains(biome)
                && (category == null || category.equals(e.kind()))).toList();
        // Same filtering as the overload above, with each biome weight multiplied by the pathway's
        // creature weight for that entry id.
        int index = WorldRules.weighted(roll, candidates.stream()
                .map(e -> e.in(biome) * LandmarkEcology.creatureWeight(pathway, e.id())).toList());
        return index < 0 ? null : candidates.get(index);
    }
}
