// Stand-in for Minecraft's PhantomRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class PhantomRenderer {
}
