// Stand-in for Minecraft's ServerLevelData: only what this mod calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {
}
