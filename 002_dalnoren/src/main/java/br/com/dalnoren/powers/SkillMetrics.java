/*
 * Builds the text lines shown for one ability: a static description, then the inheritance bonus
 * and live damage or healing scaled by the player's current state. Those live lines are added only
 * for plain damage or healing powers. Lines are translation keys followed by values, returned as
 * an immutable list.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

public final class SkillMetrics {
    public static List<String> details(ServerPlayer p, String id) {
        var lines = new ArrayList<>(PowerDefinitions.combatDetails(id));
        if (lines.isEmpty()) {
            var a = Catalog.INSTANCE.ability(id);
            // Falls back to the catalog description only when there are no combat details,
            // preferring the Fool text for abilities implemented there.
            if (a != null) lines.add(FoolAbilities.implemented().contains(id) ? FoolAbilities.description(id) : a.description());
        }
        var state = PlayerService.state(p);
        double multiplier = PowerGrowth.multiplier(state, id);
        PowerDefinitions.Definition d = PowerDefinitions.get(id);
        // Powers with no definition, or driven by signature, aura, scribe, grazing or special
        // mechanics, get no live numbers; d == null is tested first so d.mechanic() is never
        // reached with null.
        if (d == null || SignatureDefinitions.get(id) != null || AuraDefinitions.get(id) != null
                || ScribePowers.handles(id) || GrazingPowers.handles(id) || d.mechanic() == PowerDefinitions.Mechanic.SPECIAL) return List.copyOf(lines);
        if (multiplier > 1.0 && (d.damage() > 0 || d.heal() > 0))
            lines.add("lotm.signature.inherited " + Math.round((multiplier - 1) * 100) + "%");
        if (d.damage() > 0) lines.add("lotm.signature.live_damage " + number(PowerGrowth.damage(state, id, (float) d.damage())) + " HP");
        if (d.heal() > 0) lines.add("lotm.signature.live_healing " + number(PowerGrowth.healing(state, id, d.heal())) + " HP");
        return List.copyOf(lines);
    }
    /**
     * Locale.ROOT keeps the decimal separator a dot, so 12.4 never prints as 12,4.
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.1f", value); }
    private SkillMetrics() {}
}
