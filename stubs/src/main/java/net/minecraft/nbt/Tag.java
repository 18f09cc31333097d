// Stand-in for Minecraft's Tag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** One NBT value. Its toString() is SNBT (read back by TagParser); NbtIo writes and reads the binary form. */
public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;
    int MAX_DEPTH = 512;

    byte getId();

    Tag copy();

    /** Writes the payload (without type id or name). */
    void write(DataOutput out) throws IOException;

    default Optional<String> asString() { return Optional.empty(); }
    default Optional<Number> asNumber() { return Optional.empty(); }
    default Optional<Byte> asByte() { return asNumber().map(Number::byteValue); }
    default Optional<Short> asShort() { return asNumber().map(Number::shortValue); }
    default Optional<Integer> asInt() { return asNumber().map(n -> n instanceof Float || n instanceof Double ? (int) Math.floor(n.doubleValue()) : n.intValue()); }
    default Optional<Long> asLong() { return asNumber().map(n -> n instanceof Float || n instanceof Double ? (long) Math.floor(n.doubleValue()) : n.longValue()); }
    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }
    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }
    default Optional<Boolean> asBoolean() { return asByte().map(b -> b != 0); }
    default Optional<CompoundTag> asCompound() { return Optional.empty(); }
    default Optional<ListTag> asList() { return Optional.empty(); }
    default Optional<byte[]> asByteArray() { return Optional.empty(); }
    default Optional<int[]> asIntArray() { return Optional.empty(); }
    default Optional<long[]> asLongArray() { return Optional.empty(); }

    /**
     * Any tag that does not override this reports a fixed 8 here, whereas in the game each tag
     * type computes its own size, for example from string length or element count.
     */
    default int sizeInBytes() { return 8; }
}
