// Stand-in for Minecraft's LightningBolt: only what this mod calls.
package net.minecraft.world.entity;

public class LightningBolt {
}
