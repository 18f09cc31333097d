// Stand-in for Minecraft's GuiGraphicsExtractor: only what this mod calls.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
