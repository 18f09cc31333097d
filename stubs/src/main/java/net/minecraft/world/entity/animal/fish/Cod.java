// Stand-in for Minecraft's Cod: only what this mod calls.
package net.minecraft.world.entity.animal.fish;

public class Cod {
}
