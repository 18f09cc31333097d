// Stand-in for NeoForge's ServerStartedEvent: only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
