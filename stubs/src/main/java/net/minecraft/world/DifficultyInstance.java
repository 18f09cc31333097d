// Stand-in for Minecraft's DifficultyInstance: only what this mod calls.
package net.minecraft.world;

/** How hard a place is; the stand-in answers the world difficulty itself (no regional scaling). */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) { this.base = base; }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return base.getId(); }
    public boolean isHard() { return base == Difficulty.HARD; }
    public boolean isHarderThan(float value) { return getEffectiveDifficulty() > value; }
    public float getSpecialMultiplier() { return base == Difficulty.HARD ? 1.0F : 0.0F; }
}
