// Stand-in for Minecraft's EquipmentAssets: only what this mod calls.
package net.minecraft.world.item.equipment;

public class EquipmentAssets {
}
