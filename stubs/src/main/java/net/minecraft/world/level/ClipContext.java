// Stand-in for Minecraft's ClipContext: only what this mod calls.
package net.minecraft.world.level;

public class ClipContext {
}
