// Stand-in for Minecraft's MouseButtonInfo: only what this mod calls. Screens number the buttons as
// the mod's screens compare them (1 left, 2 middle, 3 right); NeoForge's input event gets
// InputConstants' numbers (0 left, 1 right, 2 middle), as the mod's world handlers compare them.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    public static final int SCREEN_LEFT = 1;

    /** The screens' number for one of InputConstants' buttons. */
    public static int screenButton(int button) {
        return switch (button) {
            case InputConstants.MOUSE_BUTTON_LEFT -> SCREEN_LEFT;
            case InputConstants.MOUSE_BUTTON_RIGHT -> 3;
            case InputConstants.MOUSE_BUTTON_MIDDLE -> 2;
            default -> button + 1;
        };
    }
}
