// Stand-in for Minecraft's ServerAdvancementManager: only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.ClasspathData;

/** The advancements of the data packs: every data/<ns>/advancement/<path>.json on the class path, by id <ns>:<path>. */
public class ServerAdvancementManager {
    private Map<Identifier, AdvancementHolder> advancements;
    private final AdvancementTree tree = new AdvancementTree();

    public ServerAdvancementManager() {}

    public synchronized void reload() {
        Map<Identifier, AdvancementHolder> loaded = new LinkedHashMap<>();
        for (Map.Entry<Identifier, URL> e : ClasspathData.entries("advancement").entrySet()) {
            Identifier id = e.getKey();
            try (Reader reader = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                loaded.put(id, new AdvancementHolder(id, parse(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Cannot read advancement " + id, ex);
            }
        }
        advancements = loaded;
        tree.clear();
        tree.addAll(loaded.values());
    }

    private static Advancement parse(JsonObject json) {
        Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        JsonObject c = json.has("criteria") ? json.getAsJsonObject("criteria") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            criteria.put(e.getKey(), new Criterion<>(Identifier.parse(o.get("trigger").getAsString()),
                    o.has("conditions") ? o.getAsJsonObject("conditions") : new JsonObject()));
        }
        AdvancementRequirements requirements;
        if (json.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement g : json.getAsJsonArray("requirements")) {
                List<String> group = new ArrayList<>();
                for (JsonElement n : g.getAsJsonArray()) group.add(n.getAsString());
                groups.add(List.copyOf(group));
            }
            requirements = new AdvancementRequirements(List.copyOf(groups));
        } else requirements = AdvancementRequirements.allOf(criteria.keySet());
        boolean telemetry = json.has("sends_telemetry_event") && json.get("sends_telemetry_event").getAsBoolean();
        return new Advancement(parent, Collections.unmodifiableMap(criteria), requirements, telemetry);
    }

    private Map<Identifier, AdvancementHolder> all() {
        if (advancements == null) reload();
        return advancements;
    }

    public synchronized AdvancementHolder get(Identifier id) { return all().get(id); }
    public synchronized Collection<AdvancementHolder> getAllAdvancements() { return Collections.unmodifiableCollection(all().values()); }
    public synchronized AdvancementTree tree() { all(); return tree; }
}
