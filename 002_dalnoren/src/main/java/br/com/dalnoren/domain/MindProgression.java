/*
 * Advancement is unsafe below 80 acting or without a ritual, and then costs 100. Otherwise it
 * costs a quarter of the missing acting, so acting 90 costs 2.5.
 */
package br.com.dalnoren.domain;

public final class MindProgression {
    public static final int MIN_ACTING = 80;
    public static final double RECOVERY_PER_SECOND = 100.0 / 18_000.0;

    private MindProgression() {
    }

    public static boolean unsafe(int acting, boolean ritual) {
        return acting < MIN_ACTING || !ritual;
    }

    public static double potionCost(int acting, boolean ritual) {
        return unsafe(acting, ritual) ? 100.0 : Math.max(0, 100 - Math.clamp(acting, 0, 100)) * 0.25;
    }
}
