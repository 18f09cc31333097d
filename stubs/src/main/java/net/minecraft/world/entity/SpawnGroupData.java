// Stand-in for Minecraft's SpawnGroupData: only what this mod needs (added by the neoforge area for EventHooks.finalizeMobSpawn).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
