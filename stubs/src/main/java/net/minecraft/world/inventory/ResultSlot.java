// Stand-in for Minecraft's ResultSlot: only what this mod calls.
package net.minecraft.world.inventory;

public class ResultSlot {
}
