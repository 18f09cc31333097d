/*
 * Maps a character's current pathway to rank thresholds for sight, immersion, soul attack and
 * possession. It also checks divination abilities, possession rank gaps and sequence ids. Ranks
 * run from 9 downward, and a capability is granted when the current rank is at or below its
 * threshold. A threshold of -1 turns the capability off.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.RevampModules;

import java.util.Map;
import java.util.Set;

/** Gates for perception, immersion, soul attack and possession by pathway and rank. */
public final class OccultPolicy {
    public record Access(int sight, int immersion, int soulAttack, int possession) {
        /**
         * For example, error's soul-attack threshold is 5, so rank 6 fails and rank 5 passes. A
         * threshold of -1 fails for every rank.
         */
        private boolean at(int current, int threshold) { return threshold >= 0 && current <= threshold; }
        public boolean sight(int current) { return at(current, sight); }
        public boolean immersion(int current) { return at(current, immersion); }
        public boolean attack(int current) { return at(current, soulAttack); }
        public boolean possess(int current) { return at(current, possession); }
    }

    private static final Access NONE = new Access(-1, -1, -1, -1);
    /**
     * In this table, chained is the only pathway with possession, at rank 5. `Map.ofEntries`
     * builds an immutable map and throws on duplicate keys when the class loads.
     */
    public static final Map<String, Access> PATHS = Map.ofEntries(
            Map.entry("fool", new Access(9, -1, -1, -1)),
            Map.entry("error", new Access(7, 5, 5, -1)),
            Map.entry("door", new Access(7, 5, -1, -1)),
            Map.entry("visionary", new Access(8, 5, 7, -1)),
            Map.entry("sun", new Access(8, -1, 7, -1)),
            Map.entry("tyrant", NONE),
            Map.entry("white_tower", new Access(7, -1, -1, -1)),
            Map.entry("hanged_man", new Access(9, -1, 5, -1)),
            Map.entry("darkness", new Access(8, 7, 6, -1)),
            Map.entry("death", new Access(9, 7, 7, -1)),
            Map.entry("twilight_giant", new Access(6, -1, -1, -1)),
            Map.entry("red_priest", NONE),
            Map.entry("demoness", new Access(7, -1, 7, -1)),
            Map.entry("hermit", new Access(9, 5, 7, -1)),
            Map.entry("paragon", new Access(7, -1, -1, -1)),
            Map.entry("wheel_of_fortune", new Access(9, -1, -1, -1)),
            Map.entry("justiciar", new Access(7, -1, 7, -1)),
            Map.entry("black_emperor", NONE),
            Map.entry("abyss", new Access(6, -1, 6, -1)),
            Map.entry("chained", new Access(7, 5, 5, 5)),
            Map.entry("moon", new Access(7, 5, -1, -1)),
            Map.entry("mother", new Access(5, -1, -1, -1)));

    public static final Set<String> DIVINATION = Set.of("revamp_door_astrologia", "revamp_fool_adivinhacao", "fool_9_adivinhacao_ritual",
            "fool_9_r2_pendulo_de_prospeccao", "door_7_mapa_astral", "wheel_of_fortune_8_divinacao", "revamp_wheel_divinacao");

    public static Access access(CharacterState state) {
        Catalog.Sequence sequence = state.currentSequence();
        // A character with no current sequence, or on a pathway missing from `PATHS`, gets `NONE`,
        // which grants nothing.
        return sequence == null ? NONE : PATHS.getOrDefault(sequence.pathwayId(), NONE);
    }

    public static boolean diviner(CharacterState state) {
        // Returns true if any of the character's available abilities is one of the divination ids.
        return state.availableAbilityIds().stream().anyMatch(DIVINATION::contains);
    }

    public static boolean canPossess(int caster, int target) {
        // The caster must be rank 5 to 9, and the target's number must be at least two higher. A
        // caster of 5 can possess a target of 7 but not one of 6.
        return caster >= 5 && caster <= 9 && target - caster >= 2;
    }

    public static String divinationAbility(CharacterState state) {
        // The revamp fool module wins over the revamp door module. Otherwise the first matching
        // available ability is used, in the order `availableAbilityIds` gives. If there is none,
        // the result is "".
        return RevampModules.acquired(state, "revamp_fool_adivinhacao") ? "revamp_fool_adivinhacao" : RevampModules.acquired(state, "revamp_door_astrologia") ? "revamp_door_astrologia"
                : state.availableAbilityIds().stream().filter(DIVINATION::contains).findFirst().orElse("");
    }

    public static boolean validSequence(String id) {
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(id);
        // An unknown id gives a null sequence and so returns false. Otherwise only levels 5 to 9
        // count as valid.
        return sequence != null && sequence.level() >= 5 && sequence.level() <= 9;
    }

    private OccultPolicy() {}
}
