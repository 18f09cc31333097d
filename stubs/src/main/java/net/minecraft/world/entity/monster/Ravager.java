// Stand-in for Minecraft's Ravager: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Ravager {
}
