// Stand-in for Minecraft's GossipType: only what this mod calls.
package net.minecraft.world.entity.ai.gossip;

public class GossipType {
}
