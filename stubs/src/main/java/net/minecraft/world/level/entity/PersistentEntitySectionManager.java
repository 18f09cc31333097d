// Stand-in for Minecraft's PersistentEntitySectionManager: only what this mod calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> {
}
