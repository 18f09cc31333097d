// Stand-in for Minecraft's TicketType: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and what it does (flag bits). */
public record TicketType(long timeout, int flags) {
    public static final long NO_TIMEOUT = 0L;
    public static final int FLAG_PERSIST = 1, FLAG_LOADING = 2, FLAG_SIMULATION = 4, FLAG_KEEP_DIMENSION_ACTIVE = 8, FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    /**
     * Only these three ticket types are registered in this stub, unlike Minecraft, which registers
     * more kinds of ticket.
     */
    public static final TicketType FORCED = register("forced", NO_TIMEOUT, FLAG_PERSIST | FLAG_LOADING | FLAG_SIMULATION | FLAG_KEEP_DIMENSION_ACTIVE);
    public static final TicketType PLAYER_SPAWN = register("player_spawn", 20L, FLAG_LOADING);
    public static final TicketType PORTAL = register("portal", 300L, FLAG_LOADING | FLAG_SIMULATION | FLAG_KEEP_DIMENSION_ACTIVE);

    private static TicketType register(String name, long timeout, int flags) {
        return Registry.register(BuiltInRegistries.TICKET_TYPE, Identifier.withDefaultNamespace(name), new TicketType(timeout, flags));
    }

    public boolean persist() { return (flags & FLAG_PERSIST) != 0; }
    public boolean doesLoad() { return (flags & FLAG_LOADING) != 0; }
    public boolean doesSimulate() { return (flags & FLAG_SIMULATION) != 0; }
    public boolean shouldKeepDimensionActive() { return (flags & FLAG_KEEP_DIMENSION_ACTIVE) != 0; }
    public boolean canExpireIfUnloaded() { return (flags & FLAG_CAN_EXPIRE_IF_UNLOADED) != 0; }
    public boolean hasTimeout() { return timeout != NO_TIMEOUT; }

    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
