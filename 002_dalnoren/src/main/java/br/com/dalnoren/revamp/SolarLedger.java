/*
 * Keeps time-limited, charge-limited blessings, each tied to an owner, an item id and a kind, in
 * one saved-data object on the overworld so every level shares it. create adds one, valid looks
 * one up and checks every field, and use spends a charge; each change marks the data dirty. Saving
 * turns the whole object into JSON through Gson, and reading checks its size and every entry.
 */
package br.com.dalnoren.revamp;

import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved record of solar equipment blessings, each with limited charges and an expiry tick. */
public final class SolarLedger extends SavedData {
	private static final Gson JSON = new Gson();
	/**
	 * Records are immutable, so spending a charge replaces the entry with a new record.
	 */
	public record Blessing(UUID owner, String item, String kind, int charges, long until) {}
	public Map<UUID, Blessing> blessings = new LinkedHashMap<>();

	/**
	 * Always taken from the overworld's storage, whichever level is passed.
	 */
	public static SolarLedger get(ServerLevel level) {return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);}
	/**
	 * Expired entries are dropped first, so the 8192 limit counts only live ones. Weapons start
	 * with 8 charges and other kinds with 16, lasting until now plus 2400.
	 */
	public UUID create(UUID owner, String item, String kind, long now) {blessings.entrySet().removeIf(entry -> entry.getValue().until <= now); if (blessings.size() >= 8192) throw new IllegalStateException("solar_capacity"); UUID id = UUID.randomUUID(); blessings.put(id, new Blessing(owner, item, kind, kind.equals("weapon") ? 8 : 16, now + 2400L)); setDirty(); return id;}
	/**
	 * Returns null unless owner, item and kind all match, charges remain and now is before until.
	 */
	public Blessing valid(UUID id, UUID owner, String item, String kind, long now) {Blessing blessing = blessings.get(id); return blessing == null || !blessing.owner.equals(owner) || !blessing.item.equals(item) || !blessing.kind.equals(kind) || blessing.charges <= 0 || blessing.until <= now ? null : blessing;}
	public boolean use(UUID id, UUID owner, String item, String kind, long now) {Blessing blessing = valid(id, owner, item, kind, now); if (blessing == null) return false; blessings.put(id, new Blessing(blessing.owner, blessing.item, blessing.kind, blessing.charges - 1, blessing.until)); setDirty(); return true;}
	/**
	 * read rejects input over 2,500,000 characters, more than 8192 entries, item ids outside the
	 * namespace:path pattern, kinds other than weapon or tool, and charges outside zero to that
	 * kind's starting count, so a bad save throws instead of loading.
	 */
	public String write() {return JSON.toJson(this);} public static SolarLedger read(String raw) {if (raw == null || raw.length() > 2_500_000) throw new IllegalArgumentException("solar_bounds"); SolarLedger ledger = JSON.fromJson(raw, SolarLedger.class); if (ledger == null || ledger.blessings == null || ledger.blessings.size() > 8192) throw new IllegalArgumentException("solar_ledger"); for (var entry : ledger.blessings.entrySet()) {Blessing blessing = entry.getValue(); if (entry.getKey() == null || blessing == null || blessing.owner == null || blessing.item == null || !blessing.item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || !java.util.Set.of("weapon", "tool").contains(blessing.kind) || blessing.charges < 0 || blessing.charges > (blessing.kind.equals("weapon") ? 8 : 16) || blessing.until < 0) throw new IllegalArgumentException("solar_receipt");} return ledger;}
	/**
	 * The ledger JSON is persisted as a list of string pieces of at most 16384 characters, each
	 * under the 65535-byte limit of a saved string even at 3 bytes a character. A save written as
	 * a single JSON string still reads.
	 */
	public static final SavedDataType<SolarLedger> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "solar_equipment"), SolarLedger::new, Codec.either(Codec.STRING, Codec.STRING.listOf()).xmap(saved -> read(saved.map(raw -> raw, pieces -> String.join("", pieces))), ledger -> Either.right(Splitter.fixedLength(16384).splitToList(ledger.write()))));
	private SolarLedger() {}
}
