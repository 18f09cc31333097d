/*
 * Checks the static rules in WorldRules directly with fixed inputs, without a running game. The
 * rules covered are source renewal by kind and tier, turning a roll into a site category or a
 * weighted index, death chance, spawn distance bounds, bucketing coordinates into regions and
 * cells, deterministic mixing, and the Clock and Cycle counters. The expected constants pin the
 * rule tables, so changing a table in WorldRules means changing the numbers here too.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The seeded world rules that ingredient sources, encounters and drops rest on. */
class WorldRulesTest {
    @Test
    void sourcesRenewByKindAndTierAndRefuseOthers() {
        // Plant renewal is faster at tier 9 (6 × 1200) than at tier 8 (8 × 1200). Minerals and
        // anomalies take longer, and at the same tier an anomaly takes 5 × 1200 more than a
        // mineral.
        assertEquals(6 * 1200, WorldRules.sourceRenewal("plant", 9));
        assertEquals(8 * 1200, WorldRules.sourceRenewal("plant", 8));
        assertEquals(20 * 1200, WorldRules.sourceRenewal("mineral", 5));
        assertEquals(25 * 1200, WorldRules.sourceRenewal("anomaly", 5));
        assertEquals(25 * 1200, WorldRules.sourceRenewal("mineral", 4));
        assertEquals(30 * 1200, WorldRules.sourceRenewal("anomaly", 4));
        // Tiers 3 and 10 are refused, and an unknown kind throws instead of falling back to a
        // default.
        assertThrows(IllegalArgumentException.class, () -> WorldRules.sourceRenewal("plant", 3));
        assertThrows(IllegalArgumentException.class, () -> WorldRules.sourceRenewal("plant", 10));
        assertThrows(IllegalArgumentException.class, () -> WorldRules.sourceRenewal("fungus", 7));
    }

    @Test
    void rollsMapToCategoriesWeightsAndDropsWithinTheirRanges() {
        assertEquals("plant", WorldRules.siteCategory(0.0));
        assertEquals("mineral", WorldRules.siteCategory(0.40));
        assertEquals("anomaly", WorldRules.siteCategory(0.68));
        assertEquals("none", WorldRules.siteCategory(0.88));
        // A roll must lie in [0, 1): both 1.0 and a negative roll throw.
        assertThrows(IllegalArgumentException.class, () -> WorldRules.siteCategory(1.0));
        assertThrows(IllegalArgumentException.class, () -> WorldRules.siteCategory(-0.1));
        // With weights 1 and 3, a low roll lands on the first weight and a middle roll on the
        // second.
        assertEquals(0, WorldRules.weighted(0.2, List.of(1.0, 3.0)));
        assertEquals(1, WorldRules.weighted(0.5, List.of(1.0, 3.0)));
        // A zero weight is skipped even at roll 0.0. The result -1 means nothing was picked,
        // either because every weight is zero or because the roll is out of range. A negative
        // weight throws.
        assertEquals(1, WorldRules.weighted(0.0, List.of(0.0, 1.0)), "a zero weight is never picked");
        assertEquals(-1, WorldRules.weighted(0.5, List.of(0.0, 0.0)));
        assertEquals(-1, WorldRules.weighted(1.0, List.of(1.0)));
        assertThrows(IllegalArgumentException.class, () -> WorldRules.weighted(0.5, List.of(1.0, -1.0)));
        // The chance grows with the argument, from 0.85 at -2 to 0.95 at 2, and is capped at 1.0
        // by 10.
        assertEquals(0.85, WorldRules.deathChance(-2), 1e-9);
        assertEquals(0.95, WorldRules.deathChance(2), 1e-9);
        assertEquals(1.0, WorldRules.deathChance(10), 1e-9);
        // Both ends of the 32 to 96 distance band are inclusive.
        assertTrue(WorldRules.eligibleDistance(32) && WorldRules.eligibleDistance(96));
        assertFalse(WorldRules.eligibleDistance(31.9) || WorldRules.eligibleDistance(96.1));
    }

    @Test
    void regionsFloorNegativeCoordinatesAndMixingIsDeterministic() {
        // Regions floor negative coordinates, and each is at least 256 wide. x = -1 and x = -256
        // share a region, as do z = 0 and z = 255. Truncating division would put -1 with 0, which
        // the next line rules out.
        assertEquals(WorldRules.region(-1, 0), WorldRules.region(-256, 255));
        assertNotEquals(WorldRules.region(-1, 0), WorldRules.region(0, 0));
        // Swapping x and z gives a different region, so the two axes are not combined
        // symmetrically.
        assertNotEquals(WorldRules.region(0, -1), WorldRules.region(-1, 0));
        // Cells are 32 wide along x: 0 and 31 share a cell, and 32 starts the next one.
        assertEquals(WorldRules.cell(0, 0), WorldRules.cell(31, 31));
        assertNotEquals(WorldRules.cell(0, 0), WorldRules.cell(32, 0));
        // Equal inputs give equal output, and changing either the first or the last argument
        // changes the result.
        assertEquals(WorldRules.mix(42, 7, 3), WorldRules.mix(42, 7, 3));
        assertNotEquals(WorldRules.mix(42, 7, 3), WorldRules.mix(42, 7, 4));
        assertNotEquals(WorldRules.mix(42, 7, 3), WorldRules.mix(43, 7, 3));
    }

    @Test
    void clocksAndCyclesAdvanceWithinBounds() {
        var clock = new WorldRules.Clock();
        // 399 + 400 = 799 crosses one 400-tick epoch and leaves 399, so the second call returns
        // true.
        assertFalse(clock.advance(399));
        assertTrue(clock.advance(400));
        assertEquals(1, clock.epoch);
        assertEquals(399, clock.activeTicks, "the remainder carries over");
        // A single step above 400 or below 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> clock.advance(401));
        assertThrows(IllegalArgumentException.class, () -> clock.advance(-1));
        var cycle = new WorldRules.Cycle(100, -5, 150);
        assertEquals(0, cycle.number);
        // A new cycle is ready at number 0. resolved() moves it to 1 and clears readiness.
        assertTrue(cycle.ready());
        cycle.resolved();
        assertEquals(1, cycle.number);
        assertFalse(cycle.ready());
        // Age stops at 100 even after an Integer.MAX_VALUE step, so the addition cannot wrap to a
        // negative age.
        cycle.advance(Integer.MAX_VALUE);
        assertEquals(100, cycle.age, "no overflow past the duration");
        assertThrows(IllegalArgumentException.class, () -> new WorldRules.Cycle(0, 0, 0));
    }
}
