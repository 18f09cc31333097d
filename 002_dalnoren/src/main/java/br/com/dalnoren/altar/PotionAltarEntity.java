/*
 * Keeps a six-slot potion altar's contents and brewing state on the server, and exposes them as a
 * sided container and as a menu provider. start() checks the slots against a recipe through the
 * menu's static helpers, then records the recipe id, a random transaction id and a tick duration.
 * The static tick re-checks the slots on every tick and cancels if they no longer match; when it
 * finishes, it consumes one of each ingredient and writes the potion into the output slot. While a
 * brew is running, slots 0-4 cannot be taken from and no slot can be set. The read-only data
 * object carries progress, duration and the busy flag to the menu.
 */
package br.com.dalnoren.altar;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Estado de uma preparação de poção persistida em BlockEntity. */
public final class PotionAltarEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    // 0=livro, 1-4=ingredientes, 5=poção pronta.
    private final NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);

    /**
     * Id of the recipe being brewed; the empty string means idle, and busy() depends on this field
     * alone.
     */
    private String prepared = "";
    /**
     * Random UUID string for the current brew, stamped onto the finished potion as its identity
     * component.
     */
    private String transaction = "";
    private int progress = 0;
    private int duration = 0;
    /**
     * Makes preRemoveSideEffects spill the contents at most once for this instance.
     */
    private boolean dropped = false;
    /**
     * Index 0 is progress, 1 is duration and 2 is busy as 1/0. set is a no-op, so synced values
     * only ever come from these fields. The count of 3 matches the menu's SimpleContainerData(3).
     */
    public final ContainerData data = new ContainerData() {
        public int get(int index) { return switch (index) { case 0 -> progress; case 1 -> duration; case 2 -> busy() ? 1 : 0; default -> 0; }; }
        public void set(int index, int value) {}
        public int getCount() { return 3; }
    };

    public PotionAltarEntity(BlockPos position, BlockState state) {
        super(LotmMod.ALTAR_ENTITY.get(), position, state);
    }

    public boolean busy() { return !prepared.isEmpty(); }
    /**
     * Delegates to the menu's static lookup, passing this entity as the Container.
     */
    public Catalog.Recipe candidate() { return PotionAltarMenu.recipe(this); }

    /**
     * A recipe is usable only when it is non-null, slot 0 is empty or its book resolves to this
     * same recipe object, the output slot is empty, and slots 1-4 satisfy its inputs.
     */
    private boolean matches(Catalog.Recipe recipe) {
        return recipe != null
                && (items.getFirst().isEmpty() || PotionAltarMenu.formula(items.getFirst()) == recipe)
                && items.get(5).isEmpty() && PotionAltarMenu.matchesInputs(recipe, this);
    }

    public boolean start() {
        // Refuses on the client and while a brew is already running, so a running brew is never
        // restarted.
        if (busy() || level == null || level.isClientSide()) return false;
        Catalog.Recipe recipe = candidate();
        if (!matches(recipe)) return false;
        // The recipe is fixed here, and tick looks it up again by this id rather than re-deriving
        // it from the slots.
        prepared = recipe.id();
        transaction = UUID.randomUUID().toString();
        progress = 0;
        duration = recipe.processTicks();
        setChanged();
        return true;
    }

    /** Cancela preservando os ingredientes. */
    public void cancel() {
        prepared = "";
        transaction = "";
        duration = 0;
        progress = 0;
        setChanged();
    }

    /** Avança a preparação; ao concluir, consome um de cada ingrediente e gera a poção. */
    public static void tick(Level level, BlockPos position, BlockState state, PotionAltarEntity altar) {
        if (!altar.busy()) return;
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe(altar.prepared);
        // If the slots or the catalog no longer support the recipe, the brew is dropped back to
        // idle without consuming anything.
        if (!altar.matches(recipe)) { altar.cancel(); return; }
        // With a duration of 200, progress reaches 200 on the 200th busy tick, and only then is
        // the potion produced.
        if (++altar.progress < altar.duration) { altar.setChanged(); return; }
        ItemStack potion = new ItemStack(LotmMod.item(recipe.outputItemId()));
        potion.set(LotmMod.POTION_IDENTITY.get(), altar.transaction);
        // A brew started with no book in slot 0 marks its potion as unguided.
        if (altar.items.getFirst().isEmpty()) potion.set(LotmMod.POTION_UNGUIDED.get(), true);
        // Takes one item from each input slot, including a characteristic that counted in place of
        // an ingredient.
        for (int slot = 1; slot <= 4; slot++) altar.getItem(slot).shrink(1);
        altar.items.set(5, potion);
        // Runs after the potion is stored, so it only resets the brew state and unlocks the slots.
        altar.cancel();
    }

    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putString("prepared", prepared);
        output.putString("transaction", transaction);
        output.putInt("progress", progress);
        output.putInt("duration", duration);
    }

    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clears first so that slots missing from the saved data end up empty instead of keeping
        // stale stacks.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        prepared = input.getStringOr("prepared", "");
        transaction = input.getStringOr("transaction", "");
        // Negative saved values are clamped to 0.
        progress = Math.max(0, input.getIntOr("progress", 0));
        duration = Math.max(0, input.getIntOr("duration", 0));
        // A saved brew whose recipe is gone from the catalog, or which has no transaction id, is
        // reset to idle.
        if (busy() && (Catalog.INSTANCE.recipe(prepared) == null || transaction.isEmpty())) cancel();
    }

    /** Libera o conteúdo somente no servidor e uma única vez. */
    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState state) {
        // Server-only. cancel() clears the busy state before the contents are dropped, and the
        // list is cleared afterwards so the same stacks cannot be dropped again.
        if (level != null && !level.isClientSide() && !dropped) {
            dropped = true;
            cancel();
            Containers.dropContents(level, worldPosition, this);
            items.clear();
        }
        super.preRemoveSideEffects(position, state);
    }

    public Component getDisplayName() { return Component.translatable("block.lotm.potion_altar"); }
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new PotionAltarMenu(id, inventory, this, data);
    }
    public int getContainerSize() { return 6; }
    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public ItemStack removeItem(int slot, int amount) {
        // While busy, the book and ingredient slots are locked; the output slot 5 can always be
        // emptied.
        if (busy() && slot < 5) return ItemStack.EMPTY;
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }
    public ItemStack removeItemNoUpdate(int slot) {
        return busy() && slot < 5 ? ItemStack.EMPTY : ContainerHelper.takeItem(items, slot);
    }
    public void setItem(int slot, ItemStack stack) {
        // Ignored while busy for every slot, including the output.
        if (busy()) return;
        items.set(slot, stack); stack.limitSize(getMaxStackSize(stack)); setChanged();
    }
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (busy() || slot == 5) return false;
        // Slot 0 accepts only formula books. Ingredient slots check against candidate(), which may
        // be null; in that case any catalog ingredient or characteristic is accepted.
        return slot == 0 ? PotionAltarMenu.isFormula(stack) : PotionAltarMenu.acceptsIngredient(candidate(), stack);
    }
    public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    public void clearContent() { if (!busy()) { items.clear(); setChanged(); } }

    public int[] getSlotsForFace(Direction side) {
        // The bottom face reaches the output, the top face the ingredient slots, and every side
        // the book slot.
        return side == Direction.DOWN ? new int[]{5} : side == Direction.UP ? new int[]{1, 2, 3, 4} : new int[]{0};
    }
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return canPlaceItem(slot, stack); }
    /**
     * Automation can extract only the finished potion, and only while idle.
     */
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == 5 && !busy(); }
}
