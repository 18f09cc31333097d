/*
 * Computes one multiplier per ability id and applies it to damage and healing, each with its own
 * cap.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

/** Scales abilities of earlier sequences in the current pathway as the character advances. */
public final class PowerGrowth {
    private PowerGrowth() {}

    public static double multiplier(CharacterState state, String id) {
        var ability = Catalog.INSTANCE.ability(id);
        var current = state.currentSequence();
        // Excluded ids, unknown abilities, a character without a current sequence, or an ability
        // the character can't use all give a neutral 1.0.
        if (id.equals("revamp_error_poder") || id.equals("revamp_door_reproduzir")
                || ScribePowers.handles(id)
                || GrazingPowers.handles(id)
                || ability == null || current == null
                || !state.availableAbilityIds().contains(id)) return 1.0;
        var origin = Catalog.INSTANCE.sequence(ability.sequenceId());
        if (!origin.pathwayId().equals(current.pathwayId())
                || origin.level() < 5 || origin.level() > 9) return 1.0;
        // Levels count down as the character advances; for origin 8 and current 6 the result is 2,
        // giving 1.24. A current level below 5 still counts as 5, so the result never goes above
        // 1.48.
        int future = origin.level() - Math.max(5, current.level());
        return 1.0 + 0.12 * Math.clamp(future, 0, 4);
    }

    public static float damage(CharacterState state, String id, float base) {
        // A negative base counts as zero, and the scaled result never exceeds 60.
        return (float) Math.min(60.0, Math.max(0F, base) * multiplier(state, id));
    }

    public static double healing(CharacterState state, String id, double base) {
        return Math.min(48.0, Math.max(0.0, base) * multiplier(state, id));
    }
}
