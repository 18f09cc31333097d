/*
 * Brews a fool_9 potion the way a player would: the kit command gives the items, the altar item is
 * placed on a stone floor and used to open the screen, the recipe's book and ingredients are
 * shift-clicked in, the client presses button 0 and the server is ticked for the recipe's
 * processing time. The output is then shift-clicked out and checked for its identity component,
 * its guided flag, consumed ingredients and the book remaining in slot 0. The session is shared,
 * so the inventory is cleared first.
 */
package br.com.dalnoren.altar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.PotionAltarScreen;
import br.com.dalnoren.domain.Catalog;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Brewing at the potion altar as a player does: the kit's altar placed and used, book and ingredients put in, Preparar pressed. */
class PotionAltarTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void brewingFool9FromTheKitGivesAGuidedPotionWithAnIdentity() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // Cleared so slot lookups below find only what the kit gives.
        player.getInventory().clearContent();
        session.run("/lotm kit fool_9");
        // Stone two blocks along x and one down gives a solid top face for the altar to be placed
        // on.
        BlockPos floor = player.blockPosition().offset(2, -1, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());

        player.getInventory().setSelectedSlot(slotOf(player, LotmMod.ALTAR_ITEM.get().getDefaultInstance()));
        // A click on the floor's upper face places the altar in the block above it.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(floor));
        BlockPos altar = floor.above();
        assertTrue(level.getBlockState(altar).is(LotmMod.ALTAR.get()), "the altar is placed on the floor");
        assertTrue(player.getMainHandItem().isEmpty(), "placing used up the altar item");

        // Read and discarded, so the list read after the next click is taken to hold what that
        // click produced.
        session.shown();
        // The altar item was used up, so this is an empty-hand use on the altar itself.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit(altar));
        List<String> shown = session.shown();
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[client screen] PotionAltarScreen")), "the altar screen opens on the client: " + shown);
        PotionAltarScreen screen = (PotionAltarScreen) session.client().gui.screen();
        AbstractContainerMenu menu = player.containerMenu;
        assertTrue(menu instanceof PotionAltarMenu && screen.getMenu().containerId == menu.containerId, "client and server share the altar menu's window");

        // The recipe is looked up through the sequence, so item ids, process ticks and output all
        // come from the catalog.
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("fool_9").recipeId());
        moveIn(player, menu, recipe.bookItemId());
        recipe.inputItemIds().forEach(id -> moveIn(player, menu, id));
        // Button 0 is sent from the client's side, going through the same path as a press on the
        // screen.
        session.client().gameMode.handleInventoryButtonClick(screen.getMenu().containerId, 0);
        // Ticks the server for exactly the recipe's process time.
        session.run("tick " + recipe.processTicks());

        // Slot 5 is the altar's output; a shift-click moves it into the player's inventory.
        menu.clicked(5, 0, ContainerInput.QUICK_MOVE, player);
        ItemStack potion = player.getInventory().getItem(slotOf(player, new ItemStack(LotmMod.item(recipe.outputItemId()))));
        assertNotNull(potion.get(LotmMod.POTION_IDENTITY.get()), "the brewed potion carries its identity");
        assertFalse(potion.getOrDefault(LotmMod.POTION_UNGUIDED.get(), false), "brewed with the book, the potion is guided");
        // slotOf returns -1 when no inventory slot holds the item.
        recipe.inputItemIds().forEach(id -> assertEquals(-1, slotOf(player, new ItemStack(LotmMod.item(id))), "the ingredient is used up: " + id));
        assertTrue(menu.getSlot(0).getItem().is(LotmMod.item(recipe.bookItemId())), "the book stays in the altar");
    }

    /**
     * The hit is at the block's centre on its upper face and is not flagged as inside the block.
     */
    private static BlockHitResult hit(BlockPos pos) { return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false); }

    /**
     * Matches on item type only, ignoring count and components, and returns the first match.
     */
    private static int slotOf(ServerPlayer player, ItemStack like) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(like.getItem())) return i;
        return -1;
    }

    /** Shift-clicks the player's stack of this item from the menu's inventory slots into the altar. */
    private static void moveIn(ServerPlayer player, AbstractContainerMenu menu, String itemId) {
        // Starts at 6 to skip the altar's own slots 0 to 5, so only the player's inventory slots
        // are searched; only the first matching stack is moved.
        for (int i = 6; i < menu.slots.size(); i++) {
            if (menu.getSlot(i).getItem().is(LotmMod.item(itemId))) {
                menu.clicked(i, 0, ContainerInput.QUICK_MOVE, player);
                return;
            }
        }
        throw new AssertionError("the kit did not give " + itemId);
    }
}
