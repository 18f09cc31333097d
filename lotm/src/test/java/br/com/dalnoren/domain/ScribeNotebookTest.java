/*
 * Tests ScribeNotebook, which holds recorded ability pages with a capture time and an expiry, a
 * selected page, a saved JSON form and a recording chance. Each add, consume and current call
 * takes the present time, and a page counts as expired once that time reaches its expiry. Adding a
 * page selects it, and consuming a page moves the selection to another remaining page. Reading the
 * saved form refuses duplicates, an out-of-range selection and pages whose lifetime was altered.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.ScribeNotebook.Page;
import br.com.dalnoren.domain.ScribeNotebook.Pattern;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The Scribe's notebook of recorded abilities: six live pages, expiry, selection, save and the record chance. */
class ScribeNotebookTest {
    /**
     * Each test page expires exactly LIFETIME after its capture time, the only span the Page
     * constructor accepts.
     */
    private static Page page(long captured) {
        return new Page(UUID.randomUUID(), Pattern.FIRE, "fire_bolt", UUID.randomUUID(), "minecraft:overworld", captured, captured + ScribeNotebook.LIFETIME);
    }

    @Test
    void pagesAreHeldSixAtATimeUntilTheyExpire() {
        // An expiry of 100 after a capture at 0 is not the full lifetime, so the Page constructor
        // throws.
        assertThrows(IllegalArgumentException.class, () -> new Page(UUID.randomUUID(), Pattern.FIRE, "fire_bolt", UUID.randomUUID(), "minecraft:overworld", 0, 100));
        // A capitalised name with a space is refused where fire_bolt is accepted.
        assertThrows(IllegalArgumentException.class, () -> new Page(UUID.randomUUID(), Pattern.FIRE, "Fire Bolt", UUID.randomUUID(), "minecraft:overworld", 0, ScribeNotebook.LIFETIME));
        var notebook = new ScribeNotebook();
        Page old = page(0);
        // The second argument is the current time, here 10, well before this page expires.
        assertTrue(notebook.add(old, 10));
        assertFalse(notebook.add(old, 10), "the same page twice");
        // Five more pages bring the notebook to six, and the seventh is refused.
        for (int i = 0; i < 5; i++) assertTrue(notebook.add(page(1000), 1000));
        assertFalse(notebook.add(page(1000), 1000), "six pages at most");
        // A page captured at 0 expires at LIFETIME, and at that very time it already counts as
        // expired, so the expiry is exclusive.
        assertFalse(notebook.add(page(0), ScribeNotebook.LIFETIME), "a page already expired");
        // At time LIFETIME the first page is expired, so it is dropped and this page takes its
        // place. The count stays six, and the newest page is selected at index 5.
        assertTrue(notebook.add(page(ScribeNotebook.LIFETIME), ScribeNotebook.LIFETIME), "the expired first page made room");
        assertEquals(6, notebook.pages().size());
        assertEquals(5, notebook.selected(), "a new page is selected");
    }

    @Test
    void onlyTheSelectedLivePageIsConsumed() {
        var notebook = new ScribeNotebook();
        Page first = page(0), second = page(0), third = page(0);
        notebook.add(first, 0);
        notebook.add(second, 0);
        // Each add selects the page just added, so the third page is selected.
        notebook.add(third, 0);
        assertFalse(notebook.consume(first.id(), 1), "not the selected page");
        // Consuming the third page removes it, and the selection falls back to the second, now the
        // last page.
        assertTrue(notebook.consume(third.id(), 1));
        assertEquals(second, notebook.current(1), "selection falls back to the last page");
        // With two pages left and the last one selected, next wraps round to the first.
        notebook.next(1);
        assertEquals(first, notebook.current(1));
        // All three pages were captured at 0, so at LIFETIME none is live and current returns
        // null.
        assertNull(notebook.current(ScribeNotebook.LIFETIME), "an expired page is not offered");
        assertFalse(notebook.consume(first.id(), ScribeNotebook.LIFETIME));
    }

    @Test
    void aSavedNotebookReloadsAndAForgedOneIsRefused() {
        var notebook = new ScribeNotebook();
        notebook.add(page(0), 0);
        notebook.add(page(0), 0);
        // The revision is advanced before writing, so it is part of what the round trip must
        // preserve.
        notebook.advanceRevision();
        String saved = notebook.write();
        assertEquals(saved, ScribeNotebook.read(saved).write());
        JsonObject o = JsonParser.parseString(saved).getAsJsonObject();
        // The second page is overwritten with the first, giving the saved notebook the same page
        // twice.
        o.getAsJsonArray("pages").set(1, o.getAsJsonArray("pages").get(0));
        assertThrows(IllegalArgumentException.class, () -> ScribeNotebook.read(o.toString()), "duplicate page");
        JsonObject selected = JsonParser.parseString(saved).getAsJsonObject();
        // Only two pages exist, so index 2 is out of range.
        selected.addProperty("selected", 2);
        assertThrows(IllegalArgumentException.class, () -> ScribeNotebook.read(selected.toString()));
        JsonObject lifetime = JsonParser.parseString(saved).getAsJsonObject();
        // Changing the expiry makes the page's span differ from LIFETIME, and any runtime
        // exception is accepted as the refusal.
        lifetime.getAsJsonArray("pages").get(0).getAsJsonObject().addProperty("expires", 10_000_000);
        assertThrows(RuntimeException.class, () -> ScribeNotebook.read(lifetime.toString()), "a page kept past its lifetime");
    }

    @Test
    void recordingChanceFollowsTheRanks() {
        // The third argument is 100 in the first two cases, yet the chance is 0 for a source
        // ranked above the Scribe and for a demigod source, so rank alone can rule a recording
        // out.
        assertEquals(0, ScribeNotebook.chance(7, 6, 100), "a stronger source");
        assertEquals(0, ScribeNotebook.chance(4, 4, 100), "a demigod source");
        assertEquals(100, ScribeNotebook.chance(7, 8, 0));
        // When the ranks are equal, the chance stays between a floor of 80 and a cap of 100. A
        // value of 50 gives 90, 500 is capped at 100 and -20 stops at 80.
        assertEquals(90, ScribeNotebook.chance(7, 7, 50));
        assertEquals(100, ScribeNotebook.chance(7, 7, 500));
        assertEquals(80, ScribeNotebook.chance(7, 7, -20));
    }
}
