// Stand-in for Minecraft's ThreadedLevelLightEngine: only what this mod calls.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
