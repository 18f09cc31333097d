// Stand-in for Minecraft's TagKey: only what this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
