// Stand-in for Minecraft's LiquidBlockContainer: only what this mod calls.
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
