// Stand-in for Minecraft's Player: only what this mod calls.
package net.minecraft.world.entity.player;

public class Player {
}
