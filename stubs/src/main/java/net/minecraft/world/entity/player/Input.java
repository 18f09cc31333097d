// Stand-in for Minecraft's Input: only what this mod calls.
package net.minecraft.world.entity.player;

public class Input {
}
