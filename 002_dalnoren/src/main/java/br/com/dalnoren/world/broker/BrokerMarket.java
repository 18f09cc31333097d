/*
 * Builds, once at class load, id-sorted lists of material and formula demands from catalog recipes
 * of sequence levels 5 to 9. For each broker it then picks a window of each list that moves every
 * 48000-tick epoch. demands returns 8 materials followed by 4 formulas, an order BrokerEntity
 * relies on when choosing sell offers by index.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.domain.Catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/** Deterministic per-broker demand board driven by authored recipes and sequence level. */
public final class BrokerMarket {
    public static final long ROTATION_TICKS = 48_000L;

    public record Demand(String itemId, int sequence, boolean formula) {
        public int purchasePennies() {
            // Prices rise as sequence falls: materials cost 3 at sequence 9 and 11 at 5, formulas
            // 12 at 9 and 60 at 5.
            return formula ? 12 + 12 * (9 - sequence) : 3 + 2 * (9 - sequence);
        }
        public int maximumUses() { return formula ? 2 : 16; }
    }

    private static final List<Demand> MATERIALS;
    private static final List<Demand> FORMULAS;

    static {
        TreeMap<String, Demand> materials = new TreeMap<>();
        TreeMap<String, Demand> books = new TreeMap<>();
        for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
            int rank = Catalog.INSTANCE.sequence(recipe.sequenceId()).level();
            if (rank < 5 || rank > 9) continue;
            books.put(recipe.bookItemId(), new Demand(recipe.bookItemId(), rank, true));
            for (String item : recipe.inputItemIds()) {
                if (Catalog.INSTANCE.ingredient(item) == null) continue;
                // A material shared by several recipes keeps the demand with the higher sequence
                // number, so the lower price.
                materials.merge(item, new Demand(item, rank, false),
                        (a, b) -> a.sequence() >= b.sequence() ? a : b);
            }
        }
        MATERIALS = List.copyOf(materials.values());
        FORMULAS = List.copyOf(books.values());
    }

    public static List<Demand> materials() { return MATERIALS; }
    public static List<Demand> formulas() { return FORMULAS; }
    /**
     * Negative game time counts as epoch 0.
     */
    public static long epoch(long gameTime) { return Math.max(0, gameTime) / ROTATION_TICKS; }

    public static List<Demand> demands(UUID trader, long epoch) {
        ArrayList<Demand> result = new ArrayList<>();
        long salt = trader.getMostSignificantBits() ^ trader.getLeastSignificantBits();
        append(result, MATERIALS, salt, epoch, 8);
        // Formulas use the salt shifted right so their offset differs from the materials'.
        append(result, FORMULAS, salt >>> 1, epoch, 4);
        return List.copyOf(result);
    }

    private static void append(List<Demand> result, List<Demand> pool, long salt, long epoch, int count) {
        // Start is (salt mod n + (epoch mod n) * count) mod n, then count consecutive entries
        // wrapping around. Example: n 20, salt mod 20 = 3, epoch 2 and count 8 give start 19,
        // picking 19, 0, 1 … 6. A pool smaller than count repeats entries, and an empty pool
        // throws ArithmeticException.
        int start = Math.floorMod(Math.floorMod(salt, pool.size()) +
                Math.floorMod(epoch, pool.size()) * count, pool.size());
        for (int i = 0; i < count; i++) result.add(pool.get((start + i) % pool.size()));
    }

    private BrokerMarket() {}
}
