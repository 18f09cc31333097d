// Stand-in for Minecraft's Tooltip: only what this mod calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
