// Stand-in for Minecraft's CustomModelData: only what this mod calls.
package net.minecraft.world.item.component;

public class CustomModelData {
}
