// Stand-in for Minecraft's ClientInput: only what this mod calls.
package net.minecraft.client.player;

public class ClientInput {
}
