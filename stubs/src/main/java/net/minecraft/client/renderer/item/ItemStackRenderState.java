// Stand-in for Minecraft's ItemStackRenderState: only what this mod calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
