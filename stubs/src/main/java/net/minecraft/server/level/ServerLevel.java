// Stand-in for Minecraft's ServerLevel: only what this mod calls.
package net.minecraft.server.level;

public class ServerLevel {
}
