/*
 * Widens what the client level extractor gathers for each frame so that the areas around portal
 * destinations are available to draw. After the normal extraction, it queues up to 8 dirty chunk
 * sections near each SurfacePortalRendering centre for rebuilding. It also treats entities near a
 * portal as always visible. Block entities in chunks around the centres are added to the visible
 * list after the vanilla ones, using one position set so none is reported twice.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.client.SurfacePortalRendering;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.HashSet;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SectionUpdateRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelExtractor.class)
public abstract class PortalSceneExtraction {
    @Shadow private ClientLevel level;
    @Shadow private SectionUpdateTracker sectionUpdateTracker;
    @Shadow @Final private LevelRenderer levelRenderer;
    @Shadow @Final private LevelRenderState levelRenderState;

    @Inject(method = "extract", at = @At("TAIL"))
    private void lotm$destinationChunks(DeltaTracker tracker, Camera camera, float cull, CallbackInfo ci) {
        // Skips the work until the level, tracker and view area all exist, as happens early in
        // loading.
        if (level == null || sectionUpdateTracker == null || levelRenderer.viewArea() == null) return;
        RenderRegionCache cache = new RenderRegionCache();
        int added = 0;
        java.util.Set<Long> seen = new java.util.HashSet<>();
        // Sections that vanilla extraction already queued this frame are recorded so they are not
        // queued a second time.
        for (SectionUpdateRenderState state : levelRenderState.sectionUpdateRenderStates) seen.add(state.sectionNode());
        for (Vec3 center : SurfacePortalRendering.centers()) {
            // Covers a 7×5×7 block of sections, that is ±48 blocks horizontally and ±32 vertically
            // around each centre.
            for (int x = -3; x <= 3; x++) for (int y = -2; y <= 2; y++) for (int z = -3; z <= 3; z++) {
                // The cap of 8 is shared across all centres, so once it is reached the remaining
                // centres get no rebuilds this frame.
                if (added >= 8) return;
                SectionRenderDispatcher.RenderSection section = levelRenderer.viewArea()
                        .getRenderSectionAt(BlockPos.containing(center).offset(x * 16, y * 16, z * 16));
                if (section == null) continue;
                long node = section.getSectionNode();
                if (seen.contains(node)) continue;
                SectionUpdateTracker.SectionDirtyState dirty = sectionUpdateTracker.getDirtyState(node);
                // Only sections that need rebuilding and have all neighbours loaded are queued,
                // matching the conditions for a vanilla rebuild.
                if (dirty == null || !dirty.isDirty() || !sectionUpdateTracker.hasAllNeighbors(level, node)) continue;
                levelRenderState.sectionUpdateRenderStates.add(new SectionUpdateRenderState(node, false,
                        cache.createRegion(level, node), ClientHooks.gatherAdditionalRenderers(section.getRenderOrigin(), level)));
                // Clearing the dirty flag stops the same section from being queued again on later
                // frames before it is rebuilt.
                dirty.setNotDirty();
                seen.add(node);
                added++;
            }
        }
    }

    @Inject(method = "isEntityVisible", at = @At("HEAD"), cancellable = true)
    private void lotm$destinationEntities(Entity entity, Frustum frustum, double x, double y, double z,
                                          float cull, long now, CallbackInfoReturnable<Boolean> cir) {
        // This bypasses the frustum test, so entities near a destination are kept even when they
        // are outside the player's own view.
        if (SurfacePortalRendering.near(entity.position())) cir.setReturnValue(true);
    }

    @WrapMethod(method = "iterateVisibleBlockEntities")
    private void lotm$destinationBlocks(Consumer<BlockEntity> callback, Operation<Void> original) {
        // Collects vanilla's block entities first, so the portal pass below skips any already
        // delivered.
        java.util.Set<net.minecraft.core.BlockPos> seen = new java.util.HashSet<>();
        Consumer<BlockEntity> seenCallback = blockEntity -> {
            if (seen.add(blockEntity.getBlockPos())) callback.accept(blockEntity);
        };
        original.call(seenCallback);
        if (level == null) return;
        int added = 0;
        for (Vec3 center : SurfacePortalRendering.centers()) {
            net.minecraft.core.BlockPos origin = BlockPos.containing(center);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                // Scans a 5×5 grid of chunks around the centre's chunk; for example, origin x=37
                // gives chunk 2, so chunks 0 through 4 are covered. Chunks not loaded as FULL are
                // skipped.
                LevelChunk chunk = level.getChunkSource().getChunk((origin.getX() >> 4) + dx, (origin.getZ() >> 4) + dz,
                        ChunkStatus.FULL, false);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    // Keeps block entities within 32 blocks of the centre, checked by squared
                    // distance.
                    if (blockEntity.getBlockPos().distToCenterSqr(center) < 32 * 32 &&
                            seen.add(blockEntity.getBlockPos())) {
                        callback.accept(blockEntity);
                        // At most 128 extra block entities are added per call, across all centres.
                        if (++added >= 128) return;
                    }
                }
            }
        }
    }
}
