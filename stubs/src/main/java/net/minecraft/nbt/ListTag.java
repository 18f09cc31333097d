// Stand-in for Minecraft's ListTag: only what this mod calls.
package net.minecraft.nbt;

public class ListTag {
}
