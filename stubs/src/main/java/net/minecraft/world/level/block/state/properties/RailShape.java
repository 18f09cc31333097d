// Stand-in for Minecraft's RailShape: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class RailShape {
}
