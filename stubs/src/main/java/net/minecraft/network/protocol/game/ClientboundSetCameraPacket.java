// Stand-in for Minecraft's ClientboundSetCameraPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetCameraPacket {
}
