// Stand-in for Minecraft's RabbitRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class RabbitRenderer {
}
