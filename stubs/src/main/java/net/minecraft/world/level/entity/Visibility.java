// Stand-in for Minecraft's Visibility: only what this mod calls.
package net.minecraft.world.level.entity;

public class Visibility {
}
