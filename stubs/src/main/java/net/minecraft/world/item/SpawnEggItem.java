// Stand-in for Minecraft's SpawnEggItem: only what this mod calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
