package br.com.dalnoren.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** On/off switches for menu landscapes, their transitions and the menu and world music. */
final class AtmospherePreferences {
    private final Path path;
    private boolean backgrounds = true, transitions = true, menuMusic = true, worldMusic = true;
    /**
     * Result of the last write; true until a write fails.
     */
    private boolean saved = true;

    /**
     * Everything defaults to on. A missing or unreadable file, or any value other than "false",
     * counts as on.
     */
    AtmospherePreferences(Path path) {
        this.path = path;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(path)) { p.load(in); } catch (IOException missing) { return; }
        backgrounds = !p.getProperty("backgrounds", "true").equals("false");
        transitions = !p.getProperty("transitions", "true").equals("false");
        menuMusic = !p.getProperty("menu_music", "true").equals("false");
        worldMusic = !p.getProperty("world_music", "true").equals("false");
    }

    boolean backgrounds() { return backgrounds; }
    boolean transitions() { return transitions; }
    boolean menuMusic() { return menuMusic; }
    boolean worldMusic() { return worldMusic; }
    boolean saved() { return saved; }

    /**
     * Each toggle takes effect at once and is written straight away; a failed write only shows in
     * saved().
     */
    void toggleBackgrounds() { backgrounds = !backgrounds; save(); }
    void toggleTransitions() { transitions = !transitions; save(); }
    void toggleMenuMusic() { menuMusic = !menuMusic; save(); }
    void toggleWorldMusic() { worldMusic = !worldMusic; save(); }

    private void save() {
        try {
            Files.createDirectories(path.getParent());
            Properties p = new Properties();
            p.setProperty("backgrounds", Boolean.toString(backgrounds));
            p.setProperty("transitions", Boolean.toString(transitions));
            p.setProperty("menu_music", Boolean.toString(menuMusic));
            p.setProperty("world_music", Boolean.toString(worldMusic));
            try (OutputStream out = Files.newOutputStream(path)) { p.store(out, "LotM atmosphere preferences"); }
            saved = true;
        } catch (IOException failed) { saved = false; }
    }
}
