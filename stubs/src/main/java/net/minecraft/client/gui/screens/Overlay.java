// Stand-in for Minecraft's Overlay: only what this mod calls.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
    public boolean isPauseScreen() { return true; }
}
