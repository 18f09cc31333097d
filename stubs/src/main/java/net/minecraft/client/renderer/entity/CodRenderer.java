// Stand-in for Minecraft's CodRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class CodRenderer {
}
