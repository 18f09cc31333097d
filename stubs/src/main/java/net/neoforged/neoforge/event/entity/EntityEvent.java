// Stand-in for NeoForge's EntityEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityEvent {
}
