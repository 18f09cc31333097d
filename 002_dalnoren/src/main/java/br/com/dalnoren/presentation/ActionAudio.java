/*
 * Picks the sound id for a visual action from its profile and phase. QUIET profiles and the
 * cancel, end and hide phases get an empty string. Profiles with their own sound always use it,
 * and the rest choose between "impact" and "cast" by phase.
 */
package br.com.dalnoren.presentation;

import java.util.List;

/**
 * Local catalog of action audio events. Mapping from profile and phase is deterministic.
 */
public final class ActionAudio {
    public static final List<String> IDS =
            List.of("cast", "impact", "thread", "ward", "reading", "ritual", "heal");

    public static String cue(ActionVisual.Profile profile, String phase) {
        if (profile == ActionVisual.Profile.QUIET || ActionVisual.terminal(phase) || phase.equals("hide")) {
            return "";
        }
        return switch (profile) {
            case THREAD -> "thread";
            case WARD -> "ward";
            case READING -> "reading";
            case RITUAL -> "ritual";
            case HEAL -> "heal";
            // For PROJECTILE, IMPACT and any other profile without its own id, the impact and
            // complete phases give "impact" and every other phase gives "cast".
            default -> phase.equals("impact") || phase.equals("complete") ? "impact" : "cast";
        };
    }

    private ActionAudio() {
    }
}
