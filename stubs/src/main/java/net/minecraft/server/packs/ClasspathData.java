// Stand-in helper of the host (no Minecraft counterpart): finds data files on the class path, as a data pack loader would.
package net.minecraft.server.packs;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public final class ClasspathData {
    private ClasspathData() {}

    /**
     * Every class path resource under {@code root/} whose path ends with the suffix, by its path relative to
     * {@code root/} (e.g. root "data", suffix ".json" gives "lotm/advancement/x.json"). Earlier class path entries win.
     */
    public static Map<String, URL> list(String root, String suffix) {
        Map<String, URL> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = ClasspathData.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            String rel = dir.relativize(f).toString().replace('\\', '/');
                            if (Files.isRegularFile(f) && rel.endsWith(suffix)) out.putIfAbsent(rel, f.toUri().toURL());
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    String base = connection.getJarFileURL().toString();
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(root + "/") && name.endsWith(suffix) && !name.endsWith("/"))
                                out.putIfAbsent(name.substring(root.length() + 1), java.net.URI.create("jar:" + base + "!/" + name).toURL());
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list class path data under " + root, e);
        }
        return out;
    }

    /** The data packs' entries of a kind: every data/<ns>/<kind>/<path>.json on the class path, by its id <ns>:<path>. */
    public static Map<Identifier, URL> entries(String kind) {
        Map<Identifier, URL> out = new LinkedHashMap<>();
        for (Map.Entry<String, URL> e : list("data", ".json").entrySet()) {
            String[] parts = e.getKey().split("/", 3);
            if (parts.length == 3 && parts[1].equals(kind))
                out.put(Identifier.fromNamespaceAndPath(parts[0], parts[2].substring(0, parts[2].length() - ".json".length())), e.getValue());
        }
        return out;
    }
}
