// Stand-in for Minecraft's DisconnectedScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen {
}
