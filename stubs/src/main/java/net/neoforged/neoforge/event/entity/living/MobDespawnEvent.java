// Stand-in for NeoForge's MobDespawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobDespawnEvent {
}
