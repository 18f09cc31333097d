// Stand-in for NeoForge's RegisterRenderPipelinesEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterRenderPipelinesEvent {
}
