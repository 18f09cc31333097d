// Stand-in for Minecraft's CustomData: only what this mod calls.
package net.minecraft.world.item.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** A compound tag carried by a stack; always copied in and out, so the stored tag never changes. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /** Stored as the tag itself, converted through NBT to and from any format. */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(CustomData data, DynamicOps<T> ops, T prefix) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, data.tag));
        }
        @Override public <T> DataResult<Pair<CustomData, T>> decode(DynamicOps<T> ops, T input) {
            // Only input that converts to a compound tag decodes in this stub, while Minecraft's
            // codec also accepts the tag written as an SNBT string.
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? DataResult.success(Pair.of(new CustomData(compound.copy()), input))
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(tag);
        if (tag.isEmpty()) stack.remove(type); else stack.set(type, new CustomData(tag));
    }

    public CompoundTag copyTag() { return tag.copy(); }
    public boolean contains(String key) { return tag.contains(key); }
    public boolean isEmpty() { return tag.isEmpty(); }
    public int size() { return tag.size(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof CustomData other && tag.equals(other.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
