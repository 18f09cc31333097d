/*
 * Loads optional operator limits from config/lotm-cataclysms.properties into one shared Properties
 * table. It serves them back as clamped integers or a boolean. Each accessor reads the table on
 * every call, so a later load takes effect at once.
 */
package br.com.dalnoren.revamp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Bounded operator limits. */
public final class CataclysmConfig
{
    private static final Properties VALUES = new Properties();

    /**
     * Clearing first means a missing file leaves every accessor on its fallback. A read failure is
     * rethrown as IllegalStateException.
     */
    public static void load()
    {
        VALUES.clear();
        Path path = Path.of("config/lotm-cataclysms.properties");
        if (Files.isRegularFile(path))
            try (InputStream input = Files.newInputStream(path)) { VALUES.load(input); }
            catch (IOException ex) { throw new IllegalStateException("Cannot read " + path, ex); }
    }

    /**
     * A missing or non-numeric value returns fallback as is. A parsed number is clamped, so
     * entities_per_phenomenon_tick=500 gives 128 and 2 gives 8.
     */
    static int number(String key, int fallback, int min, int max)
    {
        try { return Math.clamp(Integer.parseInt(VALUES.getProperty(key, "")), min, max); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    public static int entities() { return number("entities_per_phenomenon_tick", 48, 8, 128); }
    public static int phenomena() { return number("phenomena_per_level", 32, 4, 64); }
    public static int rocks() { return number("rocks_per_quake", 8, 2, 12); }
    public static int blocks() { return number("block_operations_per_tick", 4, 1, 8); }
    /**
     * Only a case-insensitive "true" enables it; anything else, or no key, is false.
     */
    public static boolean terrain() { return Boolean.parseBoolean(VALUES.getProperty("destructive_terrain", "false")); }
    private CataclysmConfig() { }
}
