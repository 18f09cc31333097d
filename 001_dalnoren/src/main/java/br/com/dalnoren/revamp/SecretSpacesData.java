/*
 * Keeps one world-wide record of secret rooms, return receipts and each caster's exile slot. The
 * record is stored through ChunkedJsonCodec as the JSON Gson makes from the public fields. Slots
 * are integers handed out by allocate and laid out by centerOf on a grid of 64-block cells. roomAt
 * maps a block back to a slot and finds its room through a transient index rebuilt on demand. Code
 * that changes the maps must call setDirty for the change to be saved.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Persists secret rooms, their guests, exile slots and return receipts as JSON in the overworld storage.
 */
public final class SecretSpacesData extends SavedData {
    private static final Gson JSON = new Gson();
    public static final SavedDataType<SecretSpacesData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "secret_spaces"), SecretSpacesData::new,
            ChunkedJsonCodec.STORAGE.xmap(SecretSpacesData::read, SecretSpacesData::write));
    public int nextSlot;
    public Map<String, Room> rooms = new LinkedHashMap<>();
    public Map<String, Return> returns = new LinkedHashMap<>();
    public Map<String, Integer> exileSlots = new LinkedHashMap<>();
    /** Non-persistent reverse lookup from slot to room. */
    private transient Map<Integer, Room> roomIndex = new HashMap<>();
    /**
     * Room count at the last rebuild; it starts at -1 so the first lookup always rebuilds.
     */
    private transient int indexedRooms = -1;


    /** Finds the room whose slot cell contains the position; the index is rebuilt when it no longer matches the rooms. */
    Room roomAt(BlockPos pos) {
        // Inverts centerOf. Adding 32 before dividing by 64 assigns each block to the cell whose
        // center lies within 32 blocks, so x 95 gives cell 1 and x 96 gives cell 2. Columns beyond
        // 4095 and negative z have no slot.
        int x = Math.floorDiv(pos.getX() + 32, 64), z = Math.floorDiv(pos.getZ() + 32, 64);
        if (x < 0 || x >= 4096 || z < 0) return null;
        if (!indexCurrent()) {
            roomIndex.clear();
            for (Room r : rooms.values()) roomIndex.put(r.slot, r);
            indexedRooms = rooms.size();
        }
        return roomIndex.get(z * 4096 + x);
    }

    private boolean indexCurrent() {
        if (indexedRooms != rooms.size() || roomIndex.size() != rooms.size()) return false;
        // The identity check catches a room replaced under the same slot. Rooms sharing a slot
        // keep the sizes unequal, so the index is rebuilt on every lookup and the later room in
        // iteration order wins.
        for (Room r : rooms.values()) if (roomIndex.get(r.slot) != r) return false;
        return true;
    }

    public static final class Room {
        public String owner, name = "", dimension = "minecraft:overworld";
        public int slot; public double x, y, z; public float yaw; public boolean built, open;
        public Set<String> guests = new LinkedHashSet<>();
        public Vec3 origin() { return new Vec3(x, y, z); }
        public Vec3 center() { return SecretSpacesData.centerOf(slot); }
    }

    public static final class Return {
        public String actor, owner, dimension, kind;
        public int slot; public double x, y, z; public float yaw, pitch; public long until;
        public Vec3 origin() { return new Vec3(x, y, z); }
    }

    public static Vec3 centerOf(int slot) {
        // The column is slot % 4096 and the row is slot / 4096, spaced 64 blocks apart at y 97 and
        // centered on the block. Slot 4097 gives (64.5, 97, 64.5).
        return new Vec3((slot % 4096) * 64 + 0.5, 97.0, (slot / 4096) * 64 + 0.5);
    }

    public int allocate() {
        // Caps slots at 1,000,000, the same bound read accepts for nextSlot. Each allocation marks
        // the data dirty.
        if (nextSlot >= 1_000_000) throw new IllegalStateException("secret_space_capacity");
        int result = nextSlot++; setDirty(); return result;
    }

    public static SecretSpacesData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    static SecretSpacesData read(String raw) {
        SecretSpacesData d = JSON.fromJson(raw, SecretSpacesData.class);
        // Null maps or an out-of-range counter reject the whole stored value with an exception
        // instead of loading part of it.
        if (d == null || d.rooms == null || d.returns == null
                || d.nextSlot < 0 || d.nextSlot > 1_000_000) throw new IllegalArgumentException("secret_spaces_corrupt");
        return d;
    }

    static String write(SecretSpacesData data) { return JSON.toJson(data); }
}
