// Stand-in for Minecraft's MouseButtonEvent: only what this mod calls.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
