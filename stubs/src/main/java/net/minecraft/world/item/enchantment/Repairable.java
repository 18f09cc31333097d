// Stand-in for Minecraft's Repairable: only what this mod calls.
package net.minecraft.world.item.enchantment;

public class Repairable {
}
