// Stand-in for NeoForge's EntityMountEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
