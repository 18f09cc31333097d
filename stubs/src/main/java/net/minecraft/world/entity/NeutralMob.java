// Stand-in for Minecraft's NeutralMob: only what this mod calls.
package net.minecraft.world.entity;

public interface NeutralMob {
}
