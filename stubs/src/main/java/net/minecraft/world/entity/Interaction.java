// Stand-in for Minecraft's Interaction: only what this mod calls.
package net.minecraft.world.entity;

public class Interaction {
}
