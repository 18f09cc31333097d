// Stand-in for Minecraft's SilverfishRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class SilverfishRenderer {
}
