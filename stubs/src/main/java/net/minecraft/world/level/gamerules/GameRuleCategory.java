// Stand-in for Minecraft's GameRuleCategory: only what this mod calls.
package net.minecraft.world.level.gamerules;

public class GameRuleCategory {
}
