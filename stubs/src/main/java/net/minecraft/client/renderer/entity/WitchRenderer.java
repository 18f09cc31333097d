// Stand-in for Minecraft's WitchRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class WitchRenderer {
}
