// Stand-in for Minecraft's TagParser: only what this mod calls.
package net.minecraft.nbt;

public class TagParser {
}
