// Stand-in for Minecraft's InteractionHand: only what this mod calls.
package net.minecraft.world;

public class InteractionHand {
}
