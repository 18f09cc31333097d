// Stand-in for Minecraft's ClickEvent: only what this mod calls.
package net.minecraft.network.chat;

public class ClickEvent {
}
