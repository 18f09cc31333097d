// Stand-in for NeoForge's ServerChatEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
