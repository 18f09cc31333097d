/*
 * Keeps one ScribeNotebook as a UTF-8 text file that is read whole and replaced whole. read
 * returns an empty notebook when the file is absent and turns oversize or unparsable content into
 * IOException. commit guards a write with a lock on a sibling ".lock" file and a comparison of the
 * stored text with the caller's expected notebook. It then stages the successor in a temporary
 * file in the same directory and moves it over the target atomically, and only after that move
 * does the caller's next notebook advance its revision.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.ScribeNotebook;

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

/** Crash-safe server-owned storage for one complete Scribe snapshot. */
public final class ScribeArchive {
    private final Path file;

    public ScribeArchive(Path file) {
        // Absolute and normalized so getParent, used for directories, the lock and staging, gives
        // the file's directory.
        this.file = file.toAbsolutePath().normalize();
    }

    public ScribeNotebook read() throws IOException {
        if (!Files.exists(file)) return new ScribeNotebook();
        // Files over 16384 bytes are refused before any reading.
        if (Files.size(file) > 16384L) {
            throw new IOException("scribe_archive_bound");
        }
        try {
            return ScribeNotebook.read(Files.readString(file, StandardCharsets.UTF_8));
        } catch (RuntimeException invalid) {
            throw new IOException("scribe_archive_invalid", invalid);
        }
    }

    /** Verifies the exact revision already in RAM before swapping in a complete successor. */
    public void commit(ScribeNotebook expected, ScribeNotebook next) throws IOException {
        Files.createDirectories(file.getParent());
        // tryLock does not wait: it returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already does, and both become
        // scribe_archive_locked.
        try (FileChannel channel = FileChannel.open(
                file.resolveSibling(file.getFileName() + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("scribe_archive_locked");
            // Stale unless the stored file serializes identically to expected and next still
            // carries expected's revision; a missing file reads as an empty notebook.
            if (!read().write().equals(expected.write())
                    || next.revision() != expected.revision()) {
                throw new IOException("scribe_archive_stale");
            }
            // A copy is advanced and written, so next keeps its revision if the write fails.
            ScribeNotebook successor = next.copy();
            successor.advanceRevision();
            // Staged beside the target because ATOMIC_MOVE cannot cross file systems.
            Path staged = Files.createTempFile(file.getParent(), "scribe-", ".pending");
            try {
                try (FileChannel out = FileChannel.open(staged, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {
                    ByteBuffer bytes = ByteBuffer.wrap(successor.write().getBytes(StandardCharsets.UTF_8));
                    while (bytes.hasRemaining()) out.write(bytes);
                    // Flushes data and metadata before the rename, so a crash leaves either the
                    // old file or the complete new one.
                    out.force(true);
                }
                Files.move(staged, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                next.advanceRevision();
            } finally {
                // After a successful move the staged path is gone, so this only removes leftovers
                // from a failed write or move.
                Files.deleteIfExists(staged);
            }
        } catch (OverlappingFileLockException overlap) {
            throw new IOException("scribe_archive_locked", overlap);
        }
    }
}
