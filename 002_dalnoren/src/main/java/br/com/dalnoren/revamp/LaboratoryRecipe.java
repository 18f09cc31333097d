/*
 * Defines six laboratory formulas, each needing one plain water bottle and one of each of three
 * reagents per dose, for one to three doses at a time. A formula's index in NAMES is its id for
 * the reagent table and for looking up the registered dose item. has checks the player's main
 * inventory for enough inputs, room simulates using them on copied stacks to see whether the doses
 * would fit, and take removes the inputs for real. The last three methods give tier-dependent
 * effect numbers.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

public final class LaboratoryRecipe {
    /**
     * Order matters: index 0 to 5 here must match the cases in reagents, and each name is the key
     * used in item.
     */
    public static final List<String> NAMES = List.of(
            "solar_water",
            "specific_antidote",
            "vigor",
            "scent_veil",
            "sedative",
            "mental_ward");

    private LaboratoryRecipe() {
    }

    public static boolean valid(int formula) {
        return formula >= 0 && formula < NAMES.size();
    }

    public static boolean water(ItemStack stack) {
        // A missing potion component falls back to EMPTY, so only potions holding exactly plain
        // water count.
        return stack.is(Items.POTION) && stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WATER);
    }

    public static List<Item> reagents(int formula) {
        return switch (formula) {
            case 0 -> List.of(Items.GLOWSTONE_DUST, Items.DANDELION, Items.HONEYCOMB);
            case 1 -> List.of(Items.CHARCOAL, Items.DANDELION, Items.SUGAR);
            case 2 -> List.of(Items.SUGAR, Items.REDSTONE, Items.WHEAT);
            case 3 -> List.of(Items.LILAC, Items.FERMENTED_SPIDER_EYE, Items.SUGAR);
            case 4 -> List.of(Items.POPPY, Items.RED_MUSHROOM, Items.KELP);
            case 5 -> List.of(Items.LILY_OF_THE_VALLEY, Items.AMETHYST_SHARD, Items.HONEYCOMB);
            default -> throw new IllegalArgumentException("laboratory_formula");
        };
    }

    public static Item item(int formula) {
        if (!valid(formula)) throw new IllegalArgumentException("laboratory_formula");
        return LotmMod.LABORATORY_DOSES.get(NAMES.get(formula)).get();
    }

    public static ItemStack waterBottle() {
        return PotionContents.createItemStack(Items.POTION, Potions.WATER);
    }

    public static int waters(ServerPlayer player) {
        int total = 0;
        // Slots 0 to 35 are the hotbar and main inventory, so armor and offhand bottles are
        // ignored.
        for (int index = 0; index < 36; index++) {
            ItemStack stack = player.getInventory().getItem(index);
            if (water(stack)) total += stack.getCount();
        }
        return total;
    }

    public static boolean has(ServerPlayer player, int formula, int quantity) {
        // valid runs first and short-circuits, so reagents never throws here; for quantity 2 the
        // player needs two water bottles and two of each reagent.
        return valid(formula) && quantity >= 1 && quantity <= 3 && waters(player) >= quantity
                && reagents(formula).stream().allMatch(item -> ArcaneGeometry.count(player, item) >= quantity);
    }

    public static boolean room(ServerPlayer player, int formula, int quantity) {
        if (!has(player, formula, quantity)) return false;
        // Simulate consuming the inputs on a copy of the inventory, then look for space for the output
        List<ItemStack> stacks = new ArrayList<>();
        // Copies keep the player's real stacks untouched while consumption is simulated.
        for (int index = 0; index < 36; index++) stacks.add(player.getInventory().getItem(index).copy());
        remove(stacks, null, quantity);
        for (Item item : reagents(formula)) remove(stacks, item, quantity);
        ItemStack output = new ItemStack(item(formula), quantity);
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) return true;
            // Output must fit in one slot: with 62 matching doses, max 64 and quantity 3, 65
            // exceeds the limit, so that slot is rejected.
            if (ItemStack.isSameItemSameComponents(stack, output) && stack.getCount() + quantity <= stack.getMaxStackSize()) return true;
        }
        return false;
    }

    // A null item stands for water bottles
    private static void remove(List<ItemStack> stacks, Item item, int quantity) {
        // Any shortfall is left unremoved without error; callers run has first, so a shortfall
        // should not occur.
        int remaining = quantity;
        for (ItemStack stack : stacks) {
            if (item == null ? water(stack) : stack.is(item)) {
                int removed = Math.min(stack.getCount(), remaining);
                stack.shrink(removed);
                remaining -= removed;
                if (remaining == 0) return;
            }
        }
    }

    public static void take(ServerPlayer player, int formula, int quantity) {
        // Checked again because the inventory may have changed since room was evaluated.
        if (!has(player, formula, quantity)) throw new IllegalStateException("laboratory_inputs_changed");
        int waterCount = quantity;
        // Water is taken from the lowest slots first and may span several stacks.
        for (int index = 0; index < 36 && waterCount > 0; index++) {
            ItemStack stack = player.getInventory().getItem(index);
            if (water(stack)) {
                int removed = Math.min(waterCount, stack.getCount());
                stack.shrink(removed);
                waterCount -= removed;
            }
        }
        for (Item item : reagents(formula)) ArcaneGeometry.take(player, item, quantity);
        // Sends the changed slots of the open menu to the client.
        player.containerMenu.broadcastChanges();
    }

    /**
     * With certaintyTwo, duration rises from 200 to 250.
     */
    public static int duration(boolean certaintyTwo) {
        return certaintyTwo ? 250 : 200;
    }

    /**
     * With certaintyTwo, fatigue halves from 160 to 80.
     */
    public static int fatigue(boolean certaintyTwo) {
        return certaintyTwo ? 80 : 160;
    }

    /**
     * With certaintyTwo, protection rises from 100 to 125.
     */
    public static int protection(boolean certaintyTwo) {
        return certaintyTwo ? 125 : 100;
    }
}
