// Stand-in for Minecraft's PlayerDataStorage: only what this mod calls.
package net.minecraft.world.level.storage;

public class PlayerDataStorage {
}
