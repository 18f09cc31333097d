/*
 * Defines three enemy kinds, each with fixed health, armor, damage, speed, hitbox size, warning
 * and recovery tick counts, reach, weight, habitat biomes and a material id. The constructor
 * namespaces every biome id. byId finds a kind by its short id, and habitat combines the biome
 * list with a night window of the day clock.
 */
package br.com.dalnoren.world.enemy;

import java.util.Arrays;
import java.util.List;

public enum EnemyKind {
	VEIL_HOUND("veil_hound", 32, 2, 5, 0.29, 0.85F, 1.35F, 28, 48, 8, 5, List.of("dark_forest", "old_growth_pine_taiga", "taiga"), "reagent_death_9"),
	RELIQUARY_GUARDIAN("reliquary_guardian", 64, 8, 8, 0.20, 1.20F, 2.10F, 40, 64, 6, 2, List.of("desert", "badlands", "stony_peaks"), "reagent_coracao_de_tita_de_magma"),
	MIRROR_WRAITH("mirror_wraith", 40, 3, 6, 0.24, 0.70F, 1.80F, 34, 54, 12, 3, List.of("dark_forest", "birch_forest", "flower_forest"), "reagent_sangue_de_ourico_espelhado");

	public final String id;
	public final double health;
	public final double armor;
	public final double damage;
	public final double speed;
	public final float width;
	public final float height;
	public final int warning;
	public final int recovery;
	public final double reach;
	public final int weight;
	public final List<String> biomes;
	public final String material;

	EnemyKind(String id, double hp, double armor, double damage, double speed, float width, float height, int warning, int recovery, double reach, int weight, List<String> biomes, String material) {
		this.id = id;
		health = hp;
		this.armor = armor;
		this.damage = damage;
		this.speed = speed;
		this.width = width;
		this.height = height;
		this.warning = warning;
		this.recovery = recovery;
		this.reach = reach;
		this.weight = weight;
		// Adding the namespace prefix lets habitat compare directly against full biome ids such as
		// minecraft:taiga.
		this.biomes = biomes.stream().map(b -> "minecraft:" + b).toList();
		this.material = material;
	}

	public String nameKey() {
		return "entity.lotm." + id;
	}

	public String guideKey() {
		return "lotm.enemies." + id + ".guide";
	}

	/**
	 * Scans values in declaration order; an unknown id returns null rather than throwing.
	 */
	public static EnemyKind byId(String id) {
		return Arrays.stream(values()).filter(k -> k.id.equals(id)).findFirst().orElse(null);
	}

	public boolean habitat(String biome, long time) {
		// floorMod keeps the clock in 0..23999 even for negative time, so 38000 and -10000 both
		// map to 14000, inside the 13000-inclusive to 23000-exclusive night window.
		long clock = Math.floorMod(time, 24000L);
		return clock >= 13000L && clock < 23000L && biomes.contains(biome);
	}
}
