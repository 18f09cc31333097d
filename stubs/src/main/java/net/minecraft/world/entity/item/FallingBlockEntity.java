// Stand-in for Minecraft's FallingBlockEntity: only what this mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
