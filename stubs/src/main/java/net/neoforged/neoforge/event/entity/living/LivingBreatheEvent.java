// Stand-in for NeoForge's LivingBreatheEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingBreatheEvent {
}
