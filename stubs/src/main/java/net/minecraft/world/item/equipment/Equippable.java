// Stand-in for Minecraft's Equippable: only what this mod calls.
package net.minecraft.world.item.equipment;

public class Equippable {
}
