// Stand-in for Minecraft's CraftingMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The crafting table: slot 0 result, 1-9 grid, 10-36 inventory, 37-45 hotbar. */
public class CraftingMenu extends AbstractCraftingMenu {
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, 3, 3);
        this.access = access;
        this.player = inventory.player;
        addResultSlot(player, 124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override protected void updateResultFromGrid() { access.execute((level, pos) -> updateResult(level)); }

    @Override public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }

    @Override public boolean stillValid(Player player) { return stillValid(access, player); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return moved;
        ItemStack stack = slot.getItem();
        moved = stack.copy();
        // Minecraft here also calls onCraftedBy and, after onTake, drops whatever is left of the
        // result; this stub does neither.
        if (index == 0) {
            if (!moveItemStackTo(stack, 10, 46, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, moved);
        } else if (index >= 10 && index < 46) {
            if (!moveItemStackTo(stack, 1, 10, false)) {
                if (index < 37) {
                    if (!moveItemStackTo(stack, 37, 46, false)) return ItemStack.EMPTY;
                } else if (!moveItemStackTo(stack, 10, 37, false)) return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 10, 46, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, moved); else slot.setChanged();
        if (stack.getCount() == moved.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return moved;
    }

    @Override public Slot getResultSlot() { return slots.get(0); }
    @Override public List<Slot> getInputGridSlots() { return slots.subList(1, 10); }
}
