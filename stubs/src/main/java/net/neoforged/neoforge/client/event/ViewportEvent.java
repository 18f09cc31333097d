// Stand-in for NeoForge's ViewportEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}
