// Stand-in for NeoForge's PlayerInteractEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
}
