// Stand-in for Minecraft's MenuProvider: only what this mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
