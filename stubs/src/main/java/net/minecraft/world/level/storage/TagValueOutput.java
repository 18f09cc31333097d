// Stand-in for Minecraft's TagValueOutput: only what this mod calls.
package net.minecraft.world.level.storage;

public class TagValueOutput {
}
