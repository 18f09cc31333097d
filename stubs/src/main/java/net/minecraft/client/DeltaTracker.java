// Stand-in for Minecraft's DeltaTracker: only what this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0F);
    DeltaTracker ONE = new Fixed(1F);

    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();

    record Fixed(float value) implements DeltaTracker {
        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }
}
