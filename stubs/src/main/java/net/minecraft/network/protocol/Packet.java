// Stand-in for Minecraft's Packet: only what this mod calls.
package net.minecraft.network.protocol;

/** A packet sent to a client. There is no network: sent packets are kept by the player's connection. */
public interface Packet<T> {
}
