// Stand-in for Minecraft's HumanoidArmorLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T, U, V> {
}
