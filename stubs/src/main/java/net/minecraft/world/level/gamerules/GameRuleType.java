// Stand-in for Minecraft's GameRuleType: only what this mod calls.
package net.minecraft.world.level.gamerules;

public enum GameRuleType { BOOL, INT }
