// Stand-in for Minecraft's ByteTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    /**
     * Each call builds a new record here, whereas the game's valueOf hands out cached shared
     * instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
}
