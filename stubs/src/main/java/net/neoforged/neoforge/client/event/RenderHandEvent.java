// Stand-in for NeoForge's RenderHandEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
