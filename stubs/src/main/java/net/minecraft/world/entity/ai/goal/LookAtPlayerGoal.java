// Stand-in for Minecraft's LookAtPlayerGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal {
}
