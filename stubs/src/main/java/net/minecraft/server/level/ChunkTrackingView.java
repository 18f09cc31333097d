// Stand-in for Minecraft's ChunkTrackingView: only what this mod calls.
package net.minecraft.server.level;

public class ChunkTrackingView {
}
