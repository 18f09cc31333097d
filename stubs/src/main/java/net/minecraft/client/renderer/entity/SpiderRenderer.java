// Stand-in for Minecraft's SpiderRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class SpiderRenderer<T> {
}
