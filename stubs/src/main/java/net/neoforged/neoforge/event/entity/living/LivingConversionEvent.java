// Stand-in for NeoForge's LivingConversionEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingConversionEvent {
}
