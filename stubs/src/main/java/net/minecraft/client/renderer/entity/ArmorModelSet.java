// Stand-in for Minecraft's ArmorModelSet: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ArmorModelSet {
}
