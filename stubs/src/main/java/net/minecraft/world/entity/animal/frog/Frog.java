// Stand-in for Minecraft's Frog: only what this mod calls.
package net.minecraft.world.entity.animal.frog;

public class Frog {
}
