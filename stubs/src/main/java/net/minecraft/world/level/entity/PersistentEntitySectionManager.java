// Stand-in for Minecraft's PersistentEntitySectionManager: only what this mod calls.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.ChunkPos;

/** How visible each chunk's entities are; chunks not set are ticking (the stand-in keeps every chunk). */
public class PersistentEntitySectionManager<T> {
    private final Long2ObjectMap<Visibility> chunkVisibility = new Long2ObjectOpenHashMap<>();

    public void updateChunkStatus(ChunkPos pos, Visibility visibility) { chunkVisibility.put(pos.pack(), visibility); }
    public Visibility getVisibility(ChunkPos pos) { return chunkVisibility.getOrDefault(pos.pack(), Visibility.TICKING); }
    public boolean areEntitiesLoaded(long chunk) { return true; }
    public void tick() {}
}
