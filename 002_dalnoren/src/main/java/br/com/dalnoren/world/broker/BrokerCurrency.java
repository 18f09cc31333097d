/*
 * Treats the penny as the unit of account, with one soli worth 64 pennies, and counts, takes and
 * hands out coins through the player's inventory. pay spends pennies first and then breaks soli,
 * returning any overpayment as change through give. give places coins in the inventory and drops
 * whatever does not fit at the player. Amounts outside 0 to 65,536 are rejected: give throws and
 * pay returns false. Coin is the item class for both denominations.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.L10n;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Counts, pays and gives broker coins (1 soli = 64 pennies). */
public final class BrokerCurrency {
    /**
     * Returns the total value in pennies; for example, 10 pennies and 2 soli count as 10 + 128 =
     * 138.
     */
    public static int countPennies(Player player) {
        return player.getInventory().countItem(BrokerContent.PENNY.get())
            + 64 * player.getInventory().countItem(BrokerContent.SOLI.get());
    }

    /**
     * The upper bound of 65,536 pennies equals 1,024 soli. The amount splits into whole soli and
     * leftover pennies; for example, 200 gives 3 soli (192) and 8 pennies, with soli handed out in
     * stacks of at most 64.
     */
    public static void give(Player player, int pennies) {
        if (pennies < 0 || pennies > 65_536) throw new IllegalArgumentException("Invalid coin reward");
        int soli = pennies / 64;
        int penny = pennies % 64;
        while (soli > 0) {
            int amount = Math.min(64, soli);
            giveStack(player, new ItemStack(BrokerContent.SOLI.get(), amount));
            soli -= amount;
        }
        if (penny > 0) giveStack(player, new ItemStack(BrokerContent.PENNY.get(), penny));
    }

    /**
     * When Inventory.add cannot place the whole stack, the remainder is dropped. The drop is
     * targeted at this player and can be picked up immediately.
     */
    private static void giveStack(Player player, ItemStack stack) {
        if (player.getInventory().add(stack)) return;
        ItemEntity dropped = player.drop(stack, false, Prediction.SERVER_ONLY);
        if (dropped != null) {
            dropped.setTarget(player.getUUID());
            dropped.setNoPickUpDelay();
        }
    }

    public static boolean pay(Player player, int pennies) {
        // The total is checked before anything is removed, so a refused payment leaves the
        // inventory untouched.
        if (pennies < 0 || pennies > 65_536 || countPennies(player) < pennies) return false;
        int remaining = pennies;
        Inventory inventory = player.getInventory();
        // The first pass spends pennies in slot order until the amount is covered.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(BrokerContent.PENNY.get())) continue;
            int used = Math.min(remaining, stack.getCount());
            stack.shrink(used);
            remaining -= used;
        }
        int change = 0;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(BrokerContent.SOLI.get())) continue;
            // Soli needed are rounded up. Example: remaining 70 gives needed 2, so 2 soli are
            // removed and remaining becomes 70 - 128 = -58, which is returned as 58 pennies of
            // change.
            int needed = (remaining + 63) / 64;
            int used = Math.min(needed, stack.getCount());
            stack.shrink(used);
            remaining -= used * 64;
            if (remaining < 0) {
                change = -remaining;
                remaining = 0;
            }
        }
        // Stacks were shrunk in place, so the inventory is marked changed once after both passes.
        inventory.setChanged();
        // Change is always below 64 pennies, because only the last soli taken can overshoot, so
        // give's range check holds.
        if (change > 0) give(player, change);
        return true;
    }

    public static final class Coin extends Item {
        private final boolean soli;
        Coin(Properties properties, boolean soli) { super(properties); this.soli = soli; }

        @Override public void appendHoverText(ItemStack stack, TooltipContext context,
                TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
            // The soli flag selects which crafting conversion hint is shown; the line after it
            // appears for both coins.
            lines.accept(L10n.component(soli
                ? "1 soli = 64 pennies. Coloque 1 soli no craft para trocar."
                : "Junte 64 pennies em um \u00fanico slot do craft para receber 1 soli."));
            lines.accept(L10n.component("Recebido ao vender materiais e cumprir encomendas de corretores."));
        }
    }

    private BrokerCurrency() {}
}
