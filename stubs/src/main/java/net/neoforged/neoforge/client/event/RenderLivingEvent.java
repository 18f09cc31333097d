// Stand-in for NeoForge's RenderLivingEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
}
