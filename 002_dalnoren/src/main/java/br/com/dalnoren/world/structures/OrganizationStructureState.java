/*
 * Per-level saved data holding organization branches and landmark cursors, stored as JSON text
 * through ChunkedJsonCodec with Gson. TYPE's codec passes the stored string through read on load
 * and write on save, and get returns the level's instance, creating an empty one when none exists.
 * read rejects a bad save by throwing instead of dropping entries.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class OrganizationStructureState extends SavedData {
    private static final Gson JSON = new Gson();
    public static final SavedDataType<OrganizationStructureState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "organization_structures"), OrganizationStructureState::new,
            ChunkedJsonCodec.STORAGE.xmap(OrganizationStructureState::read, OrganizationStructureState::write)
    );

    public record Branch(String pathway, int x, int y, int z, String sha256, String contactId) {}
    /**
     * Each branch's pathway must still exist in OrganizationStructureCatalog when a save is read.
     */
    public Map<String, Branch> branches = new LinkedHashMap<>();
    /**
     * Saved values must be 0..64,000,000, and keys may be at most 200 characters.
     */
    public Map<String, Integer> landmarkCursors = new LinkedHashMap<>();

    public static OrganizationStructureState get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static OrganizationStructureState read(String raw) {
        // The length limit is checked before parsing, so an oversized string is never handed to
        // Gson.
        if (raw == null || raw.length() > 32_000_000) throw new IllegalArgumentException("Organization structure save bounds");
        OrganizationStructureState s = JSON.fromJson(raw, OrganizationStructureState.class);
        if (s == null || s.branches == null || s.branches.size() > 50_000)
            throw new IllegalArgumentException("Invalid organization structure save");
        // A save without landmarkCursors loads with an empty map instead of failing.
        if (s.landmarkCursors == null) s.landmarkCursors = new LinkedHashMap<>();
        if (s.landmarkCursors.size() > 50_000) throw new IllegalArgumentException("Invalid landmark cursor count");
        for (Map.Entry<String, Integer> entry : s.landmarkCursors.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() > 200 || entry.getValue() == null
                    || entry.getValue() < 0 || entry.getValue() > 64_000_000)
                throw new IllegalArgumentException("Invalid landmark cursor");
        }
        for (Map.Entry<String, Branch> entry : s.branches.entrySet()) {
            Branch b = entry.getValue();
            // A single branch whose pathway is missing from the catalog, or whose hash is not 64
            // lowercase hex digits, makes the whole load fail.
            if (entry.getKey() == null || entry.getKey().length() > 200 || b == null
                    || OrganizationStructureCatalog.get(b.pathway()) == null || !b.sha256().matches("[0-9a-f]{64}")
                    || b.contactId() == null || b.contactId().length() > 200)
                throw new IllegalArgumentException("Invalid saved organization branch");
        }
        return s;
    }

    /**
     * Serializes both public maps with Gson; read applies the limits again on the next load.
     */
    private static String write(OrganizationStructureState state) { return JSON.toJson(state); }
}
