/*
 * Maps a key or mouse event to a hotbar slot index from 0 to 8 by testing at most the first nine
 * mappings in order. The first match wins. -1 means nothing matched, including for an empty array.
 */
package br.com.dalnoren.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

final class HotbarInput {
    private HotbarInput() {}

    static int slot(KeyMapping[] mappings, KeyEvent event) {
        for (int index = 0; index < Math.min(9, mappings.length); index++) {
            if (mappings[index].matches(event)) {
                return index;
            }
        }
        return -1;
    }

    static int slot(KeyMapping[] mappings, MouseButtonEvent event) {
        for (int index = 0; index < Math.min(9, mappings.length); index++) {
            if (mappings[index].matchesMouse(event)) {
                return index;
            }
        }
        return -1;
    }
}
