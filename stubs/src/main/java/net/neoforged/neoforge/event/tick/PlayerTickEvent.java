// Stand-in for NeoForge's PlayerTickEvent: only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
}
