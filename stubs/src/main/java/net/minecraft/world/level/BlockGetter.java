// Stand-in for Minecraft's BlockGetter: only what this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads blocks and block entities by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        return entity != null && entity.getType() == type ? Optional.of((T) entity) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(this, pos); }
    default int getMaxLightLevel() { return 15; }
    /**
     * The overworld's minimum Y of -64 and height of 384 are fixed here for every implementation
     * that does not override them; in Minecraft each level or chunk reports its own.
     */
    @Override default int getMinY() { return -64; }
    @Override default int getHeight() { return 384; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isInsideBuildHeight(int y) { return !isOutsideBuildHeight(y); }

    /**
     * Walks the cells the segment crosses, in order, and answers the first whose shape (collision or outline, as
     * the context asks; fluids when it asks for them) the segment enters; a miss at the end point otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.getNearest(0, 0, 0), BlockPos.containing(to));
        CollisionContext shapes = CollisionContext.of(context.entity());
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 2;
        for (int i = 0; i <= guard; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipCell(context, shapes, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    private BlockHitResult clipCell(ClipContext context, CollisionContext shapes, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        // VISUAL takes the outline shape and FALLDAMAGE_RESETTING the collision shape here;
        // Minecraft uses the visual shape for the first, and for the second a full cube only on
        // blocks tagged to reset fall damage.
        VoxelShape shape = switch (context.block()) {
            case COLLIDER, FALLDAMAGE_RESETTING -> state.getCollisionShape(this, pos, shapes);
            case OUTLINE, VISUAL -> state.getShape(this, pos, shapes);
        };
        boolean fluid = switch (context.fluid()) {
            case NONE -> false;
            case SOURCE_ONLY -> getFluidState(pos).isSource();
            case ANY -> !getFluidState(pos).isEmpty();
            case WATER -> getFluidState(pos).is(net.minecraft.world.level.material.Fluids.WATER);
        };
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        java.util.List<AABB> boxes = new java.util.ArrayList<>(shape.toAabbs());
        if (fluid) boxes.add(new AABB(0, 0, 0, 1, getFluidState(pos).getOwnHeight(), 1));
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            double t = box.clipFraction(from, to);
            if (t < 0 || t >= bestT) continue;
            bestT = t;
            best = new BlockHitResult(from.lerp(to, t), box.clipFace(from, to), pos, box.contains(from));
        }
        return best;
    }
}
