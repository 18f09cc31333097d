// Stand-in for NeoForge's ItemTossEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
