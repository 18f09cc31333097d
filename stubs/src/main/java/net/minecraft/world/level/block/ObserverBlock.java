// Stand-in for Minecraft's ObserverBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class ObserverBlock {
}
