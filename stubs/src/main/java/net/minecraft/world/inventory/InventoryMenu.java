// Stand-in for Minecraft's InventoryMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A player's own inventory screen: slot 0 result, 1-4 the 2x2 grid, 5-8 armour (inventory slots
 * 39 to 36, head first), 9-35 main, 36-44 hotbar, 45 offhand (inventory slot 40).
 */
public class InventoryMenu extends AbstractCraftingMenu {
    public static final int CONTAINER_ID = 0;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, CONTAINER_ID, 2, 2);
        this.owner = owner;
        addResultSlot(owner, 154, 28);
        addCraftingGridSlots(98, 18);
        // These plain slots accept any item and full stacks, whereas Minecraft uses armour slots
        // that take only items for that body part.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override protected void updateResultFromGrid() { updateResult(owner.level()); }

    @Override public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        clearContainer(player, craftSlots);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return moved;
        ItemStack stack = slot.getItem();
        moved = stack.copy();
        if (index == 0) {
            if (!moveItemStackTo(stack, 9, 45, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, moved);
        } else if (index >= 1 && index < 9) {
            if (!moveItemStackTo(stack, 9, 45, false)) return ItemStack.EMPTY;
        } else if (index >= 9 && index < 36) {
            if (!moveItemStackTo(stack, 36, 45, false)) return ItemStack.EMPTY;
        } else if (index >= 36 && index < 45) {
            if (!moveItemStackTo(stack, 9, 36, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 9, 45, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, moved); else slot.setChanged();
        if (stack.getCount() == moved.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return moved;
    }

    @Override public Slot getResultSlot() { return slots.get(0); }
    @Override public List<Slot> getInputGridSlots() { return slots.subList(1, 5); }
}
