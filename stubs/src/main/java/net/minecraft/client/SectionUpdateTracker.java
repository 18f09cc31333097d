// Stand-in for Minecraft's SectionUpdateTracker: only what this mod calls. Keeps dirty flags by section node.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;

public class SectionUpdateTracker {
    private final Map<Long, SectionDirtyState> states = new HashMap<>();

    public SectionDirtyState getDirtyState(long sectionNode) { return states.get(sectionNode); }

    public void setDirty(long sectionNode) { states.computeIfAbsent(sectionNode, n -> new SectionDirtyState()).dirty = true; }

    public boolean hasAllNeighbors(ClientLevel level, long sectionNode) { return level != null; }

    public static class SectionDirtyState {
        private boolean dirty;

        public boolean isDirty() { return dirty; }
        public void setNotDirty() { dirty = false; }
    }
}
