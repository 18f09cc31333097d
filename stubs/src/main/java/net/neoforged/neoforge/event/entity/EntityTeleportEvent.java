// Stand-in for NeoForge's EntityTeleportEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
}
