// Stand-in for Minecraft's NaturalSpawner: only what this mod calls.
package net.minecraft.world.level;

public class NaturalSpawner {
}
