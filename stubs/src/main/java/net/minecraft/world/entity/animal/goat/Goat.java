// Stand-in for Minecraft's Goat: only what this mod calls.
package net.minecraft.world.entity.animal.goat;

public class Goat {
}
