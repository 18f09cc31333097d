/*
 * Builds the detail lines shown on a skill card for one player. Techniques found in any of the
 * three revamp registries get an empty list. Other skills start from the combat details in
 * PowerDefinitions, or fall back to a single catalog description when there are none. Plain
 * definitions then gain lines for the growth bonus and for live damage and healing, all computed
 * from the player's saved state, and the result is returned as an unmodifiable copy.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.DemigodAbilities;
import br.com.dalnoren.revamp.IronBloodedAbilities;
import br.com.dalnoren.revamp.SecretsAbilities;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/** Detail lines for a skill card, including live damage and healing values. */
public final class SkillMetrics {
    private SkillMetrics() {
    }

    public static List<String> details(ServerPlayer player, String id) {
        if (SecretsAbilities.get(id) != null
                || IronBloodedAbilities.get(id) != null
                || DemigodAbilities.get(id) != null) {
            // Revamp techniques get no generic detail lines.
            return List.of();
        }
        ArrayList<String> values = new ArrayList<>(PowerDefinitions.combatDetails(id));
        if (values.isEmpty()) {
            Catalog.Ability ability = Catalog.INSTANCE.ability(id);
            if (ability != null) {
                // Uses FoolAbilities' description only for ids it lists as implemented; otherwise
                // the catalog text is used.
                values.add(FoolAbilities.implemented().contains(id)
                        ? FoolAbilities.description(id) : ability.description());
            }
        }
        CharacterState state = PlayerService.state(player);
        double scale = PowerGrowth.multiplier(state, id);
        PowerDefinitions.Definition definition = PowerDefinitions.get(id);
        // Signature, aura, scribe, grazing and SPECIAL-mechanic powers are left out because their
        // numbers don't come straight from the definition's damage and heal fields.
        if (definition != null && SignatureDefinitions.get(id) == null
                && AuraDefinitions.get(id) == null && !ScribePowers.handles(id)
                && !GrazingPowers.handles(id)
                && definition.mechanic() != PowerDefinitions.Mechanic.SPECIAL) {
            if (scale > 1.0 && (definition.damage() > 0 || definition.heal() > 0)) {
                // The percent is the growth above 1.0, rounded to a whole number: a scale of 1.24
                // gives round(24.0) and shows "24%".
                values.add("lotm.signature.inherited " + Math.round((scale - 1.0) * 100) + "%");
            }
            if (definition.damage() > 0) {
                values.add("lotm.signature.live_damage "
                        + number(PowerGrowth.damage(state, id, (float) definition.damage())) + " HP");
            }
            if (definition.heal() > 0) {
                values.add("lotm.signature.live_healing "
                        + number(PowerGrowth.healing(state, id, definition.heal())) + " HP");
            }
        }
        return List.copyOf(values);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; 12.44 becomes
     * "12.4".
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
