// Stand-in for Minecraft's Button: only what this mod calls.
package net.minecraft.client.gui.components;

public class Button {
}
