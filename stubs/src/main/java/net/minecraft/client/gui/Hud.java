// Stand-in for Minecraft's Hud: only what this mod calls. Keeps chat and the overlay (action bar)
// message; nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    public int leftHeight = 39;
    public int rightHeight = 39;
    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;
    private Component overlayMessage;
    private boolean overlayAnimated;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public ChatComponent getChat() { return chat; }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        overlayAnimated = animateColor;
    }

    public Component overlayMessage() { return overlayMessage; }
}
