// Stand-in for Minecraft's Frustum: only what this mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
