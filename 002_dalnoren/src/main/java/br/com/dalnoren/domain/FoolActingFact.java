/*
 * Three kinds of proof, each carrying an event id plus the ids and flags for one objective.
 * FoolActingLedger accepts a fact only when all its ids are non-null, every boolean flag is true,
 * and the event id has not been used before.
 */
package br.com.dalnoren.domain;

import java.util.UUID;

/** Proof submitted toward a Fool acting objective. */
public sealed interface FoolActingFact permits FoolActingFact.Prediction, FoolActingFact.Cache, FoolActingFact.Banish {
    /**
     * Shared by all three kinds, so the ledger can reject a reused event whatever the kind.
     */
    UUID eventId();

    record Prediction(UUID eventId, UUID contractId, UUID clueId, UUID resultId,
                      boolean physicalClueVerified, boolean confirmedInWorld, boolean eligibleContribution)
            implements FoolActingFact {}

    record Cache(UUID eventId, UUID contractId, UUID cacheId, boolean followedPendulum,
                 boolean proofCollected, boolean eligibleContribution) implements FoolActingFact {}

    record Banish(UUID eventId, UUID encounterId, UUID apparitionId, UUID protectedSiteId,
                  boolean sealUsed, boolean threatenedNpcOrHabitation, boolean resolved,
                  boolean eligibleContribution) implements FoolActingFact {}
}
