// Stand-in for Minecraft's InBedChatScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class InBedChatScreen extends Screen {
    public InBedChatScreen() { super(Component.translatable("chat_screen.title")); }
}
