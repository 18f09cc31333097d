// Stand-in for NeoForge's MobEffectEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
}
