// Stand-in for Minecraft's Structure: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
