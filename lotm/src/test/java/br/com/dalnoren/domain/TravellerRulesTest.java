/*
 * Tests TravellerRules: parsing typed coordinates within world bounds, door prices that depend on
 * distance, and a pair of blink charges that recharge on their own timers. Charges is mutable and
 * time-driven: each consume takes the current tick and, optionally, a recharge length, and
 * available reports how many charges are back at a given tick. Its write and read pair carries the
 * timers through a save.
 */
package br.com.dalnoren.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Traveller's door rules: typed coordinates, distance prices and the two blink charges. */
class TravellerRulesTest {
    @Test
    void coordinatesParseWithinTheWorldAndNothingElse() {
        // Extra spaces and a leading plus sign are accepted.
        assertEquals(new TravellerRules.Coordinates(10, -64, 20), TravellerRules.parse("  10   -64 +20 "));
        // The bad inputs cover too few or too many numbers, a non-number, coordinates beyond the
        // world on each axis, and null.
        for (String bad : new String[] {"1 2", "1 2 3 4", "a 2 3", "123456789 0 0", "0 2049 0", "29999985 0 0", "0 0 -29999985", null})
            assertThrows(IllegalArgumentException.class, () -> TravellerRules.parse(bad), String.valueOf(bad));
        // The largest accepted values, 29,999,984 horizontally and -2048 vertically, sit one past
        // the refused 29,999,985 and 2049.
        assertEquals(new TravellerRules.Coordinates(29_999_984, -2048, 0), TravellerRules.parse("29999984 -2048 0"));
    }

    @Test
    void pricesGrowWithDistanceAndRefuseImpossibleOnes() {
        // The opening price is 25.6 at distance 0 and 45.6 at 1000, so those 1000 blocks add 20.
        assertEquals(45.6, TravellerRules.opening(1000), 1e-9);
        assertEquals(3, TravellerRules.upkeep(1000), 1e-9);
        assertEquals(7, TravellerRules.passenger(1000), 1e-9);
        assertEquals(25.6, TravellerRules.opening(0), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> TravellerRules.opening(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> TravellerRules.upkeep(-1));
        // NaN, a negative distance and a distance above 90,000,000 are refused rather than priced.
        assertThrows(IllegalArgumentException.class, () -> TravellerRules.passenger(90_000_001));
    }

    @Test
    void twoBlinkChargesRechargeSeparatelyAndSurviveASave() {
        var charges = new TravellerRules.Charges();
        assertTrue(charges.consume(100));
        // The second argument is a recharge length: the charge spent at 150 with a recharge of 100
        // returns at 250.
        assertTrue(charges.consume(150, 100));
        assertFalse(charges.consume(200), "both spent");
        assertEquals(0, charges.available(249));
        // At 249 both charges are still out, and remaining reports 1, one tick before that charge
        // returns.
        assertEquals(1, charges.remaining(249));
        assertEquals(1, charges.available(250), "the shorter recharge is back first");
        var saved = TravellerRules.Charges.read(charges.write());
        // By tick 300 the reloaded charges are both back, so the timers survived write and read.
        assertEquals(2, saved.available(300));
        // A recharge of 0 and one of 201 are refused, so the accepted recharge lies between 1 and
        // 200.
        assertThrows(IllegalArgumentException.class, () -> charges.consume(300, 0));
        assertThrows(IllegalArgumentException.class, () -> charges.consume(300, 201));
        assertThrows(IllegalArgumentException.class, () -> charges.consume(-1));
        // Saved charges must hold two non-negative values. An empty string reads as a fresh pair
        // with both available.
        assertThrows(IllegalArgumentException.class, () -> TravellerRules.Charges.read("[1]"));
        assertThrows(IllegalArgumentException.class, () -> TravellerRules.Charges.read("[-1,0]"));
        assertEquals(2, TravellerRules.Charges.read("").available(0));
    }
}
