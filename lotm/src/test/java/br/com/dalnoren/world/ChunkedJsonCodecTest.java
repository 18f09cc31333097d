/*
 * Checks the storage codec's boundary cases: at most 16384 chars is stored as one string, longer
 * text becomes an array of strings, a surrogate pair is never split between two chunks, and
 * reading joins the chunks back in order.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

/** The storage codec of long saved JSON: chunked on write, joined on read, never splitting a character. */
class ChunkedJsonCodecTest {
    private static JsonElement write(String value) {
        return ChunkedJsonCodec.STORAGE.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
    }

    private static String read(JsonElement stored) {
        return ChunkedJsonCodec.STORAGE.parse(JsonOps.INSTANCE, stored).getOrThrow();
    }

    @Test
    void longTextIsChunkedWithoutCuttingASurrogatePairAndReadsBackWhole() {
        // Exactly 16384 chars is the largest value kept as a plain string.
        String limit = "a".repeat(16_384);
        assertTrue(write(limit).isJsonPrimitive(), "up to 16384 chars stays one string");
        // 16383 a's put the high surrogate at index 16383 and its low half at 16384, so a cut at
        // 16384 would split the pair; the codec ends the first chunk at 16383 instead.
        String text = "a".repeat(16_383) + "\uD83D\uDE00" + "b".repeat(20_000);
        JsonArray chunks = write(text).getAsJsonArray();
        assertEquals(16_383, chunks.get(0).getAsString().length(), "the pair moves whole to the next chunk");
        for (JsonElement chunk : chunks) {
            String part = chunk.getAsString();
            assertFalse(Character.isHighSurrogate(part.charAt(part.length() - 1)));
            assertTrue(part.length() <= 16_384);
        }
        assertEquals(text, read(chunks));
        assertEquals(limit, read(write(limit)));
        // Two hand-written strings join into one JSON text.
        assertEquals("{\"a\":1}", read(JsonParser.parseString("[\"{\\\"a\\\"\", \":1}\"]")), "hand-written chunks join in order");
    }
}
