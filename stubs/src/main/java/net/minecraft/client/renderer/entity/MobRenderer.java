// Stand-in for Minecraft's MobRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class MobRenderer<T, U, V> {
}
