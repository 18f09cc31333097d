// Stand-in for Minecraft's BackupConfirmScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

public class BackupConfirmScreen {
}
