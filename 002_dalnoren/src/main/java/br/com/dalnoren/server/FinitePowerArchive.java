/*
 * Stores one JSON document in a size-bounded file and replaces it only by compare-and-swap. commit
 * needs the caller's copy of the current content and a next document whose revision is exactly one
 * higher. Writers coordinate through a sibling lock file, stage the new bytes in a temporary file,
 * flush them to disk and atomically move them over the archive.
 */
package br.com.dalnoren.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class FinitePowerArchive {
   private final int capacity;
   private final Path file;

   public FinitePowerArchive(Path file) {
      this(file, 16384);
   }

   public FinitePowerArchive(Path file, int capacity) {
      // Capacity is a byte limit from 16 KiB to 1 MiB inclusive, and any other value is rejected
      // before any field is set.
      if (capacity >= 16384 && capacity <= 1048576) {
         this.file = file.toAbsolutePath().normalize();
         this.capacity = capacity;
      } else {
         throw new IllegalArgumentException("archive_capacity");
      }
   }

   private static long revision(String value) throws IOException {
      // An empty string stands for an absent archive at revision 0. Any other value must be a JSON
      // object with a non-negative revision, and every parse failure becomes an IOException.
      if (value.isEmpty()) {
         return 0L;
      } else {
         try {
            JsonObject j = JsonParser.parseString(value).getAsJsonObject();
            long n = j.get("revision").getAsLong();
            if (n < 0L) {
               throw new IllegalArgumentException();
            } else {
               return n;
            }
         } catch (RuntimeException invalid) {
            throw new IOException("power_archive_invalid", invalid);
         }
      }
   }

   public String read() throws IOException {
      if (!Files.exists(this.file)) {
         return "";
      } else if (Files.size(this.file) > this.capacity) {
         throw new IOException("power_archive_bound");
      } else {
         String raw = Files.readString(this.file, StandardCharsets.UTF_8);
         revision(raw);
         return raw;
      }
   }

   public void commit(String expected, String next) throws IOException {
      byte[] bytes = next.getBytes(StandardCharsets.UTF_8);
      long prior = revision(expected);
      // Starting from an empty archive, the first commit must carry revision 1. Refusing
      // Long.MAX_VALUE keeps prior + 1 from overflowing.
      if (bytes.length > this.capacity || prior == Long.MAX_VALUE || revision(next) != prior + 1L) {
         throw new IOException("power_archive_revision");
      } else {
         Files.createDirectories(this.file.getParent());

         // tryLock returns null at once when another process holds the lock. If this JVM already
         // holds it, tryLock throws, and that is reported as power_archive_locked.
         try (
            FileChannel channel = FileChannel.open(this.file.resolveSibling(this.file.getFileName() + ".lock"),
               StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
         ) {
            // Re-reading under the lock catches any write made after the caller read expected.
            if (lock == null || !this.read().equals(expected)) {
               throw new IOException("power_archive_stale");
            }

            // Staging in the archive's own directory keeps the atomic move on one file system.
            Path staged = Files.createTempFile(this.file.getParent(), "power-", ".pending");

            try {
               try (FileChannel out = FileChannel.open(staged, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                  ByteBuffer buffer = ByteBuffer.wrap(bytes);

                  while (buffer.hasRemaining()) {
                     out.write(buffer);
                  }

                  out.force(true);
               }

               Files.move(staged, this.file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
               // After a successful move the staged path is gone; after a failure this removes the
               // leftover file.
               Files.deleteIfExists(staged);
            }
         } catch (OverlappingFileLockException locked) {
            throw new IOException("power_archive_locked", locked);
         }
      }
   }
}
