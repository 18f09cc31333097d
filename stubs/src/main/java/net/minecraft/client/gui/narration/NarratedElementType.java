// Stand-in for Minecraft's NarratedElementType: only what this mod calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
