// Stand-in for NeoForge's ClientPacketDistributor: only what this mod calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
