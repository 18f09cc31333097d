/*
 * Keeps one clock for each region in the level's saved data, keyed by a long region key. The whole
 * state is stored as one JSON string through Gson and the chunked storage codec. `get` loads the
 * state or creates it on first use, and `read` repairs a null result or a missing map.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-region wild Beyonder clocks, saved with the level as JSON. */
public final class WildBeyonderState extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * The codec maps the stored string to the state with `read` and back with `write`.
     */
    public static final SavedDataType<WildBeyonderState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "wild_beyonders"), WildBeyonderState::new,
            ChunkedJsonCodec.STORAGE.xmap(WildBeyonderState::read, WildBeyonderState::write));

    /**
     * Gson writes the Long keys as JSON strings and parses them back to Long when it reads.
     */
    public Map<Long, Clock> regions = new HashMap<>();

    public static final class Clock { public int ticks; public int cooldown; public long cycle; }

    public static WildBeyonderState get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static WildBeyonderState read(String value) {
        WildBeyonderState result = JSON.fromJson(value, WildBeyonderState.class);
        // Gson can return null for input that holds no object; a fresh empty state is used then.
        if (result == null) return new WildBeyonderState();
        // JSON with a null "regions" field would otherwise leave callers with a null map.
        if (result.regions == null) result.regions = new HashMap<>();
        return result;
    }

    private static String write(WildBeyonderState state) { return JSON.toJson(state); }
}
