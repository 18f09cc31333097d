/*
 * Turns raw display text into chat components by swapping known phrases for translation keys. At
 * class load, bundled JSON gives a map from source text to key, which is extended so each key also
 * maps to itself and then compiled into a compressed prefix trie. component() tries, in order, a
 * ritual-choice lookup, an exact map hit, and a left-to-right scan that replaces whole-word
 * matches and keeps the text between them literal. KEYS must be built before ROOT, because trie()
 * reads it.
 */
package br.com.dalnoren;

import br.com.dalnoren.presentation.RitualText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class L10n {
    /**
     * Immutable. It is empty when any resource or parse step throws, and then all input comes back
     * as plain literal text.
     */
    private static final Map<String, String> KEYS = load();
    private static final Node ROOT = trie();

    /**
     * Radix-trie node: label is the text on the edge into it, next is keyed by each child label's
     * first character, and key is set only where a whole source string ends.
     */
    private static final class Node {
        String label;
        Map<Character, Node> next;
        String key;
        Node(String label) { this.label = label; }
        Map<Character, Node> children() { if (next == null) next = new HashMap<>(); return next; }
    }

    private L10n() {}

    private static Map<String, String> load() {
        try (InputStream in = L10n.class.getResourceAsStream("/assets/lotm/l10n-map.json")) {
            if (in == null) return Map.of();
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> l10n = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
            if (l10n == null) return Map.of();
            l10n.entrySet().removeIf(entry -> entry.getKey().isEmpty() || entry.getValue() == null);
            // Each key also maps to itself, so text that is already a key resolves exactly;
            // putIfAbsent keeps a real source entry equal to a key. The values are copied because
            // the map changes inside the loop.
            for (String key : List.copyOf(l10n.values())) l10n.putIfAbsent(key, key);
            try (InputStream en = L10n.class.getResourceAsStream("/assets/lotm/lang/en_us.json")) {
                // This is caught below, so a missing English file discards the whole map, not only
                // these fallback keys.
                if (en == null) throw new IllegalStateException("Missing LotM English fallback");
                Map<String, String> english = new Gson().fromJson(new InputStreamReader(en, StandardCharsets.UTF_8), type);
                for (String key : english.keySet()) l10n.putIfAbsent(key, key);
            }
            for (String key : RitualText.keys()) l10n.put(key, key);
            return Map.copyOf(l10n);
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * A missing child becomes a leaf with the rest of the string, and the lambda returns to the
     * next entry. Otherwise the prefix shared with the child label is measured. Example: with "ab"
     * stored, inserting "a" gives shared 1, so the node splits into "a" with tail "b", and "a"
     * takes the new key.
     */
    private static Node trie() {
        Node root = new Node("");
        KEYS.forEach((source, key) -> {
            Node node = root;
            for (int offset = 0; offset < source.length();) {
                Node child = node.children().get(source.charAt(offset));
                if (child == null) {
                    child = new Node(source.substring(offset));
                    child.key = key;
                    node.children().put(source.charAt(offset), child);
                    return;
                }
                int shared = 0;
                while (shared < child.label.length() && offset + shared < source.length()
                        && child.label.charAt(shared) == source.charAt(offset + shared)) shared++;
                if (shared < child.label.length()) {
                    // The tail inherits the old children and key; the shortened node keeps only
                    // the tail, and its key is cleared until the insert sets it again.
                    Node tail = new Node(child.label.substring(shared));
                    tail.next = child.next;
                    tail.key = child.key;
                    child.label = child.label.substring(0, shared);
                    child.next = null;
                    child.children().put(tail.label.charAt(0), tail);
                    child.key = null;
                }
                offset += shared;
                node = child;
                if (offset == source.length()) node.key = key;
            }
        });
        return root;
    }

    private static boolean word(char value) { return Character.isLetterOrDigit(value) || value == '_'; }

    /**
     * A match may not cut through a word. At each end, either the string edge is reached or one of
     * the two characters across it is a non-word character.
     */
    private static boolean boundaries(String source, int start, int end) {
        return (start == 0 || !word(source.charAt(start)) || !word(source.charAt(start - 1)))
                && (end == source.length() || !word(source.charAt(end - 1)) || !word(source.charAt(end)));
    }

    public static MutableComponent component(String source) {
        if (source == null || source.isEmpty()) return Component.empty();
        if (source.startsWith("lotm.ritual.choice.")) {
            var choice = RitualText.get(source);
            if (choice != null) return choice.copy();
        }
        String exact = KEYS.get(source);
        if (exact != null) return Component.translatable(exact);
        MutableComponent result = Component.empty();
        int literalStart = 0;
        int cursor = 0;
        // From each cursor the trie is walked while whole labels agree, keeping the last, and so
        // longest, key that passes boundaries. Example with "ca" and "cat" in "a cat": at cursor
        // 2, "ca" ends between 'a' and 't' and is refused, and "cat" is taken.
        while (cursor < source.length()) {
            Node node = ROOT;
            String matchedKey = null;
            int matchedEnd = -1;
            for (int end = cursor; end < source.length();) {
                node = node.next == null ? null : node.next.get(source.charAt(end));
                if (node == null || !source.startsWith(node.label, end)) break;
                end += node.label.length();
                if (node.key != null && boundaries(source, cursor, end)) {
                    matchedKey = node.key;
                    matchedEnd = end;
                }
            }
            if (matchedKey == null) {
                cursor++;
                continue;
            }
            if (literalStart < cursor) result.append(Component.literal(source.substring(literalStart, cursor)));
            Component ritualText = RitualText.get(matchedKey);
            result.append(ritualText == null ? Component.translatable(matchedKey) : ritualText);
            cursor = matchedEnd;
            literalStart = matchedEnd;
        }
        // Every label is non-empty, so any match ends past 0; literalStart is still 0 only when
        // nothing matched.
        if (literalStart == 0) return Component.literal(source);
        if (literalStart < source.length()) result.append(Component.literal(source.substring(literalStart)));
        return result;
    }

    public static String string(String source) { return component(source).getString(); }
}
