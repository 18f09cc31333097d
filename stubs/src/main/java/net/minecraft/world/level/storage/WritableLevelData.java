// Stand-in for Minecraft's WritableLevelData: only what this mod calls.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
    void setRespawnData(RespawnData data);
}
