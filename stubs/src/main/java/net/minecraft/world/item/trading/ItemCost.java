// Stand-in for Minecraft's ItemCost: only what this mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a trade asks for: an item and how many. */
public record ItemCost(Holder<Item> item, int count) {
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(cost -> cost.item().getRegisteredName()),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemCost::count)
    ).apply(i, (id, count) -> new ItemCost(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count)));

    public ItemCost(ItemLike item, int count) { this(item.asItem().builtInRegistryHolder(), count); }

    public ItemCost(ItemLike item) { this(item, 1); }

    public ItemStack itemStack() { return new ItemStack(item.value(), count); }

    /**
     * Checks only the item; Minecraft's also tests the stack against the cost's component
     * predicate, absent here.
     */
    public boolean test(ItemStack stack) { return stack.is(item); }
}
