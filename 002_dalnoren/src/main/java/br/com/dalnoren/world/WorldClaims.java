/*
 * Keeps a newline-delimited JSON ledger of item and experience receipts in a single file, plus the
 * highest placement generation recorded per UUID. The constructor reads the whole file under an
 * exclusive lock and replays it, rejecting malformed lines, a torn tail and illegal state changes.
 * Every later write goes through `append`, which reopens and relocks the file, checks that its
 * length still matches what this instance last committed, writes one line, forces it to disk and
 * only then updates memory. A failed write poisons the instance, after which the `healthy`-guarded
 * methods throw until the file is reopened.
 */
package br.com.dalnoren.world;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Append-only, file-locked ledger of world-outcome receipts and placement
 * generation markers.
 */
public final class WorldClaims {
  /**
   * A key appears at most twice in the ledger. First comes an undelivered receipt, then a
   * delivered copy with identical owner, item, count and experience.
   */
  public record Receipt(
      String key,
      String owner,
      String item,
      int count,
      int experience,
      boolean delivered) {}

  private static final Gson JSON = new Gson();
  /**
   * Caps the file at 128 MiB. This keeps the `(int)` cast of the file size safe, and both opening
   * and appending refuse to grow past the limit.
   */
  private static final long MAX_BYTES = 128L * 1024 * 1024;

  private final Path file;
  private final Map<String, Receipt> claims = new LinkedHashMap<>();
  private final Map<String, Integer> placementGenerations = new HashMap<>();
  /**
   * Byte length of the file as known to be fully written and replayed. `append` refuses to write
   * when the file on disk has a different length.
   */
  private long committedLength;
  /**
   * Set when an I/O step in `append` fails. The file may then hold bytes that memory does not
   * reflect.
   */
  private boolean poisoned;

  public WorldClaims(Path file) throws IOException {
    this.file = file.toAbsolutePath().normalize();
    Files.createDirectories(this.file.getParent());
    try (FileChannel channel =
            FileChannel.open(
                this.file,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE);
         FileLock ignored = lock(channel)) {
      long size = channel.size();
      if (size > MAX_BYTES) {
        throw new IOException("World claims need compaction");
      }
      byte[] bytes = new byte[(int) size];
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      // A read of -1 before the buffer fills means the file shrank after its size was taken.
      while (buffer.hasRemaining()) {
        if (channel.read(buffer) < 0) {
          throw new IOException("World claims changed while reading");
        }
      }
      // A last line without its newline is treated as a torn write. Opening fails rather than
      // silently dropping that line.
      if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') {
        throw new IOException("Partial world-claim tail; preserve evidence and repair before reopening");
      }
      for (String line :
          new String(bytes, StandardCharsets.UTF_8).split("\n")) {
        if (line.isBlank()) {
          continue;
        }
        Receipt receipt;
        try {
          receipt = JSON.fromJson(line, Receipt.class);
          validate(receipt);
        } catch (RuntimeException bad) {
          throw new IOException(
              "Malformed committed world claim; refusing reset", bad);
        }
        // Replay applies the same transition rule as live writes. A line that delivers twice, or
        // changes a field, aborts the load.
        transition(claims.get(receipt.key()), receipt);
        claims.put(receipt.key(), receipt);
        trackPlacement(receipt);
      }
      committedLength = size;
    }
  }

  /**
   * Takes an exclusive, non-blocking lock. The result is null when another process holds it, and
   * an `OverlappingFileLockException` is thrown when this JVM already holds a lock on the file.
   */
  private static FileLock lock(FileChannel channel) throws IOException {
    try {
      FileLock lock = channel.tryLock();
      if (lock == null) {
        throw new IOException("World claims already locked");
      }
      return lock;
    } catch (OverlappingFileLockException busy) {
      throw new IOException("World claims already locked", busy);
    }
  }

  /**
   * The owner must be in canonical lowercase UUID form, since the round trip through
   * `UUID.fromString` must reproduce it. Placement keys take the form `placement:<uuid>:<n>` with
   * count and experience 0. For example, `placement:<uuid>:3` passes, while `:0`, `:-1` and
   * anything above 1,000,000 throw.
   */
  private static void validate(Receipt r) {
    if (r == null
        || r.key() == null
        || !r.key().matches("[a-z0-9:_-]{1,200}")
        || r.owner() == null
        || !UUID.fromString(r.owner()).toString().equals(r.owner())
        || r.item() == null
        || !r.item().matches("[a-z0-9:_-]{1,160}")
        || r.count() < 0
        || r.count() > 64
        || r.experience() < 0
        || r.experience() > 1000) {
      throw new IllegalArgumentException("Invalid world receipt");
    }
    if (r.key().startsWith("placement:")) {
      String[] parts = r.key().split(":");
      if (parts.length != 3
          || !UUID.fromString(parts[1]).toString().equals(parts[1])
          || r.count() != 0
          || r.experience() != 0) {
        throw new IllegalArgumentException("Invalid placement marker");
      }
      int generation = Integer.parseInt(parts[2]);
      if (generation < 1 || generation > 1_000_000) {
        throw new IllegalArgumentException("Placement limit");
      }
    }
  }

  /**
   * With no prior receipt, the line must be undelivered. Otherwise the prior one must be
   * undelivered and the new one a delivered copy with equal fields, so any third line for a key
   * fails.
   */
  private static void transition(Receipt old, Receipt next) throws IOException {
    if (old == null) {
      if (next.delivered()) {
        throw new IOException("Delivery without committed claim");
      }
      return;
    }
    if (old.delivered()
        || !next.delivered()
        || !old.owner().equals(next.owner())
        || !old.item().equals(next.item())
        || old.count() != next.count()
        || old.experience() != next.experience()) {
      throw new IOException("Invalid or repeated world-claim transition");
    }
  }

  private void healthy() throws IOException {
    if (poisoned) {
      throw new IOException("World claims poisoned after I/O failure; reopen after inspection");
    }
  }

  public synchronized boolean contains(String key) {
    return claims.containsKey(key);
  }

  public synchronized UUID ownerOf(String key) {
    Receipt receipt = claims.get(key);
    return receipt == null ? null : UUID.fromString(receipt.owner());
  }

  public synchronized Receipt receipt(String key) throws IOException {
    healthy();
    return claims.get(key);
  }

  /**
   * Keeps the maximum generation per UUID string, so lines read out of order cannot lower it.
   */
  private void trackPlacement(Receipt r) {
    if (!r.key().startsWith("placement:")) {
      return;
    }
    String[] parts = r.key().split(":");
    placementGenerations.merge(parts[1], Integer.parseInt(parts[2]), Math::max);
  }

  /** Current placement generation; 0 means no placement receipt has been committed. */
  public synchronized int placementGeneration(UUID id) throws IOException {
    healthy();
    return placementGenerations.getOrDefault(id.toString(), 0);
  }
  /**
   * Not guarded by `healthy`. It returns this owner's undelivered receipts in ledger order, and
   * placement markers with a matching owner are included.
   */
  public synchronized List<Receipt> pending(UUID owner) {
    return claims.values().stream()
        .filter(r -> r.owner().equals(owner.toString()) && !r.delivered())
        .toList();
  }

  /**
   * An existing key returns false before any validation. A new placement key must exceed the
   * recorded generation: after 3 is committed, `:3` or `:2` throws and `:4` is appended.
   */
  public synchronized boolean commit(
      String key, UUID owner, String item, int count, int xp) throws IOException {
    healthy();
    if (claims.containsKey(key)) {
      return false;
    }
    Receipt r = new Receipt(key, owner.toString(), item, count, xp, false);
    validate(r);
    if (key.startsWith("placement:")) {
      String[] parts = key.split(":");
      if (Integer.parseInt(parts[2])
          <= placementGenerations.getOrDefault(parts[1], 0)) {
        throw new IllegalArgumentException("Stale placement generation");
      }
    }
    append(r);
    return true;
  }

  /**
   * Returns null for an unknown key, a receipt already delivered or a different owner. Otherwise
   * it durably appends the delivered copy and returns it.
   */
  public synchronized Receipt beginDelivery(String key, UUID owner) throws IOException {
    healthy();
    Receipt r = claims.get(key);
    if (r == null || r.delivered() || !r.owner().equals(owner.toString())) {
      return null;
    }
    Receipt done =
        new Receipt(r.key(), r.owner(), r.item(), r.count(), r.experience(), true);
    append(done);
    return done;
  }

  private void append(Receipt r) throws IOException {
    // Transition and size errors are thrown before the file is opened, so they do not poison the
    // instance.
    transition(claims.get(r.key()), r);
    byte[] bytes = (JSON.toJson(r) + "\n").getBytes(StandardCharsets.UTF_8);
    if (committedLength + bytes.length > MAX_BYTES) {
      throw new IOException("World claims need compaction");
    }
    // The catch also covers opening and locking, so a lock conflict or an externally changed
    // length poisons the instance too.
    try (FileChannel channel =
            FileChannel.open(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE);
         FileLock ignored = lock(channel)) {
      if (channel.size() != committedLength) {
        throw new IOException("World claims changed externally");
      }
      channel.position(committedLength);
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      while (buffer.hasRemaining()) {
        channel.write(buffer);
      }
      // Forces content and metadata to storage before memory is updated, so a later reader never
      // sees a receipt that the file lacks.
      channel.force(true);
    } catch (IOException failure) {
      poisoned = true;
      throw failure;
    }
    // Runs only after a successful write. On failure, memory and `committedLength` keep their
    // earlier state.
    committedLength += bytes.length;
    claims.put(r.key(), r);
    trackPlacement(r);
  }
}
