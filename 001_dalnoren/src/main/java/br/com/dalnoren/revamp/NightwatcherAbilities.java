package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;

import java.util.List;
import java.util.Set;

/**
 * Darkness pathway abilities granted from sequence 4 down: the incomplete wolf, the night domain
 * and the night manifestations.
 */
public final class NightwatcherAbilities {
    public static final String WOLF = "darkness_4_incomplete_wolf", DOMAIN = "darkness_4_night_domain", MANIFESTATIONS = "darkness_4_night_manifestations";

    public static Set<String> ids() {
        return Set.of(WOLF, DOMAIN, MANIFESTATIONS);
    }

    /**
     * Costs come from NightwatcherConfig, so the descriptor shows what a cast actually charges.
     * Manifestations show the hair cast, their default mode.
     */
    public static Catalog.Ability get(String id) {
        // Null is mapped to "" because Set.of().contains(null) throws. Unknown ids give null.
        if (!ids().contains(id == null ? "" : id)) return null;
        return new Catalog.Ability(id, "lotm.nightwatcher." + id, "lotm.nightwatcher." + id + ".help", "active", "darkness_4", id,
                id.equals(WOLF) ? NightwatcherConfig.wolfCost() : id.equals(DOMAIN) ? NightwatcherConfig.domainCost() : NightwatcherConfig.hairCost(),
                id.equals(WOLF) ? 2400 : id.equals(DOMAIN) ? 1200 : NightwatcherConfig.hairCooldown(),
                id.equals(WOLF) ? 0 : 20, "", "", "capability", "", List.of(), List.of(), "IMPLEMENTED");
    }

    public static boolean acquired(CharacterState c) {
        Catalog.Sequence s = c.currentSequence();
        // Needs a current darkness-pathway sequence with level 4 or lower.
        return s != null && s.pathwayId().equals("darkness") && s.level() <= 4;
    }

    public static Set<String> available(CharacterState c) {
        return acquired(c) ? ids() : Set.of();
    }

    private NightwatcherAbilities() {}
}
