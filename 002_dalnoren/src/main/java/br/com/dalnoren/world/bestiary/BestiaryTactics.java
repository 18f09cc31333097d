/*
 * Holds combat decisions for bestiary mobs as pure functions over the numbers passed in, with no
 * world access. decide picks an Action from distance, health fraction, sight and two readiness
 * flags. attack, reach and hits then describe an attack action's range and hit area, warningKey
 * names its message, and biteHeal caps healing.
 */
package br.com.dalnoren.world.bestiary;

import java.util.Locale;

public final class BestiaryTactics {
    public enum Action {
        WATCH,
        APPROACH,
        INVESTIGATE,
        STRAFE,
        RETREAT,
        THREAD_CUT,
        SHADOW_CONE,
        GRAZING,
        CHAIN_BIND
    }

    public static final int ATTACK_TICKS = 10;
    public static final int MEMORY_TICKS = 60;
    public static final int TACTICAL_COOLDOWN = 140;
    public static final double MAX_BITE_HEAL = 8;

    public static Action decide(BestiaryKind kind, double distance, double healthFraction,
            boolean visible, boolean ready, boolean maneuverReady) {
        // Non-finite or negative input falls back to WATCH before any other check.
        if (!Double.isFinite(distance) || distance < 0 || !Double.isFinite(healthFraction)) {
            return Action.WATCH;
        }
        if (!visible) {
            return Action.INVESTIGATE;
        }
        // While not ready, and only when maneuverReady, a wraith under 5 blocks and below 60%
        // health retreats, and a marionette under 4.5 strafes. Otherwise the mob closes in beyond
        // 85% of its reach, which is 7.225 for the wraith's 8.5.
        if (!ready) {
            if (maneuverReady && kind == BestiaryKind.IRONBOUND_WRAITH
                    && distance < 5 && healthFraction < 0.6) {
                return Action.RETREAT;
            }
            if (maneuverReady && kind == BestiaryKind.HOLLOW_MARIONETTE && distance < 4.5) {
                return Action.STRAFE;
            }
            return distance > kind.reach * 0.85 ? Action.APPROACH : Action.WATCH;
        }
        // When ready, the approach threshold is 90% of reach, 6.75 for the abomination's 7.5.
        // Inside that range each kind uses its attack.
        if (distance > kind.reach * 0.9) {
            return Action.APPROACH;
        }
        return switch (kind) {
            case HOLLOW_MARIONETTE -> Action.THREAD_CUT;
            case GRAZED_ABOMINATION -> distance <= 2.8 ? Action.GRAZING : Action.SHADOW_CONE;
            case IRONBOUND_WRAITH -> Action.CHAIN_BIND;
        };
    }

    public static boolean attack(Action action) {
        return switch (action) {
            case THREAD_CUT, SHADOW_CONE, GRAZING, CHAIN_BIND -> true;
            default -> false;
        };
    }

    public static double reach(Action action) {
        // These values repeat the kinds' reach fields as separate literals, so changing one does
        // not change the other.
        return switch (action) {
            case THREAD_CUT -> 8;
            case SHADOW_CONE -> 7.5;
            case GRAZING -> 2.8;
            case CHAIN_BIND -> 8.5;
            default -> 0;
        };
    }

    public static String warningKey(Action action) {
        return "message.lotm.bestiary." + action.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Thread and chain strike along a narrow line, the cone and grazing cover an arc. Vectors are relative to the attacker: along its heading, sideways and vertically. */
    public static boolean hits(Action action, double along, double sideways, double vertical) {
        // Targets behind the attacker, or more than 1.65 off vertically, never count.
        if (!Double.isFinite(along) || !Double.isFinite(sideways) || !Double.isFinite(vertical)
                || Math.abs(vertical) > 1.65 || along < 0) {
            return false;
        }
        double horizontal = Math.hypot(along, sideways);
        return switch (action) {
            case THREAD_CUT, CHAIN_BIND -> along <= reach(action) && Math.abs(sideways) <= 0.7;
            // along / horizontal is the cosine of the angle off the heading, so the cone covers
            // about 33 degrees each side and grazing about 50. Within 0.2 any angle hits, which
            // avoids dividing by near zero. For example, along 5 and sideways 3 give a horizontal
            // of 5.83 and a cosine of 0.857, which is a cone hit.
            case SHADOW_CONE -> horizontal <= reach(action)
                    && (horizontal < 0.2 || along / horizontal >= 0.84);
            case GRAZING -> horizontal <= reach(action)
                    && (horizontal < 0.2 || along / horizontal >= 0.64);
            default -> false;
        };
    }

    public static double biteHeal(double missing, double alreadyHealed) {
        // Each bite heals at most 2, never more than is missing, and at most 8 in total. Missing 5
        // with 7 already healed gives 1; with 9 already healed it gives 0 rather than a negative.
        return Math.max(0, Math.min(2, Math.min(missing, MAX_BITE_HEAL - alreadyHealed)));
    }

    private BestiaryTactics() {}
}
