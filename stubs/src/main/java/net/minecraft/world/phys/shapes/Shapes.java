// Stand-in for Minecraft's Shapes: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Wraps any box as is, unlike Minecraft, whose create gives the empty shape when the box is
     * thinner than 1.0E-7 on any axis.
     */
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) { return create(new AABB(x1, y1, z1, x2, y2, z2)); }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(x1, y1, z1, x2, y2, z2); }
    /**
     * Only concatenates the box lists, unlike Minecraft, which joins the shapes into one merged
     * shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) boxes.addAll(s.toAabbs());
        return new VoxelShape(boxes);
    }

    /** The movement along an axis left once the moving box is stopped by the given shapes. */
    public static double collide(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double desired) {
        double result = desired;
        for (VoxelShape shape : shapes) {
            if (Math.abs(result) < 1.0E-7) return 0.0;
            result = shape.collide(axis, moving, result);
        }
        return result;
    }

    static double clipAxis(Direction.Axis axis, AABB obstacle, AABB moving, double desired) {
        Direction.Axis a = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis b = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        if (obstacle.max(a) <= moving.min(a) || obstacle.min(a) >= moving.max(a)) return desired;
        if (obstacle.max(b) <= moving.min(b) || obstacle.min(b) >= moving.max(b)) return desired;
        if (desired > 0 && obstacle.min(axis) >= moving.max(axis) - 1.0E-7) return Math.min(desired, obstacle.min(axis) - moving.max(axis));
        if (desired < 0 && obstacle.max(axis) <= moving.min(axis) + 1.0E-7) return Math.max(desired, obstacle.max(axis) - moving.min(axis));
        return desired;
    }
}
