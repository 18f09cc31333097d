// Stand-in for NeoForge's LivingDamageEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
}
