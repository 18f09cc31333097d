// Stand-in for Minecraft's ServerScoreboard: only what this mod calls.
package net.minecraft.server;

public class ServerScoreboard {
}
