/*
 * Holds a player's notebook state as public fields serialized with Gson: personas, pages,
 * observations, an optional borrow, per-source cooldowns, up to three favorites, and selection and
 * mode indexes. write caps the JSON at 16,384 UTF-8 bytes. read rebuilds a book and rejects any
 * out-of-range count, index, mode, id string or timestamp, then prunes favorites whose token
 * matches no page. copy goes through write and then read, so it returns a revalidated copy and
 * throws wherever either of them would. observe and addPersona keep the list sizes that read
 * enforces.
 */
package br.com.dalnoren.revamp;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Typed persistent notebook. */
public final class RevampBook {
    private static final Gson JSON = new Gson();
    /**
     * read rejects negative values.
     */
    public long revision;

    public record Persona(UUID witness, String label, String path, int rank, int skin, boolean slim,
            List<String> armor, long observedAt) {
    }

    public record Page(UUID token, String source, UUID actor, int rank, long acquiredAt) {
    }

    public record Seen(UUID actor, String source, long at, int count) {
    }

    public record Borrow(UUID token, String source, UUID actor, long until, long readyAt, boolean used) {
    }

    public final List<Persona> personas = new ArrayList<>();
    public final List<Page> pages = new ArrayList<>();
    public final List<Seen> seen = new ArrayList<>();
    public Borrow borrow;
    /**
     * read rejects a null map, so this and favorites must stay non-null.
     */
    public Map<String, Long> manifestCooldowns = new LinkedHashMap<>();
    public Map<Integer, UUID> favorites = new LinkedHashMap<>();
    public int favoriteSlot;
    public boolean wolfLearned;

    /** Drops favorites whose page token is no longer in the book. */
    public void pruneFavorites() {
        // Favorite keys are slots 0 to 2 and values are page tokens. An entry survives only when
        // some page has an equal token.
        favorites.entrySet().removeIf(entry -> pages.stream().noneMatch(page -> page.token().equals(entry.getValue())));
    }

    /**
     * read accepts -1 and above.
     */
    public long legacyScribeRevision = -1L;
    public Set<UUID> importedLegacy = new LinkedHashSet<>();
    public int selectedPersona;
    public int selectedPage;
    public int selectedSource;
    public int oathMode;
    public int lawMode;
    public int natureMode;

    public RevampBook copy() {
        return read(write());
    }

    public String write() {
        String raw = JSON.toJson(this);
        // UTF-8 never uses fewer bytes than UTF-16 chars, so any text that passes this byte limit
        // also passes read's character limit.
        if (raw.getBytes(StandardCharsets.UTF_8).length > 16_384) {
            throw new IllegalStateException("revamp_book_capacity");
        }
        return raw;
    }

    public static RevampBook read(String raw) {
        if (raw == null || raw.isEmpty()) {
            return new RevampBook();
        }
        if (raw.length() > 16_384) {
            throw new IllegalArgumentException("Revamp book bound");
        }
        RevampBook b = JSON.fromJson(raw, RevampBook.class);
        if (b == null || b.revision < 0 || b.personas == null || b.pages == null
                || b.seen == null || b.personas.size() > 6 || b.pages.size() > 8 || b.seen.size() > 32
                || b.selectedPersona < 0 || b.selectedPersona > 5 || b.selectedPage < 0
                || b.selectedPage > 7 || b.selectedSource < 0 || b.selectedSource > 63
                || b.oathMode < 0 || b.oathMode > 3 || b.lawMode < 0 || b.lawMode > 2
                || b.natureMode < 0 || b.natureMode > 1) {
            throw new IllegalArgumentException("Invalid revamp book");
        }
        HashSet<UUID> tokens = new HashSet<>();
        for (Persona p : b.personas) {
            // Each persona needs exactly four armor strings, a rank from 5 to 9 and a skin from 0
            // to 7.
            if (p.witness() == null || p.label() == null || p.label().length() > 64
                    || p.path() == null || !p.path().matches("[a-z_]{1,32}")
                    || p.rank() < 5 || p.rank() > 9 || p.skin() < 0 || p.skin() > 7
                    || p.armor() == null || p.armor().size() != 4 || p.observedAt() < 0) {
                throw new IllegalArgumentException("Invalid persona");
            }
        }
        for (Page p : b.pages) {
            // Only page tokens are checked for duplicates. tokens.add returns false on a repeat,
            // which rejects the book.
            if (p.token() == null || !tokens.add(p.token()) || p.actor() == null || !skill(p.source())
                    || p.rank() < 5 || p.rank() > 9 || p.acquiredAt() < 0) {
                throw new IllegalArgumentException("Invalid page");
            }
        }
        for (Seen s : b.seen) {
            if (s.actor() == null || !skill(s.source()) || s.at() < 0 || s.count() < 1 || s.count() > 16) {
                throw new IllegalArgumentException("Invalid observation");
            }
        }
        if (b.borrow != null && (b.borrow.token() == null || b.borrow.actor() == null || !skill(b.borrow.source())
                || b.borrow.until() < 0 || b.borrow.readyAt() < 0)) {
            throw new IllegalArgumentException("Invalid borrow");
        }
        if (b.manifestCooldowns == null || b.manifestCooldowns.size() > 32
                || b.manifestCooldowns.entrySet().stream().anyMatch(e -> !skill(e.getKey())
                || e.getValue() == null || e.getValue() < 0)) {
            throw new IllegalArgumentException("Invalid manifestation cooldown");
        }
        if (b.legacyScribeRevision < -1 || b.importedLegacy == null || b.importedLegacy.size() > 6
                || b.importedLegacy.contains(null)) {
            throw new IllegalArgumentException("Invalid legacy recording migration");
        }
        if (b.favorites == null || b.favorites.size() > 3 || b.favoriteSlot < 0 || b.favoriteSlot > 2
                || b.favorites.entrySet().stream().anyMatch(e -> e.getKey() == null || e.getKey() < 0
                || e.getKey() > 2 || e.getValue() == null)) {
            throw new IllegalArgumentException("Invalid page favorites");
        }
        // Pruning runs after validation, so a favorite that points at a missing page is dropped
        // silently instead of failing the read.
        b.pruneFavorites();
        return b;
    }

    /**
     * Skill ids are 1 to 160 lowercase letters, digits or underscores, with no namespace colon.
     */
    private static boolean skill(String id) {
        return id != null && id.matches("[a-z0-9_]{1,160}");
    }

    public void observe(UUID actor, String source, long now) {
        int count = 1;
        // The loop iterates a snapshot so that seen.remove inside it is allowed. Example: an old
        // count of 3 becomes a new entry with count 4 and time now at the end, and a count of 16
        // stays 16.
        for (Seen old : List.copyOf(seen)) {
            if (old.actor().equals(actor) && old.source().equals(source)) {
                count = Math.min(16, old.count() + 1);
                seen.remove(old);
            }
        }
        seen.add(new Seen(actor, source, now, count));
        // Trimming drops by insertion order, so the oldest observation goes first.
        while (seen.size() > 32) {
            seen.removeFirst();
        }
    }

    public List<Seen> known(UUID actor, long now) {
        return seen.stream()
                .filter(s -> s.actor().equals(actor) && now - s.at() >= 0 && now - s.at() <= 12_000)
                .toList();
    }

    public Persona persona() {
        // floorMod wraps an index past the list. Example: selectedPersona 5 with 3 personas picks
        // index 2.
        return personas.isEmpty() ? null : personas.get(Math.floorMod(selectedPersona, personas.size()));
    }

    public Page page() {
        return pages.isEmpty() ? null : pages.get(Math.floorMod(selectedPage, pages.size()));
    }

    public void addPersona(Persona persona) {
        // Any persona with the same witness is replaced. At capacity of 6, the oldest is dropped,
        // and the new persona becomes selected.
        personas.removeIf(p -> p.witness().equals(persona.witness()));
        if (personas.size() == 6) {
            personas.removeFirst();
        }
        personas.add(persona);
        selectedPersona = personas.size() - 1;
    }
}
