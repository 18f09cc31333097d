// Stand-in for Minecraft's AbstractBannerBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class AbstractBannerBlock {
}
