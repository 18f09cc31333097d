/*
 * Static data and pure helpers for the tutorial book: the chapter order, a pathway's sequences,
 * splitting line lists into pages, and the pixel geometry of the open book. Nothing here keeps
 * state. A caller builds a Layout for the screen size, reads its line or row capacity, and passes
 * that capacity to paginate.
 */
package br.com.dalnoren.tutorial;

import br.com.dalnoren.domain.Catalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public final class TutorialBook {
    /**
     * Chapter ids in display order, fifteen in all.
     */
    public static final List<String> CHAPTERS = List.of(
            "welcome", "start", "ingredients", "formulas", "altar", "pathways", "structures",
            "acting", "rituals", "characteristics", "artifacts", "sanity", "combat", "economy", "controls");
    public static final List<String> ALTAR_PATTERN = List.of("LL ", "PP ", "PP ");
    /**
     * Pixel height of one body text line; Layout.lines divides the body height by it.
     */
    public static final int BODY_LINE = 14;

    public static boolean playable(int rank) {
        // Inclusive range: ranks 5 through 9 pass, 4 and 10 do not.
        return rank >= 5 && rank <= 9;
    }

    /** Sequences of a pathway, highest level first. */
    public static List<Catalog.Sequence> sequences(String path) {
        Catalog.Pathway pathway = Catalog.INSTANCE.pathway(path);
        // An unknown pathway yields an empty list rather than null.
        return pathway == null
                ? List.of()
                : pathway.sequenceIds().stream()
                        .map(Catalog.INSTANCE::sequence)
                        .sorted(Comparator.comparingInt(Catalog.Sequence::level).reversed())
                        .toList();
    }

    /**
     * Distributes lines over pages without splitting an entry. The first page gives up
     * {@code reservedBottom} lines; later pages use the full capacity. A run of boundary
     * lines among the last three of a page is moved to the next page.
     */
    public static <T> List<List<T>> paginate(List<T> lines, int capacity, int reservedBottom) {
        return paginate(lines, capacity, reservedBottom, line -> false);
    }

    public static <T> List<List<T>> paginate(List<T> lines, int capacity, int reservedBottom,
            Predicate<T> startsNewBoundary) {
        // Capacity must be at least 1 so later pages always advance. A reservedBottom at or above
        // capacity is allowed and leaves the first page empty.
        if (capacity < 1 || reservedBottom < 0) {
            throw new IllegalArgumentException("tutorial_page_capacity");
        }
        ArrayList<List<T>> pages = new ArrayList<>();
        int index = 0;
        // A do-while, so an empty input still yields one empty page.
        do {
            int available = pages.isEmpty()
                    ? Math.max(0, capacity - reservedBottom)
                    : capacity;
            int end = Math.min(lines.size(), index + available);
            // Runs only when lines remain after this page and scans upward over at most its last
            // three lines. The first boundary found decides, and the loop stops there.
            for (int i = end - 1; end < lines.size() && i >= Math.max(index, end - 3); i--) {
                if (startsNewBoundary.test(lines.get(i))) {
                    int start = i;
                    while (start > index && startsNewBoundary.test(lines.get(start - 1))) {
                        start--;
                    }
                    // If the run reaches the page's first line, the page is kept whole, so every
                    // page advances at least one line and the loop ends.
                    if (start > index) {
                        end = start;
                    }
                    break;
                }
            }
            pages.add(List.copyOf(lines.subList(index, end)));
            index = end;
        } while (index < lines.size());
        return List.copyOf(pages);
    }

    /** Pixel layout of the open book for a given screen size. */
    public record Layout(int x, int y, int width, int height, int pageWidth, int bodyTop, int bodyBottom) {
        public static Layout at(int screenWidth, int screenHeight) {
            int width = Math.min(760, screenWidth - 12);
            int height = Math.min(460, screenHeight - 12);
            // Example: a 1920×1080 screen gives width 760, height 460, x 580, y 310, pageWidth 356
            // and a body from 364 to 712, so lines() is 24.
            int y = (screenHeight - height) / 2;
            int pageWidth = (width - 48) / 2;
            return new Layout((screenWidth - width) / 2, y, width, height, pageWidth, y + 54, y + height - 58);
        }

        /** Left/right screen-space x coordinate of a book page. */
        public int pageX(int side) {
            // Any side other than 0 is treated as the right page.
            return side == 0 ? x + 16 : x + width / 2 + 12;
        }

        public int lines() {
            // Never below 1, even on tiny screens, so the result is valid as a paginate capacity.
            return Math.max(1, (bodyBottom - bodyTop) / BODY_LINE);
        }

        public int rows(int rowHeight) {
            return Math.max(1, (bodyBottom - bodyTop) / rowHeight);
        }

        public int columns() {
            return pageWidth >= 230 ? 2 : 1;
        }

        /** Balances long lists across the two leaves while retaining a hard per-leaf cap. */
        public int perLeaf(int entries, int columns) {
            int capacity = rows(28) * columns;
            // Half, rounded up, while the list fits on two leaves; otherwise the cap. Example:
            // rows(28)=12 and 2 columns give a cap of 24, so 30 entries give 15 and 60 give 24.
            return Math.max(1, entries <= capacity * 2 ? (entries + 1) / 2 : capacity);
        }

        public int ingredientColumns() {
            return pageWidth >= 250 ? 2 : 1;
        }

        public int ingredientTop() {
            return bodyTop + 32;
        }

        public int ingredientsPerLeaf() {
            int rows = Math.max(1, (bodyBottom - ingredientTop()) / 30);
            // With the 1920×1080 layout: (712-396)/30 = 10 rows, times 2 columns = 20.
            return rows * ingredientColumns();
        }
    }

    private TutorialBook() {
    }
}
