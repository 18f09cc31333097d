// Stand-in for Minecraft's Rotation: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }
    public int rotate(int value, int total) {
        return switch (this) {
            case NONE -> value;
            case CLOCKWISE_90 -> (value + total / 4) % total;
            case CLOCKWISE_180 -> (value + total / 2) % total;
            case COUNTERCLOCKWISE_90 -> (value + total * 3 / 4) % total;
        };
    }
}
