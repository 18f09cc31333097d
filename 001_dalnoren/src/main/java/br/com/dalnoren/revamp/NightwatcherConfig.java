/*
 * Reads numeric tuning values for the domain, hair, veil and wolf arts from a properties file.
 * load() must run first; until then, or if the file is missing, every getter returns its default.
 * Each getter goes through value(), which parses the text, clamps it into a fixed range, and falls
 * back to the default on bad input. Durations are given in seconds and converted to ticks.
 */
package br.com.dalnoren.revamp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Tunables read from config/lotm-nightwatcher.properties; missing or invalid values use the defaults. */
public final class NightwatcherConfig {
    /**
     * Shared by all getters; load() clears it first, so a key deleted from the file goes back to
     * its default.
     */
    private static final Properties VALUES = new Properties();
    public static void load() {
        VALUES.clear(); Path file = Path.of("config/lotm-nightwatcher.properties");
        // A missing file leaves the map empty, but a file that exists and cannot be read throws.
        if (Files.isRegularFile(file)) { try (InputStream in = Files.newInputStream(file)) { VALUES.load(in); } catch (IOException e) { throw new IllegalStateException("Cannot read " + file, e); } }
    }
    /**
     * A missing key parses "" and throws, giving the fallback; NaN or infinity also fall back. For
     * example, domain.activation_sp=900 clamps to 500.
     */
    private static double value(String key, double fallback, double min, double max) { try { double v = Double.parseDouble(VALUES.getProperty(key, "")); return Double.isFinite(v) ? Math.clamp(v, min, max) : fallback; } catch (NumberFormatException e) { return fallback; } }
    public static double domainCost() { return value("domain.activation_sp", 50, 1, 500); }
    public static double domainUpkeep() { return value("domain.sp_per_second", 4, .1, 50); }
    /**
     * The cast applies before the multiply, so seconds are truncated first: 7.9 becomes 7, which
     * is 140 ticks.
     */
    public static int domainTicks() { return (int) value("domain.seconds", 35, 5, 120) * 20; }
    public static double hairCost() { return value("hair.activation_sp", 20, 1, 200); }
    public static int hairCooldown() { return (int) value("hair.cooldown_seconds", 12, 1, 60) * 20; }
    public static int hairTicks() { return (int) value("hair.seconds", 40, 2, 120) * 20; }
    public static double veilCost() { return value("veil.activation_sp", 25, 1, 200); }
    public static int veilTicks() { return (int) value("veil.seconds", 30, 2, 120) * 20; }
    public static int veilCooldown() { return (int) value("veil.cooldown_seconds", 25, 1, 120) * 20; }
    public static double wolfCost() { return value("wolf.activation_sp", 80, 1, 500); }
    public static double wolfUpkeep() { return value("wolf.sp_per_second", 6, .1, 50); }
    public static int wolfTicks() { return (int) value("wolf.seconds", 35, 5, 120) * 20; }
    private NightwatcherConfig() {}
}
