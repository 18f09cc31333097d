// Stand-in for Minecraft's VoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape kept as a list of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public boolean isFullBlock() { return boxes.size() == 1 && boxes.get(0).equals(new AABB(0, 0, 0, 1, 1, 1)); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }
    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.move(dx, dy, dz));
        return new VoxelShape(out);
    }
    public VoxelShape move(net.minecraft.core.Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }

    /** How far a moving box may travel along an axis (from {@code desired}) before touching this shape. */
    public double collide(Direction.Axis axis, AABB moving, double desired) {
        double result = desired;
        for (AABB b : boxes) result = Shapes.clipAxis(axis, b, moving, result);
        return result;
    }
}
