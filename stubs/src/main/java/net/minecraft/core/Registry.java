// Stand-in for Minecraft's Registry: only what this mod calls.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * A registry: values stored by identifier, key and value (both ways) with a numeric id each.
 * A registry made with a default identifier answers that entry's value for unknown identifiers.
 * Tags are loaded on first use from {@code data/<ns>/tags/<registry path>/<path>.json} on the class path
 * (vanilla tag file format), plus whatever is bound with {@link #bindTag}.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, Set<Identifier>> tags = new HashMap<>();
    private boolean frozen;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    // ---- registration ----
    public static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    @SuppressWarnings("unchecked")
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.registerHolder(ResourceKey.create(registry.key, id), value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerHolder(key, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.registerHolder(ResourceKey.create(registry.key, id), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerHolder(key, value);
    }

    public synchronized Holder.Reference<T> registerHolder(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new NullPointerException("null value for " + entryKey);
        if (frozen) throw new IllegalStateException("Registry " + key.identifier() + " is frozen (adding " + entryKey.identifier() + ")");
        if (byId.containsKey(entryKey.identifier())) throw new IllegalStateException("Duplicate registration " + entryKey.identifier() + " in " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + entryKey.identifier() + " and " + byValue.get(value).key().identifier());
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        byIndex.add(ref);
        return ref;
    }

    /**
     * Only sets the flag. Minecraft's freeze also checks the entries and fails if any value is
     * still unbound.
     */
    public void freeze() { frozen = true; }
    public boolean isFrozen() { return frozen; }

    // ---- lookups ----
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultKey;
    }

    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    public synchronized int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byIndex.indexOf(ref);
    }

    public synchronized T byId(int id) {
        if (id >= 0 && id < byIndex.size()) return byIndex.get(id).value();
        return defaultValue();
    }

    public synchronized Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byIndex.size() ? Optional.of(byIndex.get(id)) : Optional.empty();
    }

    private T defaultValue() {
        Holder.Reference<T> ref = defaultKey == null ? null : byId.get(defaultKey);
        return ref == null ? null : ref.value();
    }

    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null ? ref.value() : defaultValue();
    }

    public T getValue(ResourceKey<T> entryKey) { return entryKey == null ? defaultValue() : getValue(entryKey.identifier()); }

    public synchronized Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }

    public Optional<T> getOptional(ResourceKey<T> entryKey) { return getOptional(entryKey.identifier()); }

    public synchronized Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return get(entryKey.identifier()); }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        return get(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    public T getValueOrThrow(ResourceKey<T> entryKey) { return getOrThrow(entryKey).value(); }

    public synchronized Optional<Holder.Reference<T>> getAny() { return byIndex.stream().findFirst(); }

    public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> entryKey) { return containsKey(entryKey.identifier()); }
    public synchronized boolean containsValue(T value) { return byValue.containsKey(value); }

    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public synchronized Set<Identifier> keySet() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }

    public synchronized Set<ResourceKey<T>> registryKeySet() {
        return byIndex.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byIndex) out.add(Map.entry(ref.key(), ref.value()));
        return out;
    }

    public synchronized Stream<Holder.Reference<T>> listElements() { return new ArrayList<>(byIndex).stream(); }
    public synchronized Stream<ResourceKey<T>> listElementIds() { return new ArrayList<>(registryKeySet()).stream(); }
    public synchronized Stream<T> stream() { return byIndex.stream().map(Holder.Reference::value).toList().stream(); }
    public synchronized int size() { return byIndex.size(); }
    @Override public synchronized Iterator<T> iterator() { return stream().iterator(); }

    // ---- tags ----
    public synchronized void bindTag(TagKey<T> tag, Collection<Identifier> members) { tagIds(tag).addAll(members); }

    public synchronized boolean isInTag(TagKey<T> tag, Identifier id) { return tagIds(tag).contains(id); }

    /**
     * Lists only tags that an earlier query or bindTag has already loaded, so a tag never asked
     * about is absent. Minecraft lists every bound tag.
     */
    public synchronized Stream<TagKey<T>> tagsOf(Identifier id) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(id)).map(Map.Entry::getKey).toList().stream();
    }

    /** Members of a tag that are registered, as holders. */
    public synchronized List<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (Identifier id : tagIds(tag)) { Holder.Reference<T> ref = byId.get(id); if (ref != null) out.add(ref); }
        return out;
    }

    public synchronized Stream<TagKey<T>> listTagIds() { return new ArrayList<>(tags.keySet()).stream(); }

    /**
     * The first use of a tag fills its set from the class-path JSON files. bindTag then adds to
     * that set rather than replacing the registry's tags as Minecraft's tag binding does.
     */
    private Set<Identifier> tagIds(TagKey<T> tag) {
        Set<Identifier> ids = tags.get(tag);
        if (ids == null) {
            ids = new LinkedHashSet<>();
            tags.put(tag, ids);
            loadTag(tag.location(), ids, new HashSet<>());
        }
        return ids;
    }

    /**
     * Ids are added whether or not they are registered or marked required. Minecraft drops missing
     * optional entries and fails the whole tag when a required one is missing.
     */
    private void loadTag(Identifier location, Set<Identifier> into, Set<Identifier> seen) {
        if (!seen.add(location)) return;
        String dir = key.identifier().getNamespace().equals(Identifier.DEFAULT_NAMESPACE)
                ? key.identifier().getPath() : key.identifier().getNamespace() + "/" + key.identifier().getPath();
        String path = "data/" + location.getNamespace() + "/tags/" + dir + "/" + location.getPath() + ".json";
        try {
            ClassLoader loader = Registry.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) into.clear();
                    for (JsonElement entry : json.getAsJsonArray("values")) {
                        String ref = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                        if (ref.startsWith("#")) loadTag(Identifier.parse(ref.substring(1)), into, seen);
                        else into.add(Identifier.parse(ref));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read tag " + path, e);
        }
    }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
