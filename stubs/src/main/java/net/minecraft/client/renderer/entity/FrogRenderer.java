// Stand-in for Minecraft's FrogRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class FrogRenderer {
}
