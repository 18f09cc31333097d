// Stand-in for Minecraft's AttackIndicatorStatus: only what this mod calls.
package net.minecraft.client;

public class AttackIndicatorStatus {
}
