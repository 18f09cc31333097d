/*
 * Turns a ritual's advancement criterion into a translation key. It first uses an authored label
 * from `RitualText`, then falls back to a chain of id patterns, and finally to a generic key.
 * `completedGroups` and `complete` count criterion groups, where a group is satisfied once any one
 * of its members is done.
 */
package br.com.dalnoren.presentation;

import java.util.List;
import java.util.Set;

public final class RitualCriteria {
  public static String label(String advancement, String criterion, boolean single) {
    var authored = RitualText.criterion(advancement, criterion);
    if (authored != null) return authored;
    // Single-criterion rituals get one generic condition key without looking at the criterion
    // name.
    if (single) return "lotm.ritual.condition";
    // Here criteria are crop names, mapped to their seed item, for example "potatoes" →
    // "item.minecraft.potato". Unlisted names pass through unchanged.
    if (advancement.equals("minecraft:husbandry/plant_seed")) {
      return "item.minecraft." + switch (criterion) {
        case "wheat" -> "wheat_seeds";
        case "beetroots" -> "beetroot_seeds";
        case "melon_stem" -> "melon_seeds";
        case "pumpkin_stem" -> "pumpkin_seeds";
        case "potatoes" -> "potato";
        case "carrots" -> "carrot";
        case "torchflower" -> "torchflower_seeds";
        case "pitcher_crop" -> "pitcher_pod";
        default -> criterion;
      };
    }
    if (advancement.endsWith("/whole_pack"))
      return "lotm.ritual.label.wolf_" + criterion.replace("minecraft:", "");
    if (advancement.endsWith("/leash_all_frog_variants"))
      return "lotm.ritual.label.frog_" + criterion.replace("minecraft:", "");
    // "armor_trimmed_minecraft:X_smithing_trim" becomes "item.minecraft.X".
    if (criterion.startsWith("armor_trimmed_minecraft:") && criterion.endsWith("_smithing_trim"))
      return "item.minecraft." + criterion.substring("armor_trimmed_minecraft:".length(),
          criterion.length() - "_smithing_trim".length());
    return switch (criterion) {
      case "chiseled_bookshelf", "comparator" -> "block.minecraft." + criterion;
      case "pitcher_pod", "cod_bucket", "salmon_bucket", "pufferfish_bucket",
          "tropical_fish_bucket" -> "item.minecraft." + criterion;
      case "torchflower" -> "item.minecraft.torchflower_seeds";
      case "desert_pyramid", "desert_well", "ocean_ruin_cold", "ocean_ruin_warm",
          "trail_ruins_common", "trail_ruins_rare", "has_sherd",
          "distract_piglin", "distract_piglin_directly",
          "loot_bastion_bridge", "loot_bastion_hoglin_stable",
          "loot_bastion_other", "loot_bastion_treasure" ->
          "lotm.ritual.label." + criterion;
      // Any criterion that matches none of the above gets the shared alternative key.
      default -> "lotm.ritual.alternative";
    };
  }

  public static int completedGroups(List<List<String>> groups, Set<String> done) {
    // Empty groups never count, and a group counts once however many of its members are done.
    return (int) groups.stream().filter(g -> !g.isEmpty() && g.stream().anyMatch(done::contains)).count();
  }

  public static boolean complete(List<List<String>> groups, Set<String> done) {
    // An empty group list is never complete, even though zero of zero groups are done.
    return !groups.isEmpty() && completedGroups(groups, done) == groups.size();
  }

  private RitualCriteria() {}
}
