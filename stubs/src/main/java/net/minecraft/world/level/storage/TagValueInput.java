// Stand-in for Minecraft's TagValueInput: only what this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput that reads from a CompoundTag. */
public class TagValueInput implements ValueInput {
    private final CompoundTag input;

    private TagValueInput(CompoundTag input) { this.input = input; }

    /**
     * The reporter and registries are ignored, so read parses with plain NbtOps and a failed parse
     * just becomes an empty Optional. Minecraft's TagValueInput parses through registry-aware ops
     * and reports failures to the reporter.
     */
    public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) { return new TagValueInput(tag); }

    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }
    @Override public Optional<ValueInput> child(String key) { return input.getCompound(key).map(TagValueInput::new); }
    @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(input.getCompoundOrEmpty(key)); }
    @Override public Optional<ValueInputList> childrenList(String key) { return input.getList(key).map(TagValueInput::list); }
    @Override public ValueInputList childrenListOrEmpty(String key) { return list(input.getListOrEmpty(key)); }
    @Override public Collection<String> keySet() { return input.keySet(); }

    private static ValueInputList list(ListTag tags) {
        List<ValueInput> children = new ArrayList<>();
        for (Tag tag : tags) tag.asCompound().ifPresent(c -> children.add(new TagValueInput(c)));
        return new ValueInputList() {
            @Override public Iterator<ValueInput> iterator() { return children.iterator(); }
            @Override public boolean isEmpty() { return children.isEmpty(); }
            @Override public Stream<ValueInput> stream() { return children.stream(); }
        };
    }
}
