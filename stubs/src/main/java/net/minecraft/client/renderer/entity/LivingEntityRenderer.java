// Stand-in for Minecraft's LivingEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U, V> {
}
