// Stand-in for Minecraft's ItemUseAnimation: only what this mod calls.
package net.minecraft.world.item;

public class ItemUseAnimation {
}
