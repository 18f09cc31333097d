// Stand-in for Minecraft's Shapes: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
