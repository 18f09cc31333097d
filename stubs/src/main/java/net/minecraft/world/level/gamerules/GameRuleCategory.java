// Stand-in for Minecraft's GameRuleCategory: only what this mod calls.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }
