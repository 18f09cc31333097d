// Stand-in for Minecraft's TriState: only what this mod calls.
package net.minecraft.util;

public class TriState {
}
