// Stand-in for Minecraft's NarratedElementType: only what this mod calls.
package net.minecraft.client.gui.narration;

public class NarratedElementType {
}
