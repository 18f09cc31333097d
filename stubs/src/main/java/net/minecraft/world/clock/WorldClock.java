// Stand-in for Minecraft's WorldClock: only what this mod calls.
package net.minecraft.world.clock;

public class WorldClock {
}
