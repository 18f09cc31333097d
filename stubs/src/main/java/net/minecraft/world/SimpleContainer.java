// Stand-in for Minecraft's SimpleContainer: only what this mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
