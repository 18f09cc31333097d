// Stand-in for Minecraft's PotionContents: only what this mod calls.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a potion item holds: its potion kind, if any, and an optional custom colour. */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor) {
    /**
     * Holds no custom effects or custom name, unlike Minecraft's PotionContents.
     */
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty());
    /** The potion's id (or nothing) and the custom colour (or nothing). */
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("potion").forGetter(c -> c.potion().map(Holder::getRegisteredName)),
            Codec.INT.optionalFieldOf("custom_color").forGetter(PotionContents::customColor)
    ).apply(i, (potion, color) -> new PotionContents(potion.flatMap(PotionContents::byName), color)));

    /**
     * An unknown or unparsable id silently decodes to no potion here, where Minecraft's codec
     * reports an error.
     */
    private static Optional<Holder<Potion>> byName(String name) {
        Identifier id = Identifier.tryParse(name);
        return id == null ? Optional.empty() : BuiltInRegistries.POTION.get(id).map(h -> (Holder<Potion>) h);
    }

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty()); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) { return potion.isPresent() && potion.get().is(other); }
    public PotionContents withPotion(Holder<Potion> other) { return new PotionContents(Optional.of(other), customColor); }
}
