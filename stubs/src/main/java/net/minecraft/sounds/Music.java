// Stand-in for Minecraft's Music: only what this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** A music track choice: the sound, the delay range before it starts, whether it replaces what plays. */
public record Music(Holder<SoundEvent> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {}
