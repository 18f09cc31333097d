/*
 * Holds the identity of an artifact item and moves it in and out of an item stack's custom data
 * under one compound key. The compact constructor rejects any combination that breaks the artifact
 * rules. So read returns null for stored data that fails those checks, and item can only serialize
 * an identity that passed them. item also builds the stack itself: it takes the registered
 * artifact item for the sequence and copies the look of a likeness stack onto it.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultContent;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/** Immutable artifact identity, stored in the item's custom data. */
public record ArtifactData(
    UUID id,
    String sequence,
    String skill,
    String appearance,
    UUID author,
    String origin,
    String characteristic) {
  public static final String KEY = "lotm_artifact_v2";

  /**
   * These rules hold for every origin. The skill must be a portable spell whose sequence is
   * exactly this sequence. The appearance must be non-null and at most 160 characters long. The
   * origin must be one of three values.
   */
  public ArtifactData {
    if (id == null
        || author == null
        || !ArtifactSkills.compatible(sequence, skill)
        || appearance == null
        || appearance.length() > 160
        || characteristic == null
        || !Set.of("wild", "workshop", "paragon_shop").contains(origin)) {
      throw new IllegalArgumentException("Invalid artifact identity");
    }
    // Workshop artifacts must come from a characteristic of level 5 to 9 on the same pathway.
    // Because craftedRank returns its input, a characteristic at level 7 can only yield a sequence
    // at level 7.
    if (origin.equals("workshop")) {
      Catalog.Sequence from = Catalog.INSTANCE.sequence(characteristic);
      Catalog.Sequence to = Catalog.INSTANCE.sequence(sequence);
      if (from == null
          || from.level() < 5
          || from.level() > 9
          || ArtifactSkills.craftedRank(from.level()) != to.level()
          || !from.pathwayId().equals(to.pathwayId())) {
        throw new IllegalArgumentException("Artifact source rank");
      }
    }
  }

  /**
   * Returns null when the custom data or the key is absent. It also returns null when a UUID fails
   * to parse or the constructor rejects the values, because both throw runtime exceptions that are
   * caught below.
   */
  public static ArtifactData read(ItemStack stack) {
    CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
    if (custom == null) return null;
    CompoundTag root = custom.copyTag();
    if (!root.contains(KEY)) return null;
    CompoundTag t = root.getCompoundOrEmpty(KEY);
    try {
      return new ArtifactData(
          UUID.fromString(t.getStringOr("id", "")),
          t.getStringOr("sequence", ""),
          t.getStringOr("skill", ""),
          t.getStringOr("appearance", ""),
          UUID.fromString(t.getStringOr("author", "")),
          t.getStringOr("origin", ""),
          t.getStringOr("characteristic", ""));
    } catch (RuntimeException invalid) {
      return null;
    }
  }

  public ItemStack item(ItemStack likeness) {
    DeferredItem<OccultContent.Artifact> entry = OccultContent.ARTIFACTS.get(sequence);
    if (entry == null) throw new IllegalStateException("No artifact registration for " + sequence);
    ItemStack result = new ItemStack((ItemLike) entry.get());
    CompoundTag tag = new CompoundTag();
    tag.putString("id", id.toString());
    tag.putString("sequence", sequence);
    tag.putString("skill", skill);
    tag.putString("appearance", appearance);
    tag.putString("author", author.toString());
    tag.putString("origin", origin);
    tag.putString("characteristic", characteristic);
    CustomData.update(DataComponents.CUSTOM_DATA, result, root -> root.put(KEY, tag));
    // Model, dye, custom model data and the cosmetic components are copied only when the likeness
    // has them, so the artifact takes that item's look.
    Identifier model = likeness.get(DataComponents.ITEM_MODEL);
    if (model != null) result.set(DataComponents.ITEM_MODEL, model);
    DyedItemColor dye = likeness.get(DataComponents.DYED_COLOR);
    if (dye != null) result.set(DataComponents.DYED_COLOR, dye);
    CustomModelData customModel = likeness.get(DataComponents.CUSTOM_MODEL_DATA);
    if (customModel != null) result.set(DataComponents.CUSTOM_MODEL_DATA, customModel);
    cosmetic(likeness, result, DataComponents.POTION_CONTENTS);
    cosmetic(likeness, result, DataComponents.PROFILE);
    cosmetic(likeness, result, DataComponents.TRIM);
    cosmetic(likeness, result, DataComponents.BANNER_PATTERNS);
    cosmetic(likeness, result, DataComponents.BASE_COLOR);
    // Glint is forced on whatever the likeness has.
    result.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    // The name pairs the likeness's hover name with the skill name. get(skill) is non-null here
    // because the constructor checked it through compatible.
    result.set(
        DataComponents.ITEM_NAME,
        Component.translatable(
            "lotm.artifact.name",
            likeness.getHoverName(),
            L10n.component(ArtifactSkills.get(skill).name())));
    return result;
  }

  /**
   * Stores the registry id of the stack's item as the appearance string, for example
   * minecraft:book for a book.
   */
  public static String appearance(ItemStack stack) {
    return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
  }

  private static <T> void cosmetic(ItemStack from, ItemStack to, DataComponentType<T> type) {
    T value = from.get(type);
    if (value != null) to.set(type, value);
  }
}
