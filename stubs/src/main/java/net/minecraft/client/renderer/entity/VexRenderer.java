// Stand-in for Minecraft's VexRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class VexRenderer {
}
