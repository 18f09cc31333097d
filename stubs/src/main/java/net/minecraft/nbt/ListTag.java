// Stand-in for Minecraft's ListTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** A list of tags (mixed kinds allowed: on disk they are wrapped in compounds under the key ""). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this.list = new ArrayList<>(); }
    public ListTag(List<Tag> list) { this.list = new ArrayList<>(list); }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }
    @Override public void clear() { list.clear(); }

    /**
     * This adds the tag unchanged, whereas the game's addAndUnwrap first unwraps a compound whose
     * only key is "", the on-disk wrapper of a mixed list; here NbtIo.readPayload does that
     * unwrapping itself.
     */
    public boolean addAndUnwrap(Tag tag) { return add(tag); }

    public Optional<CompoundTag> getCompound(int i) { return at(i).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return at(i).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return at(i).flatMap(Tag::asString); }
    public String getStringOr(int i, String def) { return getString(i).orElse(def); }
    public Optional<Integer> getInt(int i) { return at(i).flatMap(Tag::asInt); }
    public int getIntOr(int i, int def) { return getInt(i).orElse(def); }
    public Optional<Long> getLong(int i) { return at(i).flatMap(Tag::asLong); }
    public long getLongOr(int i, long def) { return getLong(i).orElse(def); }
    public Optional<Short> getShort(int i) { return at(i).flatMap(Tag::asShort); }
    public short getShortOr(int i, short def) { return getShort(i).orElse(def); }
    public Optional<Float> getFloat(int i) { return at(i).flatMap(Tag::asFloat); }
    public float getFloatOr(int i, float def) { return getFloat(i).orElse(def); }
    public Optional<Double> getDouble(int i) { return at(i).flatMap(Tag::asDouble); }
    public double getDoubleOr(int i, double def) { return getDouble(i).orElse(def); }
    public Optional<int[]> getIntArray(int i) { return at(i).flatMap(Tag::asIntArray); }
    public Optional<long[]> getLongArray(int i) { return at(i).flatMap(Tag::asLongArray); }
    public Stream<CompoundTag> compoundStream() { return list.stream().flatMap(t -> t.asCompound().stream()); }

    private Optional<Tag> at(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }

    /** The common element type, or TAG_END for an empty list, or -1 for mixed kinds. */
    public byte identifyRawElementType() {
        if (list.isEmpty()) return TAG_END;
        byte type = list.getFirst().getId();
        for (Tag t : list) if (t.getId() != type) return -1;
        return type;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.list.add(t.copy());
        return out;
    }

    @Override public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        if (type >= 0) {
            out.writeByte(type);
            out.writeInt(list.size());
            for (Tag t : list) t.write(out);
        } else {
            out.writeByte(TAG_COMPOUND);
            out.writeInt(list.size());
            for (Tag t : list) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", t);
                wrapper.write(out);
            }
        }
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) out.append(i == 0 ? "" : ",").append(list.get(i));
        return out.append(']').toString();
    }
}
