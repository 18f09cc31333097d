// Stand-in for Minecraft's CharacterEvent: only what this mod calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
}
