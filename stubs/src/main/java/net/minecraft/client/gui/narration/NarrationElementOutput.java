// Stand-in for Minecraft's NarrationElementOutput: only what this mod calls.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
