// Stand-in for Minecraft's ContainerHelper: only what this mod calls.
package net.minecraft.world;

public class ContainerHelper {
}
