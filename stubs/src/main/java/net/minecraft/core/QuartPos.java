// Stand-in for Minecraft's QuartPos: only what this mod calls.
package net.minecraft.core;

public class QuartPos {
}
