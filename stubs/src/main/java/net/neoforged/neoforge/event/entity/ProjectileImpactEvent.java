// Stand-in for NeoForge's ProjectileImpactEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
