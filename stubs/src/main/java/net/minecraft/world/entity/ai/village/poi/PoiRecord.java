// Stand-in for Minecraft's PoiRecord: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiRecord {
}
