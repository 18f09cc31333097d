/*
 * Applies a temporary movement-speed penalty while a player channels a cast. The end tick is taken
 * from the overworld clock and kept in a weak map keyed by player. The begin method sets the
 * penalty, tick lifts it once that end tick passes or clears it when channeling stops, and clear
 * removes both the entry and the modifier.
 */
package br.com.dalnoren.server;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Slows a character's movement while they concentrate on a cast. */
public final class CastingFocus {
    /**
     * One fixed modifier id is used for both adding and removing, so a player can carry at most
     * one focus penalty.
     */
    public static final Identifier MODIFIER = Identifier.fromNamespaceAndPath("lotm", "casting_focus");
    /**
     * Weak keys let entries for players that are no longer referenced be collected without an
     * explicit clear.
     */
    private static final Map<ServerPlayer, Long> UNTIL = new WeakHashMap<>();

    public static void begin(ServerPlayer p, int ticks) {
        begin(p, ticks, .45);
    }

    public static void begin(ServerPlayer p, int ticks, double penalty) {
        // Clearing first means a repeated begin replaces the penalty and end tick instead of
        // stacking them.
        clear(p);
        if (ticks <= 0) return;
        // The overworld clock is used whatever dimension the player is in, so end ticks stay
        // comparable across dimensions.
        UNTIL.put(p, p.level().getServer().overworld().getGameTime() + ticks);
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // The penalty is clamped to the range 0 to 0.8 and applied as a total multiplier. The
        // default 0.45 scales speed by 0.55, for example 0.1 becomes 0.055, while a penalty of 1.5
        // is clamped and scales speed by 0.2.
        if (speed != null) speed.addTransientModifier(new AttributeModifier(MODIFIER, -Math.clamp(penalty, 0, .8), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    public static void tick(ServerPlayer p, boolean channeling) {
        // Any open container other than the player's own inventory also ends the focus.
        if (!channeling || !p.isAlive() || p.isSpectator() || p.containerMenu != p.inventoryMenu) { clear(p); return; }
        // Once the stored end time passes, the slowdown lifts while the entry stays until clear.
        Long end = UNTIL.get(p);
        // Channeling with no recorded end tick starts a 1200-tick focus, which is one minute at 20
        // ticks per second.
        if (end == null) begin(p, 1200);
        else if (p.level().getServer().overworld().getGameTime() >= end) {
            AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(MODIFIER);
        }
    }

    public static void clear(ServerPlayer p) {
        UNTIL.remove(p);
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(MODIFIER);
    }

    private CastingFocus() {}
}
