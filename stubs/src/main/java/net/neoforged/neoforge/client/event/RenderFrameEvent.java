// Stand-in for NeoForge's RenderFrameEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
