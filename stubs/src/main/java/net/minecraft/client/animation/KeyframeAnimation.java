// Stand-in for Minecraft's KeyframeAnimation: only what this mod calls.
package net.minecraft.client.animation;

public class KeyframeAnimation {
}
