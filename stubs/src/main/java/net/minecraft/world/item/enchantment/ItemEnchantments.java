// Stand-in for Minecraft's ItemEnchantments: only what this mod calls.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
}
