// Stand-in for Minecraft's EmptyBlockGetter: only what this mod calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
