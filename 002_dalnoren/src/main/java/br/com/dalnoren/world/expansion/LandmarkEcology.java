/*
 * Tunes creature spawning and natural source generation around completed monumental landmarks and
 * builds a status text in Portuguese for players. `near` picks the completed landmark closest to a
 * position within `RADIUS`, measuring horizontal distance to the landmark's bounding box. The
 * helpers taking `activeLandmark` switch between boosted and normal values for chance, attempts,
 * cooldown and source target. The weight helpers triple the odds for ingredients and creatures
 * tied to a landmark's pathway. They read the expansion catalog for ingredients and a
 * species-to-pathways map built from its mob sources. `describe` combines these values with
 * `WorldState` counts for the player's region.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.structures.MonumentalStructures;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public final class LandmarkEcology {
    /**
     * Measured from the edge of the landmark's bounds, not its center.
     */
    public static final int RADIUS = 160;
    /**
     * Positions within 16 blocks of a landmark's bounds, inclusive, form its quiet zone.
     */
    public static final int QUIET_BUFFER = 16;
    public static final int CREATURE_ATTEMPTS = 36;
    public static final int SOURCE_ATTEMPTS = 48;
    public static final int SOURCE_TARGET = 2;
    public static final double PATHWAY_WEIGHT = 3.0;
    /**
     * Built once at class initialization from `ExpansionWorldCatalog`, so a catalog load failure
     * also fails this class.
     */
    private static final Map<String, Set<String>> CREATURE_PATHS = creaturePaths();

    private static Map<String, Set<String>> creaturePaths() {
        var result = new HashMap<String, Set<String>>();
        for (var source : ExpansionWorldCatalog.INSTANCE.sources()) {
            if (!source.node()) {
                // A species can appear in several mob sources with different pathways, so each
                // species maps to a set.
                result.computeIfAbsent(source.speciesId(), key -> new HashSet<>())
                        .add(source.pathwayId());
            }
        }
        // Immutable copies keep this shared static map from being changed by callers.
        result.replaceAll((key, value) -> Set.copyOf(value));
        return Map.copyOf(result);
    }

    public static Optional<MonumentalStructures.CompletedLandmark> near(
            ServerLevel level,
            BlockPos position) {
        // Empty when no completed landmark lies within `RADIUS`. Otherwise the result is the site
        // whose bounds are nearest, not the nearest center.
        return MonumentalStructures.completedNear(level, position, RADIUS)
                .stream()
                .min(Comparator.comparingDouble(
                        site -> distanceSquared(site.bounds(), position)));
    }

    /**
     * Horizontal only; Y is ignored and the block is measured at its center. On each axis the gap
     * is zero inside the span, otherwise the distance to the nearer edge. Example: minX 10, maxX
     * 20, x 25 gives center 25.5 and dx = max(-15.5, 5.5) = 5.5. With z inside the span the result
     * is 30.25.
     */
    public static double distanceSquared(AABB bounds, BlockPos position) {
        double x = position.getX() + 0.5, z = position.getZ() + 0.5;
        double dx = Math.max(bounds.minX - x, Math.max(0, x - bounds.maxX));
        double dz = Math.max(bounds.minZ - z, Math.max(0, z - bounds.maxZ));
        return dx * dx + dz * dz;
    }

    public static boolean quiet(MonumentalStructures.CompletedLandmark site,
            BlockPos position) {
        // Inclusive: a squared distance of exactly 256 (16 blocks) still counts as quiet.
        return distanceSquared(site.bounds(), position) <= QUIET_BUFFER * QUIET_BUFFER;
    }

    public static boolean quiet(ServerLevel level, BlockPos position) {
        // Querying with `QUIET_BUFFER` is enough, since a site farther away than the buffer cannot
        // make the position quiet.
        return MonumentalStructures.completedNear(level, position, QUIET_BUFFER)
                .stream()
                .anyMatch(site -> quiet(site, position));
    }

    /**
     * Each boolean helper returns the boosted value for an active landmark. Without one, normal
     * ecology is 75% chance, 24 creature attempts, a two-epoch cooldown, 24 source attempts and a
     * target of 1 source.
     */
    public static double chance(boolean activeLandmark) {
        return activeLandmark ? 1.0 : 0.75;
    }

    public static int creatureAttempts(boolean activeLandmark) {
        return activeLandmark ? CREATURE_ATTEMPTS : 24;
    }

    public static int cooldownEpochs(boolean activeLandmark) {
        return activeLandmark ? 1 : 2;
    }

    public static int sourceAttempts(boolean activeLandmark) {
        return activeLandmark ? SOURCE_ATTEMPTS : 24;
    }

    public static int sourceTarget(boolean activeLandmark) {
        return activeLandmark ? SOURCE_TARGET : 1;
    }

    /**
     * Gives 3.0 only when the pathway is non-blank and the ingredient's catalog source has that
     * pathway. An unknown ingredient, a null pathway or a blank pathway gives 1.0.
     */
    public static double ingredientWeight(String pathway, String ingredientId) {
        var source = ExpansionWorldCatalog.INSTANCE.source(ingredientId);
        return pathway != null && !pathway.isBlank() && source != null
                && pathway.equals(source.pathwayId()) ? PATHWAY_WEIGHT : 1.0;
    }

    /**
     * A species with no mob source gets an empty set and so the normal weight of 1.0.
     */
    public static double creatureWeight(String pathway, String speciesId) {
        return pathway != null && !pathway.isBlank()
                && CREATURE_PATHS.getOrDefault(speciesId, Set.of()).contains(pathway)
                ? PATHWAY_WEIGHT : 1.0;
    }

    public static List<String> describe(ServerLevel level, BlockPos position) {
        var sites = MonumentalStructures.completedNear(level, position, RADIUS);
        // With no completed landmark in range, only the normal-ecology text is returned and world
        // state is not read.
        if (sites.isEmpty()) {
            return List.of(
                    "Sem marco concluído a até " + RADIUS
                            + " blocos da borda. Ecologia normal: 75% de chance por ciclo de 20 s,"
                            + " pausa de 40 s após um nascimento; até 1 fonte por ciclo.",
                    "Construções em preparo ou com verificação pendente não ativam bônus. Explore os arredores de um marco concluído.");
        }
        // Relies on `near` repeating the same `RADIUS` query, so a site is found whenever `sites`
        // was non-empty.
        var site = near(level, position).orElseThrow();
        // A null pathway is treated as blank, which is the neutral-city case where every weight
        // stays 1.0.
        var pathway = site.pathway() == null ? "" : site.pathway();
        long region = WorldRules.region(position.getX(), position.getZ());
        var state = WorldState.get(level);
        // Counts registered source sites whose coordinates fall in the same `WorldRules` region as
        // the player.
        long sources = state.sourceSites.stream()
                .filter(source -> WorldRules.region(source.x, source.z) == region).count();
        long fauna = 0;
        // Counts living entities tagged as source actors whose stored region matches. An entity
        // without a stored region falls back to the region of its current block.
        for (var entity : level.getAllEntities()) {
            if (entity.isAlive() && entity.getPersistentData().getBooleanOr(
                    "lotm_source_actor", false) && entity.getPersistentData().getLongOr(
                            "lotm_region",
                            WorldRules.region(entity.blockPosition().getX(),
                                    entity.blockPosition().getZ())) == region) fauna++;
        }
        // Boosted figures come from the constants. The per-region caps, the actor limit, the
        // source cap and the player distance band appear only as literals in this text.
        return List.of(
                "Marco concluído: " + site.id()
                        + " · " + (pathway.isBlank()
                        ? "cidade neutra; todos os caminhos têm o peso normal"
                        : "caminho " + pathway
                        + "; ingredientes e fauna desse caminho com peso "
                        + (int) PATHWAY_WEIGHT + "×"),
                "Bônus: uma tentativa de fauna em todo ciclo de 20 s, até "
                        + CREATURE_ATTEMPTS + " posições e pausa de 20 s após sucesso. Até "
                        + SOURCE_TARGET + " fontes naturais a cada 20 s, com "
                        + SOURCE_ATTEMPTS + " tentativas compartilhadas.",
                "Faixa: até " + RADIUS + " blocos da borda. Fauna só fora da construção + "
                        + QUIET_BUFFER + " blocos, 32–96"
                        + " blocos de jogadores; mantém bioma, horário, chão livre e proteção.",
                "Limites: 8 espécimes por região de 256×256"
                        + ", 192 atores LotM carregados; fontes registradas nesta região: "
                        + sources + " / 96"
                        + ". Espécimes de expansão carregados: " + fauna + ".",
                quiet(level, position)
                        ? "Você está na zona tranquila. Para encontrar criaturas, explore a mata fora da construção; o bônus não coloca hostis nas praças."
                        : "Você está nos arredores. Ciclos contam tempo de mundo ativo com jogador em sobrevivência; terreno ocupado, chunks modificados e lotação podem impedir o nascimento.");
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private LandmarkEcology() {}
}
