// Stand-in for Minecraft's BaseRailBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BaseRailBlock {
}
