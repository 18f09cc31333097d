// Stand-in for Minecraft's BeeRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class BeeRenderer {
}
