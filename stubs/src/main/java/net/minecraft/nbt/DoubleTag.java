// Stand-in for Minecraft's DoubleTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    /**
     * Each call builds a new record, even for 0.0; the game's valueOf returns ZERO for that value.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public static final DoubleTag ZERO = new DoubleTag(0D);
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "d"; }
}
