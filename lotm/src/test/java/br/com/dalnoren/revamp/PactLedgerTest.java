/*
 * Tests PactLedger against a JSON file in a temporary folder. The tests cover what add refuses,
 * how capacity counts a player's live pacts, how claim pays reserves back by role after a pact
 * closes, and how a stale writer or a corrupt file is refused. Opening a second ledger on the same
 * file checks that add and update write through to it.
 */
package br.com.dalnoren.revamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.revamp.PactLedger.Clause;
import br.com.dalnoren.revamp.PactLedger.Pact;
import br.com.dalnoren.revamp.PactLedger.Status;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The notarial pact ledger: how many pacts a player may hold, who gets their reserve back, and its file. */
class PactLedgerTest {
    /**
     * A new offer in the overworld with a random id; status, reserves, item and offender keep the
     * fields' defaults.
     */
    private static Pact pact(UUID owner, UUID partner, Clause clause) {
        Pact p = new Pact();
        p.id = UUID.randomUUID();
        p.owner = owner;
        p.partner = partner;
        p.clause = clause;
        p.dimension = "minecraft:overworld";
        return p;
    }

    @Test
    void livePactsAreCappedPerPlayerAndMalformedOnesRefused(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("pacts.json");
        UUID owner = UUID.randomUUID();
        var ledger = new PactLedger(file);
        ledger.add(pact(owner, null, Clause.GUARD), 0);
        // An escort with no partner is refused; the guard before it, also partnerless, was
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> ledger.add(pact(owner, null, Clause.ESCORT), 0), "only a guard may lack a partner");
        Pact deliver = pact(owner, UUID.randomUUID(), Clause.DELIVER);
        deliver.item = "diamond";
        // The item "diamond" has no namespace, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.add(deliver, 0), "a delivery names a minecraft item");
        Pact reserved = pact(owner, UUID.randomUUID(), Clause.ESCORT);
        reserved.ownerReserve = 5;
        // An offer that already holds a reserve is refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.add(reserved, 0), "an offer holds no reserve");
        Pact escort = pact(owner, UUID.randomUUID(), Clause.ESCORT);
        ledger.add(escort, 0);
        Pact guard = pact(UUID.randomUUID(), null, Clause.GUARD);
        ledger.add(guard, 0);
        // Adding the same pact object, and so the same id, a second time is refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.add(guard, 0), "the same pact twice");
        // The owner now holds a guard and an escort, so no further guard fits; peace is counted on
        // its own.
        assertFalse(ledger.capacity(owner, Clause.GUARD), "two live pacts besides peace");
        assertThrows(IllegalArgumentException.class, () -> ledger.add(pact(owner, null, Clause.GUARD), 0));
        ledger.add(pact(owner, UUID.randomUUID(), Clause.PEACE), 0);
        assertFalse(ledger.capacity(owner, Clause.PEACE), "one live peace");
        // A ledger read fresh from the file sees 4 pacts (the owner's guard, escort and peace,
        // plus the other player's guard), so the refused adds left nothing in the file.
        assertEquals(4, new PactLedger(file).all().size());
    }

    @Test
    void aClosedPactRefundsByRoleOnceAndIsThenPruned(@TempDir Path dir) throws IOException {
        var ledger = new PactLedger(dir.resolve("pacts.json"));
        UUID owner = UUID.randomUUID(), partner = UUID.randomUUID();
        Pact p = pact(owner, partner, Clause.ESCORT);
        ledger.add(p, 0);
        p.status = Status.ACTIVE;
        p.ownerReserve = 40;
        p.partnerReserve = 20;
        // Status and reserves are changed on the object and then stored with update.
        ledger.update(p);
        assertEquals(40, ledger.reserved(owner));
        assertEquals(0, ledger.claim(p.id, partner), "nothing back while live");
        p.status = Status.BREACHED;
        p.offender = owner;
        p.repairUntil = 100;
        ledger.update(p);
        // The owner is the offender and has not repaired the breach, so the owner's claim pays 0.
        assertEquals(0, ledger.claim(p.id, owner), "the unrepaired offender forfeits");
        assertEquals(20, ledger.claim(p.id, partner));
        // The partner's 20 is paid on the first claim and 0 on the second.
        assertEquals(0, ledger.claim(p.id, partner), "paid once");
        Pact repaired = ledger.get(p.id);
        repaired.status = Status.REPAIRED;
        ledger.update(repaired);
        // Once the pact is repaired the offender gets half of the 40 reserve, which is 20.
        assertEquals(20, ledger.claim(p.id, owner), "a repaired offender gets half");
        assertTrue(ledger.get(p.id).disposable(50));
        // Adding at time 50 removes the settled pact, so only the new guard is left.
        ledger.add(pact(owner, null, Clause.GUARD), 50);
        assertEquals(1, ledger.all().size(), "the settled pact made room");
    }

    @Test
    void aStaleWriterOrACorruptFileIsRefused(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("pacts.json");
        var first = new PactLedger(file);
        // Both ledgers read the file before either writes to it.
        var second = new PactLedger(file);
        first.add(pact(UUID.randomUUID(), null, Clause.GUARD), 0);
        // The second ledger's read is older than the first ledger's write, so its add fails with
        // IOException.
        assertThrows(IOException.class, () -> second.add(pact(UUID.randomUUID(), null, Clause.GUARD), 0), "written since it was read");
        // Only the first ledger's pact is in the file.
        assertEquals(1, new PactLedger(file).all().size());
        // A pact with a null owner makes the file fail to load.
        Files.writeString(file, "{\"revision\":1,\"pacts\":[{\"owner\":null}]}");
        assertThrows(IOException.class, () -> new PactLedger(file));
    }
}
