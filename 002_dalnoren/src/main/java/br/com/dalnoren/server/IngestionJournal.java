/*
 * Keeps an append-only, newline-delimited JSON journal of ingestion receipts and mirrors it in
 * memory. The constructor replays the file under an exclusive lock, validates each line and each
 * player's chain, and drops an unterminated tail left by an interrupted write. commit and
 * checkpoint both go through append, which checks the same rules, writes and forces the record to
 * disk, and only then updates the maps; the public methods synchronize on the instance. Version 1
 * receipts must advance the player's epoch by one and keep the previous history as a prefix, while
 * version 2 checkpoints skip that check but still become the player's latest receipt.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.CharacterState;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class IngestionJournal {
    /**
     * One journal line. potionId is unique across all receipts, including checkpoints, whose id is
     * generated randomly. characterAfter holds the serialized character state after the event.
     */
    public record Receipt(int version, String potionId, String playerId, String sequenceId, long epoch,
                          String characterAfter) {
    }

    private static final Gson JSON = new Gson();
    /**
     * Size ceiling of 128 MiB; it also keeps the whole-file read within an int-sized byte array.
     */
    private static final long MAX_FILE_BYTES = 128L * 1024L * 1024L;
    private final Path file;
    /**
     * Receipts indexed by potion id, used to reject duplicates.
     */
    private final Map<String, Receipt> potions = new HashMap<>();
    /**
     * Most recent receipt per player id string, used as the predecessor when validating that
     * player's next receipt.
     */
    private final Map<String, Receipt> latest = new HashMap<>();
    private final Map<String, String> checkpoints = new HashMap<>();
    /**
     * Byte length of the file as this instance last read or wrote it; append refuses to write if
     * the file size differs.
     */
    private long committedLength;
    /**
     * Set by any I/O failure during append; after that, every append throws until a new journal is
     * constructed.
     */
    private boolean failed;

    public IngestionJournal(Path file) throws IOException {
        this.file = file.toAbsolutePath().normalize();
        Files.createDirectories(this.file.getParent());
        try (FileChannel channel = FileChannel.open(this.file, StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
             FileLock ignored = lock(channel)) {
            long length = channel.size();
            if (length > MAX_FILE_BYTES) {
                throw new IOException("Receipt journal requires compaction before use");
            }
            byte[] bytes = new byte[(int) length];
            ByteBuffer read = ByteBuffer.wrap(bytes);
            // Loops because a single channel read may fill only part of the buffer.
            while (read.hasRemaining()) {
                if (channel.read(read) < 0) {
                    throw new IOException("Journal changed while reading");
                }
            }
            // Only lines terminated by a newline count as committed; a torn tail is dropped.
            int end = bytes.length;
            // For the bytes "A\nB", end stops at 2, so only "A" is parsed and "B" is truncated
            // below.
            while (end > 0 && bytes[end - 1] != '\n') {
                end--;
            }
            String text = new String(bytes, 0, end, StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (line.isBlank()) {
                    continue;
                }
                Receipt r;
                try {
                    r = JSON.fromJson(line, Receipt.class);
                    validate(r);
                } catch (RuntimeException e) {
                    throw new IOException("Invalid committed ingestion journal; refusing to reset it", e);
                }
                // A potion id that appears twice among committed lines makes the whole journal
                // unusable instead of being skipped.
                if (potions.putIfAbsent(r.potionId, r) != null) {
                    throw new IOException("Duplicate potion receipt");
                }
                validateNext(latest.get(r.playerId), r);
                latest.put(r.playerId, r);
                if (r.version == 2) {
                    checkpoints.put(r.playerId, r.potionId);
                }
            }
            // The torn tail is cut from disk and synced before committedLength is set, so the next
            // append starts at a line boundary.
            if (end < bytes.length) {
                channel.truncate(end);
                channel.force(true);
            }
            committedLength = end;
        }
    }

    /**
     * Uses a non-blocking lock. A lock held by another process returns null, and one held
     * elsewhere in this JVM throws; both become an IOException instead of waiting.
     */
    private static FileLock lock(FileChannel channel) throws IOException {
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                throw new IOException("Receipt journal already locked");
            }
            return lock;
        } catch (OverlappingFileLockException e) {
            throw new IOException("Receipt journal already locked in this process", e);
        }
    }

    /**
     * Rejects versions other than 1 and 2, ids not in UUID.toString form (so uppercase UUIDs
     * fail), a blank state, and epochs outside 1..9 for version 1 or 0..9 for version 2. It then
     * checks that the embedded state matches the receipt's epoch and sequence.
     */
    private static void validate(Receipt r) {
        if (r == null || r.version != 1 && r.version != 2) {
            throw new IllegalArgumentException("version");
        }
        if (!UUID.fromString(r.potionId).toString().equals(r.potionId)
                || !UUID.fromString(r.playerId).toString().equals(r.playerId)) {
            throw new IllegalArgumentException("noncanonical identity");
        }
        if (r.characterAfter == null || r.characterAfter.isBlank() || r.epoch < (r.version == 2 ? 0 : 1)
                || r.epoch > 9L) {
            throw new IllegalArgumentException("invalid ingestion epoch");
        }
        CharacterState state = CharacterState.fromJson(r.characterAfter);
        if (state.epoch() != r.epoch || !state.sequenceId().equals(r.sequenceId)) {
            throw new IllegalArgumentException("receipt/state mismatch");
        }
    }

    /**
     * For version 1, a player's first receipt must have epoch 1 and each later one the previous
     * epoch plus one, even when the previous receipt is a checkpoint; for example, after a
     * checkpoint at epoch 4 the next commit must be epoch 5. The new history must also begin with
     * the whole previous history.
     */
    private static void validateNext(Receipt previous, Receipt next) throws IOException {
        if (next.version == 2) {
            return;
        }
        if (next.epoch != (previous == null ? 1L : previous.epoch + 1L)) {
            throw new IOException("Noncontiguous or repeated ingestion epoch");
        }
        if (previous != null) {
            List<String> oldHistory = CharacterState.fromJson(previous.characterAfter).history();
            List<String> newHistory = CharacterState.fromJson(next.characterAfter).history();
            if (newHistory.size() < oldHistory.size()
                    || !newHistory.subList(0, oldHistory.size()).equals(oldHistory)) {
                throw new IOException("Ingestion history changed pathway");
            }
        }
    }

    public synchronized boolean consumed(String potion) {
        return potions.containsKey(potion);
    }

    public synchronized Receipt latest(UUID player) {
        return latest.get(player.toString());
    }

    public synchronized String latestCheckpoint(UUID player) {
        // A player without a checkpoint gets an empty string rather than null.
        return checkpoints.getOrDefault(player.toString(), "");
    }

    /**
     * Returns false without writing when the potion was already consumed; validation failures
     * escape as IllegalArgumentException or IOException.
     */
    public synchronized boolean commit(UUID potion, UUID player, CharacterState after) throws IOException {
        return append(new Receipt(1, potion.toString(), player.toString(), after.sequenceId(), after.epoch(),
                after.toJson()));
    }

    public synchronized UUID checkpoint(UUID player, CharacterState state) throws IOException {
        // A random id that already exists makes append return false, which is reported here as a
        // collision.
        UUID id = UUID.randomUUID();
        if (!append(new Receipt(2, id.toString(), player.toString(), state.sequenceId(), state.epoch(),
                state.toJson()))) {
            throw new IOException("Checkpoint collision");
        }
        return id;
    }

    private boolean append(Receipt r) throws IOException {
        if (failed) {
            throw new IOException("Receipt journal must be reopened after an I/O failure");
        }
        String id = r.potionId();
        // A duplicate id returns false before any validation or file access.
        if (potions.containsKey(id)) {
            return false;
        }
        validate(r);
        validateNext(latest.get(r.playerId), r);
        byte[] bytes = (JSON.toJson(r) + "\n").getBytes(StandardCharsets.UTF_8);
        if (committedLength + bytes.length > MAX_FILE_BYTES) {
            throw new IOException("Receipt journal requires compaction before use");
        }
        // Each append reopens and locks the file; a lock held elsewhere fails inside this try and
        // so also sets the failed flag.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
             FileLock ignored = lock(channel)) {
            // Detects writes made outside this instance since its last read or append.
            if (channel.size() != committedLength) {
                throw new IOException("Receipt journal changed externally; reopen before further ingestion");
            }
            channel.position(committedLength);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            // Forces data and metadata to disk before the record counts as committed.
            channel.force(true);
        } catch (IOException e) {
            failed = true;
            throw e;
        }
        // In-memory state changes only after a successful forced write, so a failed append leaves
        // the maps matching the committed file.
        committedLength += bytes.length;
        potions.put(id, r);
        latest.put(r.playerId, r);
        if (r.version == 2) {
            checkpoints.put(r.playerId, id);
        }
        return true;
    }
}
