// Stand-in for Minecraft's Half: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class Half {
}
