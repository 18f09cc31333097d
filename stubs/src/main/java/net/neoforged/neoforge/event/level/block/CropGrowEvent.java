// Stand-in for NeoForge's CropGrowEvent: only what this mod calls.
package net.neoforged.neoforge.event.level.block;

public class CropGrowEvent {
}
