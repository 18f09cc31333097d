// Stand-in for Minecraft's CustomRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

public class CustomRecipe {
}
