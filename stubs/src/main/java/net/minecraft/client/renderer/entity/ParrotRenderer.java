// Stand-in for Minecraft's ParrotRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ParrotRenderer {
}
