// Stand-in for FML's FMLPaths: only what this mod calls. Every path lies under the game folder the start chooses
// (setGameDir, or the system property fml.gameDir, else the working folder).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private static Path gameDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static synchronized void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    private static synchronized Path gameDir() {
        if (gameDir == null) gameDir = Path.of(System.getProperty("fml.gameDir", ".")).toAbsolutePath().normalize();
        return gameDir;
    }

    /** The folder; created if missing. */
    public Path get() {
        Path path = relative.isEmpty() ? gameDir() : gameDir().resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + path, e);
        }
        return path;
    }
}
