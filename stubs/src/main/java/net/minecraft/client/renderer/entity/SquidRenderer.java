// Stand-in for Minecraft's SquidRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class SquidRenderer<T> {
}
