// Stand-in for NeoForge's EntityLeaveLevelEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
