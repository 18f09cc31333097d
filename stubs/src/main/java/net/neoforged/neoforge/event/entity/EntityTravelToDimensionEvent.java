// Stand-in for NeoForge's EntityTravelToDimensionEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent {
}
