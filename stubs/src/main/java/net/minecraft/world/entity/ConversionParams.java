// Stand-in for Minecraft's ConversionParams: only what this mod calls.
package net.minecraft.world.entity;

public class ConversionParams {
}
