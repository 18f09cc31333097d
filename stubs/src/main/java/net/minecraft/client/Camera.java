// Stand-in for Minecraft's Camera: only what this mod calls.
package net.minecraft.client;

public class Camera {
}
