// Stand-in for Minecraft's KeyboardHandler: the way the start passes key input on. An open screen
// gets the key; otherwise the key mappings bound to it are pressed or released. Then NeoForge's
// InputEvent.Key is posted, as the game does. Actions: 1 press, 0 release, 2 repeat.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void keyPress(KeyEvent event, int action) {
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        if (action == RELEASE) held.remove(event.key());
        else held.add(event.key());
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == RELEASE) {
                screen.keyReleased(event);
                KeyMapping.set(key, false);
            } else {
                screen.keyPressed(event);
            }
        } else if (action == PRESS) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        } else if (action == RELEASE) {
            KeyMapping.set(key, false);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, action));
    }

    public boolean isKeyDown(int keyCode) { return held.contains(keyCode); }

    /** Presses and releases a key, as one tap. */
    public void tap(int keyCode) {
        KeyEvent event = new KeyEvent(keyCode, 0, 0);
        keyPress(event, PRESS);
        keyPress(event, RELEASE);
    }

    public void charTyped(int codePoint, int modifiers) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(new CharacterEvent(codePoint, modifiers));
    }
}
