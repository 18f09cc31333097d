// Stand-in for NeoForge's EntityTickEvent: only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
}
