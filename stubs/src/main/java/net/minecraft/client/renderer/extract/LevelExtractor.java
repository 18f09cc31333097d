// Stand-in for the renderer's LevelExtractor: only what this mod calls.
package net.minecraft.client.renderer.extract;

import java.util.function.Consumer;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelExtractor {
    public void extract(DeltaTracker tracker, Camera camera, float partialTick) {}

    /**
     * Always true here; the renderer's check culls entities outside the frustum.
     */
    public boolean isEntityVisible(Entity entity, Frustum frustum, double x, double y, double z, float partialTick, long now) { return true; }

    public void iterateVisibleBlockEntities(Consumer<BlockEntity> callback) {}
}
