/*
 * A ritual is required only for non-null sequences below level 9 whose ritual is marked mandatory.
 */
package br.com.dalnoren.domain;

public final class ProgressionPolicy {
    private ProgressionPolicy() {
    }

    public static boolean requiresRitual(Catalog.Sequence sequence) {
        return sequence != null && sequence.level() < 9 && sequence.ritual().mandatory();
    }
}
