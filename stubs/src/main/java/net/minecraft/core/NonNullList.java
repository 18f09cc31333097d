// Stand-in for Minecraft's NonNullList: only what this mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}
