// Stand-in for Minecraft's Spider: only what this mod calls.
package net.minecraft.world.entity.monster.spider;

public class Spider {
}
