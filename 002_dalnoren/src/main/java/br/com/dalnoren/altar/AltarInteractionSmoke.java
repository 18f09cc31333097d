/*
 * Exercises the potion altar's menu and block entity against the catalog and throws
 * IllegalStateException at the first failed expectation, returning how many checks ran. It first
 * drives a menu over a detached six-slot container and three-value data. It then places a real
 * altar high in the overworld, presses menu buttons as a fake player, and brews every catalog
 * recipe on fresh entities by calling the static tick directly. The finally block puts the
 * original block back even after a failure.
 */
package br.com.dalnoren.altar;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.server.PlayerService;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredItem;

public final class AltarInteractionSmoke {
    /**
     * Static and reset at the start of each run. A failed condition throws, so run() returns only
     * after every check has passed.
     */
    private static int checks;
    private static void require(boolean condition, String message) { checks++; if (!condition) throw new IllegalStateException("Altar interaction: " + message); }

    public static int run(MinecraftServer server) {
        checks = 0;
        FakePlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "AltarUX"));
        // Layout used throughout: slot 0 holds the formula book, slots 1 to 4 the ingredients and
        // slot 5 the output; data index 2 acts as the busy flag, as set below.
        SimpleContainer contents = new SimpleContainer(6);
        SimpleContainerData data = new SimpleContainerData(3);
        PotionAltarMenu menu = new PotionAltarMenu(1, player.getInventory(), contents, data);
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_fool_9");
        // With nothing loaded, exactly one problem is reported, so a missing book is not itself
        // treated as a problem.
        require(!menu.canPrepare() && menu.preparationProblems().size() == 1, "missing ingredients explained without requiring a book");
        require(!menu.getSlot(0).mayPlace(new ItemStack((ItemLike) LotmMod.GUIDE.get())), "general guide is not a formula");
        require(!menu.getSlot(1).mayPlace(new ItemStack(Items.STONE)), "arbitrary blocks cannot enter inputs");
        ItemStack material = new ItemStack(LotmMod.item(recipe.inputItemIds().getFirst()), 3);
        require(menu.getSlot(1).mayPlace(material), "valid ingredients may be preloaded");
        // Once the formula is present, the menu resolves the recipe and lists one problem per
        // empty ingredient slot.
        contents.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
        require(menu.recipe() == recipe && menu.preparationProblems().size() == 4, "all four missing ingredients explained");
        require(menu.getSlot(0).mayPlace(contents.getItem(0)), "physical formula accepted");
        // These calls reach player inventory slot 9 as menu slot 6. The stack of 3 must arrive
        // whole in slot 1 and leave the source empty.
        player.getInventory().setItem(9, material.copy());
        require(!menu.quickMoveStack(player, 6).isEmpty(), "shift-click routes a valid ingredient");
        require(contents.getItem(1).getCount() == 3 && player.getInventory().getItem(9).isEmpty(), "shift-click preserves exact quantity");
        player.getInventory().setItem(9, new ItemStack(Items.STONE, 4));
        require(menu.quickMoveStack(player, 6).isEmpty() && player.getInventory().getItem(9).getCount() == 4, "rejected shift-click keeps player items");
        player.getInventory().setItem(9, new ItemStack((ItemLike) LotmMod.GUIDE.get()));
        require(menu.quickMoveStack(player, 6).isEmpty() && !player.getInventory().getItem(9).isEmpty(),
                "guide cannot be shift-clicked into ingredients");
        // Slot 1 gets input 3, down to slot 4 getting input 0, so matching must ignore order; each
        // stack holds 2.
        for (int index = 1; index <= 4; index++) contents.setItem(index, new ItemStack(LotmMod.item(recipe.inputItemIds().get(4 - index)), 2));
        require(menu.canPrepare() && menu.preparationProblems().isEmpty(), "four distinct inputs accepted in arbitrary order");
        contents.setItem(2, contents.getItem(1).copy());
        // The checks match fragments of the Portuguese problem text, so rewording those messages
        // breaks them.
        require(!menu.canPrepare() && menu.preparationProblems().stream().anyMatch(problem -> problem.contains("diferente")), "duplicate type explained");
        contents.setItem(2, new ItemStack(Items.STONE));
        require(!menu.canPrepare() && menu.preparationProblems().stream().anyMatch(problem -> problem.contains("não pertencem")), "obsolete/wrong inputs removable and explained");
        // Slot 2 goes back to input 2, the item it held before the duplicate and stone tests.
        contents.setItem(2, new ItemStack(LotmMod.item(recipe.inputItemIds().get(2)), 2));
        contents.setItem(5, new ItemStack(LotmMod.item(recipe.outputItemId())));
        require(!menu.canPrepare() && menu.preparationProblems().stream().anyMatch(problem -> problem.contains("saída")), "occupied output explained");
        contents.setItem(5, ItemStack.EMPTY);
        // Data index 2 at 1 marks the altar busy. Then only one problem shows, the book cannot be
        // taken, inputs refuse stacks, and shift-clicking slot 1 leaves its 2 items.
        data.set(2, 1);
        require(!menu.canPrepare() && menu.preparationProblems().size() == 1, "busy state overrides preparation");
        require(!menu.getSlot(0).mayPickup(player) && !menu.getSlot(1).mayPlace(material), "busy inputs locked");
        require(menu.quickMoveStack(player, 1).isEmpty() && contents.getItem(1).getCount() == 2, "busy shift-click cannot take reserved inputs");
        data.set(2, 0);
        // With the book slot cleared, a formula shift-clicked from the inventory must go to slot
        // 0, not to an ingredient slot.
        contents.setItem(0, ItemStack.EMPTY);
        player.getInventory().setItem(9, new ItemStack(LotmMod.item(recipe.bookItemId())));
        require(!menu.quickMoveStack(player, 6).isEmpty() && menu.recipe() == recipe, "shift-click formula goes to book slot");
        require(menu.canPrepare(), "optional book preserves readiness without consuming inputs");
        // Without the book, four distinct inputs alone identify the recipe; copying slot 1 into
        // slot 2 must remove that identification.
        contents.setItem(0, ItemStack.EMPTY);
        require(menu.canPrepare() && menu.recipe() == recipe, "same four ingredients identify recipe without book");
        contents.setItem(2, contents.getItem(1).copy());
        require(!menu.canPrepare() && menu.recipe() == null, "duplicate ingredients cannot identify a bookless recipe");
        contents.setItem(2, new ItemStack(LotmMod.item(recipe.inputItemIds().get(2)), 2));
        ServerLevel world = server.overworld();
        // The chunk is loaded and the prior state saved. The check below refuses to build over a
        // block entity, which restoring the plain state would lose.
        BlockPos pos = new BlockPos(48, 310, 48);
        world.getChunk(pos);
        BlockState before = world.getBlockState(pos);
        require(world.getBlockEntity(pos) == null, "physical fixture does not overwrite a block entity");
        PotionAltarEntity altar = null;
        try {
            // Flag 3 is the usual setBlock combination of neighbour update and client sync.
            world.setBlock(pos, ((PotionAltarBlock) LotmMod.ALTAR.get()).defaultBlockState(), 3);
            altar = (PotionAltarEntity) world.getBlockEntity(pos);
            require(altar != null, "registered physical altar exists");
            // Standing at the block centre lets the range-checked buttons work; the later move to
            // 100, 310, 100 verifies they are refused from afar.
            player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
            PotionAltarMenu live = new PotionAltarMenu(2, player.getInventory(), altar, altar.data);
            for (int index = 0; index < 4; index++) altar.setItem(index + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(index)), 2));
            // Button 2 reads the recipe from the ingredients alone, with slot 0 empty, and records
            // the book id among the player's known books.
            require(altar.getItem(0).isEmpty() && live.clickMenuButton(player, 2) && PlayerService.state(player).knownBooks().contains(recipe.bookItemId()),
                    "read button recognizes the four ingredients without a book and keeps the menu open");
            // Button 0 reserves the inputs, so direct removal yields nothing; button 1 cancels,
            // and slot 1 must still hold both items.
            require(live.clickMenuButton(player, 0) && live.busy(), "menu starts real block reservation");
            require(altar.removeItem(1, 2).isEmpty() && !live.getSlot(0).mayPickup(player), "real reserved inputs cannot be removed");
            require(live.clickMenuButton(player, 1) && !live.busy() && altar.getItem(1).getCount() == 2, "menu cancellation preserves full stack");
            player.snapTo(100.0, 310.0, 100.0, 0.0F, 0.0F);
            require(!live.clickMenuButton(player,0) && !live.clickMenuButton(player,2) && !altar.busy(), "remote menu buttons cannot prepare or read");
            // Each recipe gets a fresh entity that has the world set but is not placed in it, with
            // inputs loaded in reverse order at count 2. Ticking it processTicks times must finish
            // the brew.
            for (Catalog.Recipe catalogRecipe : Catalog.INSTANCE.recipes()) {
                PotionAltarEntity bare = new PotionAltarEntity(pos, ((PotionAltarBlock) LotmMod.ALTAR.get()).defaultBlockState());
                bare.setLevel(world);
                for (int index = 0; index < 4; index++) bare.setItem(index + 1, new ItemStack(LotmMod.item(catalogRecipe.inputItemIds().get(3 - index)), 2));
                int[] inputCounts = IntStream.rangeClosed(1, 4).map(slot -> bare.getItem(slot).getCount()).toArray();
                require(bare.candidate() == catalogRecipe && bare.start(), "exact bookless recipe starts in arbitrary order: " + catalogRecipe.id());
                for (int tick = 0; tick < catalogRecipe.processTicks(); tick++) PotionAltarEntity.tick(world, pos, bare.getBlockState(), bare);
                ItemStack brewed = bare.getItem(5);
                require(brewed.is(LotmMod.item(catalogRecipe.outputItemId())) && brewed.has((DataComponentType) LotmMod.POTION_IDENTITY.get())
                                && (Boolean) brewed.getOrDefault((DataComponentType) LotmMod.POTION_UNGUIDED.get(), false),
                        "bookless output carries recipe identity and persistent risk: " + catalogRecipe.id());
                // Example: with 2 of each input, slots 1 to 4 must each hold 1 afterwards, and the
                // book slot stays empty.
                require(bare.getItem(0).isEmpty() && IntStream.rangeClosed(1, 4).allMatch(slot -> bare.getItem(slot).getCount() == inputCounts[slot - 1] - 1),
                        "bookless transaction consumes exactly one per input within its native stack limit: " + catalogRecipe.id());
                DeferredItem<OccultContent.Characteristic> characteristic = OccultContent.CHARACTERISTICS.get(catalogRecipe.sequenceId());
                // Where the recipe's sequence has a characteristic item, it replaces each of the
                // four inputs in turn, in catalog order. The replaced slot must drop from 2 to 1,
                // and the output must carry the unguided flag.
                if (characteristic != null) for (int replaced = 0; replaced < 4; replaced++) {
                    PotionAltarEntity substitute = new PotionAltarEntity(pos, ((PotionAltarBlock) LotmMod.ALTAR.get()).defaultBlockState());
                    substitute.setLevel(world);
                    for (int index = 0; index < 4; index++) substitute.setItem(index + 1, new ItemStack(index == replaced ? (ItemLike) characteristic.get()
                            : LotmMod.item(catalogRecipe.inputItemIds().get(index)), 2));
                    require(substitute.candidate() == catalogRecipe && substitute.start(), "matching characteristic replaces ingredient " + replaced + " without book: " + catalogRecipe.id());
                    for (int tick = 0; tick < catalogRecipe.processTicks(); tick++) PotionAltarEntity.tick(world, pos, substitute.getBlockState(), substitute);
                    require(substitute.getItem(5).is(LotmMod.item(catalogRecipe.outputItemId())) && substitute.getItem(replaced + 1).getCount() == 1
                            && (Boolean) substitute.getItem(5).getOrDefault((DataComponentType) LotmMod.POTION_UNGUIDED.get(), false), "substitute is consumed once and produces actual marked potion: " + catalogRecipe.id());
                }
            }
            // Single items here. A characteristic from another pathway in slot 1, then one from
            // another sequence, then matching ones in both slots 1 and 2 must each leave no
            // candidate and refuse to start.
            PotionAltarEntity incompatible = new PotionAltarEntity(pos, ((PotionAltarBlock) LotmMod.ALTAR.get()).defaultBlockState());
            incompatible.setLevel(world);
            for (int index = 0; index < 4; index++) incompatible.setItem(index + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(index))));
            incompatible.setItem(1, new ItemStack((ItemLike) OccultContent.CHARACTERISTICS.get("sun_9").get()));
            require(incompatible.candidate() == null && !incompatible.start(), "wrong Pathway characteristic cannot replace an ingredient");
            incompatible.setItem(1, new ItemStack((ItemLike) OccultContent.CHARACTERISTICS.get("fool_8").get()));
            require(incompatible.candidate() == null && !incompatible.start(), "wrong Sequence characteristic cannot replace an ingredient");
            incompatible.setItem(1, new ItemStack((ItemLike) OccultContent.CHARACTERISTICS.get("fool_9").get()));
            incompatible.setItem(2, incompatible.getItem(1).copy());
            require(incompatible.candidate() == null && !incompatible.start(), "two characteristics cannot replace two ingredients");
        } finally {
            // Any reservation is cancelled and the altar emptied before the saved block state is
            // put back.
            if (altar != null) { altar.cancel(); altar.clearContent(); }
            world.setBlock(pos, before, 3);
        }
        return checks;
    }
}
