// Stand-in for Minecraft's Font: only what this mod calls.
package net.minecraft.client.gui;

public class Font {
}
