// Stand-in for Minecraft's ClientInformation: only what this mod calls.
package net.minecraft.server.level;

public class ClientInformation {
}
