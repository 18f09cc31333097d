// Stand-in for Minecraft's TooltipDisplay: only what this mod calls.
package net.minecraft.world.item.component;

/** Which tooltip parts are shown; the stand-in shows everything. */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
