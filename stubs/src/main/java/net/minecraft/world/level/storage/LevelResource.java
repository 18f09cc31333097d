// Stand-in for Minecraft's LevelResource: only what this mod calls.
package net.minecraft.world.level.storage;

/** A place inside the world folder, by relative path. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String id() { return id; }
    @Override public String toString() { return "/" + id; }
}
