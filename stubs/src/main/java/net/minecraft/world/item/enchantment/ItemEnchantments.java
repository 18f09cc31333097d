// Stand-in for Minecraft's ItemEnchantments: only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Enchantments on a stack, with their levels. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    /** A map from enchantment id to level; ids resolve in the enchantment registry. */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT).comapFlatMap(levels -> {
        Registry<Enchantment> registry = BuiltInRegistries.registry(Registries.ENCHANTMENT);
        Mutable out = new Mutable(EMPTY);
        for (Map.Entry<String, Integer> entry : levels.entrySet()) {
            Identifier id = Identifier.tryParse(entry.getKey());
            var holder = id == null ? java.util.Optional.<Holder.Reference<Enchantment>>empty() : registry.get(id);
            if (holder.isEmpty()) return DataResult.error(() -> "Unknown enchantment: " + entry.getKey());
            // Any stored level is accepted and handed to set, which drops zero or less and caps at
            // 255; Minecraft's codec fails on an out-of-range level instead.
            out.set(holder.get(), entry.getValue());
        }
        return DataResult.success(out.toImmutable());
    }, enchantments -> {
        Map<String, Integer> levels = new LinkedHashMap<>();
        enchantments.enchantments.forEach((holder, level) -> levels.put(holder.getRegisteredName(), level));
        return levels;
    });
    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) { this.enchantments = enchantments; }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet())
            if (entry.getKey().is(enchantment)) return entry.getValue();
        return 0;
    }
    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(enchantments.keySet()); }
    /**
     * Minecraft's entrySet gives fastutil Object2IntMap entries; this gives plain Map entries.
     */
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return Collections.unmodifiableSet(enchantments.entrySet()); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments other && enchantments.equals(other.enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + enchantments; }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

        public Mutable(ItemEnchantments from) { enchantments.putAll(from.enchantments); }

        public void set(Holder<Enchantment> enchantment, int level) {
            enchantments.keySet().removeIf(h -> h.is(enchantment));
            if (level > 0) enchantments.put(enchantment, Math.min(level, 255));
        }
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            int current = 0;
            for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet())
                if (entry.getKey().is(enchantment)) current = entry.getValue();
            if (level > current) set(enchantment, level);
        }
        public int getLevel(Holder<Enchantment> enchantment) { return toImmutable().getLevel(enchantment); }
        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(Collections.unmodifiableMap(new LinkedHashMap<>(enchantments)));
        }
    }
}
