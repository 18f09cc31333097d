// Stand-in for Minecraft's SquidModel: only what this mod calls.
package net.minecraft.client.model.animal.squid;

public class SquidModel {
}
