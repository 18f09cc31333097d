/*
 * Resolves human skin texture locations from an identity name and an arm width.
 */
package br.com.dalnoren.client;

import net.minecraft.resources.Identifier;

public final class HumanSkins {
    public static final String[] IDENTITIES = {
            "scholar", "ranger", "occultist", "duelist",
            "mariner", "alchemist", "warden", "mystic"
    };

    public static Identifier skin(int variant, boolean slim) {
        // floorMod keeps any variant in range, negatives included: 9 gives ranger and -1 gives
        // mystic.
        return named(IDENTITIES[Math.floorMod(variant, IDENTITIES.length)], slim);
    }

    public static Identifier named(String name, boolean slim) {
        return Identifier.fromNamespaceAndPath("lotm",
                "textures/entity/humans/p02/" + name + (slim ? "_slim" : "_wide") + ".png");
    }

    private HumanSkins() {}
}
