// Stand-in for Minecraft's ChatComponent: only what this mod calls. Keeps the messages it is given
// so the start can print them.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) { messages.add(message); }
    public void addMessage(Component message) { messages.add(message); }
    public List<Component> messages() { return messages; }
    public void clearMessages(boolean history) { messages.clear(); }
}
