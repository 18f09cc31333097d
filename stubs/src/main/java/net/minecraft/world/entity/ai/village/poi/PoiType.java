// Stand-in for Minecraft's PoiType: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.resources.Identifier;

/** A kind of point of interest: the blocks (by registry id) that make one, and how many may claim it. */
public record PoiType(Set<Identifier> matchingBlocks, int maxTickets, int validRange) {
}
