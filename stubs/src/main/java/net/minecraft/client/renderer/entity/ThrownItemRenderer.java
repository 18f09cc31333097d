// Stand-in for Minecraft's ThrownItemRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T> {
}
