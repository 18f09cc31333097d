// Stand-in for Minecraft's Rabbit: only what this mod calls.
package net.minecraft.world.entity.animal.rabbit;

public class Rabbit {
}
