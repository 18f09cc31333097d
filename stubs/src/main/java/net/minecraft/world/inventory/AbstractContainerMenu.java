// Stand-in for Minecraft's AbstractContainerMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, a few synced ints and the stack on the cursor. Clicks move stacks
 * between slots and the cursor as vanilla does; shift-clicks go through the subclass's quickMoveStack.
 * A server menu with a synchronizer (set when the player opens it) sends its changed slots and data slots.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main inventory slots (container slots 9-35) then the 9 hotbar slots (0-8), 58 pixels below. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        addInventoryExtendedSlots(inventory, left, top);
        addInventoryHotbarSlots(inventory, left, top + 58);
    }

    protected void addInventoryExtendedSlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
    }

    protected void addInventoryHotbarSlots(Container inventory, int left, int top) {
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, left + column * 18, top));
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int button) { return false; }

    /** Called each tick for menus that run a job while open; nothing by default. */
    public void tick() { }

    /** Sends everything now, then each change as broadcastChanges finds it. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends the slots whose stacks changed and the data slots whose values changed since the last call. */
    public void broadcastChanges() {
        // This stub never sends the cursor stack and tells no slot listeners, while Minecraft's
        // broadcastChanges does both.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (i == remoteSlots.size()) remoteSlots.add(ItemStack.EMPTY);
            if (ItemStack.matches(remoteSlots.get(i), stack)) continue;
            remoteSlots.set(i, stack.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++)
            if (dataSlots.get(i).checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, dataSlots.get(i).get());
    }

    public void broadcastFullState() { sendAllDataToRemote(); }

    /** Sends every slot and data slot as they are now. */
    public void sendAllDataToRemote() {
        remoteSlots.clear();
        for (Slot slot : slots) remoteSlots.add(slot.getItem().copy());
        for (DataSlot slot : dataSlots) slot.checkAndClearUpdateFlag();
        if (synchronizer == null) return;
        for (int i = 0; i < remoteSlots.size(); i++) synchronizer.sendSlotChange(this, i, remoteSlots.get(i).copy());
        for (int i = 0; i < dataSlots.size(); i++) synchronizer.sendDataChange(this, i, dataSlots.get(i).get());
    }

    /** The client's side of a slot change the server sent. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public void setData(int index, int value) { dataSlots.get(index).set(value); }

    public int getStateId() { return stateId; }

    public int incrementStateId() { return stateId = stateId + 1 & 32767; }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public boolean isValidSlotIndex(int index) { return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size(); }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    public boolean canDragTo(Slot slot) { return true; }

    /** Gives the cursor stack back to the player when the menu closes. */
    public void removed(Player player) {
        // This stub puts the cursor stack into the inventory on client and server alike and
        // whether or not the player is alive, while Minecraft's menu does this only for a server
        // player and drops the stack for one who is dead or disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives every stack of the container back to the player. */
    protected void clearContainer(Player player, Container container) {
        // Minecraft's menu drops these stacks instead of placing them when the player is dead or
        // disconnected, which this stub never does.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        switch (input) {
            case QUICK_MOVE -> {
                if (slotIndex < 0 || slotIndex >= slots.size()) return;
                Slot slot = slots.get(slotIndex);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotIndex);
            }
            case PICKUP -> {
                if (slotIndex == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) {
                        ItemStack dropped = button == 0 ? carried : carried.split(1);
                        if (button == 0) carried = ItemStack.EMPTY;
                        player.drop(dropped, true);
                    }
                    return;
                }
                if (slotIndex < 0 || slotIndex >= slots.size()) return;
                pickup(slots.get(slotIndex), button, player);
            }
            case SWAP -> {
                // Only hotbar buttons 0 to 8 are accepted here, while Minecraft's menu also
                // accepts button 40 to swap with the offhand.
                if (slotIndex < 0 || slotIndex >= slots.size() || button < 0 || button >= 9) return;
                Slot slot = slots.get(slotIndex);
                Container inventory = player.getInventory();
                ItemStack held = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (held.isEmpty() && inSlot.isEmpty()) return;
                if (held.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(held)) {
                        int max = slot.getMaxStackSize(held);
                        slot.setByPlayer(held.getCount() > max ? held.split(max) : held);
                        if (held.getCount() <= max) inventory.setItem(button, ItemStack.EMPTY);
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(held) && held.getCount() <= slot.getMaxStackSize(held)) {
                    slot.setByPlayer(held);
                    inventory.setItem(button, inSlot);
                    slot.onTake(player, inSlot);
                }
            }
            case THROW -> {
                if (slotIndex < 0 || slotIndex >= slots.size() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotIndex);
                ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            // This stub takes from slots in one forward pass whatever the button, while
            // Minecraft's menu takes part stacks before full ones and goes backwards for a button
            // other than 0.
            case PICKUP_ALL -> {
                if (slotIndex < 0 || slotIndex >= slots.size() || carried.isEmpty()) return;
                for (Slot slot : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    ItemStack stack = slot.getItem();
                    if (slot.hasItem() && ItemStack.isSameItemSameComponents(stack, carried) && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)) {
                        ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // Any other input, such as dragging a stack over several slots or creative cloning,
            // does nothing in this stub, while Minecraft's menu carries both out.
            default -> { }
        }
    }

    /**
     * This stub skips item-on-item click behaviour, such as a bundle taking or giving stacks,
     * which Minecraft's menu checks before a normal pickup.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                Optional<ItemStack> taken = slot.tryRemove(amount, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    setCarried(stack);
                    slot.onTake(player, stack);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = inSlot;
                    slot.setByPlayer(carried);
                    setCarried(previous);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                taken.ifPresent(stack -> {
                    carried.grow(stack.getCount());
                    slot.onTake(player, stack);
                });
            }
        }
        slot.setChanged();
    }

    /** Merges the stack into slots [start, end), first onto equal stacks, then into the first empty slot that takes it. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int total = target.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(target);
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    /** True while the player is close enough to the block the menu was opened at. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player) {
        return access.evaluate((level, pos) -> player.canInteractWithBlock(pos, 4.0), true);
    }
}
