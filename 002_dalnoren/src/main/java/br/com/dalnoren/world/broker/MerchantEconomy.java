/*
 * Prices merchant stock and enemy coin drops in pennies and soli, with every roll derived from
 * UUIDs and the game day so results repeat. stock builds a merchant's list for one day from the
 * formula books and ingredients of its path and rival paths, priced by sequence through
 * formulaPrice and materialPrice; cost turns a penny price into a trade cost. coins listens to
 * living drops and, for qualifying vanilla Enemy mobs killed by a player, adds the penny count
 * from coinCount, marking the entity so it is rolled only once.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class MerchantEconomy {
    public record Stock(String key, Item item, int pennies, int limit) {}
    /**
     * Indexed by 9 - rank, so only ranks 9 down to 5 are valid: rank 9 gives 32 and rank 5 gives
     * 320; any other rank throws an index error.
     */
    public static int formulaPrice(int rank) { return new int[]{32, 64, 128, 192, 320}[9 - rank]; }
    public static int materialPrice(int rank){ return new int[]{12, 20, 32, 48, 64}[9 - rank]; }
    /**
     * Below 64 the price is paid in pennies; from 64 up it is soli rounded up, so 64 costs 1 soli,
     * 65 costs 2 and 320 costs 5.
     */
    public static ItemCost cost(int pennies) { return pennies < 64 ? new ItemCost((ItemLike) BrokerContent.PENNY.get(), pennies) : new ItemCost((ItemLike) BrokerContent.SOLI.get(), (pennies + 63) / 64); }
    /**
     * A day is 24000 game ticks, counted with floorDiv from tick zero.
     */
    public static long day(ServerLevel level) { return Math.floorDiv(level.getGameTime(), 24000); }

    /** Deterministic roll from the UUID: a 30% chance of 2 to 5 pennies, otherwise none. */
    public static int coinCount(UUID enemy) {
        // Salt 150 keeps this roll apart from other mixes of the same UUID.
        long bits = WorldRules.mix(enemy.getMostSignificantBits(), enemy.getLeastSignificantBits(), 150L);
        // The low 16 bits give a fraction in [0, 1) checked against 0.3; the next two bits pick 0
        // to 3, added to 2.
        return ((bits & 0xFFFFL) / 65536.0D) < 0.3 ? 2 + Math.floorMod(bits >>> 16, 4) : 0;
    }

    /** Stock is seeded by the merchant and the day, so it stays the same for that day. */
    public static List<Stock> stock(String path, int rank, UUID npc, long day) {
        // The same merchant on the same day always reseeds identically, so shuffles and picks
        // repeat.
        Random random = new Random(WorldRules.mix(npc.getMostSignificantBits(), npc.getLeastSignificantBits(), day));
        List<String> paths = new ArrayList<>(); paths.add(path); paths.addAll(WildBeyonderRules.related(path, WildBeyonderRules.Relation.RIVAL));
        List<Stock> materials = new ArrayList<>(), formula = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // Sequences run from 9 down to the merchant's rank, so a higher rank number yields fewer
        // recipes.
        for (String route : paths) for (int seq = 9; seq >= rank; seq--) {
            Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_" + route + "_" + seq);
            formula.add(new Stock("formula:" + route + "_" + seq, LotmMod.item(recipe.bookItemId()), formulaPrice(seq), 2));
            // seen keeps one entry per ingredient id; the first recipe that lists it fixes its
            // price.
            for (String id : recipe.inputItemIds()) if (seen.add(id)) materials.add(new Stock("material:" + id, LotmMod.item(id), materialPrice(seq), 4));
        }
        // Both shuffles draw from one Random in fixed order, which keeps the result stable per
        // seed.
        Collections.shuffle(materials, random); Collections.shuffle(formula, random);
        // The sequence-9 formula of the merchant's own path is always the first entry.
        List<Stock> result = new ArrayList<>(); result.add(new Stock("formula:" + path + "_9", LotmMod.item("formula_book_" + path + "_9"), formulaPrice(9), 2));
        // The cap is 2 + (9 - rank) / 2 entries including the first: rank 9 gives 2, rank 5 gives
        // 4; the key check skips a second copy of the first entry.
        for (Stock f : formula) if (result.size() < 2 + (9 - rank) / 2 && !f.key.equals(result.getFirst().key)) result.add(f);
        // Takes 2 + (9 - rank) * 2 materials, for example 2 at rank 9 and 10 at rank 5, or fewer
        // if not enough exist.
        result.addAll(materials.subList(0, Math.min(materials.size(), 2 + (9 - rank) * 2)));
        return List.copyOf(result);
    }

    /**
     * LOW priority runs this after listeners of higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void coins(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Only mobs implementing Enemy from the minecraft namespace, killed in a server level by a
        // player who is neither in creative nor spectating, with mob drops on and the position
        // usable by that player, qualify.
        if (!(entity instanceof Enemy)
                || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("minecraft")
                || !(entity.level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()
                || !level.getGameRules().get(GameRules.MOB_DROPS)
                || !WorldService.mayUse(player, entity.blockPosition())) return;
        CompoundTag data = entity.getPersistentData();
        // The persistent flag stops a second roll if drops fire again for the same entity.
        if (data.getBooleanOr("lotm_coin_rolled", false)) return;
        data.putBoolean("lotm_coin_rolled", true);
        WorldRules.mix(entity.getUUID().getMostSignificantBits(), entity.getUUID().getLeastSignificantBits(), 150L);
        int count = coinCount(entity.getUUID());
        // The pennies drop at the entity's position as one stack.
        if (count > 0) event.getDrops().add(new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(),
                new ItemStack((ItemLike) BrokerContent.PENNY.get(), count)));
    }

    private MerchantEconomy() {}
}
