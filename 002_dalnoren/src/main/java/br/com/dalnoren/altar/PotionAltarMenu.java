/*
 * Provides the altar's screen-side menu and the static rules for recipes and ingredients that the
 * altar entity also uses. On the server it wraps the entity and its data. The two-argument
 * constructor instead builds a plain six-slot container and three synced values, which are filled
 * by menu synchronization. recipe, matchesInputs, formula and acceptsIngredient decide which
 * recipe the slots describe and what may go in them, and preparationProblems turns a mismatch into
 * user-facing messages. Button 0 starts a brew, button 1 cancels it and button 2 reads the book's
 * sequence; all three act only when the menu is backed by the real entity.
 */
package br.com.dalnoren.altar;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.item.FormulaBookItem;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.server.PlayerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu do altar: seis slots dedicados e três valores inteiros sincronizados. */
public final class PotionAltarMenu extends AbstractContainerMenu {
    private final Container contents;
    private final ContainerData data;

    public PotionAltarMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(6), new SimpleContainerData(3));
    }

    public PotionAltarMenu(int id, Inventory inventory, Container contents, ContainerData data) {
        super(LotmMod.ALTAR_MENU.get(), id);
        this.contents = contents;
        this.data = data;
        // Pixel positions, in order: the book, the 2x2 ingredient grid, then the output.
        int[][] positions = {{20,33},{54,24},{76,24},{54,46},{76,46},{140,35}};
        for (int slot = 0; slot < 6; slot++) {
            // Copied into a variable the anonymous Slot can capture.
            int index = slot;
            addSlot(new Slot(contents, slot, positions[slot][0], positions[slot][1]) {
                public boolean mayPlace(ItemStack stack) {
                    // Mirrors the entity's canPlaceItem but reads busy from the synced data, so
                    // the check also works over the client's plain container.
                    return !busy() && index != 5 && (index == 0 ? PotionAltarMenu.isFormula(stack) : PotionAltarMenu.acceptsIngredient(recipe(), stack));
                }
                public boolean mayPickup(Player player) { return !busy() || index == 5; }
            });
        }
        // Player inventory slots come after the six altar slots, at indices 6-41 (27 main plus 9
        // hotbar).
        addStandardInventorySlots(inventory, 8, 100);
        addDataSlots(data);
    }

    /**
     * On the client these values arrive through the data slots added above.
     */
    public boolean busy() { return data.get(2) == 1; }
    public int progress() { return data.get(0); }
    public int duration() { return data.get(1); }

    public static boolean isFormula(ItemStack stack) {
        return stack.getItem() instanceof FormulaBookItem book && !book.sequenceId().isEmpty();
    }

    public Catalog.Recipe recipe() { return recipe(contents); }

    /** Receita do livro no slot 0 ou, sem livro, a única receita cujos ingredientes coincidem. */
    static Catalog.Recipe recipe(Container contents) {
        if (!contents.getItem(0).isEmpty()) return formula(contents.getItem(0));
        Catalog.Recipe found = null;
        for (Catalog.Recipe candidate : Catalog.INSTANCE.recipes()) {
            if (!matchesInputs(candidate, contents)) continue;
            if (found != null) return null;
            found = candidate;
        }
        return found;
    }

    /** Ingredientes em qualquer ordem, exigindo todos os slots sem repetição. */
    static boolean matchesInputs(Catalog.Recipe recipe, Container contents) {
        if (recipe == null) return false;
        Set<String> present = new HashSet<>();
        int characteristics = 0;
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack stack = contents.getItem(slot);
            if (stack.isEmpty()) return false;
            if (OccultContent.compatible(stack, recipe.sequenceId())) {
                if (++characteristics > 1) return false;
                continue;
            }
            String matched = null;
            for (String ingredient : recipe.inputItemIds()) if (stack.is(LotmMod.item(ingredient))) { matched = ingredient; break; }
            if (matched == null || !present.add(matched)) return false;
        }
        return present.size() + characteristics == 4;
    }

    /**
     * Resolves book, then sequence, then recipe id; a missing step at any point gives null.
     */
    static Catalog.Recipe formula(ItemStack stack) {
        if (!(stack.getItem() instanceof FormulaBookItem book) || book.sequenceId().isEmpty()) return null;
        Catalog.Sequence sequence = Catalog.INSTANCE.sequence(book.sequenceId());
        return sequence == null ? null : Catalog.INSTANCE.recipe(sequence.recipeId());
    }

    /**
     * With a known recipe, only its inputs or a compatible characteristic are accepted. With none,
     * any characteristic or any catalog or vanilla ingredient is accepted, so the player can build
     * toward a bookless match.
     */
    static boolean acceptsIngredient(Catalog.Recipe recipe, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (recipe != null) return OccultContent.compatible(stack, recipe.sequenceId())
                || recipe.inputItemIds().stream().anyMatch(id -> stack.is(LotmMod.item(id)));
        if (!OccultContent.characteristic(stack).isEmpty()) return true;
        return Catalog.INSTANCE.ingredients().stream().anyMatch(item -> stack.is(LotmMod.item(item.id())))
                || Catalog.INSTANCE.vanillaIngredients().stream().anyMatch(item -> stack.is(LotmMod.item(item.id())));
    }

    /** Diagnóstico para a interface e para validação do botão, sem efeito colateral. */
    public List<String> preparationProblems() {
        if (busy()) return List.of("Preparando a poção. Aguarde ou cancele para recuperar os ingredientes.");
        return preparationProblems(contents);
    }

    /**
     * Lista ingredientes incompatíveis, repetidos e faltantes; uma característica compatível
     * substitui um ingrediente da receita.
     */
    static List<String> preparationProblems(Container contents) {
        List<String> problems = new ArrayList<>();
        Catalog.Recipe recipe = recipe(contents);
        // With no recipe, the first message is a hint when there is no book, or an invalid-book
        // message when a book is present but unusable.
        if (recipe == null) problems.add(contents.getItem(0).isEmpty() ? "lotm.potion.ingredients_hint" : "lotm.potion.invalid_book");
        if (!contents.getItem(5).isEmpty()) problems.add("Retire a poção pronta do slot de saída.");
        if (recipe == null) return List.copyOf(problems);
        Set<String> present = new HashSet<>();
        boolean foreign = false, duplicate = false;
        int characteristics = 0;
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack stack = contents.getItem(slot);
            // Empty slots are skipped here; they surface below as missing inputs.
            if (stack.isEmpty()) continue;
            if (OccultContent.compatible(stack, recipe.sequenceId())) { characteristics++; continue; }
            String matched = null;
            for (String ingredient : recipe.inputItemIds()) if (stack.is(LotmMod.item(ingredient))) { matched = ingredient; break; }
            if (matched == null) foreign = true;
            else if (!present.add(matched)) duplicate = true;
        }
        if (foreign) problems.add("Retire os ingredientes que não pertencem a esta fórmula.");
        if (duplicate || characteristics > 1) problems.add("Use um ingrediente diferente em cada um dos quatro slots.");
        // A single compatible characteristic excuses exactly one missing input. For inputs A, B,
        // C, D and slots holding A, B, a characteristic and nothing, C is skipped as tolerated
        // goes from 1 to 0, and D is reported missing.
        int tolerated = characteristics == 1 ? 1 : 0;
        for (String ingredient : recipe.inputItemIds()) {
            if (present.contains(ingredient) || tolerated-- > 0) continue;
            problems.add("Falta 1 × " + new ItemStack(LotmMod.item(ingredient)).getHoverName().getString() + ".");
        }
        return List.copyOf(problems);
    }

    public boolean canPrepare() { return !busy() && preparationProblems().isEmpty(); }

    public boolean clickMenuButton(Player player, int button) {
        // A menu over a plain client container does nothing here.
        if (!stillValid(player) || !(contents instanceof PotionAltarEntity altar)) return false;
        if (button == 2 && recipe() != null && player instanceof ServerPlayer serverPlayer) {
            PlayerService.readBook(serverPlayer, recipe().sequenceId());
            return true;
        }
        if (button == 0) {
            if (!canPrepare()) {
                // Only the first problem is sent to the player, as an overlay message.
                if (player instanceof ServerPlayer serverPlayer) serverPlayer.sendOverlayMessage(L10n.component(preparationProblems().getFirst()));
                return false;
            }
            // start() repeats its own checks, so the button still fails if the entity disagrees.
            return altar.start();
        }
        // Cancelling always succeeds and leaves the ingredients in place.
        if (button == 1) { altar.cancel(); return true; }
        return false;
    }

    public boolean stillValid(Player player) { return contents.stillValid(player); }

    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        if (index < 6) {
            // Altar slots go into the player inventory, filling from the end.
            if (!moveItemStackTo(stack, 6, 42, true)) return ItemStack.EMPTY;
        } else {
            if (busy()) return ItemStack.EMPTY;
            boolean book = isFormula(stack);
            // Books go only to slot 0 and everything else to slots 1-4; nothing is ever
            // shift-moved into the output slot.
            if (!moveItemStackTo(stack, book ? 0 : 1, book ? 1 : 5, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Returning EMPTY when nothing moved ends the caller's repeated shift-click transfer.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return copy;
    }
}
