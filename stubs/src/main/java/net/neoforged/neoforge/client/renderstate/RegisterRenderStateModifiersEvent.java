// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: only what this mod calls.
package net.neoforged.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
