// Stand-in for Minecraft's RenderTypes: only what this mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
