// Stand-in for Minecraft's WorldClocks: only what this mod calls.
package net.minecraft.world.clock;

public class WorldClocks {
}
