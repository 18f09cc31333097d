// Stand-in for Minecraft's BedRule: only what this mod calls.
package net.minecraft.world.attribute;

/** Whether a bed lets a player sleep or set a spawn in a dimension, and whether using it destroys it. */
public record BedRule(Rule canSleep, Rule canSetSpawn, boolean destroyOnUse) {
    public static final BedRule CAN_SLEEP_WHEN_DARK = new BedRule(Rule.WHEN_DARK, Rule.ALWAYS, false);
    public static final BedRule EXPLODES = new BedRule(Rule.NEVER, Rule.NEVER, true);

    public enum Rule { ALWAYS, WHEN_DARK, NEVER }
}
