/*
 * Keeps a server-wide ledger of limited-use receipts keyed by random tokens, plus a list of timed
 * light points, inside the overworld's saved data. The whole object is stored as one JSON string
 * through Gson, and read checks sizes and every entry before accepting a loaded ledger. create
 * issues a token and use spends one charge per successful call; both mark the data dirty so the
 * change is saved.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class LiturgyLedger extends SavedData {
	private static final Gson JSON = new Gson();
	public record Receipt(UUID owner, String kind, int charges) {}
	/**
	 * LinkedHashMap keeps receipts in the order they were created, so serialized output follows
	 * issue order.
	 */
	public Map<UUID, Receipt> receipts = new LinkedHashMap<>();
	public record Light(String dimension, int x, int y, int z, long until) {}
	public List<Light> lights = new ArrayList<>();
	/**
	 * The codec stores the ledger as a single string, decoding through read so loaded data passes
	 * the same validation.
	 */
	public static final SavedDataType<LiturgyLedger> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("lotm", "liturgy_receipts"), LiturgyLedger::new,
			Codec.STRING.xmap(LiturgyLedger::read, JSON::toJson));
	/**
	 * Reads the overworld's storage whatever level is passed, so every dimension shares one
	 * ledger.
	 */
	public static LiturgyLedger get(ServerLevel level) { return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE); }
	public UUID create(UUID owner, String kind, int charges) {
		// The cap of 50000 matches the limit read accepts, so a saved ledger can be loaded again.
		if (receipts.size() >= 50000) throw new IllegalStateException("liturgy_receipt_capacity");
		UUID token = UUID.randomUUID(); receipts.put(token, new Receipt(owner, kind, charges)); setDirty(); return token;
	}
	public boolean use(UUID token, UUID holder, String kind) {
		// Use fails on an unknown token, a kind mismatch or no charges left; lamp receipts also
		// require the holder to be the owner, while other kinds can be spent by anyone holding the
		// token.
		Receipt r = receipts.get(token); if (r == null || !r.kind.equals(kind) || (kind.equals("lamp") && !r.owner.equals(holder)) || r.charges <= 0) return false;
		// Receipt is an immutable record, so a copy with one fewer charge replaces the old one;
		// for example, 1 charge gives true and leaves 0, and the next call returns false.
		receipts.put(token, new Receipt(r.owner, kind, r.charges - 1)); setDirty(); return true;
	}
	public String write() { return JSON.toJson(this); }
	public static LiturgyLedger read(String raw) {
		// Rejects oversized input before Gson parses it.
		if (raw.length() > 10_000_000) throw new IllegalArgumentException("liturgy_bounds");
		LiturgyLedger s = JSON.fromJson(raw, LiturgyLedger.class);
		if (s == null || s.receipts == null || s.receipts.size() > 50_000 || s.lights == null || s.lights.size() > 32) throw new IllegalArgumentException("liturgy_invalid");
		// Each light needs a dimension of at most 160 characters, coordinates within the given
		// bounds and a non-negative until; the casts to long keep Math.abs from overflowing on
		// Integer.MIN_VALUE.
		for (Light l : s.lights) if (l == null || l.dimension == null || l.dimension.length() > 160 || Math.abs((long) l.x) > 30_000_000L || Math.abs((long) l.z) > 30_000_000L || Math.abs((long) l.y) > 4096L || l.until < 0L) throw new IllegalArgumentException("liturgy_light");
		// Only water and lamp receipts with 0 to 3 charges and non-null key, owner and kind are
		// accepted; one bad entry rejects the whole ledger.
		for (var e : s.receipts.entrySet()) { Receipt r = e.getValue(); if (e.getKey() == null || r == null || r.owner == null || r.kind == null || !Set.of("water", "lamp").contains(r.kind) || r.charges < 0 || r.charges > 3) throw new IllegalArgumentException("liturgy_receipt"); }
		return s;
	}
}
