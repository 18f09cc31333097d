/*
 * Plays one non-positional whisper at a time while the latest data reports the listening state.
 * update receives that data with its age in ticks. It clears all state when the level changes, the
 * data is older than 40 ticks, listening is off or madness volume is zero, and it restarts the
 * count when the session id changes. WhisperAudioPlan.choose picks the next clip from the number
 * already played, the ticks left and whether the current voice is still playing.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.presentation.MadnessSounds;
import br.com.dalnoren.presentation.WhisperAudioPlan;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Client-side whisper voice played while the listening state is active. */
final class WhisperListeningClient {
    private static SoundInstance voice;
    private static long session = -1L;
    private static int played;
    /**
     * Holds the current level reference, compared by identity to detect a switch of world.
     */
    private static Object world;

    private WhisperListeningClient() {}

    static void clear() {
        if (voice != null) Minecraft.getInstance().getSoundManager().stop(voice);
        // A session of -1 means no session is being tracked.
        voice = null; played = 0; session = -1L; world = null;
    }

    static void update(JsonObject data, long age) {
        Minecraft minecraft = Minecraft.getInstance();
        // clear resets world to null, so the level has to be stored again afterwards.
        if (world != minecraft.level) { clear(); world = minecraft.level; }
        if (minecraft.level == null || minecraft.player == null || age < 0 || age > 40
                || !data.has("whispers") || !data.getAsJsonObject("whispers").get("listening").getAsBoolean()
                || ClientSkillEffects.madnessVolume() == 0) { clear(); return; }
        try {
            JsonObject s = data.getAsJsonObject("whispers");
            long current = s.get("session").getAsLong();
            if (current != session) { clear(); world = minecraft.level; session = current; }
            int remaining = s.get("remainingTicks").getAsInt();
            if (remaining < 0 || remaining > 120) { clear(); return; }
            int next = WhisperAudioPlan.choose(
                    played, (int) Math.max(0, remaining - age), voice != null && minecraft.getSoundManager().isActive(voice));
            if (next < 0) return;
            SoundEvent sound = MadnessSounds.get("hanged_man", next);
            // The count grows even when the clip is missing, so the plan moves past it.
            played++;
            if (sound == null) return;
            // At stage 2 the base is 0.12 + 0.07 = 0.19, and at a madness volume of 50 this gives
            // 0.095.
            float volume = (0.12F + s.get("stage").getAsInt() * 0.035F) * ClientSkillEffects.madnessVolume() / 100F;
            voice = new SimpleSoundInstance(sound.location(), SoundSource.PLAYERS, volume,
                    1F, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE,
                    next == 0 ? -0.5 : 0.5, 0, -0.3, true);
            minecraft.getSoundManager().play(voice);
        } catch (RuntimeException invalid) { clear(); }
    }
}
