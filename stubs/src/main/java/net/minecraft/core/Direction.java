// Stand-in for Minecraft's Direction: only what this mod calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, Axis.X, 1, 0, 0);

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, Axis axis, int x, int y, int z) {
        this.data3d = data3d; this.oppositeIndex = oppositeIndex; this.data2d = data2d; this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return (normal.getX() + normal.getY() + normal.getZ()) > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public Direction getOpposite() { return values()[oppositeIndex]; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getUnitVec3i() { return normal; }
    public Vec3i getNormal() { return normal; }
    public Vec3 getUnitVec3() { return new Vec3(normal.getX(), normal.getY(), normal.getZ()); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public String getSerializedName() { return getName(); }
    public float toYRot() { return (data2d & 3) * 90.0F; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }
    public Direction getClockWise(Axis axis) {
        return switch (axis) {
            case Y -> this.axis == Axis.Y ? this : getClockWise();
            case X -> switch (this) { case UP -> NORTH; case NORTH -> DOWN; case DOWN -> SOUTH; case SOUTH -> UP; default -> this; };
            case Z -> switch (this) { case UP -> EAST; case EAST -> DOWN; case DOWN -> WEST; case WEST -> UP; default -> this; };
        };
    }

    /**
     * A negative value is wrapped with floorMod, so -1 gives 3 (EAST). Minecraft takes the
     * absolute value of the remainder, so there -1 gives 1 (WEST).
     */
    public static Direction from2DDataValue(int value) {
        int v = Math.floorMod(value, 4);
        for (Direction d : values()) if (d.axis != Axis.Y && d.data2d == v) return d;
        return NORTH;
    }
    /**
     * Wraps the same way as from2DDataValue: -1 gives index 5 (EAST) here but index 1 (UP) in
     * Minecraft.
     */
    public static Direction from3DDataValue(int value) { return values()[Math.floorMod(value, 6)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        return switch (axis) {
            case X -> dir == AxisDirection.POSITIVE ? EAST : WEST;
            case Y -> dir == AxisDirection.POSITIVE ? UP : DOWN;
            case Z -> dir == AxisDirection.POSITIVE ? SOUTH : NORTH;
        };
    }
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }
    /**
     * For a zero vector the first dot product, 0, beats negative infinity, so DOWN comes back.
     * Minecraft starts its search from NORTH with a tiny positive bound and returns NORTH.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }
    public static Direction getApproximateNearest(Vec3 v) { return getNearest(v); }
    public static Direction getApproximateNearest(double x, double y, double z) { return getNearest(x, y, z); }
    public static Stream<Direction> stream() { return Arrays.stream(values()); }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;
        public int choose(int x, int y, int z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }
        public double choose(double x, double y, double z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }
        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        public String getSerializedName() { return getName(); }
        public Direction getPositive() { return fromAxisAndDirection(this, AxisDirection.POSITIVE); }
        public Direction getNegative() { return fromAxisAndDirection(this, AxisDirection.NEGATIVE); }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public int length() { return faces.length; }
        @Override public boolean test(Direction d) { return d != null && List.of(faces).contains(d); }
    }
}
