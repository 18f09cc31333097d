// Stand-in for Minecraft's AdvancementNode: only what this mod calls.
package net.minecraft.advancements;

public class AdvancementNode {
}
