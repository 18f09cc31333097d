/*
 * Tests IngestionJournal directly, with no game session: an append-only JSON-lines file of potion
 * receipts keyed by potion and player UUID. Each test builds character states with next and
 * commits them. It then opens a new journal on the same file and checks that consumed potions, the
 * latest epoch and checkpoints are read back. The tests pin three rules: a potion is used only
 * once, a player's epochs rise by exactly one unless a checkpoint restarts them, and a partial
 * last line is handled differently from a corrupt complete one.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.CharacterState;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The potion receipts that make an ingestion happen once and survive a crash before the save. */
class IngestionJournalTest {
    /**
     * Copies the state through its JSON form and ingests on the copy, so the caller's state stays
     * as it was; a refused ingestion fails the test at once.
     */
    private static CharacterState next(CharacterState s, String sequence) {
        var copy = CharacterState.fromJson(s.toJson());
        assertTrue(copy.ingestRisky(sequence).allowed());
        return copy;
    }

    @Test
    void aPotionIsConsumedOnceAndItsReceiptIsReplayedOnReopen(@TempDir Path dir) throws IOException {
        // The nested lotm directory does not exist yet, and the commit below must still succeed
        // and be readable on reopen.
        Path file = dir.resolve("lotm/ingestions.jsonl");
        UUID player = UUID.randomUUID(), potion = UUID.randomUUID();
        var nine = next(CharacterState.newState(), "fool_9");
        var journal = new IngestionJournal(file);
        // The first commit for a player gives epoch 1. Committing the same potion id again returns
        // false rather than throwing, and the epoch stays at 1.
        assertTrue(journal.commit(potion, player, nine));
        assertTrue(journal.consumed(potion.toString()));
        var eight = next(nine, "fool_8");
        assertFalse(journal.commit(potion, player, eight), "the same potion again");
        assertEquals(1, journal.latest(player).epoch());

        var reopened = new IngestionJournal(file);
        assertTrue(reopened.consumed(potion.toString()));
        assertEquals("fool_9", reopened.latest(player).sequenceId());
        assertEquals(nine.toJson(), reopened.latest(player).characterAfter());
        // A new potion id extends the line to epoch 2, which a third journal on the file reads
        // back.
        assertTrue(reopened.commit(UUID.randomUUID(), player, eight));
        assertEquals(2, new IngestionJournal(file).latest(player).epoch());
    }

    @Test
    void epochsMustFollowOnUnlessACheckpointResetsTheLine(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("ingestions.jsonl");
        UUID player = UUID.randomUUID();
        var journal = new IngestionJournal(file);
        var nine = next(CharacterState.newState(), "fool_9");
        assertTrue(journal.commit(UUID.randomUUID(), player, nine));
        // A commit whose epoch is not the stored one plus one throws IOException: nine again
        // repeats epoch 1, and the admin-set Sequence 7 state would jump to 3.
        assertThrows(IOException.class, () -> journal.commit(UUID.randomUUID(), player, nine), "epoch 1 twice");
        var seven = CharacterState.adminSequence("fool", 7);
        assertThrows(IOException.class, () -> journal.commit(UUID.randomUUID(), player, seven), "epoch 1 to 3");
        assertEquals("", journal.latestCheckpoint(player));
        // The checkpoint records the admin-set state, so the next ingestion, Sequence 6 at epoch
        // 4, is accepted; the checkpoint id and the epoch survive reopening.
        UUID checkpoint = journal.checkpoint(player, seven);
        assertTrue(journal.commit(UUID.randomUUID(), player, next(seven, "fool_6")), "follows the checkpoint");
        var reopened = new IngestionJournal(file);
        assertEquals(checkpoint.toString(), reopened.latestCheckpoint(player));
        assertEquals(4, reopened.latest(player).epoch());
    }

    @Test
    void aTornTailIsDroppedButACorruptLineOrAnOutsideWriteIsRefused(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("ingestions.jsonl");
        UUID player = UUID.randomUUID(), potion = UUID.randomUUID();
        var nine = next(CharacterState.newState(), "fool_9");
        new IngestionJournal(file).commit(potion, player, nine);
        long committed = Files.size(file);
        // Appends an unterminated fragment, as if a write stopped mid-line; opening cuts the file
        // back to its committed size and keeps the earlier receipt.
        Files.writeString(file, "{\"version\":1,\"potionId\":", StandardOpenOption.APPEND);
        var reopened = new IngestionJournal(file);
        assertEquals(committed, Files.size(file), "the torn line is cut");
        assertTrue(reopened.consumed(potion.toString()));
        assertTrue(reopened.commit(UUID.randomUUID(), player, next(nine, "fool_8")), "appends start on a line boundary");

        long before = Files.size(file);
        // One stray byte after this journal's own last write makes the next commit throw, because
        // the file no longer matches what it wrote.
        Files.writeString(file, "x", StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> reopened.commit(UUID.randomUUID(), UUID.randomUUID(), nine), "written by someone else");
        // Truncating back to the old size does not help: after a failed commit, this journal
        // object refuses commits until a new one is opened.
        try (var channel = java.nio.channels.FileChannel.open(file, StandardOpenOption.WRITE)) { channel.truncate(before); }
        assertThrows(IOException.class, () -> reopened.commit(UUID.randomUUID(), UUID.randomUUID(), nine), "must be reopened after a failure");
        // A complete but unparsable line is not treated as a torn tail, so opening throws instead
        // of cutting it off.
        Files.writeString(file, "x\n", StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> new IngestionJournal(file), "a committed corrupt line is never reset");
    }
}
