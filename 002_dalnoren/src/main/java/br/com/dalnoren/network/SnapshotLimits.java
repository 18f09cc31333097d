/*
 * Holds the size limits for snapshot JSON and a validator that throws for null, over-long or
 * over-large strings.
 */
package br.com.dalnoren.network;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Size bounds for the snapshot JSON payload. */
public final class SnapshotLimits {
    public static final int MAX_JSON_CHARS = 512 * 1024;
    public static final int MAX_JSON_UTF8_BYTES = 1_000_000;

    private SnapshotLimits() {}

    public static void validate(String json) {
        Objects.requireNonNull(json, "Snapshot JSON");
        if (json.length() > MAX_JSON_CHARS) {
            throw new IllegalArgumentException("Snapshot exceeds character bound");
        }
        // Needed alongside the char check: 524,288 three-byte characters would encode to 1,572,864
        // bytes.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_UTF8_BYTES) {
            throw new IllegalArgumentException("Snapshot exceeds UTF-8 byte bound");
        }
    }
}
