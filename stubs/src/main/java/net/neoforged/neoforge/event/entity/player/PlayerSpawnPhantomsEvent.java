// Stand-in for NeoForge's PlayerSpawnPhantomsEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerSpawnPhantomsEvent {
}
