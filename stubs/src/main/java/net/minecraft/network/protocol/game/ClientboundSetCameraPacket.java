// Stand-in for Minecraft's ClientboundSetCameraPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tells a client to view through an entity. */
public class ClientboundSetCameraPacket implements Packet<Object> {
    private final int cameraId;

    public ClientboundSetCameraPacket(Entity camera) { this.cameraId = camera.getId(); }

    public int getCameraId() { return cameraId; }
    @Override public String toString() { return "ClientboundSetCameraPacket{camera=" + cameraId + "}"; }
}
