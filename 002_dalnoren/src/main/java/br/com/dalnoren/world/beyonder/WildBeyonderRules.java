/*
 * Holds the fixed tuning for wild Beyonder spawning and the rules built on the catalog: pathway
 * relations, habitats, Sequence rolls, armor tiers and ingredient drops. Relations come from two
 * tables, groups of competing pathways and unordered allied pairs, and rivalry is checked before
 * alliance. Habitats and eligibility read biome lists from ExpansionWorldCatalog, and materials
 * reads the recipe of a catalog Sequence.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.util.List;
import java.util.Set;

public final class WildBeyonderRules {
    /**
     * Timing values are ticks: CYCLE 600 is 30 s and COOLDOWN 2400 is 120 s at 20 ticks per
     * second; spawnDescription repeats these and the other values as literal text, so it must be
     * edited by hand if they change.
     */
    public static final int CYCLE = 600;
    public static final int COOLDOWN = 2400;
    public static final int REGION_CAP = 4;
    public static final int DIMENSION_CAP = 32;
    public static final double CHANCE = 0.35D;
    public static final double LANDMARK_CHANCE = 0.65D;

    public enum Relation { FRIENDLY, NEUTRAL, RIVAL }

    /**
     * Pathways in the same group are RIVAL to each other; wheel_of_fortune is in no group, so it
     * is never anyone's rival.
     */
    private static final List<Set<String>> COMPETITORS = List.of(
        Set.of("fool", "door", "error"),
        Set.of("visionary", "sun", "tyrant", "white_tower", "hanged_man"),
        Set.of("darkness", "death", "twilight_giant"),
        Set.of("red_priest", "demoness"),
        Set.of("hermit", "paragon"),
        Set.of("justiciar", "black_emperor"),
        Set.of("abyss", "chained"),
        Set.of("moon", "mother")
    );

    /**
     * Each entry is an unordered two-pathway set, so a lookup with Set.of(npc, player) matches
     * either order.
     */
    private static final Set<Set<String>> ALLIES = Set.of(
        Set.of("fool", "darkness"), Set.of("fool", "mother"),
        Set.of("fool", "black_emperor"), Set.of("sun", "paragon"),
        Set.of("sun", "justiciar"), Set.of("tyrant", "red_priest"),
        Set.of("white_tower", "hermit"), Set.of("visionary", "demoness"),
        Set.of("hanged_man", "abyss"), Set.of("death", "chained"),
        Set.of("twilight_giant", "paragon"), Set.of("error", "black_emperor"),
        Set.of("door", "wheel_of_fortune"), Set.of("moon", "wheel_of_fortune")
    );

    /**
     * An unknown NPC pathway throws; a null, blank or identical player pathway is FRIENDLY; an
     * unknown player pathway is NEUTRAL; then comes the rival group, then the ally pair, else
     * NEUTRAL. The equality check also keeps Set.of from getting two equal elements, which would
     * throw. With both in the catalog, fool against door is RIVAL and fool against mother is
     * FRIENDLY.
     */
    public static Relation relation(String npc, String player) {
        if (Catalog.INSTANCE.pathway(npc) == null) throw new IllegalArgumentException("Unknown pathway: " + npc);
        if (player == null || player.isBlank() || npc.equals(player)) return Relation.FRIENDLY;
        if (Catalog.INSTANCE.pathway(player) == null) return Relation.NEUTRAL;
        if (COMPETITORS.stream().anyMatch(group -> group.contains(npc) && group.contains(player))) return Relation.RIVAL;
        return ALLIES.contains(Set.of(npc, player)) ? Relation.FRIENDLY : Relation.NEUTRAL;
    }

    /**
     * Same test as the RIVAL branch of relation but without catalog checks, so unknown ids just
     * give false.
     */
    public static boolean neighbors(String first, String second) {
        return COMPETITORS.stream().anyMatch(group -> group.contains(first) && group.contains(second));
    }

    /**
     * Leaves out path itself, which relation would always call FRIENDLY; an unknown path throws
     * through relation.
     */
    public static List<String> related(String path, Relation relation) {
        return Catalog.INSTANCE.pathways().stream().map(br.com.dalnoren.domain.Catalog.Pathway::id)
            .filter(p -> !p.equals(path) && relation(path, p) == relation).toList();
    }

    public static List<String> habitats(String path) {
        return ExpansionWorldCatalog.INSTANCE.organization(path).biomes();
    }

    /**
     * Pathways whose habitat list contains the biome, kept in catalog order.
     */
    public static List<String> eligible(String biome) {
        return Catalog.INSTANCE.pathways().stream().map(br.com.dalnoren.domain.Catalog.Pathway::id)
            .filter(path -> habitats(path).contains(biome)).toList();
    }

    /**
     * The roll must be finite and in [0, 1). The bands give 9 for 50%, 8 for 27%, 7 for 14%, 6 for
     * 7% and 5 for 2%; for example 0.8 falls in [0.77, 0.91) and yields 7.
     */
    public static int sequence(double roll) {
        if (!Double.isFinite(roll) || roll < 0 || roll >= 1) throw new IllegalArgumentException("Invalid roll");
        return roll < .5 ? 9 : roll < .77 ? 8 : roll < .91 ? 7 : roll < .98 ? 6 : 5;
    }

    /**
     * Only Sequences 9 to 5 have an armor tier name; any other value throws.
     */
    public static String armor(int sequence) {
        return switch (sequence) {
            case 9 -> "couro"; case 8 -> "cota de malha"; case 7 -> "ferro";
            case 6 -> "diamante"; case 5 -> "netherite"; default -> throw new IllegalArgumentException("Sequence 9 to 5 only");
        };
    }

    /**
     * Builds the Sequence id as path_sequence and rejects it if it is missing or
     * DemigodProgression.rank returns false; then only the recipe inputs that are catalog
     * ingredients are kept.
     */
    public static List<String> materials(String path, int sequence) {
        var seq = Catalog.INSTANCE.sequence(path + "_" + sequence);
        if (seq == null || !DemigodProgression.rank(path, sequence)) throw new IllegalArgumentException("Invalid wild kit");
        return Catalog.INSTANCE.recipe(seq.recipeId()).inputItemIds().stream()
            .filter(id -> Catalog.INSTANCE.ingredient(id) != null).toList();
    }

    public static double dropChance(int looting) {
        return WorldRules.deathChance(looting);
    }

    /**
     * Fixed player-facing text whose numbers restate CYCLE, COOLDOWN, CHANCE, LANDMARK_CHANCE and
     * both caps.
     */
    public static String spawnDescription() {
        return "Overworld: 35% de chance de tentar um encontro a cada 30 s ativos por região de 256×256; "
            + "65% nos arredores de um marco concluído. Pausa de 120 s após sucesso. "
            + "Até 4 Beyonders por região e 32 carregados na dimensão, dentro dos limites gerais LotM. "
            + "Aparecem a 32–96 blocos, fora de sua visão direta e das áreas tranquilas de cidades. "
            + "Bioma, espaço e proteções podem impedir o nascimento.";
    }

    private WildBeyonderRules() {
    }
}
