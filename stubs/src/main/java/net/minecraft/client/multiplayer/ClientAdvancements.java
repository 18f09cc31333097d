// Stand-in for Minecraft's ClientAdvancements: only what this mod calls.
package net.minecraft.client.multiplayer;

public class ClientAdvancements {
}
