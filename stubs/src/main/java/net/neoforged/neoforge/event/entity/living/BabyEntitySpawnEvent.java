// Stand-in for NeoForge's BabyEntitySpawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class BabyEntitySpawnEvent {
}
