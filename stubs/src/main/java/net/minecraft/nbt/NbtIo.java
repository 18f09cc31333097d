// Stand-in for Minecraft's NbtIo: only what this mod calls.
package net.minecraft.nbt;

public class NbtIo {
}
