// Stand-in for Minecraft's IronGolemRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class IronGolemRenderer {
}
