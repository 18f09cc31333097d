// Stand-in for Minecraft's TextureFilteringMethod: only what this mod calls.
package net.minecraft.client;

public enum TextureFilteringMethod { NONE, RGSS, ANISOTROPIC }
