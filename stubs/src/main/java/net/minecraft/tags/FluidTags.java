// Stand-in for Minecraft's FluidTags: only what this mod calls.
package net.minecraft.tags;

public class FluidTags {
}
