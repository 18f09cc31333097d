// Stand-in for NeoForge's EntityStruckByLightningEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityStruckByLightningEvent {
}
