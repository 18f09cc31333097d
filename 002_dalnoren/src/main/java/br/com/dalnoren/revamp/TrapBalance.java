/*
 * Reads limit, cooldown and sequence-5 bonus settings for three trap types from
 * lotm-traps.properties, once when the class loads, and writes defaults on first run. limit and
 * cooldown turn a mode into a type index and return clamped integers, using built-in defaults when
 * a value is missing or not a number.
 */
package br.com.dalnoren.revamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/** Serverconfig das armadilhas: limites, cooldowns e bônus de sequência 5 por tipo. */
final class TrapBalance {
    /**
     * Loaded once at class initialization, so edits to the file take effect only after a restart.
     */
    private static final Properties VALUES = load();

    private static Properties load() {
        Properties values = new Properties();
        Path file = FMLPaths.CONFIGDIR.get().resolve("lotm-traps.properties");
        try {
            // Loads an existing file; otherwise writes the defaults for types 0 to 2. An
            // IOException is swallowed, leaving whatever was read, so the fallbacks in value cover
            // the missing keys.
            if (Files.exists(file)) try (InputStream input = Files.newInputStream(file)) {
                values.load(input);
            }
            else {
                // These defaults are repeated in limit and cooldown and must stay in step with
                // them.
                int[] limits = {3, 2, 4}, cooldowns = {160, 300, 120};
                for (int type = 0; type < 3; type++) {
                    values.setProperty("limit." + type, Integer.toString(limits[type]));
                    values.setProperty("cooldownTicks." + type, Integer.toString(cooldowns[type]));
                    values.setProperty("sequence5Bonus." + type, "0");
                }
                Files.createDirectories(file.getParent());
                try (OutputStream output = Files.newOutputStream(file)) {
                    values.store(output, "Types: 0 snare, 1 shrapnel, 2 alarm. Limits 1..9, S5 bonus 0..3, "
                        + "cooldown 20..1200 ticks. Restart to reload.");
                }
            }
        } catch (IOException ignored) {}
        return values;
    }

    /**
     * A missing key uses the fallback, and the result is clamped to min..max. Non-numeric text
     * returns the fallback without clamping. Example: "limit.0=15" gives 9.
     */
    private static int value(String key, int fallback, int min, int max) {
        try {
            return Math.clamp(Integer.parseInt(VALUES.getProperty(key, Integer.toString(fallback))), min, max);
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    /**
     * An out-of-range mode is clamped to type 0 or 2. The bonus applies when sequence is 5 or
     * lower. Example: limit 2 with bonus 1 gives 3 at sequence 4 and 2 at sequence 6.
     */
    static int limit(int mode, int sequence) {
        int index = Math.clamp(mode, 0, 2);
        int base = value("limit." + index, new int[] {3, 2, 4}[index], 1, 9);
        return base + (sequence <= 5 ? value("sequence5Bonus." + index, 0, 0, 3) : 0);
    }

    /**
     * Clamped to 20..1200 ticks. Example: a configured 10 gives 20.
     */
    static int cooldown(int mode) {
        int index = Math.clamp(mode, 0, 2);
        return value("cooldownTicks." + index, new int[] {160, 300, 120}[index], 20, 1200);
    }

    private TrapBalance() {}
}
