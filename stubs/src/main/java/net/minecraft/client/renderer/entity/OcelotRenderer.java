// Stand-in for Minecraft's OcelotRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class OcelotRenderer {
}
