// Stand-in for Minecraft's CriterionProgress: only what this mod calls.
package net.minecraft.advancements;

public class CriterionProgress {
}
