/*
 * Keeps one parsed revamp book per player in a weak-keyed cache, loaded lazily from a per-UUID
 * JSON file through a FinitePowerArchive and written back under an optimistic revision check.
 * store compares the incoming revision with the cached one, increments it, and commits against the
 * text last read, replacing the cache entry only when the commit returns normally. migrate runs
 * for characters below revamp revision 29: it backs up the raw character JSON under its SHA-256
 * name, imports legacy scribe recordings into the book through store, then saves the upgraded
 * state. migrateRecordings edits a copy of the cached book before storing it.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Caches revamp books per player and migrates legacy character and scribe data. */
public final class RevampStorage {
    /**
     * Holds the archive handle, the exact text last read or committed, which store passes to
     * commit as the expected prior content, and the parsed book.
     */
    private record Book(FinitePowerArchive archive, String encoded, RevampBook value) {}
    /**
     * An entry disappears once its player object is no longer strongly reachable, or explicitly
     * through clear.
     */
    private static final Map<ServerPlayer, Book> BOOKS = new WeakHashMap<>();

    /** Reads the book once and keeps the archive and its raw text alongside it. */
    public static RevampBook book(ServerPlayer player) throws IOException {
        Book book = BOOKS.get(player);
        if (book == null) {
            FinitePowerArchive archive = new FinitePowerArchive(root(player).resolve("players/"
                    + player.getUUID() + ".json"));
            String raw = archive.read();
            // Any parse failure becomes the IOException "revamp_book_invalid" and nothing is
            // cached, so the next call reads the file again.
            try { book = new Book(archive, raw, RevampBook.read(raw)); }
            catch (RuntimeException corrupt) { throw new IOException("revamp_book_invalid", corrupt); }
            BOOKS.put(player, book);
        }
        return book.value();
    }

    /** Replaces the cached book only after the archive commit succeeds. */
    public static void store(ServerPlayer player, RevampBook next) throws IOException {
        // Loads the cache entry if absent, so current below is non-null; if loading fails, the
        // exception propagates first.
        book(player);
        Book current = BOOKS.get(player);
        // Example: a book read at revision 3 stores while the cache is still at 3, but fails once
        // another store has moved the cache to 4.
        if (next.revision != current.value().revision) throw new IOException("revamp_stale_book");
        next.pruneFavorites();
        // The revision is incremented before encoding, so the written text carries the new number.
        next.revision++;
        String encoded = next.write();
        // If commit throws, the cache keeps the previous entry and its encoded text.
        current.archive().commit(current.encoded(), encoded);
        BOOKS.put(player, new Book(current.archive(), encoded, next));
    }

    public static Path root(ServerPlayer player) {
        return player.level().getServer().getWorldPath(LevelResource.ROOT).resolve("lotm/skill-revamp");
    }

    /**
     * Drops the cached entry so the next book call reads the file again.
     */
    public static void clear(ServerPlayer player) { BOOKS.remove(player); }

    /** Backs up the original character data byte-for-byte, then installs the revamp. */
    public static void migrate(ServerPlayer player) throws IOException {
        String original = player.getData(LotmMod.CHARACTER);
        CharacterState state = CharacterState.fromJson(original);
        // Already migrated characters return before any backup, import or message.
        if (state.revampRevision() >= 29) return;
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(original.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        // Naming the backup by content hash maps identical character data to the same file, so a
        // rerun finds the earlier backup instead of duplicating it.
        Path target = root(player).resolve("character-backups/" + player.getUUID() + "/" + hash + ".json");
        Files.createDirectories(target.getParent());
        if (Files.exists(target)) {
            // An existing backup must match byte-for-byte, otherwise migration aborts before
            // anything is changed.
            if (!Files.readString(target, StandardCharsets.UTF_8).equals(original))
                throw new IOException("revamp_backup_mismatch");
        } else try (FileChannel channel = FileChannel.open(target,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            ByteBuffer bytes = ByteBuffer.wrap(original.getBytes(StandardCharsets.UTF_8));
            while (bytes.hasRemaining()) channel.write(bytes);
            channel.force(true);
        }
        // Recordings are imported before the state is upgraded; if the import throws, the state is
        // not saved, and the next migrate reuses the matching backup.
        migrateRecordings(player);
        state.migrateRevamp();
        PlayerService.save(player, state);
        player.sendSystemMessage(Component.translatable("lotm.revamp.migrated"));
    }

    private static void migrateRecordings(ServerPlayer player) throws IOException {
        Path old = player.level().getServer().getWorldPath(LevelResource.ROOT)
                .resolve("lotm/scribe/" + player.getUUID() + ".json");
        // Without a legacy notebook file the book is left untouched.
        if (!Files.isRegularFile(old)) return;
        RevampBook next = book(player).copy();
        // Legacy recordings were already imported into this book.
        if (next.legacyScribeRevision >= 0) return;
        // The size limit, 16 × 1024 = 16384 bytes, is checked before the file is read.
        if (Files.size(old) > 16 * 1024) throw new IOException("legacy_scribe_bound");
        String raw = Files.readString(old, StandardCharsets.UTF_8);
        ScribeNotebook notebook = ScribeNotebook.read(raw);
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) { throw new IOException(error); }
        // Uses the same hash-named scheme as the character backup, with a "scribe-" prefix to keep
        // the two apart in one folder.
        Path backup = root(player).resolve("character-backups/"
                + player.getUUID() + "/scribe-" + hash + ".json");
        Files.createDirectories(backup.getParent());
        if (!Files.exists(backup)) try (FileChannel channel = FileChannel.open(backup,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            ByteBuffer bytes = ByteBuffer.wrap(raw.getBytes(StandardCharsets.UTF_8));
            while (bytes.hasRemaining()) channel.write(bytes);
            channel.force(true);
        }
        else if (!Files.readString(backup, StandardCharsets.UTF_8).equals(raw))
            throw new IOException("legacy_scribe_backup_mismatch");

        int imported = 0;
        int preserved = 0;
        long now = RevampSupport.now(player);
        for (ScribeNotebook.Page page : notebook.pages()) {
            // A page needs a manifest for its ability, and its pattern must be FIRE for
            // vanilla_blaze_fireball or otherwise equal the ScribePowers source for that ability;
            // && binds tighter than ||, which gives this grouping.
            boolean compatible = RevampTransfers.manifestsView().containsKey(page.ability()) && (page.ability()
                    .equals("vanilla_blaze_fireball") && page.pattern() == ScribeNotebook.Pattern.FIRE
                    || ScribePowers.SOURCES.get(page.ability()) == page.pattern());
            // Incompatible pages, pages that are no longer live, and any page met once the book
            // holds 8 are counted as preserved. Example: with 7 pages and three live compatible
            // entries, the first is imported and the other two are preserved.
            if (!compatible || !page.live(now) || next.pages.size() >= 8) { preserved++; continue; }
            // add returns false for an id already imported, and such a page is counted as neither
            // imported nor preserved.
            if (next.importedLegacy.add(page.id())) {
                next.pages.add(new RevampBook.Page(page.id(), page.ability(), page.source(),
                        RevampTransfers.manifestsView().get(page.ability()).rank(), page.captured()));
                imported++;
            }
        }
        // Setting this marks the notebook as processed for the guard above, and the store below
        // persists it together with the new pages.
        next.legacyScribeRevision = notebook.revision();
        store(player, next);
        RevampSupport.tell(player, "legacy_recordings", imported, preserved);
    }

    private RevampStorage() {}
}
