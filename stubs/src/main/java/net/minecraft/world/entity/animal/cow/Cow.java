// Stand-in for Minecraft's Cow: only what this mod calls.
package net.minecraft.world.entity.animal.cow;

public class Cow {
}
