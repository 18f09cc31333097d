/*
 * Hands out potion formula books from three sources: seeded mob drops for sequences 5–8, seeded
 * loot picks, and librarian trades that change every 72,000-tick cycle. prepare swaps a
 * librarian's formula offers for the current cycle's set and keeps per-cycle usage counters in the
 * villager's persistent data. traded bumps those counters after a trade. interact prepares the
 * villager and opens a FormulaMenu, which rechecks the trading context before each click or move.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.broker.BrokerContent;

import java.util.ArrayList;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

/** Separated acquisition sources with one cataloged potion formula per item. */
public final class FormulaAcquisition {
    private FormulaAcquisition() {}

    public static String path(long seed) {
        var paths = Catalog.INSTANCE.pathways();
        // floorMod keeps the index in 0–21 even for negative seeds, so only the first 22 pathways
        // are ever chosen.
        return paths.get(Math.floorMod(seed, 22)).id();
    }

    /**
     * Looting is clamped to 0–3, so the chance runs from 0.35 to 0.50; looting 2 gives 0.45.
     */
    public static double dropChance(int lootingLevel) { return 0.35D + 0.05D * Math.clamp(lootingLevel, 0, 3); }

    /** Rolls the drop from a random stream seeded by the entity id. */
    public static String wildBook(String path, int sequence, UUID entity, int lootingLevel) {
        // An empty string means no drop, as it does for any roll that fails.
        if (sequence < 5 || sequence > 8) return "";
        // Seeding from the entity UUID fixes the outcome for each entity, however often the roll
        // is repeated.
        Random random = new Random(WorldRules.mix(entity.getMostSignificantBits(), entity.getLeastSignificantBits(), 130L));
        return random.nextDouble() < dropChance(lootingLevel)
                ? Catalog.INSTANCE.recipe("potion_" + path + "_" + sequence).bookItemId() : "";
    }

    public static String lootBook(long boundedSeed, int minimum, int maximum) {
        Random random = new Random(boundedSeed);
        // The sequence is uniform over minimum..maximum inclusive; for example 5..7 calls
        // nextInt(3). A maximum below the minimum makes nextInt throw.
        int sequence = minimum + random.nextInt(maximum - minimum + 1);
        return Catalog.INSTANCE.recipe("potion_" + path(random.nextLong()) + "_" + sequence).bookItemId();
    }

    private static String formula(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Catalog.Recipe recipe = Catalog.INSTANCE.recipeForBook(id.getPath());
        // Only lotm items that the catalog maps to a recipe count as formulas; an empty string
        // marks anything else.
        return id.getNamespace().equals("lotm") && recipe != null ? recipe.bookItemId() : "";
    }

    private static long cycle(Villager villager) {
        // Example: overworld clock 150,000 falls in cycle 2.
        return Math.floorDiv(villager.level().getOverworldClockTime(), 72_000L);
    }

    private static String key(long cycle, String book) { return "lotm_formula_" + cycle + "_" + book; }

    public static boolean librarian(Villager villager) {
        // The exact type check excludes villager subclasses, and the level check requires at least
        // level 2.
        return villager.getType() == EntityTypes.VILLAGER
                && villager.getVillagerData().profession().is(VillagerProfession.LIBRARIAN)
                && villager.getVillagerData().level() >= 2;
    }

    /** Replaces the formula offers with the current cycle's set, keeping their usage counts. */
    public static void prepare(Villager villager) {
        // Offers are left untouched while a menu is open, so prepare has to run before
        // setTradingPlayer.
        if (!librarian(villager) || villager.isTrading()) return;
        long cycle = cycle(villager);
        CompoundTag data = villager.getPersistentData();
        MerchantOffers offers = villager.getOffers();
        // With no stored cycle, the current one is used, so counters go under the current cycle's
        // keys.
        long storedCycle = data.getLongOr("lotm_formula_cycle", cycle);
        // Preserve usage counts of existing formula offers before removing them.
        for (MerchantOffer offer : offers) {
            String book = formula(offer.getResult());
            if (!book.isEmpty()) {
                String counterKey = key(storedCycle, book);
                // Math.max keeps a counter from ever going down when an offer reports fewer uses.
                data.putInt(counterKey, Math.max(data.getIntOr(counterKey, 0), offer.getUses()));
            }
        }
        offers.removeIf(offer -> !formula(offer.getResult()).isEmpty());
        // When the cycle changes, counters from other cycles are dropped, while the cycle marker
        // and any keys for the new cycle stay.
        if (storedCycle != cycle) {
            for (String old : new ArrayList<>(data.keySet()))
                if (old.startsWith("lotm_formula_") && !old.equals("lotm_formula_cycle") && !old.startsWith("lotm_formula_" + cycle + "_"))
                    data.remove(old);
        }
        data.putLong("lotm_formula_cycle", cycle);
        // Each level from 2 up to the villager's level, capped at 5, adds one offer for sequence
        // 10 - level. A level-4 librarian gets sequences 8, 7 and 6, with pathways fixed by its
        // UUID for the whole cycle.
        for (int level = 2; level <= Math.min(5, villager.getVillagerData().level()); level++) {
            String path = path(WorldRules.mix(villager.getUUID().getMostSignificantBits(), villager.getUUID().getLeastSignificantBits(), cycle + level));
            int sequence = 10 - level;
            String book = Catalog.INSTANCE.recipe("potion_" + path + "_" + sequence).bookItemId();
            // Archive stock is bounded but refreshes automatically for each catalog cycle.
            offers.add(new MerchantOffer(new ItemCost((ItemLike) BrokerContent.SOLI.get(), level), Optional.empty(),
                    new ItemStack(LotmMod.item(book)), data.getIntOr(key(cycle, book), 0), 2, 10, 0f));
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand server interactions with a free, living librarian proceed, and only if
        // the player may use both its own position and the villager's.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Villager villager) || !librarian(villager) || villager.isTrading()
                || !villager.isAlive() || !WorldService.mayUse(player, villager.blockPosition())
                || !WorldService.mayUse(player, player.blockPosition())) return;
        ItemStack held = player.getItemInHand(event.getHand());
        // Spawn eggs and name tags are left to their normal handling.
        if (held.getItem() instanceof SpawnEggItem || held.is(Items.NAME_TAG)) return;
        prepare(villager);
        villager.setTradingPlayer(player);
        OptionalInt opened = player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                new FormulaMenu(id, inventory, villager), villager.getDisplayName()));
        // If the menu did not open, the trading player is cleared so the villager is not left
        // marked as trading.
        if (opened.isPresent()) player.sendMerchantOffers(opened.getAsInt(), villager.getOffers(),
                villager.getVillagerData().level(), villager.getVillagerXp(), true, true);
        else villager.setTradingPlayer(null);
        // Cancelling keeps the default trading screen from also opening.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void traded(TradeWithVillagerEvent event) {
        if (!(event.getAbstractVillager() instanceof Villager villager) || !librarian(villager)) return;
        String book = formula(event.getMerchantOffer().getResult());
        if (book.isEmpty()) return;
        CompoundTag data = villager.getPersistentData();
        // The stored cycle is used so this key matches the one prepare wrote.
        String counterKey = key(data.getLongOr("lotm_formula_cycle", cycle(villager)), book);
        // The counter grows by one but never falls below the offer's own use count.
        data.putInt(counterKey, Math.max(data.getIntOr(counterKey, 0) + 1, event.getMerchantOffer().getUses()));
    }

    /** Client callbacks and server packets stop as soon as the trading context loses integrity. */
    public static final class FormulaMenu extends MerchantMenu {
        private final Villager merchant;
        public FormulaMenu(int id, Inventory inventory, Villager merchant) { super(id, inventory, merchant); this.merchant = merchant; }

        @Override public boolean stillValid(Player player) {
            // 36 is a squared distance, so the player must be within 6 blocks, and both claim
            // checks from interact apply again.
            return merchant.isAlive() && player.isAlive() && merchant.level() == player.level()
                    && merchant.getTradingPlayer() == player && merchant.distanceToSqr(player) <= 36D
                    && merchant.hasLineOfSight(player) && player instanceof ServerPlayer server
                    && WorldService.mayUse(server, merchant.blockPosition()) && WorldService.mayUse(server, server.blockPosition());
        }

        @Override public void clicked(int slot, int button, ContainerInput action, Player player) {
            if (!stillValid(player)) {
                // On the server an invalid context closes the container, which ends the trade.
                if (player instanceof ServerPlayer server) server.closeContainer();
                return;
            }
            super.clicked(slot, button, action, player);
        }

        @Override public ItemStack quickMoveStack(Player player, int slot) {
            return stillValid(player) ? super.quickMoveStack(player, slot) : ItemStack.EMPTY;
        }

        @Override public void tryMoveItems(int offer) {
            // Validity is checked against the villager's current trading player, not the clicking
            // player.
            if (merchant.getTradingPlayer() != null && stillValid(merchant.getTradingPlayer())) super.tryMoveItems(offer);
        }
    }
}
