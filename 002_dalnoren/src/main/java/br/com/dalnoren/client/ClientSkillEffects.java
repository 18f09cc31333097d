package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.RecordedSkillNames;
import br.com.dalnoren.revamp.RevampModules;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Client entry for skill cues: every cue drives the world effects of ClientActionEffects, and the
 * player's own cues also drive the HUD timeline. It also holds the effect preferences.
 */
final class ClientSkillEffects {
    private static final SkillEffectTimeline TIMELINE = new SkillEffectTimeline();
    private static final ClientEffectPreferences PREFERENCES = new ClientEffectPreferences();
    /**
     * Null until initialize runs; until then changes are kept but reported as unsaved.
     */
    private static Path file;
    private static boolean saved = true;

    private ClientSkillEffects() {}

    static void initialize() {
        file = FMLPaths.CONFIGDIR.get().resolve("lotm-effects.properties");
        PREFERENCES.read(file);
    }

    static void receive(LotmNetwork.SkillCue cue) {
        ClientActionEffects.receive(cue);
        // Only the owner's cues carry a message, so only they reach the HUD. The timeline itself
        // drops the phases it does not show (travel, link, ward, end, hide).
        if (cue.owner()) TIMELINE.accept(cue.abilityId(), cue.phase(), cue.message(), cue.durationTicks(),
                System.nanoTime(), cue.visual().id(), cue.visual().profile());
    }

    static void reset() {
        TIMELINE.reset();
        ClientActionEffects.reset();
    }

    /**
     * Draws the current cue as a panel above the hotbar: icon, ability name, the message when HUD
     * details are on (or when there is no ability), and a progress bar while channelling. The
     * panel fades out with the cue.
     */
    static void render(GuiGraphicsExtractor g) {
        long now = System.nanoTime();
        SkillEffectTimeline.Cue cue = TIMELINE.current(now);
        if (cue == null) return;
        int alpha = (int) Math.round(cue.opacity(now) * 255);
        if (alpha < 8) return;
        Minecraft mc = Minecraft.getInstance();
        boolean named = !cue.abilityId().isBlank();
        int width = Math.min(220, g.guiWidth() - 16), x = (g.guiWidth() - width) / 2, text = width - (named ? 30 : 10);
        String title = named ? mc.font.plainSubstrByWidth(L10n.string(RecordedSkillNames.key(cue.abilityId())), text) : "";
        // At most two message lines fit the panel.
        List<FormattedCharSequence> message = cue.message().isBlank() || named && !PREFERENCES.hudDetails ? List.of()
                : mc.font.split(L10n.component(cue.message()), text).stream().limit(2).toList();
        if (!named && message.isEmpty()) return;
        int height = Math.max(named ? 24 : 8, 6 + (named ? 10 : 0) + message.size() * 10) + (cue.channel() ? 6 : 0);
        // The bottom edge stays 72 px above the screen bottom, clear of the hotbar, the status bars
        // and the action bar text.
        int y = g.guiHeight() - 72 - height;
        int accent = SkillEffectTimeline.color(pathway(cue.abilityId()));
        g.fill(x, y, x + width, y + height, fade(JournalCanvas.color(JournalCanvas.SURFACE) & 0xD0FFFFFF, alpha));
        g.fill(x, y, x + 2, y + height, fade(accent, alpha));
        int tx = x + 6;
        if (named) {
            SkillIconArt.paint(cue.abilityId(), x + 5, y + 4, (x1, y1, x2, y2, color) -> g.fill(x1, y1, x2, y2, fade(color, alpha)));
            // Cue frames mark the icon's lower edge, one quarter per frame; reduced and text modes
            // hold the last frame still.
            int frame = PREFERENCES.mode == ClientEffectPreferences.Mode.FULL ? cue.frame(now) : 3;
            g.fill(x + 6, y + 20, x + 6 + 4 * (frame + 1), y + 21, fade(accent, alpha));
            tx = x + 26;
            g.text(mc.font, title, tx, y + 5, fade(JournalCanvas.color(JournalCanvas.INK), alpha));
        }
        int ly = y + (named ? 16 : 5);
        for (FormattedCharSequence line : message) {
            g.text(mc.font, line, tx, ly, fade(JournalCanvas.color(JournalCanvas.MUTED), alpha));
            ly += 10;
        }
        if (cue.channel()) {
            int bar = x + width - 6 - tx, by = y + height - 5;
            g.fill(tx, by, tx + bar, by + 2, fade(JournalCanvas.color(JournalCanvas.TRACK), alpha));
            // Once the cast time has run out the bar stays at its cap and blinks with the frames
            // until the server reports the outcome.
            if (!cue.awaiting(now) || cue.frame(now) % 2 == 0)
                g.fill(tx, by, tx + (int) (bar * cue.progress(now)), by + 2, fade(accent, alpha));
        }
    }

    /**
     * Scales a colour's own alpha by alpha / 255.
     */
    private static int fade(int color, int alpha) {
        return (((color >>> 24) * alpha / 255) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Catalog abilities take their sequence's pathway, revamp modules their design pathway; an
     * unknown id gets "" and so the palette's default colour.
     */
    private static String pathway(String abilityId) {
        Catalog.Ability ability = Catalog.INSTANCE.ability(abilityId);
        Catalog.Sequence sequence = ability == null ? null : Catalog.INSTANCE.sequence(ability.sequenceId());
        if (sequence != null) return sequence.pathwayId();
        RevampModules.Definition module = RevampModules.get(abilityId);
        return module == null ? "" : module.design().pathway();
    }

    static ClientEffectPreferences.Mode visualMode() { return PREFERENCES.mode; }
    static int cueVolume() { return PREFERENCES.cueVolume; }
    static int madnessVolume() { return PREFERENCES.madnessVolume; }
    static boolean madnessVisuals() { return PREFERENCES.madnessVisuals; }
    static boolean highContrast() { return PREFERENCES.highContrast; }
    static boolean hudDetails() { return PREFERENCES.hudDetails; }
    /**
     * For example "lotm.experience.effects.reduced".
     */
    static String preferenceLabel() { return "lotm.experience.effects." + PREFERENCES.mode.name().toLowerCase(Locale.ROOT); }
    static boolean preferenceSaved() { return saved; }

    /**
     * FULL, REDUCED, TEXT, then back to FULL.
     */
    static void cyclePreference() {
        ClientEffectPreferences.Mode[] modes = ClientEffectPreferences.Mode.values();
        PREFERENCES.mode = modes[(PREFERENCES.mode.ordinal() + 1) % modes.length];
        save();
    }

    /**
     * Volumes step 0, 25, 50, 75, 100, then wrap to 0.
     */
    static void cycleVolume() { PREFERENCES.cueVolume = (PREFERENCES.cueVolume + 25) % 125; save(); }
    static void cycleMadnessVolume() { PREFERENCES.madnessVolume = (PREFERENCES.madnessVolume + 25) % 125; save(); }
    static void toggleMadnessVisuals() { PREFERENCES.madnessVisuals = !PREFERENCES.madnessVisuals; save(); }
    static void toggleContrast() { PREFERENCES.highContrast = !PREFERENCES.highContrast; save(); }
    static void toggleDetails() { PREFERENCES.hudDetails = !PREFERENCES.hudDetails; save(); }

    /**
     * The change stays in effect even when writing fails; the settings page shows the failure.
     */
    private static void save() { saved = file != null && PREFERENCES.write(file); }
}
