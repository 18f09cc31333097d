// Stand-in for Minecraft's ItemCost: only what this mod calls.
package net.minecraft.world.item.trading;

public class ItemCost {
}
