// Stand-in for Minecraft's Display: only what this mod calls.
package net.minecraft.world.entity;

public class Display {
}
