/*
 * Pure helpers for expedition entities: a name-based UUID derived from seed, owner and ingredient,
 * so the same inputs always give the same id; a decision table for what to do about an expedition
 * entity; and a bounded generation counter.
 */
package br.com.dalnoren.world;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ExpeditionRules {
    public enum Recovery {WAIT, KEEP, RETRY, RESOLVED, LEGACY_UNCERTAIN}

    public static UUID identity(long seed, UUID owner, String ingredient) {
        return UUID.nameUUIDFromBytes(("lotm:expedition:v2:" + seed + ":" + owner + ":" + ingredient)
                .getBytes(StandardCharsets.UTF_8));
    }

    public static Recovery recovery(boolean resolved, boolean alive, boolean chunkLoaded, boolean legacy,
                                    boolean tracked, boolean removalConfirmed, boolean leashChunkLoaded, long unloadedTicks) {
        if (resolved) return Recovery.RESOLVED;
        if (alive) return Recovery.KEEP;
        // The checks run in priority order, so a resolved expedition wins even when the entity is
        // alive or legacy.
        if (legacy) return Recovery.LEGACY_UNCERTAIN;
        // Cold unload or leash loading may make absence temporary. Require true loaded
        // validation and 10 idle seconds before replacement.
        if (!chunkLoaded || unloadedTicks < 200L) return Recovery.WAIT;
        // Once the chunk is loaded and 200 ticks have passed, replace the entity only if it is
        // untracked, its removal was confirmed or its leash chunk is loaded.
        if (!tracked || removalConfirmed || leashChunkLoaded) return Recovery.RETRY;
        return Recovery.WAIT;
    }

    public static int nextGeneration(int tracked, int durable) {
        // The sum is done in long so Integer.MAX_VALUE + 1 cannot wrap. Example: tracked 3,
        // durable 5 gives 6; negative inputs such as -5 and -3 give -2, which throws.
        long next = (long) Math.max(tracked, durable) + 1L;
        if (next < 1L || next > 1_000_000L) throw new IllegalStateException("Expedition placement limit reached");
        return (int) next;
    }
}
