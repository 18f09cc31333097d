// Stand-in for Minecraft's PermissionLevel: only what this mod calls.
package net.minecraft.server.permissions;

/** The operator levels, 0 (all) to 4 (owners). */
public enum PermissionLevel {
    ALL(0), MODERATORS(1), GAMEMASTERS(2), ADMINS(3), OWNERS(4);

    private final int id;

    PermissionLevel(int id) { this.id = id; }

    public int id() { return id; }
    public boolean isEqualOrHigherThan(PermissionLevel other) { return id >= other.id; }
    public static PermissionLevel byId(int id) { return values()[Math.max(0, Math.min(4, id))]; }
}
