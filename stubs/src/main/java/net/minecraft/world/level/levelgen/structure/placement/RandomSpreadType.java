// Stand-in for Minecraft's RandomSpreadType: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadType {
}
