// Stand-in for Minecraft's EquipmentAsset: only what this mod calls.
package net.minecraft.world.item.equipment;

/** Marker for the worn-model assets equipment points at by key. */
public interface EquipmentAsset {
}
