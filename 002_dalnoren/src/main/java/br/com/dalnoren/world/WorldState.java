/*
 * Keeps the persistent world-simulation state of a server level as one SavedData object, turned
 * into a single JSON string by Gson and stored through ChunkedJsonCodec.STORAGE. get() fetches or
 * creates the instance from the level's data storage. read() turns the string back into an object
 * and repairs some fields the JSON may leave null or short, and write() dumps every public field.
 * Callers read and change the public maps, lists and nested holder objects directly.
 */
package br.com.dalnoren.world;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WorldState extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * The codec maps the stored string to and from a WorldState, and WorldState::new supplies an
     * empty state when nothing is saved under this id.
     */
    public static final SavedDataType<WorldState> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "world_survival"), WorldState::new, ChunkedJsonCodec.STORAGE.xmap(WorldState::read, WorldState::write));
    public Map<Long, WorldRules.Clock> regions = new HashMap<>();
    public Map<Long, Long> nextEcologyEpoch = new HashMap<>();
    public Set<Long> generatedCells = new HashSet<>();
    public Set<Long> touchedChunks = new HashSet<>();
    public List<Site> sourceSites = new ArrayList<>();
    /**
     * Seven counters; read() pads shorter saved arrays up to this length.
     */
    public int[] tradeUses = new int[7];
    public int serviceActiveTicks;
    /**
     * Insertion order of expeditions is kept by the linked map, and read() restores one when the
     * JSON lacks it.
     */
    public Map<String, Expedition> expeditions = new LinkedHashMap<>();
    public Map<String, Hint> biomeHints = new HashMap<>();
    public long nextBiomeSearchTick;
    public Map<String, Branch> branches = new HashMap<>();
    public Map<String, Long> fallbackWait = new HashMap<>();

    /**
     * These nested holders have public fields and no-arg constructors so Gson can build them from
     * JSON.
     */
    public static final class Branch { public String id, tutor = ""; public int x, y, z; public boolean itinerant; public Branch() {} public Branch(String id, int x, int y, int z, boolean itinerant) { this.id = id; this.x = x; this.y = y; this.z = z; this.itinerant = itinerant; } }
    public static final class Site { public String ingredient; public int x, y, z; public Site() {} public Site(String ingredient, int x, int y, int z) { this.ingredient = ingredient; this.x = x; this.y = y; this.z = z; } }
    public static final class Hint { public int x, y, z; public String biome; public long expires; public boolean found; }
    public static final class Expedition {
        public String id, owner, ingredient, biome, state = "PENDING";
        public int x, y, z, placedX, placedY, placedZ;
        public String actor = "";
        public long lastNotice;
        public long missingSince;
        public int version, generation;
        public boolean confirmedMissing;
    }

    public static WorldState get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
    private static WorldState read(String data) {
        // Gson gives null for empty input, which falls back to a fresh state.
        WorldState result = JSON.fromJson(data, WorldState.class);
        if (result == null) return new WorldState();
        // Only tradeUses, expeditions and biomeHints are repaired here; the other collections stay
        // as Gson produced them.
        if (result.tradeUses == null) result.tradeUses = new int[7];
        // Arrays.copyOf pads the missing slots with zeros; longer arrays are kept as they are.
        if (result.tradeUses.length < 7) result.tradeUses = Arrays.copyOf(result.tradeUses, 7);
        if (result.expeditions == null) result.expeditions = new LinkedHashMap<>();
        if (result.biomeHints == null) result.biomeHints = new HashMap<>();
        return result;
    }
    private static String write(WorldState state) { return JSON.toJson(state); }
}
