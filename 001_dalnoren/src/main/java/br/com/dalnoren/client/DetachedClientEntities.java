package br.com.dalnoren.client;

import net.minecraft.world.entity.Entity;

/**
 * Client-only entities that are never added to the level, such as screen previews and the visor
 * camera. Such an entity has no id until one is assigned, so each gets its own negative id here.
 */
final class DetachedClientEntities {
    /**
     * Counts down from -1_000_000_000, clear of the block ghosts OccultClient numbers from
     * -1_900_000_000.
     */
    private static int next = -1_000_000_000;

    private DetachedClientEntities() {}

    /**
     * Gives the entity a fresh negative id, skipping any id the entity's level already holds, and
     * returns it; the entity stays out of the level.
     */
    static <T extends Entity> T create(T entity) {
        while (entity.level().getEntity(next) != null) next--;
        entity.setId(next--);
        return entity;
    }
}
