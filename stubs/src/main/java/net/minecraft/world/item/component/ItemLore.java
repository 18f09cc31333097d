// Stand-in for Minecraft's ItemLore: only what this mod calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
