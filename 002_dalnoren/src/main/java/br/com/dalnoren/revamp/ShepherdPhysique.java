/*
 * Raises a player's max health, attack damage, armor and movement speed toward a soul's physique
 * with transient modifiers under fixed lotm ids, and removes them again. apply caps the targets at
 * 200 health, 20 attack, 20 armor and 0.2 speed, while clear strips all four. Both then trim
 * current health to the new maximum.
 */
package br.com.dalnoren.revamp;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class ShepherdPhysique {
    private static final Identifier HEALTH = key("health");
    private static final Identifier ATTACK = key("attack");
    private static final Identifier ARMOR = key("armor");
    private static final Identifier SPEED = key("speed");
    private static Identifier key(String name) {
        return Identifier.fromNamespaceAndPath("lotm", "shepherd_physique_" + name);
    }
    /**
     * Removes its own earlier modifier first, so the current value excludes it. It then sizes an
     * additive bonus that reaches the target once the other modifiers' multipliers apply. E.g. a
     * value of 20, a target of 40 and one ADD_MULTIPLIED_BASE of 0.5 give scale 1.5 and a bonus of
     * 13.33, which adds 20. It never lowers a stat.
     */
    private static void raise(ServerPlayer player, Holder<Attribute> type,
                              Identifier id, double target) {
        AttributeInstance instance = player.getAttribute(type);
        if (instance == null) return;
        instance.removeModifier(id);
        double mainScale = 1.0D;
        double multipliedScale = 1.0D;
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                mainScale += modifier.amount();
            } else if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                multipliedScale *= 1.0D + modifier.amount();
            }
        }
        double scale = mainScale * multipliedScale;
        double required = Double.isFinite(scale) && scale > 0.0D
                ? Math.max(0.0D, (target - instance.getValue()) / scale)
                : 0.0D;
        // Transient modifiers are not written into the player's saved attributes.
        if (required > 0.0D) instance.addTransientModifier(new AttributeModifier(
                id, required, AttributeModifier.Operation.ADD_VALUE));
    }
    static void apply(ServerPlayer player, ShepherdArchive.Physique source) {
        raise(player, Attributes.MAX_HEALTH, HEALTH, Math.min(200D, source.health()));
        raise(player, Attributes.ATTACK_DAMAGE, ATTACK, Math.min(20D, source.attack()));
        raise(player, Attributes.ARMOR, ARMOR, Math.min(20D, source.armor()));
        raise(player, Attributes.MOVEMENT_SPEED, SPEED, Math.min(0.2D, source.speed()));
        // Replacing a larger earlier modifier can lower the maximum, so health above it is
        // trimmed.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }
    static void clear(ServerPlayer player) {
        List<Holder<Attribute>> attributes = List.of(
                Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE,
                Attributes.ARMOR, Attributes.MOVEMENT_SPEED);
        List<Identifier> modifiers = List.of(HEALTH, ATTACK, ARMOR, SPEED);
        // The two lists pair by index, each attribute with its own modifier id.
        for (int index = 0; index < attributes.size(); index++) {
            AttributeInstance instance = player.getAttribute(attributes.get(index));
            if (instance != null) instance.removeModifier(modifiers.get(index));
        }
        // Dead players are skipped, so their health is left as it is.
        if (player.isAlive() && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }
    private ShepherdPhysique() {}
}
