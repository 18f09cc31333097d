package br.com.dalnoren.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/** Client-only presentation settings for skill cues and madness, kept in a properties file. */
final class ClientEffectPreferences {
    /**
     * FULL draws every effect, REDUCED thins particles and softens screen effects, TEXT replaces
     * world effects with text.
     */
    enum Mode { FULL, REDUCED, TEXT }

    Mode mode = Mode.FULL;
    /**
     * Volumes are percentages, 0 to 100 in steps of 25; 0 mutes.
     */
    int cueVolume = 100, madnessVolume = 100;
    boolean madnessVisuals = true, highContrast, hudDetails = true;

    /**
     * A missing or unreadable file, or a value that does not parse, keeps the default for that
     * setting.
     */
    void read(Path path) {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(path)) { p.load(in); } catch (IOException missing) { return; }
        try { mode = Mode.valueOf(p.getProperty("mode", mode.name()).toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
        cueVolume = volume(p.getProperty("cue_volume"), cueVolume);
        madnessVolume = volume(p.getProperty("madness_volume"), madnessVolume);
        madnessVisuals = !p.getProperty("madness_visuals", Boolean.toString(madnessVisuals)).equals("false");
        highContrast = p.getProperty("high_contrast", Boolean.toString(highContrast)).equals("true");
        hudDetails = !p.getProperty("hud_details", Boolean.toString(hudDetails)).equals("false");
    }

    /**
     * Rounds down to a step of 25 inside 0..100, so "60" reads as 50.
     */
    private static int volume(String value, int fallback) {
        try { return value == null ? fallback : Math.clamp(Integer.parseInt(value.strip()), 0, 100) / 25 * 25; }
        catch (NumberFormatException bad) { return fallback; }
    }

    /**
     * Reports write failures as false instead of throwing.
     */
    boolean write(Path path) {
        try {
            Files.createDirectories(path.getParent());
            Properties p = new Properties();
            p.setProperty("mode", mode.name().toLowerCase(Locale.ROOT));
            p.setProperty("cue_volume", Integer.toString(cueVolume));
            p.setProperty("madness_volume", Integer.toString(madnessVolume));
            p.setProperty("madness_visuals", Boolean.toString(madnessVisuals));
            p.setProperty("high_contrast", Boolean.toString(highContrast));
            p.setProperty("hud_details", Boolean.toString(hudDetails));
            try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "LotM effect preferences"); }
            return true;
        } catch (IOException failed) { return false; }
    }
}
