// Stand-in for Minecraft's PlayerAdvancements: only what this mod calls.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.DataFixer;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** One player's advancement progress, kept in memory and saved as JSON to its file (read back on creation). */
public class PlayerAdvancements {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final PlayerList playerList;
    private final Path playerSavePath;
    private ServerAdvancementManager manager;
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(DataFixer fixer, PlayerList playerList, ServerAdvancementManager manager, Path playerSavePath, ServerPlayer player) {
        this.playerList = playerList;
        this.playerSavePath = playerSavePath;
        this.manager = manager;
        this.player = player;
        load();
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }
    public ServerPlayer getPlayer() { return player; }

    /** Stops listening for triggers (the inventory trigger reads the server's advancements as it fires, so nothing is registered). */
    public void stopListening() {}
    public void clearTriggers() {}

    public void reload(ServerAdvancementManager manager) {
        this.manager = manager;
        progress.clear();
        load();
    }

    public synchronized AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value().requirements());
            return p;
        });
    }

    public synchronized boolean award(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).grantProgress(criterion);
    }

    public synchronized boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }

    private void load() {
        if (playerSavePath == null || !Files.isRegularFile(playerSavePath)) return;
        try (Reader reader = Files.newBufferedReader(playerSavePath, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                AdvancementHolder holder = manager.get(Identifier.parse(e.getKey()));
                if (holder == null) continue;
                AdvancementProgress p = getOrStartProgress(holder);
                JsonObject criteria = e.getValue().getAsJsonObject().getAsJsonObject("criteria");
                if (criteria == null) continue;
                for (Map.Entry<String, JsonElement> c : criteria.entrySet()) {
                    CriterionProgress cp = p.getCriterion(c.getKey());
                    if (cp != null && !cp.isDone()) cp.grant();
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read advancements of " + playerSavePath, e);
        }
    }

    public synchronized void save() {
        if (playerSavePath == null) return;
        JsonObject json = new JsonObject();
        progress.forEach((holder, p) -> {
            if (!p.hasProgress()) return;
            JsonObject criteria = new JsonObject();
            for (String name : p.getCompletedCriteria()) {
                Instant at = p.getCriterion(name).getObtained();
                criteria.addProperty(name, at.toString());
            }
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", p.isDone());
            json.add(holder.id().toString(), entry);
        });
        try {
            Files.createDirectories(playerSavePath.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(playerSavePath, StandardCharsets.UTF_8)) { GSON.toJson(json, writer); }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save advancements to " + playerSavePath, e);
        }
    }
}
