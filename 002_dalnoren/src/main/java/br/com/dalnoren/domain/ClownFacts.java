/*
 * Four kinds of acting evidence, each stamped with an event id. The sealed hierarchy lets
 * ClownLedger switch over them exhaustively and apply a separate acceptance test to each kind.
 */
package br.com.dalnoren.domain;

import java.util.Set;
import java.util.UUID;

public sealed interface ClownFacts permits ClownFacts.Traversal, ClownFacts.Deflection,
        ClownFacts.Performance, ClownFacts.Counterstrike {
    UUID eventId();
    record Traversal(UUID eventId, UUID routeId, int gapBlocks, boolean acrobaticsUsed,
                     boolean withoutFalling, boolean usefulDestination) implements ClownFacts {}
    record Deflection(UUID eventId, UUID projectileId, UUID shooterId, boolean realHostile,
                      boolean deflected) implements ClownFacts {}
    record Performance(UUID eventId, UUID showId, Set<UUID> witnesses, int correctGestures,
                       boolean uninterrupted) implements ClownFacts {
        /**
         * A null witness set becomes empty, and the set is copied so the record stays immutable.
         */
        public Performance { witnesses = witnesses == null ? Set.of() : Set.copyOf(witnesses); }
    }
    record Counterstrike(UUID eventId, UUID attackerId, int elapsedTicks, boolean announcedAttack,
                         boolean evaded, boolean actualHit, boolean realHostile) implements ClownFacts {}
}
