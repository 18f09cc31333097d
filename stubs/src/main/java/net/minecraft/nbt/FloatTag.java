// Stand-in for Minecraft's FloatTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    /**
     * Each call builds a new record, even for 0.0F; the game's valueOf returns ZERO for that
     * value.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    public static final FloatTag ZERO = new FloatTag(0F);
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "f"; }
}
