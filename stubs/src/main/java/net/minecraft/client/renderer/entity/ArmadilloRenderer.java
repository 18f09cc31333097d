// Stand-in for Minecraft's ArmadilloRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ArmadilloRenderer {
}
