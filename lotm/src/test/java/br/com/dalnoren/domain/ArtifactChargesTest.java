/*
 * Tests the artifact charge record: a count of three at most, plus the game tick when the next
 * charge returns. Spending stamps a recharge 600 ticks after the first spend from full. Advancing
 * the clock restores charges one per recharge until the record is full again. Both the constructor
 * and the clock refuse states and ticks that do not fit.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** An artifact's three charges: spending, recharging one per 600 ticks, and the states it refuses. */
class ArtifactChargesTest {
    @Test
    void chargesAreSpentAndComeBackOnePerRechargeUpToFull() {
        // Spending at tick 100 from full leaves 2 charges, with the next one due at 100 + 600 =
        // 700.
        var c = ArtifactCharges.full().spend(100);
        assertEquals(new ArtifactCharges(2, 700), c, "the first spend from full starts the recharge");
        // The spends at ticks 200 and 300 keep the pending tick at 700 instead of pushing it
        // later.
        c = c.spend(200).spend(300);
        assertEquals(new ArtifactCharges(0, 700), c, "later spends keep the running recharge");
        var empty = c;
        assertThrows(IllegalStateException.class, () -> empty.spend(699));
        // The wait is the due tick minus now: 700 - 699 = 1.
        assertEquals(1, c.waitTicks(699));
        // Each recharge moves the due tick on by 600: 700 gives one charge and sets 1300, 1300
        // gives a second and sets 1900, and 1900 makes it full.
        assertEquals(new ArtifactCharges(1, 1300), c.at(700));
        assertEquals(new ArtifactCharges(2, 1900), c.at(1300));
        assertEquals(ArtifactCharges.full(), c.at(1900));
        assertEquals(0, c.waitTicks(700));
    }

    @Test
    void impossibleStatesAndClocksAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ArtifactCharges(3, 5), "full with a pending recharge");
        // The record's rule: a pending tick exists exactly when there are fewer than three
        // charges.
        assertThrows(IllegalArgumentException.class, () -> new ArtifactCharges(2, 0), "not full without one");
        assertThrows(IllegalArgumentException.class, () -> new ArtifactCharges(4, 0));
        assertThrows(IllegalArgumentException.class, () -> new ArtifactCharges(-1, 10));
        assertThrows(IllegalArgumentException.class, () -> ArtifactCharges.full().at(-1));
        // Refused at the largest tick, where adding 600 for the due tick would overflow a long.
        assertThrows(IllegalArgumentException.class, () -> ArtifactCharges.full().spend(Long.MAX_VALUE));
    }
}
