// Stand-in for NeoForge's RegisterColorHandlersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
}
