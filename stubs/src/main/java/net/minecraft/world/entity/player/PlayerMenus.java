// Stand-in host helper: the menu a player has open when no other menu is (Minecraft's InventoryMenu role).
package net.minecraft.world.entity.player;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

final class PlayerMenus {
    private PlayerMenus() {}

    static AbstractContainerMenu inventoryMenu(Player owner) {
        return new AbstractContainerMenu(null, 0) {
            @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player player) { return player == owner; }
        };
    }
}
