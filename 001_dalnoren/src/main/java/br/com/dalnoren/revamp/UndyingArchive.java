/*
 * Keeps one UndyingState per entity UUID in a single saved archive held in overworld storage. body
 * creates and stores a row on first use, seeded from the entity's character; find only looks one
 * up. Saving nests each state's own encoding under its UUID inside a root with schema 1, and the
 * LinkedHashMap keeps rows in insertion order.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.world.ChunkedJsonCodec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class UndyingArchive extends SavedData {
    public static final SavedDataType<UndyingArchive> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "undying_bodies"), UndyingArchive::new,
            ChunkedJsonCodec.STORAGE.xmap(UndyingArchive::decode, UndyingArchive::encode));
    private final LinkedHashMap<UUID, UndyingState> bodies = new LinkedHashMap<>();

    public static UndyingArchive get(ServerLevel level) {
        // Always uses overworld storage, so the level passed in only gives access to the server
        // and every dimension shares one archive.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public UndyingState find(UUID id) {
        // Returns null for an unknown id and adds no row.
        return bodies.get(id);
    }

    public UndyingState body(LivingEntity entity) {
        // The first call for an entity stores its current epoch and lived digestion seconds, then
        // marks the archive dirty so the new row is saved.
        UndyingState row = bodies.get(entity.getUUID());
        if (row == null) {
            row = new UndyingState();
            CharacterState c = UndyingArts.character(entity);
            row.epoch = c.epoch();
            row.lastLived = c.livedDigestion().seconds();
            bodies.put(entity.getUUID(), row);
            setDirty();
        }
        return row;
    }

    public String encoded() {
        return encode(this);
    }

    public static UndyingArchive decoded(String raw) {
        return decode(raw);
    }

    private static String encode(UndyingArchive archive) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        JsonObject rows = new JsonObject();
        // Each state's encoded string is parsed back into JSON so it nests as an object, not as a
        // quoted string.
        archive.bodies.forEach((id, state) -> rows.add(id.toString(), JsonParser.parseString(state.encoded())));
        root.add("bodies", rows);
        return root.toString();
    }

    private static UndyingArchive decode(String raw) {
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        // Any schema other than 1 fails to load with an exception.
        if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("undying_archive");
        UndyingArchive archive = new UndyingArchive();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("bodies").entrySet())
            archive.bodies.put(UUID.fromString(entry.getKey()), UndyingState.decoded(entry.getValue().toString()));
        return archive;
    }

    private UndyingArchive() {}
}
