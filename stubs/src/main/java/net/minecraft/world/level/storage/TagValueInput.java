// Stand-in for Minecraft's TagValueInput: only what this mod calls.
package net.minecraft.world.level.storage;

public class TagValueInput {
}
