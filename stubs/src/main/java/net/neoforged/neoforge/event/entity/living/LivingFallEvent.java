// Stand-in for NeoForge's LivingFallEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingFallEvent {
}
