// Stand-in for Minecraft's MouseButtonInfo: only what this mod calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
