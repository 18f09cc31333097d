/*
 * Crafts three of the mod's recipes by filling a menu's grid slots, shift-clicking the result and
 * counting the result item in the player's inventory. One launcher session is started before all
 * tests and closed after them, so the player and world carry over from test to test; craft clears
 * the inventory first so that each count covers its own craft alone.
 */
package br.com.dalnoren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's crafting recipes in a survival player's grids: the potion altar at a crafting table, the field guide and a soli in the inventory's 2x2 grid. */
class CraftingTest {
    /**
     * Shared by every test in the class: assigned once in start and closed once in stop.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** Lays the stacks in the grid slots from 1 (row by row; null leaves a slot empty), shift-clicks the result and returns the player's count of the item. */
    private static int craft(AbstractCraftingMenu menu, List<ItemStack> grid, Item result) {
        ServerPlayer player = session.player();
        // Clearing removes items left by earlier tests, so the count returned is that of this
        // craft's output only.
        player.getInventory().clearContent();
        // The menu becomes the player's open container for the click and is put back to the
        // inventory menu once the result is taken.
        player.containerMenu = menu;
        // Slot 0 is the result, so list index i goes to slot 1 + i: indices 0 to 8 fill a table's
        // 3x3 grid, 0 to 3 the inventory's 2x2 grid.
        for (int i = 0; i < grid.size(); i++) if (grid.get(i) != null) menu.getSlot(1 + i).set(grid.get(i));
        // Checked before the click, so a recipe that does not match fails here with the slot's
        // content rather than as a wrong count.
        assertTrue(menu.getSlot(0).getItem().is(result), "the result slot shows " + result + ": " + menu.getSlot(0).getItem());
        // Button 0 with QUICK_MOVE on slot 0 is a shift-click on the result; with one set of
        // ingredients laid, one item is expected.
        menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        player.containerMenu = player.inventoryMenu;
        return player.getInventory().countItem(result);
    }

    @Test
    void potionAltarFromTwoLeatherOverFourPlanksOfAnyKindAtACraftingTable() {
        ServerPlayer player = session.player();
        BlockPos bench = player.blockPosition().east(2);
        // Flag 3 updates neighbours and sends the change to clients; the menu below is bound to
        // this position through its level access.
        player.level().setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        CraftingMenu table = new CraftingMenu(1, player.getInventory(), ContainerLevelAccess.create(player.level(), bench));
        // Each slot gets its own stack, hence the copies: an ItemStack is mutable, and one
        // instance in two slots would be consumed as one.
        ItemStack leather = new ItemStack(Items.LEATHER), oak = new ItemStack(Items.OAK_PLANKS), birch = new ItemStack(Items.BIRCH_PLANKS);
        // the right two columns, mixed planks
        assertEquals(1, craft(table, Arrays.asList(null, leather, leather.copy(), null, oak, birch, null, birch.copy(), oak.copy()),
                LotmMod.ALTAR_ITEM.get()));
    }

    @Test
    void fieldGuideFromABookAndAnInkSacInTheInventoryGrid() {
        ServerPlayer player = session.player();
        // Book in slot 1 (top left) and ink sac in slot 3 (bottom left) of the 2x2 grid.
        assertEquals(1, craft(new InventoryMenu(player.getInventory(), true, player), Arrays.asList(new ItemStack(Items.BOOK), null, new ItemStack(Items.INK_SAC), null),
                LotmMod.GUIDE.get()));
    }

    @Test
    void aSoliFromSixtyFourPennies() {
        ServerPlayer player = session.player();
        // Only slot 4, the bottom right, holds a stack, and that stack is 64 pennies.
        assertEquals(1, craft(new InventoryMenu(player.getInventory(), true, player), Arrays.asList(null, null, null, new ItemStack(BrokerContent.PENNY.get(), 64)),
                BrokerContent.SOLI.get()));
    }
}
