// Stand-in for Minecraft's DimensionDataStorage: only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data, one object per id. With a folder, data is read from
 * {@code <folder>/<namespace>/<path>.dat} the first time it is asked for, and written there by {@link #saveAndJoin()}.
 */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T value) {}

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            set(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        Entry<?> entry = cache.get(type.id());
        if (entry != null) return (T) entry.value();
        T loaded = read(type);
        if (loaded != null) cache.put(type.id(), new Entry<>(type, loaded));
        return loaded;
    }

    /**
     * This stub only stores the value, while Minecraft's set also marks it dirty, so a fresh value
     * from computeIfAbsent is not written here until setDirty is called.
     */
    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T value) { cache.put(type.id(), new Entry<>(type, value)); }

    private Path file(Identifier id) { return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat"); }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        if (dataFolder == null) return null;
        Path file = file(type.id());
        if (!Files.isRegularFile(file)) return null;
        try {
            Tag data = NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).get("data");
            return data == null ? null : type.codec().parse(NbtOps.INSTANCE, data).getOrThrow();
        } catch (IOException e) {
            // A file that cannot be read throws in this stub; Minecraft logs the error and goes on
            // without the data.
            throw new UncheckedIOException("Cannot read saved data " + file, e);
        }
    }

    /** Writes every dirty entry to the folder (if there is one) and marks it clean. */
    public synchronized void saveAndJoin() {
        for (Entry<?> entry : cache.values()) write(entry);
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        if (!entry.value().isDirty() || dataFolder == null) return;
        Path file = file(entry.type().id());
        try {
            CompoundTag root = new CompoundTag();
            root.put("data", entry.type().codec().encodeStart(NbtOps.INSTANCE, entry.value()).getOrThrow());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            entry.value().setDirty(false);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write saved data " + file, e);
        }
    }
}
