package br.com.dalnoren.world;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores short strings as a single string and longer ones as a list of chunks, joined again on
 * decode. Chunks are never split between the halves of a surrogate pair.
 */
public final class ChunkedJsonCodec {
    private static final int CHARS = 16_384;
    /**
     * Decoding accepts either a single string or a list of chunks joined in order, so values
     * written in either shape read back the same. Encoding uses the list only when the string is
     * longer than CHARS.
     */
    public static final Codec<String> STORAGE = Codec.either(Codec.STRING, Codec.STRING.listOf())
            .xmap(
                    either -> either.map(value -> value, parts -> String.join("", parts)),
                    value -> value.length() <= CHARS ? Either.left(value) : Either.right(split(value))
            );

    private static List<String> split(String value) {
        ArrayList<String> result = new ArrayList<>();
        for (int start = 0; start < value.length(); ) {
            int end = Math.min(value.length(), start + CHARS);
            // Stepping back one char keeps a surrogate pair in one chunk. A 40,000-char string
            // with no pair at a cut gives chunks of 16,384, 16,384 and 7,232.
            if (end < value.length()
                    && Character.isHighSurrogate(value.charAt(end - 1))
                    && Character.isLowSurrogate(value.charAt(end))) {
                end--;
            }
            result.add(value.substring(start, end));
            start = end;
        }
        return List.copyOf(result);
    }

    private ChunkedJsonCodec() {
    }
}
