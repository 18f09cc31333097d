// Stand-in for Minecraft's SynchedEntityData: only what this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
