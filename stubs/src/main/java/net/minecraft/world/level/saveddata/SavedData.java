// Stand-in for Minecraft's SavedData: only what this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
