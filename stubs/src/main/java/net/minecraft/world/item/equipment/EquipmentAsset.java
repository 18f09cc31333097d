// Stand-in for Minecraft's EquipmentAsset: only what this mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAsset {
}
