// Stand-in for Minecraft's Warden: only what this mod calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
