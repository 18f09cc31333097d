/*
 * Loads the imported organization buildings once, while the class is initialized, from a classpath
 * JSON resource, and validates them. Gson binds each entry to Building, which is then compared
 * with ExpansionWorldCatalog's organization for the same pathway and checked against limits on
 * resource path, hash, size and anchors. Any problem becomes an IllegalStateException, so the
 * class cannot initialize. The result is an unmodifiable map keyed by pathway id in file order,
 * read through buildings and get.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OrganizationStructureCatalog {
    /**
     * size, npc and altar are x,y,z lists; load requires each anchor to lie inside size and npc to
     * differ from altar.
     */
    public record Building(String pathwayId, String organizationId, String name, String structureId, List<String> biomes,
            String resource, String sha256, int bytes, int blocks, List<Integer> size, List<Integer> npc,
            List<Integer> altar, String sourceEntry) {}

    /**
     * Built in static initialization, so the first use of the class reads and validates the whole
     * resource.
     */
    private static final Map<String, Building> BUILDINGS = load();
    private OrganizationStructureCatalog() {}

    public static Collection<Building> buildings() { return BUILDINGS.values(); }
    /**
     * Returns null for a pathway not in the catalog; OrganizationStructureState.read treats that
     * null as an invalid save.
     */
    public static Building get(String path) { return BUILDINGS.get(path); }

    private static Map<String, Building> load() {
        try (InputStream in = OrganizationStructureCatalog.class.getResourceAsStream("/lotm/organization-structures.json")) {
            if (in == null) throw new IllegalArgumentException("Missing structure provenance");
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != 1 || !root.get("license").getAsString().equals("LGPL-3.0"))
                throw new IllegalArgumentException("Structure provenance schema/license");
            LinkedHashMap<String, Building> result = new LinkedHashMap<>(); HashSet<String> sources = new HashSet<>();
            Gson gson = new Gson();
            for (JsonElement json : root.getAsJsonArray("structures")) {
                Building b = gson.fromJson(json, Building.class);
                ExpansionWorldCatalog.Organization org = ExpansionWorldCatalog.INSTANCE.organization(b.pathwayId());
                // Biomes are compared as sets, so order and duplicates do not matter. A non-null
                // put result means a duplicate pathway, and a false sources.add means a duplicate
                // sourceEntry.
                if (org == null || !b.organizationId().equals(org.id()) || !new HashSet<>(b.biomes()).equals(new HashSet<>(org.biomes()))
                        || !b.structureId().equals(org.structureId()) || result.put(b.pathwayId(), b) != null
                        || !sources.add(b.sourceEntry())) throw new IllegalArgumentException("Organization structure mismatch");
                // Each size entry must be 3..48, so [16,8,16] passes and [49,8,16] fails. The file
                // is limited to 128 KiB and 10,000 blocks.
                if (!b.resource().equals("data/lotm/structure/organizations/" + b.pathwayId() + ".nbt")
                    || !b.sha256().matches("[0-9a-f]{64}") || b.bytes() < 1 || b.bytes() > 131_072
                    || b.blocks() < 1 || b.blocks() > 10_000 || b.size().size() != 3
                    || b.size().stream().anyMatch(n -> n < 3 || n > 48)) throw new IllegalArgumentException("Structure bounds/hash");
                for (List<Integer> anchor : List.of(b.npc(), b.altar())) {
                    if (anchor.size() != 3) throw new IllegalArgumentException("Anchor dimensions");
                    // Each coordinate is checked against the size on the same axis; with size
                    // [16,8,16], an anchor y must be 0..7.
                    for (int i = 0; i < 3; i++) if (anchor.get(i) < 0 || anchor.get(i) >= b.size().get(i))
                        throw new IllegalArgumentException("Anchor outside structure");
                }
                if (b.npc().equals(b.altar())) throw new IllegalArgumentException("Overlapping service anchors");
            }
            // Exactly 22 distinct pathways must load; fewer or more entries reject the whole
            // catalog.
            if (result.size() != 22) throw new IllegalArgumentException("22 imported buildings required");
            return Collections.unmodifiableMap(result);
        } catch (Exception e) { throw new IllegalStateException("Invalid organization structure catalog", e); }
    }
}
