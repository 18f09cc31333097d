// Stand-in for Minecraft's AttackIndicatorStatus: only what this mod calls.
package net.minecraft.client;

public enum AttackIndicatorStatus { OFF, CROSSHAIR, HOTBAR }
