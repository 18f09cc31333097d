// Stand-in for Minecraft's NbtUtils: only what this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
