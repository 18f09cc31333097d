// Stand-in for Minecraft's AbstractCraftingMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A menu with a crafting grid and a result slot. The result is the assembled output of the first
 * matching crafting recipe the server's recipe manager knows, looked up whenever the grid changes.
 */
public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width;
    private final int height;
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();

    protected AbstractCraftingMenu(MenuType<?> menuType, int containerId, int width, int height) {
        super(menuType, containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new TransientCraftingContainer(this, width, height);
    }

    protected Slot addResultSlot(Player player, int x, int y) {
        return addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, x, y));
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < height; row++)
            for (int column = 0; column < width; column++)
                addSlot(new Slot(craftSlots, column + row * width, left + column * 18, top + row * 18));
    }

    public int getGridWidth() { return width; }
    public int getGridHeight() { return height; }
    public abstract Slot getResultSlot();
    public abstract List<Slot> getInputGridSlots();

    /** Recomputes the result from the grid when its level is a server level. */
    protected void updateResult(Level level) {
        ItemStack result = ItemStack.EMPTY;
        if (level instanceof ServerLevel server) {
            CraftingInput input = craftSlots.asCraftInput();
            result = server.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, server)
                    .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
        }
        resultSlots.setItem(0, result);
    }

    @Override public void slotsChanged(Container container) {
        if (container == craftSlots) updateResultFromGrid();
        super.slotsChanged(container);
    }

    /** Where the menu finds its level for the result lookup. */
    protected abstract void updateResultFromGrid();
}
