/*
 * Reads tuning values from config/lotm-undying.properties and turns them into cycle, memory, risk,
 * serpent and wind settings. A missing file or key falls back to the defaults, and an unreadable
 * file throws.
 */
package br.com.dalnoren.revamp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class UndyingConfig {
    private static final Properties VALUES = new Properties();

    public static void load(){
        VALUES.clear();
        Path path = Path.of("config/lotm-undying.properties");
        if (!Files.isRegularFile(path)) return;
        try (InputStream in = Files.newInputStream(path)){
            VALUES.load(in);
        } catch (IOException e){
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    /**
     * A missing key parses "" and throws, so the fallback is returned. NaN or infinite values also
     * give the fallback, and finite values are clamped.
     */
    private static double value(String key, double fallback, double min, double max){
        try {
            double v = Double.parseDouble(VALUES.getProperty(key, ""));
            return Double.isFinite(v) ? Math.clamp(v, min, max) : fallback;
        } catch (NumberFormatException bad){ return fallback; }
    }
    /**
     * One Minecraft day is 1200 seconds, so the default of 60 days gives 72000 seconds.
     */
    public static long cycleSeconds(){ return (long) (value("cycle.minecraft_days", 60, 1, 3650) * 1200); }
    public static int memorySeconds(int marks){
        return (int) Math.min(1440 * 60, value("memory.fragment_seconds", 120, 10, 3600)
                * (1 + Math.min(1000, marks) * 0.12));
    }
    public static double risk(int marks){
        // Five marks give 4 × 0.015 = 0.06, capped at 0.75.
        return Math.min(value("cycle.maximum_risk", 0.75, 0, 0.95),
                Math.max(0, marks - 1) * value("cycle.risk_per_mark", 0.015, 0, 0.2));
    }
    /**
     * The cast applies before the multiplication, so 7.9 seconds becomes 140 ticks.
     */
    public static int serpentTicks(){ return (int) value("serpent.seconds", 35, 5, 120) * 20; }
    public static double serpentUpkeep(){ return value("serpent.sp_per_second", 7, 0.1, 50); }
    public static boolean terrain(){ return Boolean.parseBoolean(VALUES.getProperty("wind.break_fragile_blocks", "false")); }

    private UndyingConfig(){}
}
