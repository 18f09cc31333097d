/*
 * Parses a gzipped structure template that must match one fixed field order: root compound, a size
 * list, a palette, a blocks list and an empty entities list. Any other tag, name, count or
 * trailing byte throws IOException. The caller supplies the expected dimensions and block count,
 * and the result packs each block into one long. The static encode and decode methods share that
 * bit layout, and reorder rebases and sorts rows by it.
 */
package br.com.dalnoren.world.structures;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Bounded parser for the exact compact Minecraft NBT schema used by vanilla templates. */
public final class CompactStructureTemplate {
    /**
     * Upper limit on expectedBlocks; the row array is allocated at that length, so at the limit it
     * takes 512,000,000 bytes.
     */
    public static final int MAX_BLOCKS = 64_000_000;
    public record PaletteEntry(String id, Map<String, String> properties) {}
    /**
     * Rows are encoded with base 0; highestY is the largest block Y read.
     */
    public record Data(int sizeX, int sizeY, int sizeZ, List<PaletteEntry> palette, long[] rows, int highestY) {}
    private CompactStructureTemplate() {}

    /** Reads size/palette/blocks in one pass and rejects every feature it cannot represent. */
    public static Data readGzip(InputStream compressed, int sizeX, int sizeY, int sizeZ, int expectedBlocks) throws IOException {
        // Dimensions and count are checked before any stream is opened or array allocated.
        if (sizeX < 1 || sizeX > 4096 || sizeY < 1 || sizeY > 512 || sizeZ < 1 || sizeZ > 4096
                || expectedBlocks < 1 || expectedBlocks > MAX_BLOCKS) throw new IOException("Compact template bounds");
        try (var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(compressed, 65_536), 65_536))) {
            // Root compound with an empty name, then a list named size holding exactly three ints.
            named(in, 10, ""); named(in, 9, "size"); list(in, 3, 3);
            // Read in X, Y, Z order and compared with the caller's expected values.
            if (in.readInt() != sizeX || in.readInt() != sizeY || in.readInt() != sizeZ)
                throw new IOException("Template size differs from provenance");

            named(in, 9, "palette"); if (in.readUnsignedByte() != 10) throw new IOException("Palette is not a compound list");
            int paletteCount = in.readInt(); if (paletteCount < 1 || paletteCount > 2_048) throw new IOException("Palette bounds");
            var palette = new ArrayList<PaletteEntry>(paletteCount);
            for (int i = 0; i < paletteCount; i++) {
                // Each palette entry must hold id then properties, in that order; an entry missing
                // properties fails.
                named(in, 8, "id"); var id = string(in);
                named(in, 10, "properties"); var props = new LinkedHashMap<String, String>();
                // Reads tagged fields until the end tag; only type 8 values are accepted, and the
                // check runs before insertion, so a 65th property fails.
                for (int type = in.readUnsignedByte(); type != 0; type = in.readUnsignedByte()) {
                    if (type != 8 || props.size() >= 64) throw new IOException("Unsupported palette property payload");
                    var key = string(in); var value = string(in);
                    if (props.put(key, value) != null) throw new IOException("Duplicate palette property");
                }
                // Consumes the end tag that closes the palette entry.
                end(in); palette.add(new PaletteEntry(id, Collections.unmodifiableMap(props)));
            }

            // Exactly expectedBlocks compounds, each holding only pos and then state.
            named(in, 9, "blocks"); list(in, 10, expectedBlocks);
            long[] rows = new long[expectedBlocks]; int highestY = -1;
            for (int i = 0; i < expectedBlocks; i++) {
                named(in, 9, "pos"); list(in, 3, 3);
                int x = in.readInt(), y = in.readInt(), z = in.readInt();
                named(in, 3, "state"); int state = in.readInt(); end(in);
                // Every coordinate must fall inside the declared size, and every state must index
                // the palette.
                if (x < 0 || x >= sizeX || y < 0 || y >= sizeY || z < 0 || z >= sizeZ
                        || state < 0 || state >= paletteCount)
                    throw new IOException("Block outside template bounds at row " + i);
                rows[i] = encode(x, y, z, state, 0, 0);
                highestY = Math.max(highestY, y);
            }
            // The entities list must be empty; then the root compound must close and the stream
            // must end.
            named(in, 9, "entities"); list(in, 10, 0); end(in);
            if (in.read() != -1) throw new IOException("Trailing or unsupported template payload");
            return new Data(sizeX, sizeY, sizeZ, List.copyOf(palette), rows, highestY);
        }
    }

    /**
     * Checks the tag type byte, the name length, then each name byte against the expected
     * character.
     */
    private static void named(DataInputStream in, int type, String name) throws IOException {
        if (in.readUnsignedByte() != type || in.readUnsignedShort() != name.length())
            throw new IOException("Unexpected template field; expected " + name);
        for (int i = 0; i < name.length(); i++) if (in.readUnsignedByte() != name.charAt(i))
                throw new IOException("Unexpected template field; expected " + name);
    }
    private static void list(DataInputStream in, int type, int count) throws IOException {
        if (in.readUnsignedByte() != type || in.readInt() != count) throw new IOException("Unexpected template list type/size");
    }
    private static void end(DataInputStream in) throws IOException { if (in.readUnsignedByte() != 0) throw new IOException("Extra block, property or root payload"); }
    /**
     * Strings are capped at 512 bytes before the buffer is allocated.
     */
    private static String string(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort(); if (length > 512) throw new IOException("Template string outside bounds");
        byte[] bytes = new byte[length]; in.readFully(bytes); return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Bit layout from high to low: X chunk index from bit 38, Z chunk index at bits 29-37, Y at
     * bits 20-28, X within chunk at 16-19, Z within chunk at 12-15, palette at 0-11. For x=35,
     * z=18, y=5, palette 7 and base 0, the fields are X chunk 2, Z chunk 1, Y 5, X offset 3 and Z
     * offset 2; x() then returns 2*16+3=35.
     */
    public static long encode(int x, int y, int z, int palette, int baseX, int baseZ) {
        int sx = x + baseX, sz = z + baseZ;
        return ((long) (sx >>> 4) << 38) | ((long) (sz >>> 4) << 29) | ((long) y << 20)
                | ((long) (sx & 15) << 16) | ((long) (sz & 15) << 12) | palette;
    }
    /**
     * Decoders mask each field to its width and subtract the base that encode added.
     */
    public static int x(long row, int baseX) { return (int) (((row >>> 38) & 511) * 16 + ((row >>> 16) & 15)) - baseX; }
    public static int z(long row, int baseZ) { return (int) (((row >>> 29) & 511) * 16 + ((row >>> 12) & 15)) - baseZ; }
    public static int y(long row) { return (int) ((row >>> 20) & 511); }
    public static int palette(long row) { return (int) (row & 0xfffL); }
    /**
     * Re-encodes the first count rows from the old bases to the new ones, then sorts them, which
     * groups rows by X chunk, then Z chunk, then Y.
     */
    public static void reorder(long[] rows, int count, int oldX, int oldZ, int newX, int newZ) {
        for (int i = 0; i < count; i++) {
            long row = rows[i];
            rows[i] = encode(x(row, oldX), y(row), z(row, oldZ), palette(row), newX, newZ);
        }
        Arrays.sort(rows, 0, count);
    }
}
