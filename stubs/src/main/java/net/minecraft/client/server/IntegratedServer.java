// Stand-in for Minecraft's IntegratedServer: only what this mod calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
