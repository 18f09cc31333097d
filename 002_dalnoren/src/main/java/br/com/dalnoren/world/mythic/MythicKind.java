/*
 * Lists the mythic enemy kinds, each fixing its id strings, stats, body size, timing values, spawn
 * weight, active time window and home biomes. Biome names gain a "minecraft:" prefix when the enum
 * is built, so habitat can match namespaced biome ids. habitat also requires the overworld and the
 * kind's Activity window. large() is derived from size and drives the tracking range, knockback
 * and xp choices elsewhere. byId maps an id string back to its kind.
 */
package br.com.dalnoren.world.mythic;

import java.util.Arrays;
import java.util.List;

public enum MythicKind {
    /**
     * Arguments follow the constructor order, so CRYPT_GHOUL has 44 health, 2 armor, 5 damage,
     * speed 0.29, a 0.9 by 1.9 body, warning 28, recovery 50, reach 3.2 and weight 8.
     */
    CRYPT_GHOUL("crypt_ghoul", "chained", 6, "chained_6_frio_e_decomposicao", 44, 2, 5, .29, .9f, 1.9f, 28, 50, 3.2, 8,
            Activity.NIGHT, List.of("dark_forest", "swamp", "old_growth_pine_taiga")),
    DUSK_DRAGON("dusk_dragon", "visionary", 5, "visionary_5_r2_pesadelo_dirigido", 140, 6, 8, .24, 2.8f, 2.6f, 44, 70, 10, 3,
            Activity.NIGHT, List.of("windswept_hills", "windswept_gravelly_hills", "stony_peaks")),
    ANCIENT_DUSK_DRAGON("ancient_dusk_dragon", "visionary", 5, "visionary_5_r2_pesadelo_dirigido", 360, 10, 13, .20, 4.8f, 4.5f, 64, 110, 15, 1,
            Activity.NIGHT, List.of("stony_peaks", "jagged_peaks", "badlands")),
    ABYSS_DEMON("abyss_demon", "abyss", 6, "abyss_6_chama_e_corrupcao", 96, 5, 9, .26, 1.3f, 2.8f, 40, 70, 9, 4,
            Activity.NIGHT, List.of("badlands", "eroded_badlands", "wooded_badlands")),
    TWILIGHT_GIANT("twilight_giant", "twilight_giant", 7, "twilight_giant_7_martelo_de_ruptura", 220, 8, 12, .21, 2f, 5f, 54, 90, 7, 2,
            Activity.TWILIGHT, List.of("windswept_hills", "stony_peaks", "savanna_plateau")),
    SOLAR_SERAPH("solar_seraph", "sun", 5, "sun_5_luz_da_santidade", 100, 4, 8, .24, 1.1f, 3f, 38, 70, 10, 3,
            Activity.DAY, List.of("sunflower_plains", "desert", "savanna")),
    LUNAR_REVENANT("lunar_revenant", "moon", 5, "moon_5_lamina_de_luar", 80, 3, 7, .28, .9f, 2.6f, 36, 64, 10, 4,
            Activity.NIGHT, List.of("dark_forest", "old_growth_birch_forest", "snowy_taiga"));

    /** Active time window within the 24000-tick day. */
    public enum Activity {
        DAY, NIGHT, TWILIGHT;
        public boolean active(long time) {
            // floorMod keeps the result in 0 to 23999 even for negative times; for example 25000
            // becomes 1000, which DAY and TWILIGHT both accept.
            long t = Math.floorMod(time, 24000);
            return switch (this) {
                case DAY -> t >= 1000 && t < 11000;
                case NIGHT -> t >= 13000 && t < 23000;
                // TWILIGHT wraps around dawn (0 to 1999) and covers dusk (11000 to 13999), so it
                // overlaps DAY at 1000 to 1999 and NIGHT at 13000 to 13999.
                case TWILIGHT -> t < 2000 || (t >= 11000 && t < 14000);
            };
        }
    }

    public final String id, pathway, powerId;
    public final int sequence, warning, recovery, weight;
    public final double health, armor, damage, speed, reach;
    public final float width, height;
    public final Activity activity;
    public final List<String> biomes;

    MythicKind(String id, String pathway, int sequence, String powerId, double health, double armor,
               double damage, double speed, float width, float height, int warning, int recovery,
               double reach, int weight, Activity activity, List<String> localBiomes) {
        this.id = id; this.pathway = pathway; this.sequence = sequence; this.powerId = powerId;
        this.health = health; this.armor = armor; this.damage = damage; this.speed = speed;
        this.width = width; this.height = height; this.warning = warning; this.recovery = recovery;
        this.reach = reach; this.weight = weight; this.activity = activity;
        // Only the prefixed names are kept, in an unmodifiable list; habitat compares against
        // these.
        this.biomes = localBiomes.stream().map(biome -> "minecraft:" + biome).toList();
    }

    public String nameKey() { return "entity.lotm." + id; }
    public String guideKey() { return "lotm.mythic." + id + ".guide"; }
    public boolean habitat(String dimension, String biome, long time) {
        return "minecraft:overworld".equals(dimension) && biomes.contains(biome) && activity.active(time);
    }
    public boolean dragon() { return this == DUSK_DRAGON || this == ANCIENT_DUSK_DRAGON; }
    /**
     * TWILIGHT_GIANT (height 5) and DUSK_DRAGON (width 2.8) count as large, while SOLAR_SERAPH at
     * 1.1 by 3 does not.
     */
    public boolean large() { return width >= 2 || height >= 4; }
    public static MythicKind byId(String id) {
        // A linear scan that returns null for an unknown id, so callers must check before use.
        return Arrays.stream(values()).filter(k -> k.id.equals(id)).findFirst().orElse(null);
    }
}
