/*
 * Holds up to six captured pages, each live for a fixed window after capture, along with a
 * selection index and a revision counter. Mutators either prune expired pages or check liveness at
 * the given time, and they keep selected on a real page, or at 0 when the notebook is empty.
 * write() and read() serialise the whole state as JSON through Gson. read() re-runs each page's
 * constructor checks and rejects duplicate ids, and copy() uses this round trip to build an
 * independent notebook.
 */
package br.com.dalnoren.domain;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class ScribeNotebook {
    public static final int CAPACITY = 6;
    public static final long LIFETIME = 24_000L;

    public enum Pattern {
        FIRE, FROST, SHOCK, WARD, MEND, STEP
    }

    public record Page(UUID id, Pattern pattern, String ability, UUID source, String dimension, long captured, long expires) {
        public Page {
            // Capture time is capped so that captured + LIFETIME cannot overflow, and expires must
            // be exactly one lifetime later.
            if (id == null || pattern == null || source == null || ability == null || !ability.matches("[a-z0-9_]{1,120}")
                    || dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]{1,120}")
                    || captured < 0 || captured > Long.MAX_VALUE - LIFETIME || (expires - captured) != LIFETIME) {
                throw new IllegalArgumentException("scribe_page_invalid");
            }
        }

        /**
         * The window is half-open: a page is live from captured up to, but excluding, expires.
         */
        public boolean live(long now) {
            return now >= captured && now < expires;
        }
    }

    private record Save(int schema, long revision, int selected, List<Page> pages) {
    }

    private static final Gson JSON = new Gson();
    private long revision;
    private int selected;
    private final List<Page> pages = new ArrayList<>();

    public long revision() {
        return revision;
    }

    public int selected() {
        return selected;
    }

    public List<Page> pages() {
        return List.copyOf(pages);
    }

    public Page current(long now) {
        // Returns null when the notebook is empty or the selected page has expired, without
        // pruning anything.
        return pages.isEmpty() ? null : pages.get(selected).live(now) ? pages.get(selected) : null;
    }

    public boolean prune(long now) {
        // Remembers the selected page's id so the selection can follow it after removals. If that
        // page itself expired, the selection falls back to 0.
        UUID current = pages.isEmpty() ? null : pages.get(selected).id();
        boolean changed = pages.removeIf(p -> !p.live(now));
        selected = 0;
        if (current != null) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).id().equals(current)) {
                    selected = i;
                }
            }
        }
        return changed;
    }

    public boolean add(Page page, long now) {
        // Pruning first frees capacity held by expired pages before the size check runs.
        prune(now);
        if (page == null || !page.live(now) || pages.size() >= CAPACITY
                || pages.stream().anyMatch(p -> p.id().equals(page.id()))) {
            return false;
        }
        pages.add(page);
        // The newly added page becomes the selected one.
        selected = pages.size() - 1;
        return true;
    }

    public boolean consume(UUID id, long now) {
        if (current(now) == null || !current(now).id().equals(id)) {
            return false;
        }
        pages.remove(selected);
        // Keeping the same index selects the page that followed the removed one. The index clamps
        // to the last page when the removed page was last.
        selected = pages.isEmpty() ? 0 : Math.min(selected, pages.size() - 1);
        return true;
    }

    public void next(long now) {
        prune(now);
        if (!pages.isEmpty()) {
            // Wraps from the last page back to the first.
            selected = (selected + 1) % pages.size();
        }
    }

    public void clear() {
        pages.clear();
        selected = 0;
    }

    public void advanceRevision() {
        // Throws instead of wrapping, so revisions only ever increase.
        if (revision == Long.MAX_VALUE) {
            throw new IllegalStateException("scribe_revision_exhausted");
        }
        revision++;
    }

    public String write() {
        return JSON.toJson(new Save(1, revision, selected, pages));
    }

    public ScribeNotebook copy() {
        return read(write());
    }

    public static ScribeNotebook read(String raw) {
        // Rejects oversized input before it is parsed.
        if (raw == null || raw.length() > 16 * 1024) {
            throw new IllegalArgumentException("scribe_archive_bound");
        }
        Save s = JSON.fromJson(raw, Save.class);
        // selected must be 0 for an empty list and otherwise a valid index. Math.max(1, …) is what
        // allows the empty case.
        if (s == null || s.schema() != 1 || s.revision() < 0 || s.pages() == null || s.pages().size() > CAPACITY
                || s.selected() < 0 || s.selected() >= Math.max(1, s.pages().size())) {
            throw new IllegalArgumentException("scribe_archive_invalid");
        }
        ScribeNotebook n = new ScribeNotebook();
        n.revision = s.revision();
        n.selected = s.selected();
        var ids = new HashSet<UUID>();
        for (Page p : s.pages()) {
            if (p == null) {
                throw new IllegalArgumentException("scribe_page_invalid");
            }
            // Rebuilding each page runs the compact-constructor checks on the parsed fields.
            Page verified = new Page(p.id(), p.pattern(), p.ability(), p.source(), p.dimension(), p.captured(), p.expires());
            if (!ids.add(verified.id())) {
                throw new IllegalArgumentException("scribe_duplicate_page");
            }
            n.pages.add(verified);
        }
        return n;
    }

    public static int chance(int observerRank, int sourceRank, int digestion) {
        // Returns 0 when the source rank is below the observer's or below 5, and 100 when it is
        // higher. Equal ranks give 80 plus a fifth of digestion, so digestion 50 yields 90.
        return sourceRank < observerRank || sourceRank < 5 ? 0 : sourceRank > observerRank ? 100 : 80 + Math.clamp(digestion, 0, 100) / 5;
    }
}
