// Stand-in for Minecraft's Minecraft: only what this mod calls.
package net.minecraft.client;

public class Minecraft {
}
