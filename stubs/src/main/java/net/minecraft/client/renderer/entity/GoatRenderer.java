// Stand-in for Minecraft's GoatRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class GoatRenderer {
}
