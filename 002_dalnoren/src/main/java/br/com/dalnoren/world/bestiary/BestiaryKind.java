/*
 * Fixes the three bestiary kinds with their combat stats, hitbox, warning and recovery values,
 * spawn weight, biomes and reagent name. The constructor turns bare biome names into "minecraft:"
 * ids, habitat matches such an id at night, and byId finds a kind by its id.
 */
package br.com.dalnoren.world.bestiary;

import java.util.Arrays;
import java.util.List;

public enum BestiaryKind {
    /**
     * Arguments follow the constructor order, not the field order: id, pathway, health, armor,
     * damage, speed, width, height, warning, recovery, reach, weight, biomes, material.
     */
    HOLLOW_MARIONETTE("hollow_marionette", "fool", 48, 3, 6, 0.28, 0.85F, 2.65F, 32, 48, 8, 3,
            List.of("dark_forest", "old_growth_birch_forest"), "reagent_cristal_estelar"),
    GRAZED_ABOMINATION("grazed_abomination", "hanged_man", 86, 6, 8, 0.23, 1.5F, 2.5F, 40, 64, 7.5, 2,
            List.of("swamp", "mangrove_swamp"), "reagent_hanged_man_9"),
    IRONBOUND_WRAITH("ironbound_wraith", "chained", 58, 4, 6, 0.27, 1F, 2.3F, 36, 52, 8.5, 2,
            List.of("snowy_taiga", "old_growth_pine_taiga"), "reagent_chained_9");

    public final String id;
    public final String pathway;
    public final String material;
    public final double health, armor, damage, speed, reach;
    public final float width, height;
    public final int warning, recovery;
    public final int weight;
    public final List<String> biomes;

    BestiaryKind(String id, String pathway, double health, double armor, double damage, double speed,
                 float width, float height, int warning, int recovery, double reach, int weight,
                 List<String> biomes, String material) {
        this.id = id;
        this.pathway = pathway;
        this.health = health;
        this.armor = armor;
        this.damage = damage;
        this.speed = speed;
        this.width = width;
        this.height = height;
        this.warning = warning;
        this.recovery = recovery;
        this.reach = reach;
        this.weight = weight;
        // Callers of habitat must pass namespaced ids such as "minecraft:swamp". The resulting
        // list is unmodifiable.
        this.biomes = biomes.stream().map(b -> "minecraft:" + b).toList();
        this.material = material;
    }

    public String nameKey() { return "entity.lotm." + id; }
    public String guideKey() { return "lotm.bestiary." + id + ".guide"; }

    public boolean habitat(String biome, long time) {
        // floorMod maps any time, negative ones included, into 0 to 23999, and the window runs
        // from 13000 inclusive to 23000 exclusive. Time 37000 gives 13000 and matches; 47000 gives
        // 23000 and does not.
        long clock = Math.floorMod(time, 24000);
        return clock >= 13000 && clock < 23000 && biomes.contains(biome);
    }

    public static BestiaryKind byId(String id) {
        // Returns null for an unknown id.
        return Arrays.stream(values()).filter(k -> k.id.equals(id)).findFirst().orElse(null);
    }
}
