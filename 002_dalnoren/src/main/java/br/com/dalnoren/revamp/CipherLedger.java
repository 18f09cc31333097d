/*
 * Keeps single-use, time-limited receipts in the overworld's saved data, each keyed by a random
 * UUID and bound to an owner and a signature. The whole object is serialized as one JSON string
 * through a string codec, and read rejects oversized or malformed data. create issues a slip,
 * valid checks it, and use spends it once.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Ledger persistente de recibos de cifra. Capacidade, expiração e limites são aplicados.
 */
public final class CipherLedger extends SavedData {
    private static final Gson JSON = new Gson();
    public record Slip(UUID owner, String signature, long until, boolean used) {}
    /**
     * Gson serializes this instance field; the static JSON field is not written.
     */
    public Map<UUID, Slip> slips = new LinkedHashMap<>();

    public static final SavedDataType<CipherLedger> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("lotm", "cipher_receipts"), CipherLedger::new,
        Codec.STRING.xmap(CipherLedger::read, CipherLedger::write));

    /**
     * Every level uses the overworld's copy, so a receipt made in one level is valid in any other.
     */
    public static CipherLedger get(ServerLevel l) { return l.getServer().overworld().getDataStorage().computeIfAbsent(TYPE); }
    public UUID create(UUID owner, String signature, long now) {
        // Expired slips are purged only here; a slip expiring exactly at now is kept, but it
        // already fails valid.
        slips.entrySet().removeIf(e -> e.getValue().until < now);
        // The check runs after purging, so capacity counts only slips that survived the purge.
        if (slips.size() >= 4096) throw new IllegalStateException("cipher_capacity");
        // A slip lives 1200 units of now; for example, one created at 500 is valid through 1699.
        UUID id = UUID.randomUUID(); slips.put(id, new Slip(owner, signature, now + 1200L, false)); setDirty(); return id;
    }
    public boolean valid(UUID token, UUID owner, String signature, long now) {
        Slip r = slips.get(token); return r != null && r.owner.equals(owner) && r.signature.equals(signature) && !r.used && r.until > now;
    }
    public boolean use(UUID token, UUID owner, String signature, long now) {
        if (!valid(token, owner, signature, now)) return false; Slip r = slips.get(token);
        // Records are immutable, so a copy marked used replaces the entry and keeps the same
        // expiry.
        slips.put(token, new Slip(r.owner, r.signature, r.until, true)); setDirty(); return true;
    }
    public String write() { return JSON.toJson(this); }
    public static CipherLedger read(String raw) {
        // The length bound is checked before parsing.
        if (raw.length() > 2_000_000) throw new IllegalArgumentException("cipher_bounds");
        CipherLedger s = JSON.fromJson(raw, CipherLedger.class);
        if (s == null || s.slips == null || s.slips.size() > 4096) throw new IllegalArgumentException("cipher_ledger");
        // Signatures must be 1 to 300 characters and expiry must be non-negative; a single bad
        // entry rejects the whole ledger.
        for (var e : s.slips.entrySet()) { Slip r = e.getValue(); if (e.getKey() == null || r == null || r.owner == null || r.signature == null || r.signature.length() > 300 || r.signature.isEmpty() || r.until < 0) throw new IllegalArgumentException("cipher_receipt"); }
        return s;
    }
}
