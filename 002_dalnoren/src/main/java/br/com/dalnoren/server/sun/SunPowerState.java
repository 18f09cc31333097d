/*
 * Keeps a server-wide ledger of per-player journals, lanterns, blessed tools, testimonies and
 * shelters, saved with the overworld's data. The whole state is stored as one JSON string through
 * Gson, wrapped in a string codec so the save system loads it via read and saves it via write.
 * journal lazily creates and stores a player's entry; observe adds facts, pending lists up to
 * three unreported ones, and report consumes exactly three of them to raise trust with a
 * community. observe and report mark the state dirty so it is saved; direct edits to the public
 * maps must call setDirty themselves.
 */
package br.com.dalnoren.server.sun;

import com.google.gson.Gson;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SunPowerState extends SavedData {
    private static final Gson JSON = new Gson();
    /**
     * Loading goes through read, which throws on malformed or oversized ledgers;
     * SunPowerState::new supplies the empty state when nothing has been saved yet.
     */
    public static final SavedDataType<SunPowerState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("lotm", "sun_power_state"), SunPowerState::new,
            Codec.STRING.xmap(SunPowerState::read, SunPowerState::write));

    /**
     * Keys in journals, lanterns, tools and testimonies are UUID strings, as read checks;
     * LinkedHashMap keeps insertion order.
     */
    public Map<String, Journal> journals = new LinkedHashMap<>();
    public Map<String, Lantern> lanterns = new LinkedHashMap<>();
    public Map<String, Blessing> tools = new LinkedHashMap<>();
    public Map<String, Testimony> testimonies = new LinkedHashMap<>();
    public Map<String, Shelter> shelters = new LinkedHashMap<>();

    public record Testimony(String owner, String text, long at, String dimension, int x, int y, int z) {
    }

    public record Shelter(String owner, String dimension, int x, int y, int z, long until) {
    }

    /**
     * reported must stay a subset of observed (read rejects a journal otherwise), communityTrust
     * counts completed reports per community, and lastBallad holds the three facts of the latest
     * report.
     */
    public static final class Journal {
        public Set<String> observed = new LinkedHashSet<>();
        public Set<String> reported = new LinkedHashSet<>();
        public Map<String, Integer> communityTrust = new LinkedHashMap<>();
        public List<String> lastBallad = new ArrayList<>();
    }

    public static final class Lantern {
        public String owner;
        public int charges;

        public Lantern() {
        }

        public Lantern(UUID owner) {
            this.owner = owner.toString();
            // Starts at 3 charges, the highest value read accepts for a lantern.
            this.charges = 3;
        }
    }

    public static final class Blessing {
        public String owner;
        public int charges;

        public Blessing() {
        }

        public Blessing(UUID owner) {
            this.owner = owner.toString();
            // Starts at 32 charges, the highest value read accepts for a blessed tool.
            this.charges = 32;
        }
    }

    /**
     * Always uses the overworld's storage, so every dimension shares one instance; computeIfAbsent
     * loads it or creates an empty one.
     */
    public static SunPowerState get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Journal journal(UUID owner) {
        Journal prior = journals.get(owner.toString());
        if (prior != null) {
            return prior;
        }
        // When the ledger is full, hand out a detached journal that is never stored.
        if (journals.size() >= 10000) {
            return new Journal();
        }
        Journal created = new Journal();
        journals.put(owner.toString(), created);
        return created;
    }

    public boolean observe(UUID owner, String fact) {
        // Checked before calling journal() so a full ledger rejects the fact instead of writing it
        // into a detached journal that would be lost.
        if (!journals.containsKey(owner.toString()) && journals.size() >= 10000) {
            return false;
        }
        Journal journal = journal(owner);
        // Rejects facts over 160 characters, duplicates, a journal already holding 512 facts, and
        // any addition once all journals together hold 50000 facts; the total is recounted over
        // every journal on each call. A journal with 511 facts accepts one more, then rejects the
        // next.
        if (fact.length() > 160
                || journal.observed.size() >= 512
                || journal.observed.contains(fact)
                || journals.values().stream().mapToInt(j -> j.observed.size()).sum()
                >= 50000) {
            return false;
        }
        journal.observed.add(fact);
        setDirty();
        return true;
    }

    /**
     * Asking about an unknown player creates and stores an empty journal without marking the state
     * dirty. Returns at most three observed facts not yet reported, in the order they were
     * observed.
     */
    public List<String> pending(UUID owner) {
        Journal journal = journal(owner);
        return journal.observed.stream().filter(f -> !journal.reported.contains(f)).limit(3).toList();
    }

    public boolean report(UUID owner, String community, List<String> facts) {
        Journal j = journal(owner);
        // A report needs exactly three distinct facts, each observed and none already reported;
        // for example [a, a, b] fails the HashSet size check, and [a, b, c] fails if c was never
        // observed.
        if (facts.size() != 3
                || new HashSet<>(facts).size() != 3
                || facts.stream().anyMatch(f -> !j.observed.contains(f) || j.reported.contains(f))) {
            return false;
        }
        j.reported.addAll(facts);
        j.lastBallad = new ArrayList<>(facts);
        // Each successful report adds 1 to the community's trust, starting from 0 when the
        // community is absent.
        j.communityTrust.merge(community, 1, Integer::sum);
        setDirty();
        return true;
    }

    /**
     * Returns 0 for a community never reported to; like pending, it creates the player's journal
     * when missing.
     */
    public int trust(UUID owner, String community) {
        return journal(owner).communityTrust.getOrDefault(community, 0);
    }

    private static SunPowerState read(String raw) {
        // The raw JSON is capped at 32,000,000 characters before parsing.
        if (raw == null || raw.length() > 32000000) {
            throw new IllegalArgumentException("Sun ledger bounds");
        }
        SunPowerState s = JSON.fromJson(raw, SunPowerState.class);
        if (s == null) {
            throw new IllegalArgumentException("Invalid Sun ledger");
        }
        // Missing testimonies or shelters default to empty maps, while missing journals, lanterns
        // or tools fail the load below.
        if (s.testimonies == null) {
            s.testimonies = new LinkedHashMap<>();
        }
        if (s.shelters == null) {
            s.shelters = new LinkedHashMap<>();
        }
        if (s.journals == null || s.lanterns == null || s.tools == null
                || s.journals.size() > 10000
                || s.lanterns.size() > 50000
                || s.tools.size() > 50000
                || s.testimonies.size() > 50000
                || s.shelters.size() > 1000) {
            throw new IllegalArgumentException("Invalid Sun ledger");
        }
        for (var e : s.journals.entrySet()) {
            // UUID.fromString throws IllegalArgumentException on a non-UUID key, failing the load
            // just like the explicit checks.
            UUID.fromString(e.getKey());
            Journal j = e.getValue();
            if (j == null
                    || j.observed == null
                    || j.reported == null
                    || j.communityTrust == null
                    || j.lastBallad == null
                    || j.observed.size() > 512
                    || !j.observed.containsAll(j.reported)
                    || j.communityTrust.size() > 512
                    || j.lastBallad.size() > 3) {
                throw new IllegalArgumentException("Invalid Sun journal");
            }
            for (String fact : j.observed) {
                if (fact == null || fact.length() > 160) {
                    throw new IllegalArgumentException("Invalid Sun fact");
                }
            }
            for (var trust : j.communityTrust.entrySet()) {
                if (trust.getKey() == null
                        || trust.getKey().length() > 160
                        || trust.getValue() == null
                        || trust.getValue() < 0
                        || trust.getValue() > 512) {
                    throw new IllegalArgumentException("Invalid Sun trust");
                }
            }
        }
        for (var e : s.lanterns.entrySet()) {
            UUID.fromString(e.getKey());
            Lantern l = e.getValue();
            // Charges must lie in 0..3, matching what a new Lantern starts with.
            if (l == null || l.owner == null || l.charges < 0 || l.charges > 3) {
                throw new IllegalArgumentException("Invalid Sun lantern");
            }
            UUID.fromString(l.owner);
        }
        for (var e : s.tools.entrySet()) {
            UUID.fromString(e.getKey());
            Blessing l = e.getValue();
            // Charges must lie in 0..32, matching what a new Blessing starts with.
            if (l == null || l.owner == null || l.charges < 0 || l.charges > 32) {
                throw new IllegalArgumentException("Invalid blessed tool");
            }
            UUID.fromString(l.owner);
        }
        for (var e : s.testimonies.entrySet()) {
            UUID.fromString(e.getKey());
            var t = e.getValue();
            if (t == null
                    || t.owner() == null
                    || t.text() == null
                    || t.text().isBlank()
                    || t.text().length() > 180
                    || t.dimension() == null
                    || t.dimension().length() > 160
                    || t.at() < 0) {
                throw new IllegalArgumentException("Invalid Sun testimony");
            }
            UUID.fromString(t.owner());
        }
        // Shelter keys are only length-checked, not parsed as UUIDs, though each shelter's owner
        // must still parse as one.
        for (var e : s.shelters.entrySet()) {
            var shelter = e.getValue();
            if (e.getKey() == null
                    || e.getKey().length() > 220
                    || shelter == null
                    || shelter.owner() == null
                    || shelter.dimension() == null
                    || shelter.dimension().length() > 160
                    || shelter.until() < 0) {
                throw new IllegalArgumentException("Invalid Sun shelter");
            }
            UUID.fromString(shelter.owner());
        }
        return s;
    }

    private static String write(SunPowerState state) {
        // Gson serializes the state with its nested journals, lanterns, tools and records into one
        // JSON string.
        return JSON.toJson(state);
    }
}
