// Stand-in for NeoForge's DeferredBlock: only what this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceKey<Block> key) {
        super(key);
    }

    public static <T extends Block> DeferredBlock<T> createBlock(Identifier id) { return createBlock(ResourceKey.create(Registries.BLOCK, id)); }

    public static <T extends Block> DeferredBlock<T> createBlock(ResourceKey<Block> key) { return new DeferredBlock<>(key); }

    @Override public Item asItem() { return get().asItem(); }

    public ItemStack toStack() { return toStack(1); }

    /**
     * A block without an item yields an empty stack here; NeoForge throws instead.
     */
    public ItemStack toStack(int count) { return new ItemStack(asItem(), count); }
}
