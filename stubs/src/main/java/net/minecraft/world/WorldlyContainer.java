// Stand-in for Minecraft's WorldlyContainer: only what this mod calls.
package net.minecraft.world;

public interface WorldlyContainer {
}
