// Stand-in for Minecraft's SwingAnimation: only what this mod calls.
package net.minecraft.world.item.component;

/** How an item swing is shown: its kind and length in ticks. */
public record SwingAnimation(Type type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(Type.WHACK, 6);

    public enum Type { NONE, WHACK, STAB }
}
