// Stand-in for Minecraft's LevelHeightAccessor: only what this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinY();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int getHeight() { return height; }
            @Override public int getMinY() { return minY; }
        };
    }
}
