// Stand-in for NeoForge's ItemEntityPickupEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
}
