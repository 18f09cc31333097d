/*
 * Builds translatable components under the lotm.journal. key prefix and resolves them to plain
 * strings.
 */
package br.com.dalnoren.client;

import net.minecraft.network.chat.Component;

final class JournalText {
    static Component tr(String key, Object... args) {
        return Component.translatable("lotm.journal." + key, args);
    }

    static String text(String key, Object... args) {
        return tr(key, args).getString();
    }

    private JournalText() {}
}
