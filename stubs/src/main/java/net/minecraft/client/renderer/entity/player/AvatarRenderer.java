// Stand-in for Minecraft's AvatarRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<T> {
}
