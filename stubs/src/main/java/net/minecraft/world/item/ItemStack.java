// Stand-in for Minecraft's ItemStack: only what this mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
