// Stand-in for Minecraft's Holder: only what this mod calls.
package net.minecraft.core;

public class Holder<T> {
}
