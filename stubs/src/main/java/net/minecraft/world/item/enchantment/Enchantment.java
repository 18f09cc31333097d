// Stand-in for Minecraft's Enchantment: only what this mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment kind; the stand-in keeps its maximum level. Enchantments are data-driven, reached by key. */
public record Enchantment(int maxLevel) {
    public int getMaxLevel() { return maxLevel; }
}
