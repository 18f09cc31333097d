// Stand-in for Minecraft's Permissions: only what this mod calls.
package net.minecraft.server.permissions;

public class Permissions {
}
