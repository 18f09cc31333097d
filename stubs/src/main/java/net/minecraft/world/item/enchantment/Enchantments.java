// Stand-in for Minecraft's Enchantments: only what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla enchantments the mod names; each key's enchantment is put in the enchantment registry. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 3);

    private Enchantments() {}

    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.registry(Registries.ENCHANTMENT), key, new Enchantment(maxLevel));
        return key;
    }
}
