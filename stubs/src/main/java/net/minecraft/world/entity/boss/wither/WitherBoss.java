// Stand-in for Minecraft's WitherBoss: only what this mod calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
