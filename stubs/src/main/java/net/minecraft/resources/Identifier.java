// Stand-in for Minecraft's Identifier: only what this mod calls.
package net.minecraft.resources;

import java.util.Objects;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // Bad characters throw IllegalArgumentException here, where Minecraft throws its own
        // exception type.
        if (!validNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of identifier: " + namespace + ":" + path);
        if (!validPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) return new Identifier(DEFAULT_NAMESPACE, text);
        String ns = colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        return new Identifier(ns, text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        try { return parse(text); } catch (IllegalArgumentException e) { return null; }
    }

    public static Identifier bySeparator(String text, char separator) {
        int at = text.indexOf(separator);
        return at < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(at == 0 ? DEFAULT_NAMESPACE : text.substring(0, at), text.substring(at + 1));
    }

    public static boolean validNamespace(String ns) {
        if (ns == null || ns.isEmpty()) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public static boolean validPath(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(String newPath) { return new Identifier(namespace, newPath); }
    public Identifier withPath(java.util.function.UnaryOperator<String> op) { return new Identifier(namespace, op.apply(path)); }
    public Identifier withPrefix(String prefix) { return new Identifier(namespace, prefix + path); }
    public Identifier withSuffix(String suffix) { return new Identifier(namespace, path + suffix); }
    public String toLanguageKey() { return namespace + "." + path; }
    public String toLanguageKey(String type) { return type + "." + toLanguageKey(); }
    public String toShortLanguageKey() { return namespace.equals(DEFAULT_NAMESPACE) ? path : toLanguageKey(); }
    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return this == o || o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path); }
    /**
     * The values differ from Minecraft's hash, which is 31 times the namespace hash plus the path
     * hash.
     */
    @Override public int hashCode() { return Objects.hash(namespace, path); }
    @Override public int compareTo(Identifier other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
