/*
 * A sealed set of four proof records for Magician objectives. Each record carries an eventId that
 * MagicianLedger uses to reject replays, and the ledger checks the other fields before storing a
 * receipt. Sealing lets the ledger's switch cover every case without a default.
 */
package br.com.dalnoren.domain;

import java.util.UUID;

public sealed interface MagicianFacts permits MagicianFacts.FlameTravel, MagicianFacts.AirHit, MagicianFacts.Substitute, MagicianFacts.Rescue {
    UUID eventId();

    record FlameTravel(UUID eventId, UUID routeId, boolean actualFlameJump, boolean usefulDelivered, int gapBlocks) implements MagicianFacts {}
    record AirHit(UUID eventId, UUID targetId, double distance, float actualDamage, boolean realHostile) implements MagicianFacts {}
    record Substitute(UUID eventId, UUID attackId, UUID attackerId, float avoidedDamage, float healthBefore, boolean realHostile, boolean actuallyAvoided) implements MagicianFacts {}
    record Rescue(UUID eventId, UUID contractId, UUID cargoId, boolean actualTubeUse, boolean surfaceReached, boolean delivered) implements MagicianFacts {}
}
