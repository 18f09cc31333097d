// Stand-in for Minecraft's AbstractIllager: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

public class AbstractIllager {
}
