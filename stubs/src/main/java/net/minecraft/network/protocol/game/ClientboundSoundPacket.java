// Stand-in for Minecraft's ClientboundSoundPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
