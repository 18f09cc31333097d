/*
 * Runs client-side madness effects from sanity data. The network hands sanity lapses to lapse.
 * Each client tick samples sanity, advances a seeded MadnessTimeline, and keeps a looping whisper
 * bed and at most one phrase sound in step with it. Each HUD render paints tints, an edge vignette
 * and the timeline's phrase text. All state is static, is shared by these entry points, and is
 * wiped whenever the level or player object changes. register must run so that the receiver and
 * both listeners are installed.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SkillPalette;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.MadnessSounds;
import br.com.dalnoren.presentation.MadnessTimeline;
import br.com.dalnoren.presentation.SanityPresentation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MadnessClient {
    private static MadnessTimeline scene = new MadnessTimeline(280L);
    /**
     * Level and player are kept only for identity comparison in tick, which treats any change,
     * including to or from null, as a new session.
     */
    private static Object world;
    private static Object player;
    private static int ticks;
    private static WhisperBed voice;
    private static double sanity = 100;
    private static double lapseAmount;
    /**
     * Tick of the last lapse. The value -100 keeps ticks - lapseAt at 100 or more after a reset,
     * so no lapse flash shows until a real lapse arrives.
     */
    private static int lapseAt = -100;
    /**
     * Tick at which the current bed started; an inactive bed is replaced only after 40 ticks have
     * passed since then.
     */
    private static int voiceAt;
    private static int phraseAt;
    private static int spokenStarts;
    /**
     * Pathway the bed was built for; a different pathway stops both sounds so the bed is rebuilt.
     */
    private static String voicePath = "";
    private static SoundInstance phraseVoice;

    public static void register() {
        LotmNetwork.setSanityReceiver(MadnessClient::lapse);
        NeoForge.EVENT_BUS.addListener(MadnessClient::tick);
        NeoForge.EVENT_BUS.addListener(MadnessClient::render);
    }

    /**
     * Stamps the lapse with the local tick counter so render can show it even at timeline stage 0,
     * and passes the remaining sanity to OccultClient. Lapses that arrive without a living player
     * are dropped.
     */
    public static void lapse(LotmNetwork.SanityLapse receipt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !mc.player.isAlive()) return;
        lapseAt = ticks;
        lapseAmount = receipt.amount();
        OccultClient.sanityDebit(receipt.remaining());
    }

    /**
     * Looping ambient whisper, played relative to the listener with no distance falloff, that
     * eases its volume toward a target instead of jumping to it.
     */
    private static final class WhisperBed extends AbstractTickableSoundInstance {
        private float target;

        WhisperBed(String path) {
            super(MadnessSounds.bed(path), SoundSource.AMBIENT, RandomSource.create());
            looping = true;
            delay = 0;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            volume = 0;
            pitch = 1;
        }

        /**
         * Targets are clamped to the range 0 to 0.65, so the bed never exceeds that volume
         * whatever the caller asks.
         */
        void target(float value) { target = Math.clamp(value, 0, .65F); }

        @Override
        public boolean canStartSilent() { return true; }

        @Override
        public void tick() { volume += (target - volume) * .16F; }
    }

    private static void stopBed() {
        if (voice != null) {
            Minecraft.getInstance().getSoundManager().stop(voice);
            voice = null;
        }
    }

    private static void stopPhrase() {
        if (phraseVoice != null) {
            Minecraft.getInstance().getSoundManager().stop(phraseVoice);
            phraseVoice = null;
        }
    }

    private static void stop() {
        stopBed();
        stopPhrase();
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A change of level or player resets counters, sounds and lapse data, and reseeds the
        // timeline from the player's UUID, or from 280 when there is no player.
        if (world != mc.level || player != mc.player) {
            stop();
            scene.clear();
            world = mc.level;
            player = mc.player;
            ticks = 0;
            lapseAt = -100;
            lapseAmount = 0;
            voicePath = "";
            scene = new MadnessTimeline(mc.player == null ? 280L : mc.player.getUUID().getLeastSignificantBits());
        }
        if (mc.player == null || mc.level == null) {
            stop();
            return;
        }
        ticks++;
        String id = OccultClient.text("sequenceId");
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(id);
        // An unknown sequence id yields an empty pathway.
        String path = sequence == null ? "" : sequence.pathwayId();
        boolean present = mc.player.isAlive() && !mc.player.isSpectator() && !mc.isPaused()
                && OccultClient.recent() && !OccultClient.flag("uncontrolled");
        sanity = present ? OccultClient.number("sanity", 100.0) : 100.0;
        MadnessTimeline.Pulse pulse = scene.tick(ticks, sanity, path, present);
        if (pulse.stop()) stopPhrase();
        // Stage 0 or a madness volume of 0 silences both sounds. lapseAt is cleared only when the
        // player is absent, so a lapse flash can still render at stage 0.
        if (!present || scene.stage() == 0 || ClientSkillEffects.madnessVolume() == 0) {
            stop();
            if (!present) lapseAt = -100;
            return;
        }
        if (!path.equals(voicePath)) {
            stop();
            voicePath = path;
        }
        // Creates the bed when it is missing, or recreates it once 40 ticks have passed and it no
        // longer reports active. Because && binds before ||, a missing bed is created at once.
        if (voice == null || ticks - voiceAt > 40 && !mc.getSoundManager().isActive(voice)) {
            stopBed();
            voice = new WhisperBed(path);
            voiceAt = ticks;
            mc.getSoundManager().play(voice);
        }
        // A just-started sound may not report active yet, so give it a few ticks before dropping it.
        if (phraseVoice != null && ticks - phraseAt > 6 && !mc.getSoundManager().isActive(phraseVoice)) {
            phraseVoice = null;
        }
        // Only one phrase plays at a time, so a whisper pulse is skipped while one is active. A
        // pathway and variant with no sound starts nothing.
        if (pulse.whisper() && phraseVoice == null) {
            SoundEvent sound = MadnessSounds.get(path, pulse.variant());
            if (sound != null) {
                // Volume scales the stage's phrase volume by madnessVolume as a percentage; the
                // phrase is relative and non-attenuated, like the bed.
                phraseVoice = new SimpleSoundInstance(sound.location(), SoundSource.AMBIENT,
                        SanityPresentation.phraseVolume(scene.stage()) * ClientSkillEffects.madnessVolume() / 100F,
                        1F, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
                phraseAt = ticks;
                spokenStarts++;
                mc.getSoundManager().play(phraseVoice);
            }
        }
        // The bed target is set last so it reflects this tick's phrase decision; WhisperBed.tick
        // then eases the volume toward it.
        voice.target(SanityPresentation.bedVolume(scene.stage(), phraseVoice != null)
                * ClientSkillEffects.madnessVolume() / 100F);
    }

    private static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped behind screens and when the HUD is hidden. At stage 0 it still draws for the 6
        // ticks after a lapse, so the lapse flash appears.
        if (mc.level == null || mc.player == null || !mc.player.isAlive() || mc.player.isSpectator()
                || mc.gui.screen() != null || mc.gui.hud.isHidden() || !ClientSkillEffects.madnessVisuals()
                || scene.stage() == 0 && ticks - lapseAt >= 6) return;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        boolean full = ClientSkillEffects.visualMode() == ClientEffectPreferences.Mode.FULL;
        // Adding the partial tick lets effects move between ticks instead of stepping.
        double time = ticks + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        SanityPresentation.Frame frame = SanityPresentation.frame(
                time, sanity, time - lapseAt, lapseAmount);
        if (ClientSkillEffects.visualMode() != ClientEffectPreferences.Mode.TEXT) {
            // TEXT mode draws only the phrase. FULL adds two whole-screen tints with alpha from
            // the frame, and any other mode draws the edge at 35% strength.
            if (full) {
                g.fill(0, 0, w, h, (int) (frame.red() * 255) << 24 | 0x65_04_09);
                g.fill(0, 0, w, h, (int) (frame.black() * 255) << 24);
            }
            // Edge depth is 22% of the smaller screen side, at least 12. Each inward ring fades
            // with the square of its depth, so with an edge of 50, ring 25 gets weight 0.25.
            int edge = Math.max(12, (int) (Math.min(w, h) * .22));
            for (int n = 0; n < edge; n++) {
                double weight = Math.pow(1.0 - n / (double) edge, 2.0);
                int alpha = (int) (255 * frame.edge() * weight * (full ? 1.0 : .35));
                int color = alpha << 24 | 0x29_02_08;
                g.fill(n, n, w - n, n + 1, color);
                g.fill(n, h - n - 1, w - n, h - n, color);
                g.fill(n, n, n + 1, h - n, color);
                g.fill(w - n - 1, n, w - n, h - n, color);
            }
        }
        // Phrase text is skipped once timeline opacity falls under 0.02.
        double opacity = scene.opacity(ticks);
        if (opacity < .02) return;
        // Wrap width is 32% of the screen width, held between 64 and 180. x and y then keep the
        // block at least 8 from the sides, 28 from the top, and 80 plus its line height from the
        // bottom.
        int max = Math.max(64, Math.min(180, (int) (w * .32)));
        List<FormattedCharSequence> lines = mc.font.split(Component.translatable(scene.phrase()), max);
        int x = Math.clamp((int) (w * scene.side()), 8, Math.max(8, w - max - 8));
        int y = Math.clamp((int) (h * scene.height()), 28, Math.max(28, h - 80 - lines.size() * 11));
        int alpha = (int) (255 * opacity * (full ? 1.0 : .7));
        int rgb = SkillPalette.color(scene.pathway());
        // Masking the low bits before halving keeps each channel from spilling into the next, and
        // OR-ing 0x707070 lightens the result: 0xFF0000 becomes 0x7F0000, then 0x7F7070.
        int color = alpha << 24 | (rgb & 0xFEFEFE) >> 1 | 0x70_70_70;
        for (FormattedCharSequence line : lines) {
            // Each line gets a dark shadow at +1,+1. From FULL stage 3 up, a tinted copy offset
            // left is added at 22% of the text alpha. Lines step 11 pixels.
            if (full && scene.stage() >= 3) g.text(mc.font, line, x - 2, y + 1, (int) (alpha * .22) << 24 | 0x8A_10_18);
            g.text(mc.font, line, x + 1, y + 1, alpha << 24 | 0x08_07_0C);
            g.text(mc.font, line, x, y, color);
            y += 11;
        }
    }

    private MadnessClient() {}
}
