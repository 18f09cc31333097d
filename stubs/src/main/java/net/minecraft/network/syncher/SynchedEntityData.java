// Stand-in for Minecraft's SynchedEntityData: only what this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An entity's synced values, by accessor id. set() marks a value dirty; packDirty() and getNonDefaultValues()
 * give what a watcher would be sent, and assignValues() applies them on another copy.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private final Object holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /** A new accessor id for the class: one past the last id of the class or its nearest superclass with ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(owner)) id = ID_REGISTRY.get(owner) + 1;
        else {
            int last = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) { last = ID_REGISTRY.get(c); break; }
            }
            id = last + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_REGISTRY.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " in " + holder.getClass().getName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return item(accessor).value; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null && item.dirty) { item.dirty = false; out.add(item.value()); }
        dirty = false;
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items) {
            if (item != null && !item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) assign(v);
        if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> v) {
        DataItem<?> raw = v.id() < items.length ? items[v.id()] : null;
        if (raw == null) throw new IllegalStateException("Unknown data value id " + v.id());
        if (raw.accessor.serializer() != v.serializer()) throw new IllegalStateException("Invalid entity data item type for field " + v.id());
        DataItem<T> item = (DataItem<T>) raw;
        item.value = v.value();
        if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(item.accessor);
    }

    public static final class Builder {
        private final Object holder;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(Object holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            // Minecraft's define also rejects a serializer that has no registered network id; this
            // stub checks only for a duplicate id.
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            // The array is sized from the highest defined id and any gap stays null, where
            // Minecraft's build throws for an id of the class that was never defined.
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(holder, array);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        boolean isSetToDefault() { return Objects.equals(initialValue, value); }
        DataValue<T> value() { return DataValue.create(accessor, value); }
    }
}
