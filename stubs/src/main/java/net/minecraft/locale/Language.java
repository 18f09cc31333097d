// Stand-in for Minecraft's Language: only what this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The active language: a key to text map. The default instance holds every
 * {@code assets/<namespace>/lang/en_us.json} found on the class path (as a client with its resource packs would).
 */
public class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = new HashMap<>(entries); }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadDefault(DEFAULT));
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) { instance = language; }

    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    public Map<String, String> entries() { return Map.copyOf(entries); }

    /**
     * Unlike the game's loadDefault, which takes no code and reads only the vanilla en_us file of
     * the game itself, this reads the file of that code in every namespace under assets on the
     * class path, and a key found in a later file overwrites the earlier text.
     */
    public static Map<String, String> loadDefault(String code) {
        Map<String, String> out = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path dir = Path.of(root.toURI());
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(dir)) {
                        for (Path ns : namespaces) {
                            Path file = ns.resolve("lang").resolve(code + ".json");
                            if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { read(in, out); }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> all = jar.entries();
                        while (all.hasMoreElements()) {
                            JarEntry e = all.nextElement();
                            String name = e.getName();
                            if (name.startsWith("assets/") && name.endsWith("/lang/" + code + ".json") && name.split("/").length == 4)
                                try (InputStream in = jar.getInputStream(e)) { read(in, out); }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        return out;
    }

    private static void read(InputStream in, Map<String, String> into) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Each value is stored as written, whereas the game's Language rewrites %d and %f
            // style format specifiers to %s while loading.
            for (Map.Entry<String, JsonElement> e : json.entrySet()) into.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
