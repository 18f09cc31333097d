// Stand-in for Minecraft's PoiTypes: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
}
