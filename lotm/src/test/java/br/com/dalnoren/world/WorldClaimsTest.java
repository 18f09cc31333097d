/*
 * Tests WorldClaims directly against a claims file in a temporary directory, with no game session.
 * A claim is committed under a key for an owner, with an item, a count and experience.
 * beginDelivery hands a claim out at most once, and only to its owner. Each outcome is read back
 * when a new WorldClaims opens the same file. Placement keys end in a generation that must rise,
 * and loading throws on a file whose lines are torn or contradict each other.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world-outcome receipts that make loot and placements happen once. */
class WorldClaimsTest {
    @Test
    void aClaimIsDeliveredOnceAndOnlyToItsOwnerAcrossReopening(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("claims.jsonl");
        UUID owner = UUID.randomUUID(), other = UUID.randomUUID();
        var claims = new WorldClaims(file);
        // First commit of the key returns true; a second commit under the same key returns false,
        // whatever its owner or contents.
        assertTrue(claims.commit("loot:site_1", owner, "minecraft:diamond", 3, 10));
        assertFalse(claims.commit("loot:site_1", other, "minecraft:dirt", 1, 0), "the key is taken");
        assertEquals(owner, claims.ownerOf("loot:site_1"));
        // Bad arguments throw instead of returning false: this key form, a count of 65 and
        // experience of 1001 are refused, while count 3 and experience 10 pass.
        assertThrows(IllegalArgumentException.class, () -> claims.commit("Loot Site", owner, "minecraft:dirt", 1, 0));
        assertThrows(IllegalArgumentException.class, () -> claims.commit("loot:site_2", owner, "minecraft:dirt", 65, 0));
        assertThrows(IllegalArgumentException.class, () -> claims.commit("loot:site_3", owner, "minecraft:dirt", 1, 1001));
        // A wrong owner gets null rather than an error, and the claim stays pending for its real
        // owner.
        assertNull(claims.beginDelivery("loot:site_1", other));
        assertEquals(1, claims.pending(owner).size());
        var delivered = claims.beginDelivery("loot:site_1", owner);
        assertTrue(delivered.delivered());
        assertEquals(3, delivered.count());
        // A second delivery to the right owner also returns null, and nothing is pending
        // afterwards.
        assertNull(claims.beginDelivery("loot:site_1", owner), "delivered already");
        assertTrue(claims.pending(owner).isEmpty());

        // A new instance on the same file shows the delivery was written out, not only held in
        // memory.
        var reopened = new WorldClaims(file);
        assertTrue(reopened.receipt("loot:site_1").delivered());
        assertNull(reopened.beginDelivery("loot:site_1", owner));
        assertFalse(reopened.commit("loot:site_1", owner, "minecraft:diamond", 3, 10));
    }

    @Test
    void placementGenerationsOnlyRise(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("claims.jsonl");
        UUID owner = UUID.randomUUID(), placement = UUID.randomUUID();
        String key = "placement:" + placement + ":";
        var claims = new WorldClaims(file);
        // A placement with no marker yet reads generation 0.
        assertEquals(0, claims.placementGeneration(placement));
        assertTrue(claims.commit(key + 3, owner, "minecraft:chest", 0, 0));
        // With generation 3 committed, 2 is stale; 5 is refused only for its count of 1, and
        // 1_000_001 is over the allowed generation.
        assertThrows(IllegalArgumentException.class, () -> claims.commit(key + 2, owner, "minecraft:chest", 0, 0), "stale generation");
        assertThrows(IllegalArgumentException.class, () -> claims.commit(key + 5, owner, "minecraft:chest", 1, 0), "a marker carries no loot");
        assertThrows(IllegalArgumentException.class, () -> claims.commit(key + 1_000_001, owner, "minecraft:chest", 0, 0));
        // 4 is accepted right after 3, so a generation need only rise, not skip.
        assertTrue(claims.commit(key + 4, owner, "minecraft:chest", 0, 0));
        assertEquals(4, new WorldClaims(file).placementGeneration(placement));
    }

    @Test
    void aTornOrImpossibleFileIsRefusedRatherThanReset(@TempDir Path dir) throws IOException {
        Path torn = dir.resolve("torn.jsonl");
        new WorldClaims(torn).commit("loot:a", UUID.randomUUID(), "minecraft:apple", 1, 0);
        // Appends half a record without a newline, so the last line cannot be parsed and opening
        // must throw rather than drop it.
        Files.writeString(torn, "{\"key\":", StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> new WorldClaims(torn));

        String owner = UUID.randomUUID().toString();
        // A record written by hand in the file's own format; replacing "false" flips only
        // delivered, since the UUID's hex digits and the other fields never contain that word.
        String claim = "{\"key\":\"loot:b\",\"owner\":\"" + owner + "\",\"item\":\"minecraft:apple\",\"count\":1,\"experience\":0,\"delivered\":false}\n";
        Path repeated = Files.writeString(dir.resolve("repeated.jsonl"), claim + claim);
        assertThrows(IOException.class, () -> new WorldClaims(repeated), "the same claim twice");
        // A delivered record with no claim before it.
        Path unclaimed = Files.writeString(dir.resolve("unclaimed.jsonl"), claim.replace("false", "true"));
        assertThrows(IOException.class, () -> new WorldClaims(unclaimed), "delivery without a claim");
        // A claim followed by a delivery of that claim with count 9 instead of 1.
        Path altered = Files.writeString(dir.resolve("altered.jsonl"), claim + claim.replace("false", "true").replace("\"count\":1", "\"count\":9"));
        assertThrows(IOException.class, () -> new WorldClaims(altered), "delivery of another count");
    }
}
