// Stand-in for Minecraft's ServerPlayer: only what this mod calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
