// Stand-in for Minecraft's FriendlyByteBuf: only what this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Registry;

/** A netty ByteBuf (every ByteBuf operation goes to the wrapped buffer) with the game's value encodings. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public static int getVarIntSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & (-1 << (i * 7))) == 0) return i;
        return 5;
    }

    public int readVarInt() { return readVarInt(this); }
    public long readVarLong() { return readVarLong(this); }
    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(this, value); return this; }
    public FriendlyByteBuf writeVarLong(long value) { writeVarLong(this, value); return this; }

    public static int readVarInt(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) { buf.writeByte((value & 0x7F) | 0x80); value >>>= 7; }
        buf.writeByte(value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) { buf.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        buf.writeByte((int) value);
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(this, s, maxLength); return this; }

    /**
     * Length checks throw IllegalStateException here and IllegalArgumentException in writeUtf,
     * whereas the game throws DecoderException on read and EncoderException on write for the same
     * checks.
     */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt(buf);
        if (length > maxBytes) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > buf.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + length);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void writeUtf(ByteBuf buf, String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registry) { return ResourceKey.create(registry, readIdentifier()); }
    public void writeResourceKey(ResourceKey<?> key) { writeIdentifier(key.identifier()); }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }

    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    public byte[] readByteArray(int maxSize) {
        int n = readVarInt();
        if (n > maxSize) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
        byte[] out = new byte[n];
        readBytes(out);
        return out;
    }
    public FriendlyByteBuf writeByteArray(byte[] bytes) { writeVarInt(bytes.length); writeBytes(bytes); return this; }

    public CompoundTag readNbt() {
        Tag tag = readNbt(this, NbtAccounter.create(2097152L));
        // Any tag other than a compound gives null here, whereas the game gives null only for an
        // end tag and throws DecoderException for other non-compound tags.
        return tag instanceof CompoundTag c ? c : null;
    }

    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(this, tag); return this; }

    /**
     * An IOException comes out as IllegalStateException in both NBT methods here, whereas the game
     * wraps it in DecoderException on read and EncoderException on write.
     */
    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try { return NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        Tag t = tag == null ? EndTag.INSTANCE : tag;
        try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
            out.writeByte(t.getId());
            t.write(out);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    public <T> void writeCollection(Collection<T> values, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T v : values) writer.accept(this, v);
    }

    public <K, V> Map<K, V> readMap(Function<? super FriendlyByteBuf, K> keys, Function<? super FriendlyByteBuf, V> values) {
        int n = readVarInt();
        // The LinkedHashMap keeps entries in wire order, whereas the game's readMap builds a
        // HashMap, whose iteration order is not tied to that order.
        Map<K, V> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) out.put(keys.apply(this), values.apply(this));
        return out;
    }

    public <K, V> void writeMap(Map<K, V> map, BiConsumer<? super FriendlyByteBuf, K> keys, BiConsumer<? super FriendlyByteBuf, V> values) {
        writeVarInt(map.size());
        map.forEach((k, v) -> { keys.accept(this, k); values.accept(this, v); });
    }
}
