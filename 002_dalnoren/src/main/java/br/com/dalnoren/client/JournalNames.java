/*
 * Turns resource ids into display names. It prefers a loaded item or block translation, then
 * localized vanilla dimension names, and otherwise a tidied form of the id's path.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.ExpansionFormulaSources;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

final class JournalNames {
    static String item(String id) {
        String suffix = id.replace(':', '.');
        for (String prefix : new String[] {"item.", "block."}) {
            String key = prefix + suffix;
            if (Language.getInstance().has(key)) return Component.translatable(key).getString();
        }
        return readable(id);
    }

    /**
     * Drops everything up to the first colon, turns underscores into spaces and capitalizes the
     * first letter, so minecraft:oak_log becomes Oak log. An id with nothing after its colon is
     * returned as given.
     */
    static String readable(String id) {
        String value = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        return value.isEmpty() ? id : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    static String dimension(String id) {
        return switch (id) {
            case "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end" ->
                    L10n.string(ExpansionFormulaSources.dimensionName(id));
            default -> readable(id);
        };
    }

    private JournalNames() {}
}
