// Stand-in for Minecraft's AbstractCraftingMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class AbstractCraftingMenu {
}
