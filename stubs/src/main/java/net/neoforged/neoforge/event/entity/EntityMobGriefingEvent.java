// Stand-in for NeoForge's EntityMobGriefingEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityMobGriefingEvent {
}
