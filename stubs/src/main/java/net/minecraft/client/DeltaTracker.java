// Stand-in for Minecraft's DeltaTracker: only what this mod calls.
package net.minecraft.client;

public class DeltaTracker {
}
