// Stand-in for Minecraft's KeyEvent: only what this mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(int key) { this(key, 0, 0); }
}
