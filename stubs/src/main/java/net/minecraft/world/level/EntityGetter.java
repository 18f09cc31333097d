// Stand-in for Minecraft's EntityGetter: only what this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Finds entities by box, kind and player. */
public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    /**
     * Spectators are kept here; Minecraft's version filters them out.
     */
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    /**
     * Spectators are kept here too, unlike Minecraft.
     */
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /**
     * Always empty here; Minecraft's returns the shapes of nearby collidable entities.
     */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSqr = Double.MAX_VALUE;
        for (Player player : players()) {
            if (predicate != null && !predicate.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && d < bestSqr) { bestSqr = d; best = player; }
        }
        return best;
    }

    default Player getNearestPlayer(Entity entity, double distance) {
        // Also skips the entity itself and dead players, which Minecraft's version does not.
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, p -> p != entity && !p.isSpectator() && p.isAlive());
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeExcluded) {
        return getNearestPlayer(x, y, z, distance, p -> !p.isSpectator() && p.isAlive() && !(creativeExcluded && ((Player) p).isCreative()));
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        return getNearestPlayer(x, y, z, distance, p -> !p.isSpectator() && p.isAlive()) != null;
    }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (uuid.equals(player.getUUID())) return player;
        return null;
    }
}
