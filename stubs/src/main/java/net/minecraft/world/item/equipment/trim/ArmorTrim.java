// Stand-in for Minecraft's ArmorTrim: only what this mod calls.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

/** An armor trim, by material and pattern ids. */
public record ArmorTrim(Identifier material, Identifier pattern) {
}
