// Stand-in for Minecraft's Squid: only what this mod calls.
package net.minecraft.world.entity.animal.squid;

public class Squid {
}
