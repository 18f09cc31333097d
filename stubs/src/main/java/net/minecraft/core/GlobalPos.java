// Stand-in for Minecraft's GlobalPos: only what this mod calls.
package net.minecraft.core;

public class GlobalPos {
}
