// Stand-in for Minecraft's MobCategory: only what this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false), CREATURE("creature", 10, true), AMBIENT("ambient", 15, true),
    AXOLOTLS("axolotls", 5, true), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true),
    WATER_CREATURE("water_creature", 5, true), WATER_AMBIENT("water_ambient", 20, true), MISC("misc", -1, true);

    private final String name;
    private final int max;
    private final boolean isFriendly;

    /**
     * Holds no persistence flag or despawn distances, both of which Minecraft's MobCategory also
     * keeps.
     */
    MobCategory(String name, int max, boolean isFriendly) { this.name = name; this.max = max; this.isFriendly = isFriendly; }

    public String getName() { return name; }
    public int getMaxInstancesPerChunk() { return max; }
    public boolean isFriendly() { return isFriendly; }
}
