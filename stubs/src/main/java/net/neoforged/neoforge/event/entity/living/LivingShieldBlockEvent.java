// Stand-in for NeoForge's LivingShieldBlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingShieldBlockEvent {
}
