// Stand-in for Minecraft's AbstractHorseRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class AbstractHorseRenderer<T, U, V> {
}
