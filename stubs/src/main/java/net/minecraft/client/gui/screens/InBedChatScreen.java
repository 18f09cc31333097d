// Stand-in for Minecraft's InBedChatScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

public class InBedChatScreen {
}
