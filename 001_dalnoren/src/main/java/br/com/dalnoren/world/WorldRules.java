/*
 * Holds shared constants and pure helpers for world population: source renewal times in ticks,
 * packing block coordinates into region and cell keys, seeded mixing, category and weighted rolls,
 * a looting-based drop chance and a distance window. Clock counts active ticks into epochs of
 * EPOCH ticks, and Cycle counts age up to a fixed duration until it is resolved.
 */
package br.com.dalnoren.world;

import java.util.List;

public final class WorldRules {
	public static final int REGION = 256, EPOCH = 400, REGION_FAUNA_CAP = 8, REGION_COMBAT_CAP = 20,
			GLOBAL_ACTOR_CAP = 192, SOURCE_CELL = 32, CHURCH_GRID_CHUNKS = 16, ORGANIZATION_REGION = 256, STRUCTURE_CHECK_TICKS = 200,
			STRUCTURE_RETRY_TICKS = 400, STRUCTURE_BUDGET = 4, STRUCTURE_ATTEMPTS = 24,
			SOURCE_REPLENISH_TICKS = 400, SOURCE_REPLENISH_ATTEMPTS = 24, SOURCE_REGION_CAP = 96;
	public static final double ECOLOGY_CHANCE = 0.75d;
	private WorldRules() {}
	public static int sourceRenewal(String kind, int tier) {
		// Tier 4 is handled separately with fixed minutes per kind; plant is 20 × 1200 = 24000
		// ticks.
		if (tier == 4) return (kind.equals("plant") ? 20 : kind.equals("mineral") ? 25 : 30) * 1200;
		// Tiers 5 to 9 index the arrays by 9 - tier, so tier 9 takes the first entry and tier 5
		// the last.
		if (tier < 5 || tier > 9) throw new IllegalArgumentException("source tier");
		int minutes = switch (kind) {
			case "plant" -> new int[]{6, 8, 10, 12, 15}[9 - tier];
			case "mineral" -> new int[]{10, 12, 15, 18, 20}[9 - tier];
			case "anomaly" -> new int[]{15, 18, 20, 22, 25}[9 - tier];
			default -> throw new IllegalArgumentException("source kind");
		};
		return minutes * 1200;
	}
	/**
	 * floorDiv rounds negative coordinates down, so x = -1 falls in region -1 and not region 0.
	 * Region x fills the high 32 bits, and region z is masked so its sign extension cannot
	 * overwrite them.
	 */
	public static long region(int x, int z) { return ((long) Math.floorDiv(x, REGION) << 32) ^ (Math.floorDiv(z, REGION) & 0xffffffffL); }
	public static long cell(int x, int z) { return ((long) Math.floorDiv(x, SOURCE_CELL) << 32) ^ (Math.floorDiv(z, SOURCE_CELL) & 0xffffffffL); }
	// SplitMix64-style finalizer over the combined seed, key and epoch.
	public static long mix(long seed, long key, long epoch) {
		// Multiplication binds tighter than XOR, so key and epoch are each scaled by their own
		// constant before everything is combined with the seed.
		long x = seed ^ key * 0x9e3779b97f4a7c15L ^ epoch * 0x632be59bd9b4e019L;
		x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L; x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL; return x ^ (x >>> 31);
	}
	public static String siteCategory(double roll) {
		if (roll < 0.0d || roll >= 1.0d) throw new IllegalArgumentException("roll");
		// The bands are 40% plant, 28% mineral, 20% anomaly and 12% none. For example, a roll of
		// 0.70 gives "anomaly".
		return roll < 0.40d ? "plant" : roll < 0.68d ? "mineral" : roll < 0.88d ? "anomaly" : "none";
	}
	public static int weighted(double roll, List<Double> weights) {
		// A bad weight throws an exception, while a bad roll or a zero total returns -1 instead.
		for (double w : weights) if (w < 0.0d || !Double.isFinite(w)) throw new IllegalArgumentException("weight");
		double total = weights.stream().mapToDouble(Double::doubleValue).sum();
		if (!Double.isFinite(roll) || roll < 0.0d || roll >= 1.0d || total <= 0.0d) return -1;
		double target = roll * total;
		// For example, weights [1, 3] with roll 0.5 give a target of 2.0: it becomes 1.0 after
		// index 0 and -2.0 after index 1, so index 1 is returned.
		for (int i = 0; i < weights.size(); i++) { target -= weights.get(i); if (target < 0.0d) return i; }
		// This is reached only when rounding keeps the target from going below zero, and it falls
		// back to the last index.
		return weights.size() - 1;
	}
	/**
	 * Looting is clamped to 0–3, giving chances of 0.85, 0.90, 0.95 and 1.0.
	 */
	public static double deathChance(int looting) { return Math.min(1.0d, 0.85d + 0.05d * Math.min(3, Math.max(0, looting))); }
	/**
	 * Both ends of the 32 to 96 range are inclusive.
	 */
	public static boolean eligibleDistance(double distance) { return distance >= 32d && distance <= 96d; }

	public static final class Clock {
		public long activeTicks, epoch;
		public Clock() {}
		public Clock(long activeTicks, long epoch) { this.activeTicks = activeTicks; this.epoch = epoch; }
		/**
		 * Capping ticks at EPOCH means one call crosses at most one epoch, and the leftover ticks
		 * carry over. For example, 350 + 100 = 450 leaves 50, increases epoch by one and returns
		 * true.
		 */
		public boolean advance(int ticks) {
			if (ticks < 0 || ticks > WorldRules.EPOCH) throw new IllegalArgumentException("ticks");
			activeTicks += ticks;
			if (activeTicks < WorldRules.EPOCH) return false;
			activeTicks -= WorldRules.EPOCH; epoch++; return true;
		}
	}
	public static final class Cycle {
		public long number;
		public int age;
		public final int duration;
		/**
		 * Out-of-range saved values are clamped: number to at least 0, and age to between 0 and
		 * duration.
		 */
		public Cycle(int duration, long number, int age) {
			if (duration <= 0) throw new IllegalArgumentException("duration");
			this.duration = duration; this.number = Math.max(0L, number);
			this.age = Math.max(0, Math.min(duration, age));
		}
		public void advance(int ticks) {
			if (ticks < 0) throw new IllegalArgumentException("ticks");
			// The addition is done in long to avoid int overflow, and age stops at duration until
			// resolved is called.
			age = (int) Math.min(duration, (long) age + ticks);
		}
		public boolean ready() { return age >= duration; }
		/**
		 * Starts the next cycle by increasing number and resetting age to 0.
		 */
		public void resolved() { number++; age = 0; }
	}
}
