/*
 * Lets a player pin book pages into three favorite categories and jump to the page pinned in the
 * active category. secondary either cycles the active category or, when sneaking, toggles the
 * selected page as that category's favorite. cast selects the active favorite if its source is a
 * known manifest and then locks itself for 4 ticks through READY and the character cooldown. Both
 * work on a pruned copy of the stored book and store it back, and snapshot reports the three
 * slots.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/// Favorite categories which select a pinned page of the book.
public final class CounterRepertoire {
    /**
     * The tick before which cast refuses again, kept next to the character cooldown.
     */
    private static final Map<ServerPlayer, Long> READY = new WeakHashMap<>();

    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.repertoire." + key, args));
    }

    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals("revamp_door_repertorio")) {
            return false;
        }
        // Busy when either the READY tick or now plus the remaining cooldown lies past now; for
        // example with now 100 and READY 104, the max is 104 and the cast is refused.
        if (!ArcaneGeometry.canCast(p, id)
                || Math.max(READY.getOrDefault(p, 0L), RevampSupport.now(p)
                + PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p))) > RevampSupport.now(p)) {
            say(p, "busy");
            return true;
        }
        try {
            // The book is copied so that changes reach storage only through RevampStorage.store.
            RevampBook book = RevampStorage.book(p).copy();
            book.pruneFavorites();
            int slot = book.favoriteSlot;
            UUID token = book.favorites.get(slot);
            RevampBook.Page page = token == null ? null : book.pages.stream()
                    .filter(x -> x.token().equals(token)).findFirst().orElse(null);
            if (!compatible(page)) {
                say(p, "empty");
                return true;
            }
            // The selection is stored as the page's index in the book's page list.
            book.selectedPage = book.pages.indexOf(page);
            RevampStorage.store(p, book);
            // Both locks are set to now plus 4 ticks.
            READY.put(p, RevampSupport.now(p) + 4L);
            CharacterState character = PlayerService.state(p);
            character.extendCooldown(id, RevampSupport.now(p) + 4L);
            PlayerService.save(p, character);
            say(p, "selected", Component.translatable("lotm.repertoire.category." + slot),
                    name(page));
            PlayerService.sync(p, "");
            OccultService.sync(p, false, "");
        } catch (IOException bad) {
            say(p, "storage");
        }
        return true;
    }

    public static void secondary(ServerPlayer p, String id) {
        if (!id.equals("revamp_door_repertorio")) {
            return;
        }
        try {
            RevampBook book = RevampStorage.book(p).copy();
            book.pruneFavorites();
            if (p.isShiftKeyDown()) {
                RevampBook.Page page = book.page();
                if (page == null || !compatible(page)) {
                    say(p, "incompatible");
                    return;
                }
                // Sneaking on the page already pinned in this category unpins it, and any other
                // compatible page replaces the pin.
                if (page.token().equals(book.favorites.get(book.favoriteSlot))) {
                    book.favorites.remove(Integer.valueOf(book.favoriteSlot));
                    say(p, "cleared");
                } else {
                    book.favorites.put(book.favoriteSlot, page.token());
                    say(p, "pinned", name(page),
                            Component.translatable("lotm.repertoire.category." + book.favoriteSlot));
                }
            } else {
                // Cycles the active category through 0, 1 and 2.
                book.favoriteSlot = (book.favoriteSlot + 1) % 3;
                say(p, "category", Component.translatable(
                        "lotm.repertoire.category." + book.favoriteSlot));
            }
            RevampStorage.store(p, book);
            OccultService.sync(p, false, "");
        } catch (IOException bad) {
            say(p, "storage");
        }
    }

    /**
     * A page counts only if its source is a key in the current transfer manifests.
     */
    public static boolean compatible(RevampBook.Page page) {
        return page != null && RevampTransfers.manifestsView().containsKey(page.source());
    }

    private static Component name(RevampBook.Page p) {
        Catalog.Ability ability = Catalog.INSTANCE.ability(p.source());
        // Falls back to a fixed translation when the catalog has no ability for the source.
        return ability == null ? Component.translatable("lotm.revamp.blaze") : L10n.component(ability.name());
    }

    /**
     * Writes nothing unless the module is acquired; every one of the three slots gets a row, with
     * live false for an empty or incompatible slot.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        if (!RevampModules.acquired(PlayerService.state(p), "revamp_door_repertorio")) {
            return;
        }
        try {
            RevampBook book = RevampStorage.book(p);
            var data = new JsonObject();
            data.addProperty("category", book.favoriteSlot);
            var rows = new JsonArray();
            for (int i = 0; i < 3; i++) {
                UUID token = book.favorites.get(i);
                RevampBook.Page page = token == null ? null : book.pages.stream()
                        .filter(x -> x.token().equals(token)).findFirst().orElse(null);
                var row = new JsonObject();
                row.addProperty("slot", i);
                row.addProperty("live", page != null && compatible(page));
                if (page != null) {
                    row.addProperty("source", page.source());
                }
                rows.add(row);
            }
            data.add("favorites", rows);
            out.add("repertoire", data);
        } catch (IOException malformed) {
            // A storage error adds a flag instead of the repertoire object.
            out.addProperty("repertoireUnavailable", true);
        }
    }

    /**
     * Drops the player's READY lock; the character cooldown is left as it is.
     */
    public static void clear(ServerPlayer p) {
        READY.remove(p);
    }

    private CounterRepertoire() {
    }
}
