// Stand-in for NeoForge's AttackEntityEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
