// Stand-in for Minecraft's DyeColor: only what this mod calls.
package net.minecraft.world.item;

public class DyeColor {
}
