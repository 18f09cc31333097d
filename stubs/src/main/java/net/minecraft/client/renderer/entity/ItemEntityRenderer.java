// Stand-in for Minecraft's ItemEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemEntityRenderer {
}
