// Stand-in for Minecraft's EntityReference: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A reference to an entity by UUID, resolved in a level when asked. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(T entity) { this.entity = entity; this.uuid = entity.getUUID(); }
    public EntityReference(UUID uuid) { this.uuid = uuid; }

    public static <T extends Entity> EntityReference<T> of(T entity) { return entity == null ? null : new EntityReference<>(entity); }
    public UUID getUUID() { return uuid; }
    public boolean matches(Entity other) { return other != null && uuid.equals(other.getUUID()); }
    @SuppressWarnings("unchecked")
    public T getEntity(Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved()) return entity;
        if (level instanceof ServerLevel server) {
            Entity found = server.getEntity(uuid);
            if (type.isInstance(found)) entity = (T) found;
        }
        return entity;
    }
}
