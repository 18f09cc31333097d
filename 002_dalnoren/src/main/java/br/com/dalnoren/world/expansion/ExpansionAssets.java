/*
 * Caches, for each texture path, whether the result of png is true, and builds the texture paths
 * for sources, organization contacts and creatures on top of png.
 */
package br.com.dalnoren.world.expansion;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Checks, once per path, that a texture exists on the classpath and starts with a PNG header. */
public final class ExpansionAssets {
    /**
     * False results are stored too, so a missing texture is looked up only once per path.
     */
    private static final Map<String, Boolean> READY = new HashMap<>();

    public static boolean png(String relative) {
        return READY.computeIfAbsent(relative, path -> {
            try (InputStream stream = ExpansionAssets.class.getResourceAsStream("/assets/lotm/textures/" + path + ".png")) {
                if (stream == null) {
                    return false;
                }
                // Fewer than 24 bytes returns false. Otherwise eight fixed bytes must match: four
                // at the start and four at offsets 12 to 15.
                byte[] header = stream.readNBytes(24);
                return header.length == 24 && (header[0] & 255) == 0x89 && header[1] == 0x50 && header[2] == 0x4E
                        && header[3] == 0x47 && header[12] == 0x49 && header[13] == 0x48 && header[14] == 0x44
                        && header[15] == 0x52;
            } catch (IOException failure) {
                return false;
            }
        });
    }

    public static boolean source(ExpansionWorldCatalog.Source source) {
        // Reads as existingSource, or else expansionNode with both textures present. The item
        // texture is not checked when the block texture is missing.
        return source.existingSource() || source.expansionNode() && png("block/" + source.blockId())
                && png("item/" + source.ingredientId());
    }

    public static boolean contact(String path) {
        return png("entity/organizations/" + path);
    }

    public static boolean creature(String species) {
        return png("entity/creatures/" + species);
    }

    private ExpansionAssets() {
    }
}
