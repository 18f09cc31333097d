/*
 * Keeps one permanent max-health modifier on a player in step with the HP that `SequenceVitals`
 * assigns to the current sequence. The modifier adds the amount above 20. The current health is
 * then capped at the new maximum.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies canonical maximum HP by replacing the previous sequence HP modifier. */
public final class SequenceAttributes {
    public static final Identifier HEALTH =
            Identifier.fromNamespaceAndPath("lotm", "sequence_health");

    private SequenceAttributes() {}

    public static void reconcile(ServerPlayer player, CharacterState state) {
        AttributeInstance attribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null) return;
        // For example, a sequence with 30 HP gives a modifier of +10. At 20 HP or less the result
        // is zero or negative, and the modifier is removed.
        double desired = SequenceVitals.health(state.currentSequence()) - 20D;
        AttributeModifier previous = attribute.getModifier(HEALTH);
        // A stale modifier with a different amount or operation is removed first, so the
        // `hasModifier` check below adds the new value.
        if (previous != null && (previous.amount() != desired
                || previous.operation() != AttributeModifier.Operation.ADD_VALUE))
            attribute.removeModifier(HEALTH);
        if (desired > 0D && !attribute.hasModifier(HEALTH)) {
            // Permanent modifiers are saved with the player.
            attribute.addPermanentModifier(new AttributeModifier(HEALTH, desired,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        if (desired <= 0D) attribute.removeModifier(HEALTH);
        // Lowering the maximum does not lower current health by itself, so this clamp keeps health
        // within the new limit.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }
}
