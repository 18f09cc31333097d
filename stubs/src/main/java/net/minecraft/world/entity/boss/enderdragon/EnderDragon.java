// Stand-in for Minecraft's EnderDragon: only what this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
