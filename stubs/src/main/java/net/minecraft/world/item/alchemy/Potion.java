// Stand-in for Minecraft's Potion: only what this mod calls.
package net.minecraft.world.item.alchemy;

/** A potion kind, known by its name. */
public final class Potion {
    private final String name;

    public Potion(String name) { this.name = name; }

    public String name() { return name; }
    @Override public String toString() { return "Potion[" + name + "]"; }
}
