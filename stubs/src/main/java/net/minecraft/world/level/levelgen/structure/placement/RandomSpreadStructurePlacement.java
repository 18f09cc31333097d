// Stand-in for Minecraft's RandomSpreadStructurePlacement: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
