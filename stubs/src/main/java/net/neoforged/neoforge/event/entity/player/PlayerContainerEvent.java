// Stand-in for NeoForge's PlayerContainerEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerContainerEvent {
}
