/*
 * Manages a six-slot lab workbench whose inputs survive disconnects and crashes. The input
 * container writes itself into the player's persistent data on every change, and construction
 * reloads that copy and then finishes any half-done transaction. Five synced data values hold the
 * selected recipe, investment, remaining countdown ticks, status and available spirituality.
 * Buttons change these values, and tick counts down from 100 to zero. At zero, commit records a
 * pending transaction, saves the player, creates the result and consumes the ingredients. The
 * epoch captured at construction is checked by stillValid, so a changed player state ends the
 * session.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class BiologicalLabMenu extends AbstractContainerMenu {
    private static final String SESSION = "lotm_biology_inputs";
    /**
     * Stays true while the constructor refills the slots, so persist does not overwrite the saved
     * session with half-loaded contents.
     */
    private boolean restoring = true;
    /**
     * Every change to an input slot is mirrored into the player's persistent data through persist.
     */
    private final SimpleContainer inputs = new SimpleContainer(6) {
        @Override
        public void setChanged() { super.setChanged(); persist(); }
    };
    /**
     * Index 0 is the recipe, 1 the investment, 2 the remaining ticks, 3 the status (0 none, 1
     * failure, 2 success) and 4 the available spirituality.
     */
    private final ContainerData data = new SimpleContainerData(5);
    private final Player owner;
    /**
     * Once set, it locks the slots, stops persistence and makes removed return early, so items are
     * handed back at most once.
     */
    private boolean closed;
    private long epoch;
    private static final String TRANSACTION = "lotm_biology_transaction";

    public BiologicalLabMenu(int id, Inventory inv) {
        super(BiologicalLab.MENU.get(), id); owner = inv.player;
        for (int i = 0; i < 6; i++) {
            final int slot = i;
            addSlot(new Slot(inputs, i, 16 + i * 25, 35) {
                // Slots are locked while a countdown runs, and only items that are an ingredient
                // of some recipe are accepted.
                @Override public boolean mayPlace(ItemStack s) { return !closed && remaining() == 0 && br.com.dalnoren.revamp.BiologicalLab.RECIPES.stream().anyMatch(r -> s.is(r.first()) || s.is(r.second())); }
                @Override public boolean mayPickup(Player p) { return !closed && remaining() == 0; }
            });
        }
        // Investment starts at 20, which is the lowest value the decrease button can reach.
        addStandardInventorySlots(inv, 8, 167); data.set(1, 20); addDataSlots(data);
        if (owner instanceof ServerPlayer p) {
            epoch = PlayerService.state(p).epoch();
            quote(p);
            var tag = p.getPersistentData().getCompoundOrEmpty(SESSION);
            var items = NonNullList.withSize(6, ItemStack.EMPTY);
            // A missing session tag yields an empty compound, so all six slots load empty.
            ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), tag), items);
            for (int i = 0; i < 6; i++) inputs.setItem(i, items.get(i));
        }
        restoring = false;
        // Runs after restoring is cleared, so the ingredients consumed here are persisted.
        if (owner instanceof ServerPlayer p) recover(p);
    }
    public int selected() { return data.get(0); }
    public int investment() { return data.get(1); }
    public int remaining() { return data.get(2); }
    public int error() { return data.get(3); }
    public int available() { return data.get(4); }
    /**
     * Clamping keeps a bad synced index within the first three recipes; for example, 7 selects
     * index 2.
     */
    public br.com.dalnoren.revamp.BiologicalLab.Recipe recipe() { return BiologicalLab.RECIPES.get(Math.clamp(selected(), 0, 2)); }
    private int count(net.minecraft.world.item.Item item) { int result = 0; for (int i = 0; i < 6; i++) if (inputs.getItem(i).is(item)) result += inputs.getItem(i).getCount(); return result; }
    /**
     * Takes from slots in order until count is met; if fewer items are present, it takes all of
     * them without failing.
     */
    private void consume(net.minecraft.world.item.Item item, int count) { for (int i = 0; i < 6 && count > 0; i++) if (inputs.getItem(i).is(item)) { int n = Math.min(count, inputs.getItem(i).getCount()); inputs.getItem(i).shrink(n); count -= n; } inputs.setChanged(); }
    public boolean matches() { var r = recipe(); return count(r.first()) >= r.firstCount() && count(r.second()) >= r.secondCount(); }
    private void quote(ServerPlayer p) { data.set(4, (int) PlayerService.state(p).spirituality()); }

    /**
     * On the server, the player must still be eligible and have the same epoch as at open; on the
     * client, only the owner and the closed flag are checked.
     */
    @Override public boolean stillValid(Player p) { return !closed && p == owner && (!(p instanceof ServerPlayer s) || BiologicalLab.eligible(s) && PlayerService.state(s).epoch() == epoch); }

    @Override public boolean clickMenuButton(Player p, int button) {
        if (!(p instanceof ServerPlayer s) || !stillValid(p)) return false;
        // Button 9 cancels a countdown at any time without setting an error.
        if (button == 9) { data.set(2, 0); return true; }
        if (remaining() > 0) return false;
        if (button >= 100 && button < 103) { data.set(0, button - 100); return true; }
        // Buttons 1 and 2 step the investment by 20 between 20 and the player's maximum; for
        // example, 40 minus 20 gives 20, and 20 minus 20 stays 20.
        if (button == 1 || button == 2) { data.set(1, Math.clamp(investment() + (button == 1 ? -20 : 20), 20, BiologicalLab.maximum(s))); return true; }
        // Starts a 100-tick countdown only if the inputs match and spirituality covers the
        // investment; the status is reset to 0.
        if (button == 0 && matches() && PlayerService.state(s).spirituality() >= investment()) { data.set(2, 100); data.set(3, 0); return true; }
        return false;
    }

    public void tick() {
        if (!(owner instanceof ServerPlayer p) || closed) return;
        quote(p);
        if (remaining() > 0) {
            // Losing validity or removing ingredients mid-countdown aborts with status 1.
            if (!stillValid(p) || !matches()) { data.set(2, 0); data.set(3, 1); }
            else {
                data.set(2, remaining() - 1);
                // With 100 ticks, particles appear at 95, 90 and so on down to 0.
                if (remaining() % 5 == 0) p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1, p.getZ(), 8, .5, .5, .5, 0);
                if (remaining() == 0) if (commit(p)) data.set(3, 2); else data.set(3, 1);
            }
        }
        broadcastChanges();
    }

    /**
     * Builds a throwaway menu so the constructor reloads the inputs and resolves any pending
     * transaction; removed then hands the inputs back, and the player is saved.
     */
    public static void recoverOnLogin(ServerPlayer p) { if (p.getPersistentData().contains(SESSION) || p.getPersistentData().contains(TRANSACTION)) { BiologicalLabMenu m = new BiologicalLabMenu(0, p.getInventory()); m.removed(p); m.flush(p); } }

    private void flush(ServerPlayer p) { p.level().getServer().getPlayerList().getPlayerIo().save(p); }

    /**
     * Grava a transação pendente antes da criação, para que recover() possa concluí-la
     * se o servidor cair no meio do processo.
     */
    private boolean commit(ServerPlayer p) {
        // The random id links the pending tag to the creation record that recover looks up.
        UUID id = UUID.randomUUID();
        var pending = new CompoundTag(); pending.putString("id", id.toString()); pending.putString("recipe", recipe().id()); pending.putInt("investment", investment());
        // Saving the player here, before create, means a crash leaves the pending tag on disk for
        // recover.
        p.getPersistentData().put(TRANSACTION, pending); persist(); flush(p);
        boolean made = BiologicalLab.create(p, recipe(), investment(), id);
        if (made) { consume(recipe().first(), recipe().firstCount()); consume(recipe().second(), recipe().secondCount()); }
        // The pending tag is cleared whether or not creation succeeded, and the player is saved
        // again.
        p.getPersistentData().remove(TRANSACTION); persist(); flush(p); return made;
    }

    private void recover(ServerPlayer p) {
        // No pending tag, or an empty id, means there is nothing to recover.
        var pending = p.getPersistentData().getCompoundOrEmpty(TRANSACTION); String id = pending.getStringOr("id", ""); if (id.isEmpty()) return;
        try {
            // A matching receipt means the creation happened but consumption may not have; without
            // one, the pending tag is simply dropped.
            var receipt = BiologicalLab.read(p).value().creations.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
            if (receipt != null) {
                var r = BiologicalLab.recipe(receipt.recipe); consume(r.first(), r.firstCount()); consume(r.second(), r.secondCount());
                // The charge is capped at current spirituality; for example, an investment of 40
                // with 25 available spends 25.
                var c = PlayerService.state(p); c.spendSpirituality(Math.min(c.spirituality(), receipt.investment)); PlayerService.save(p, c);
            }
            p.getPersistentData().remove(TRANSACTION); persist(); flush(p);
        } catch (java.io.IOException ex) { data.set(3, 1); closed = true; }
    }

    /**
     * Copies are saved so later changes to the live stacks do not alter the built tag.
     */
    private void persist() { if (restoring || closed || !(owner instanceof ServerPlayer p)) return; var items = NonNullList.withSize(6, ItemStack.EMPTY); for (int i = 0; i < 6; i++) items.set(i, inputs.getItem(i).copy()); var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess()); ContainerHelper.saveAllItems(out, items); p.getPersistentData().put(SESSION, out.buildResult()); }
    /**
     * clearContainer returns the inputs to the player, so the saved session is removed to avoid
     * restoring them a second time.
     */
    @Override public void removed(Player p) { if (closed) return; closed = true; super.removed(p); if (p instanceof ServerPlayer server) { clearContainer(p, inputs); server.getPersistentData().remove(SESSION); } }

    @Override public ItemStack quickMoveStack(Player p, int index) {
        if (closed || index < 0 || index >= slots.size() || remaining() > 0) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), prior = stack.copy();
        // Slots 0 to 5 are the inputs and everything from 6 on is the player inventory; moving out
        // fills the inventory starting from its end.
        if (index < 6) { if (!moveItemStackTo(stack, 6, slots.size(), true)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(stack, 0, 6, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); return prior;
    }
}
