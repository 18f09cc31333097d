// Stand-in for Minecraft's Permission: only what this mod calls.
package net.minecraft.server.permissions;

public interface Permission {
    /** Granted to holders of the given operator level or higher. */
    record HasCommandLevel(PermissionLevel level) implements Permission {}
}
