// Stand-in for Minecraft's ContainerData: only what this mod calls.
package net.minecraft.world.inventory;

/** A few int values a menu shows (progress, flags). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
