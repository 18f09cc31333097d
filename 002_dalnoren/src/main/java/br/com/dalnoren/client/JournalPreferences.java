/*
 * Persists a single hud flag as a properties file at the given path and rereads it on every call.
 */
package br.com.dalnoren.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class JournalPreferences {
    private final Path path;
    JournalPreferences(Path path) { this.path = path; }
    boolean hud() {
        try (InputStream in = Files.newInputStream(path)) {
            // A missing or unreadable file, or any stored value other than exactly false, counts
            // as enabled.
            Properties p = new Properties(); p.load(in); return !p.getProperty("hud", "true").equals("false");
        } catch (IOException missing) { return true; }
    }
    boolean save(boolean enabled) {
        try {
            Files.createDirectories(path.getParent());
            Properties p = new Properties(); p.setProperty("hud", Boolean.toString(enabled));
            // The file is rewritten whole; save returns false rather than throwing when creating
            // directories or writing fails.
            try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "LotM journal preferences"); }
            return true;
        } catch (IOException failed) { return false; }
    }
}
