/*
 * Turns ritual advancement criteria into translation keys and counts satisfied criterion groups,
 * where any one accomplished criterion completes its group.
 */
package br.com.dalnoren.presentation;

import java.util.List;
import java.util.Set;

/** Pure state for rituals exposing alternative criteria where any listed criterion completes its group. */
public final class RitualCriteria {
	/** Resolves ritual criteria to translation keys. */
	public static String label(String advancement, String criterion, boolean single) {
		// For the sun_4 purge ritual, step_N criteria get a numbered kill key; substring(5) drops
		// the step_ prefix, so step_3 gives lotm.sun4.ritual.kill.3.
		if (advancement.equals("lotm:ritual_requirements/sun_4/purge") && criterion.matches("step_[0-9]+")) return "lotm.sun4.ritual.kill." + criterion.substring(5);
		// Text from RitualText overrides every rule below; a single-criterion ritual without it
		// gets the generic condition key.
		String authored = RitualText.criterion(advancement, criterion);
		if (authored != null) return authored;
		if (single) return "lotm.ritual.condition";
		// Criteria of the plant_seed advancement name the crop, so each maps to the item planted;
		// unlisted crops pass through as their own item key.
		if (advancement.equals("minecraft:husbandry/plant_seed")) return "item.minecraft." + switch (criterion) {
			case "wheat" -> "wheat_seeds"; case "beetroots" -> "beetroot_seeds"; case "melon_stem" -> "melon_seeds";
			case "pumpkin_stem" -> "pumpkin_seeds"; case "potatoes" -> "potato"; case "carrots" -> "carrot";
			case "torchflower" -> "torchflower_seeds"; case "pitcher_crop" -> "pitcher_pod"; default -> criterion;
		};
		if (advancement.endsWith("/whole_pack")) return "lotm.ritual.label.wolf_" + criterion.replace("minecraft:", "");
		if (advancement.endsWith("/leash_all_frog_variants")) return "lotm.ritual.label.frog_" + criterion.replace("minecraft:", "");
		// A criterion of the form armor_trimmed_minecraft:X_smithing_trim becomes
		// item.minecraft.X.
		if (criterion.startsWith("armor_trimmed_minecraft:") && criterion.endsWith("_smithing_trim"))
			return "item.minecraft." + criterion.substring("armor_trimmed_minecraft:".length(), criterion.length() - "_smithing_trim".length());
		return switch (criterion) {
			case "chiseled_bookshelf", "comparator" -> "block.minecraft." + criterion;
			case "pitcher_pod", "cod_bucket", "salmon_bucket", "pufferfish_bucket", "tropical_fish_bucket" -> "item.minecraft." + criterion;
			case "torchflower" -> "item.minecraft.torchflower_seeds";
			case "desert_pyramid", "desert_well", "ocean_ruin_cold", "ocean_ruin_warm", "trail_ruins_common", "trail_ruins_rare",
					"has_sherd", "distract_piglin", "distract_piglin_directly", "loot_bastion_bridge", "loot_bastion_hoglin_stable",
					"loot_bastion_other", "loot_bastion_treasure" -> "lotm.ritual.label." + criterion;
			// Any criterion not matched above falls back to a generic alternative label.
			default -> "lotm.ritual.alternative";
		};
	}
	/** Counts non-empty groups with at least one fulfilled alternative. */
	public static int completedGroups(List<List<String>> groups, Set<String> accomplished) {
		// Empty groups never count, so any empty group also makes complete() return false.
		return (int) groups.stream().filter(group -> !group.isEmpty() && group.stream().anyMatch(accomplished::contains)).count();
	}
	/** A ritual is complete only when it has groups and every group contains a fulfilled member. */
	public static boolean complete(List<List<String>> groups, Set<String> accomplished) {
		return !groups.isEmpty() && completedGroups(groups, accomplished) == groups.size();
	}
	private RitualCriteria() {}
}
