// Stand-in for Minecraft's BackupConfirmScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    public BackupConfirmScreen(Component title) { super(title); }
}
