// Stand-in for Minecraft's KeyEvent: only what this mod calls.
package net.minecraft.client.input;

public class KeyEvent {
}
