/*
 * Stores broker contract data for the whole server as saved data on the overworld. The players
 * map, keyed by UUID string, holds each player's offer board, active contract and consumed offer
 * ids. The object is turned into a single Gson JSON string, which the TYPE codec stores through
 * ChunkedJsonCodec.STORAGE. read rebuilds it and replaces null collections and messages with empty
 * ones, so callers need no null checks.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Client-free daily-contract ledger. */
public final class BrokerQuestState extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * The codec maps the stored JSON string through read and write. The constructor supplies a
     * fresh, empty ledger when no save exists.
     */
    public static final SavedDataType<BrokerQuestState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "broker_quests"), BrokerQuestState::new,
            ChunkedJsonCodec.STORAGE.xmap(BrokerQuestState::read, BrokerQuestState::write));
    public Map<String, PlayerRecord> players = new LinkedHashMap<>();

    public static final class PlayerRecord {
        public Quest active;
        public String boardBroker = "", message = "";
        public long boardDay = -1, nextRefresh;
        public List<Quest> offers = new ArrayList<>();
        public Set<String> consumed = new HashSet<>();
        public long consumedDay = -1;
    }

    public static final class Quest {
        public String id = "", kind = "", title = "", description = "", item = "";
        public String dimension = "minecraft:overworld", sourceIdentity = "", status = "ACTIVE", failure = "";
        public int x, y, z, quantity, progress, reward;
        public boolean available = true, visited;
        public List<Long> sourcePositions = new ArrayList<>();
        public List<String> residents = new ArrayList<>();
        public Set<String> killed = new HashSet<>();
        public long startNight, lastWorldTime, lastGameTime, guardedTicks;
        /**
         * A Gson round trip builds new lists and sets, so changing the copy leaves the original
         * untouched, which the smoke test's template copies rely on.
         */
        public Quest copy() { return JSON.fromJson(JSON.toJson(this), Quest.class); }
    }

    public static BrokerQuestState get(ServerLevel level) {
        // Always uses the overworld's data storage, whatever level is passed, so every dimension
        // shares one ledger.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public PlayerRecord player(UUID id) {
        // Creates and stores an empty record on first lookup, so even a read-only query adds an
        // entry to players.
        return players.computeIfAbsent(id.toString(), unused -> new PlayerRecord());
    }

    public static String write(BrokerQuestState state) { return JSON.toJson(state); }

    public static BrokerQuestState read(String raw) {
        BrokerQuestState result = JSON.fromJson(raw, BrokerQuestState.class);
        // A null result from Gson becomes an empty ledger.
        if (result == null) return new BrokerQuestState();
        if (result.players == null) result.players = new LinkedHashMap<>();
        for (PlayerRecord record : result.players.values()) {
            if (record.offers == null) record.offers = new ArrayList<>();
            if (record.consumed == null) record.consumed = new HashSet<>();
            if (record.message == null) record.message = "";
            if (record.active != null) normalize(record.active);
            record.offers.forEach(BrokerQuestState::normalize);
        }
        return result;
    }

    /**
     * Replaces null collections and a null failure string on a single quest with empty values.
     */
    private static void normalize(Quest quest) {
        if (quest.sourcePositions == null) quest.sourcePositions = new ArrayList<>();
        if (quest.residents == null) quest.residents = new ArrayList<>();
        if (quest.killed == null) quest.killed = new HashSet<>();
        if (quest.failure == null) quest.failure = "";
    }
}
