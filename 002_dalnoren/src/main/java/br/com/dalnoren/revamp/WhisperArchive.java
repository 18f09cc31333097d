/*
 * Keeps a per-player JSON record of the identities the player has heard about, each with a
 * 64-character lowercase hex fingerprint, a depth from 1 to 3 and a timestamp, plus up to three
 * serialized clue components. load reads and validates the file once and caches it in a weak map
 * keyed by player; heard and depth query that record, commit writes a successor record, and replay
 * sends the stored clues. clear drops the cache entry so the next call reads the file again.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.FinitePowerArchive;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

final class WhisperArchive {
    record Heard(String identity, String fingerprint, int depth, long at) {}
    static final class Book { long revision; List<Heard> heard = new ArrayList<>(); List<String> last = new ArrayList<>(); }
    private record Stored(FinitePowerArchive file, String encoded, Book value) {}
    private static final Map<ServerPlayer, Stored> CACHE = new WeakHashMap<>();

    private static Stored load(ServerPlayer p) throws IOException {
        Stored cached = CACHE.get(p);
        if (cached != null) return cached;
        // Each player's record lives under the world root at lotm/whispers/<uuid>.json.
        FinitePowerArchive file = new FinitePowerArchive(p.level().getServer().getWorldPath(LevelResource.ROOT).resolve("lotm/whispers/" + p.getUUID() + ".json"), 32768);
        String raw = file.read();
        Book b;
        try {
            // An empty read starts a fresh Book at revision 0.
            b = raw.isEmpty() ? new Book() : new Gson().fromJson(raw, Book.class);
            // Any malformed field is turned into an IOException below, so a bad file is reported
            // rather than loaded.
            if (b == null || b.revision < 0 || b.heard == null || b.last == null || b.heard.size() > 64 || b.last.size() > 3) throw new IllegalArgumentException();
            HashSet<String> ids = new HashSet<>();
            // Identities must be unique, since lookups take the first match.
            for (Heard h : b.heard) if (h == null || h.identity == null || h.identity.length() > 200 || !ids.add(h.identity) || h.fingerprint == null || !h.fingerprint.matches("[a-f0-9]{64}") || h.depth < 1 || h.depth > 3 || h.at < 0) throw new IllegalArgumentException();
            // Each stored clue must also parse as a component.
            for (String c : b.last) { if (c == null || c.length() > 4096) throw new IllegalArgumentException(); decode(c); }
        } catch (RuntimeException invalid) { throw new IOException("whisper_archive_invalid", invalid); }
        // The raw text is kept alongside the parsed Book so commit can hand it to the file as the
        // prior contents.
        Stored s = new Stored(file, raw, b); CACHE.put(p, s); return s;
    }
    static Heard heard(ServerPlayer p, String identity) throws IOException { return load(p).value.heard.stream().filter(h -> h.identity.equals(identity)).findFirst().orElse(null); }
    /**
     * A stored entry with a different fingerprint counts as 0; for example, depth 2 under another
     * fingerprint lets a depth 1 commit proceed.
     */
    static int depth(ServerPlayer p, String identity, String fingerprint) throws IOException { Heard h = heard(p, identity); return h != null && h.fingerprint.equals(fingerprint) ? h.depth : 0; }
    static boolean commit(ServerPlayer p, String identity, String fingerprint, int depth, long now, Component clue) throws IOException {
        Stored prior = load(p);
        // Only a strictly greater depth is written, so repeating depth 2 returns false.
        if (depth < 1 || depth > 3 || depth(p, identity, fingerprint) >= depth) return false;
        Book next = new Book(); next.revision = prior.value.revision + 1;
        next.heard.add(new Heard(identity, fingerprint, depth, now));
        // The new entry goes first and other identities keep their order, capped at 64, so the
        // oldest beyond 63 are dropped.
        for (Heard h : prior.value.heard) if (!h.identity.equals(identity) && next.heard.size() < 64) next.heard.add(h);
        String encoded = ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, clue).getOrThrow().toString();
        if (encoded.length() > 4096) throw new IOException("whisper_clue_bound");
        // Clues are kept newest first, at most 3.
        next.last.add(encoded); for (String c : prior.value.last) if (next.last.size() < 3) next.last.add(c);
        // The cache is replaced only after the file commit returns without throwing.
        String raw = new Gson().toJson(next); prior.file.commit(prior.encoded, raw); CACHE.put(p, new Stored(prior.file, raw, next)); return true;
    }
    private static Component decode(String encoded) { return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(encoded)).getOrThrow(); }
    static void replay(ServerPlayer p) throws IOException {
        Book b = load(p).value;
        if (b.last.isEmpty()) p.sendSystemMessage(Component.translatable("lotm.whisper.no_record"));
        else for (String c : b.last) p.sendSystemMessage(decode(c));
    }
    static Component lastForSmoke(ServerPlayer p) throws IOException {
        // Runs only when the lotm.smoke system property is true.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        Book b = load(p).value; return b.last.isEmpty() ? Component.empty() : decode(b.last.getFirst());
    }
    static void clear(ServerPlayer p) { CACHE.remove(p); }
    private WhisperArchive() {}
}
