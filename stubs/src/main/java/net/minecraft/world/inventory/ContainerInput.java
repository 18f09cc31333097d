// Stand-in for Minecraft's ContainerInput: only what this mod calls.
package net.minecraft.world.inventory;

/** The kinds of click a menu receives. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
