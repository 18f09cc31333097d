// Stand-in for Minecraft's CriteriaTriggers: only what this mod calls.
package net.minecraft.advancements.triggers;

public class CriteriaTriggers {
}
