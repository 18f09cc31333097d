// Stand-in for NeoForge's PlayerEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
}
