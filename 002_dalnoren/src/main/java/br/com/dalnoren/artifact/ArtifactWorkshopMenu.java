/*
 * Server-authoritative crafting menu with six slots: slot 0 takes a characteristic item, slots 1
 * to 4 take other inputs, and slot 5 is output only. A six-entry data array syncs selection,
 * remaining ticks, error code, cooldown, spirituality and a can-pay flag to the client. Starting a
 * craft snapshots slots 0 to 4 and fixes source, skill, job id, epoch and dimension; each tick
 * rechecks these and counts down, and at zero pays the cost, mints the artifact into slot 5 and
 * consumes one of each input. Every state change is written through WorkshopSession, and the
 * constructor restores from it.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ArtifactWorkshopMenu extends AbstractContainerMenu {
    /**
     * Length of a craft in server ticks; 240 ticks is 12 seconds at the standard 20 ticks per
     * second.
     */
    public static final int DURATION = 240;
    /**
     * Every slot change saves the session, so items held by the workshop survive a logout or
     * crash.
     */
    private final SimpleContainer contents = new SimpleContainer(6) {
        @Override public void setChanged() {
            super.setChanged();
            persist();
        }
    };
    /**
     * Indices: 0 selected option, 1 remaining ticks (busy while above 0), 2 error code, 3 cooldown
     * capped at 600, 4 spirituality in tenths, 5 can-pay flag. Error codes set here: 1 conditions
     * changed, 2 storage failure, 3 damage interrupt, 4 payment refused.
     */
    private final ContainerData data = new SimpleContainerData(6);
    private final Player owner;
    /**
     * Copies of slots 0 to 4 taken when a craft starts; empty while idle, and unchanged() fails
     * against any other size.
     */
    private List<ItemStack> reserved = List.of();
    private String source = "";
    private String skill = "";
    private String dimension = "";
    private UUID pending;
    private long epoch;
    /**
     * Suppresses persist while the constructor loads stored state piece by piece; cleared
     * afterwards and saved once.
     */
    private boolean restoring = true;
    /**
     * Once set, persist and tick do nothing, so emptying the slots on close cannot overwrite or
     * recreate the session.
     */
    private boolean removed;

    public ArtifactWorkshopMenu(int id, Inventory inventory) {
        super(ArtifactWorkshop.MENU.get(), id);
        owner = inventory.player;
        int[][] at = {{14,38},{50,38},{92,38},{112,38},{132,38},{194,38}};
        for (int index = 0; index < 6; index++) {
            final int slot = index;
            addSlot(new Slot(contents, index, at[index][0], at[index][1]) {
                // Nothing can be placed during a craft, slot 5 never accepts, and slot 0 only
                // takes items with a non-empty characteristic.
                @Override public boolean mayPlace(ItemStack stack) {
                    return !busy() && slot != 5
                            && (slot != 0 || !OccultContent.characteristic(stack).isEmpty());
                }
                @Override public boolean mayPickup(Player player) {
                    // During a craft only slot 5 allows pickup, and it must be empty for the craft
                    // to continue.
                    return !busy() || slot == 5;
                }
            });
        }
        addStandardInventorySlots(inventory, 38, 166);
        addDataSlots(data);
        // Only the server restores and quotes; the client menu learns state through the data
        // slots.
        if (owner instanceof ServerPlayer player) {
            WorkshopSession.Saved saved = WorkshopSession.read(player);
            if (saved != null) {
                for (int index = 0; index < 6; index++)
                    contents.setItem(index, saved.items().get(index));
                data.set(0, saved.selected()); data.set(1, saved.remaining());
                data.set(2, saved.error()); source = saved.source(); skill = saved.skill();
                pending = saved.job(); epoch = saved.epoch(); dimension = saved.dimension();
                // A resumed craft rebuilds its snapshot from the restored items, so unchanged()
                // checks against what was saved; read already required all five inputs for such a
                // session.
                if (busy()) {
                    reserved = new ArrayList<>();
                    for (int i = 0; i < 5; i++) reserved.add(contents.getItem(i).copy());
                }
            }
            quote(player);
        }
        restoring = false;
        persist();
    }

    public boolean busy() { return data.get(1) > 0; }
    public int remaining() { return data.get(1); }
    public int selected() { return data.get(0); }
    public int error() { return data.get(2); }
    public int cooldown() { return data.get(3); }
    public double availableSpirituality() { return data.get(4) / 10D; }
    /**
     * True when the player can pay but spirituality falls short of the cost; the tiny margin
     * absorbs rounding. Example: cost 3.0 and spirituality 2.9 arrive as 29, and 2.9 < 3.0 gives
     * true.
     */
    public boolean sanityPayment() {
        return data.get(5) != 0
                && availableSpirituality() + 0.0000001D < ArtifactWorkshop.cost();
    }
    public String characteristic() { return OccultContent.characteristic(contents.getItem(0)); }
    public List<WildBeyonderSpellbook.Spell> options() {
        return ArtifactSkills.craft(characteristic());
    }
    public WildBeyonderSpellbook.Spell selection() {
        List<WildBeyonderSpellbook.Spell> list = options();
        // Clamping keeps a stale selection valid after slot 0 changes: selected 4 with two options
        // picks index 1.
        return list.isEmpty() ? null : list.get(Math.clamp(selected(), 0, list.size() - 1));
    }
    public boolean canStart() {
        return !busy() && cooldown() == 0 && data.get(5) != 0
                && contents.getItem(5).isEmpty()
                && selection() != null
                && !contents.getItem(1).isEmpty() && !contents.getItem(2).isEmpty()
                && !contents.getItem(3).isEmpty() && !contents.getItem(4).isEmpty();
    }

    @Override public boolean stillValid(Player player) {
        // The client only checks the owner; the server also rechecks workshop eligibility on every
        // call.
        return player == owner && (!(player instanceof ServerPlayer s) || ArtifactWorkshop.eligible(s));
    }

    @Override public boolean clickMenuButton(Player actor, int button) {
        if (!(actor instanceof ServerPlayer player) || !stillValid(actor)) return false;
        // Refreshes cooldown, spirituality and the can-pay flag so canStart below judges current
        // values.
        quote(player);
        // Button 1 cancels whether or not a craft runs.
        if (button == 1) { cancel(); return true; }
        if (busy()) return false;
        // Buttons 100+n select option n; with three options 100 to 102 are accepted and 103 is
        // rejected. Selecting clears the error code.
        if (button >= 100 && button < 100 + options().size()) {
            data.set(0, button - 100); data.set(2, 0); persist(); return true;
        }
        if (button != 0 || !canStart()) return false;
        // Source and skill are fixed here; tick cancels if the source characteristic later stops
        // offering this skill.
        source = characteristic(); skill = selection().id();
        reserved = new ArrayList<>();
        for (int i = 0; i < 5; i++) reserved.add(contents.getItem(i).copy());
        // The random job id becomes the artifact's identity; the epoch lets tick cancel if the
        // character's epoch changes during the craft.
        pending = UUID.randomUUID(); epoch = PlayerService.state(player).epoch();
        dimension = player.level().dimension().identifier().toString();
        data.set(1, DURATION); data.set(2, 0); persist(); broadcastChanges();
        return true;
    }

    public void tick() {
        // Ignores ticks after removal or when the player's open menu is no longer this one.
        if (!(owner instanceof ServerPlayer player) || removed || player.containerMenu != this) return;
        quote(player);
        if (!busy()) { broadcastChanges(); return; }
        // Any changed condition cancels with error code 1: eligibility, epoch, dimension, inputs
        // or the skill's availability.
        if (!stillValid(player)
                || PlayerService.state(player).epoch() != epoch
                || !dimension.equals(player.level().dimension().identifier().toString())
                || !unchanged()
                || ArtifactSkills.craft(source).stream().noneMatch(s -> s.id().equals(skill))) {
            cancel(); data.set(2, 1); persist(); return;
        }
        // Decrements before testing, so starting at 240 the payment happens on the 240th tick,
        // when the count reaches 0.
        data.set(1, remaining() - 1);
        if (remaining() > 0) {
            // Particles every 6 ticks. Only persist depends on the multiple-of-5 test;
            // broadcastChanges and the return always run, so a resumed session repeats at most 4
            // ticks.
            if (remaining() % 6 == 0) visual(player);
            if (remaining() % 5 == 0) persist(); broadcastChanges(); return;
        }
        try {
            CharacterState character = PlayerService.state(player);
            // Payment is taken only at completion; a refusal cancels with error code 4 and leaves
            // every input in place.
            CharacterState.Result payment = OccultService.activation(
                    player, character, "revamp_paragon_forja", ArtifactWorkshop.cost());
            if (!payment.allowed()) { cancel(); data.set(2, 4); persist(); return; }
            // Appearance comes from the slot 1 snapshot, and the identity carries the job id
            // chosen at start.
            ArtifactData identity = new ArtifactData(pending, ArtifactSkills.sequence(skill), skill,
                    ArtifactData.appearance(reserved.get(1)), player.getUUID(), "workshop", source);
            ItemStack result = ArtifactAuthority.mint(player.level(), identity, reserved.get(1));
            // Consumes one item from each of the five input stacks; the setChanged call below
            // saves the resulting slots.
            for (int i = 0; i < 5; i++) contents.getItem(i).shrink(1);
            contents.setItem(5, result); PlayerService.save(player, character);
            contents.setChanged(); reserved = List.of(); source = ""; skill = ""; pending = null;
            quote(player); persist(); SkillFeedback.success(
                    player, "revamp_paragon_forja", player.getEyePosition());
            ArtifactCombat.tell(player, "crafted");
        } catch (IOException failed) { cancel(); data.set(2, 2); persist();
            ArtifactCombat.tell(player, "storage"); }
        broadcastChanges();
    }

    /**
     * ItemStack.matches compares item, count and components, so adding, removing or swapping
     * anything, or anything in slot 5, breaks the craft.
     */
    private boolean unchanged() {
        if (reserved.size() != 5 || !contents.getItem(5).isEmpty()) return false;
        for (int i = 0; i < 5; i++) if (!ItemStack.matches(contents.getItem(i), reserved.get(i))) return false;
        return true;
    }

    /**
     * Only the craft state is cleared; items stay in their slots.
     */
    private void cancel() {
        data.set(1, 0); reserved = List.of(); source = ""; skill = ""; pending = null; persist();
    }

    public void interrupt() { cancel(); data.set(2, 3); persist(); }

    /**
     * Cooldown is capped at 600 before the int cast. Spirituality is floored in tenths with a
     * small margin, so 2.3 stored as 2.2999999 still becomes 23.
     */
    private void quote(ServerPlayer player) {
        CharacterState c = PlayerService.state(player);
        data.set(3, (int) Math.min(600, c.cooldownRemaining(
                "revamp_paragon_forja", player.level().getServer().overworld().getGameTime())));
        data.set(4, (int) Math.floor(c.spirituality() * 10D + 0.000001D));
        data.set(5, OccultService.canPay(player, ArtifactWorkshop.cost()) ? 1 : 0);
    }

    /**
     * Saves copies of all six slots; WorkshopSession.write deletes the key instead when idle and
     * empty.
     */
    private void persist() {
        if (restoring || removed || !(owner instanceof ServerPlayer player)) return;
        NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
        for (int i = 0; i < 6; i++) items.set(i, contents.getItem(i).copy());
        WorkshopSession.write(player, new WorkshopSession.Saved(items, selected(), remaining(),
                error(), pending, source, skill, epoch, dimension));
    }

    private void visual(ServerPlayer player) {
        // Centre sits 0.8 blocks ahead along the look direction and 0.3 below eye height.
        Vec3 center = player.getEyePosition().add(player.getLookAngle().scale(0.8))
                .add(0D, -0.3D, 0D);
        for (WorkshopPresentation.Point at : WorkshopPresentation.rails(remaining())) player.level()
                .sendParticles(new DustParticleOptions(0xD4B456, 0.7F), center.x + at.x(),
                        center.y + at.y(), center.z + at.z(), 1, 0D, 0D, 0D, 0D);
        // Every 30 ticks, a multiple of 6, so the ritual action lands on a particle tick.
        if (remaining() % 30 == 0) {
            SkillActions.start(player, "revamp_paragon_forja", ActionVisual.Profile.RITUAL,
                    "cast", center, center, 12);
        }
    }

    /**
     * Repeat calls do nothing. cancel saves an idle session, then clearContainer returns the slot
     * contents and the key is deleted so those items cannot be returned a second time.
     */
    @Override public void removed(Player actor) {
        if (removed) return;
        cancel(); removed = true; super.removed(actor);
        if (actor instanceof ServerPlayer player) {
            clearContainer(actor, contents);
            player.getPersistentData().remove(WorkshopSession.KEY);
        }
    }

    @Override public ItemStack quickMoveStack(Player actor, int index) {
        // Shift-clicking is refused entirely during a craft.
        if (index < 0 || index >= slots.size() || busy()) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem() || !slot.mayPickup(actor)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), old = stack.copy();
        // From workshop slots into the player inventory, filled from its end.
        if (index < 6) { if (!moveItemStackTo(stack, 6, slots.size(), true)) return ItemStack.EMPTY; }
        else {
            // Characteristics go to slot 0; other items go to slot 1 if empty, otherwise into
            // slots 2 to 4. With slot 1 filled, start is 2 and end is 5.
            int start = !OccultContent.characteristic(stack).isEmpty() ? 0
                    : contents.getItem(1).isEmpty() ? 1 : 2;
            int end = start == 0 ? 1 : start == 1 ? 2 : 5;
            if (!moveItemStackTo(stack, start, end, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Returns EMPTY when nothing moved, which stops the caller repeating the transfer.
        if (old.getCount() == stack.getCount()) return ItemStack.EMPTY; slot.onTake(actor, stack); return old;
    }
}
