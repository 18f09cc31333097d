// Stand-in for Minecraft's RavagerRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class RavagerRenderer {
}
