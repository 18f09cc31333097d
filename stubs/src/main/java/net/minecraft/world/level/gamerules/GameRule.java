// Stand-in for Minecraft's GameRule: only what this mod calls.
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
}
