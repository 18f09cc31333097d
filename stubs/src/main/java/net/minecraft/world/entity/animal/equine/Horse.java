// Stand-in for Minecraft's Horse: only what this mod calls.
package net.minecraft.world.entity.animal.equine;

public class Horse {
}
