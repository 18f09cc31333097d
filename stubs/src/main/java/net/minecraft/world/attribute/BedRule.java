// Stand-in for Minecraft's BedRule: only what this mod calls.
package net.minecraft.world.attribute;

public class BedRule {
}
