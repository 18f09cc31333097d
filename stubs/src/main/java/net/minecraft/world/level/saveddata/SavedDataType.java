// Stand-in for Minecraft's SavedDataType: only what this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedDataType<T> {
}
