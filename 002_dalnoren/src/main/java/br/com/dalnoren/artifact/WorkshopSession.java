/*
 * Stores at most one workshop session per player as a compound tag under KEY in persistent data.
 * write serializes the six slots with the craft fields, or deletes the key when nothing is held or
 * running. read parses the tag and throws IllegalArgumentException for an unknown schema,
 * out-of-range values or a running craft whose fields disagree with its items. returnInputs gives
 * the stored items back and deletes the key.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.occult.OccultContent;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class WorkshopSession {
    public static final String KEY = "lotm_workshop_session_v1";
    public record Saved(NonNullList<ItemStack> items, int selected, int remaining,
                        int error, UUID job, String source, String skill, long epoch,
                        String dimension) {}

    public static Saved read(ServerPlayer player) {
        // Null means no session. A key holding a non-compound value reads as an empty tag, and its
        // schema 0 fails the check below.
        if (!player.getPersistentData().contains(KEY)) return null;
        CompoundTag root = player.getPersistentData().getCompoundOrEmpty(KEY);
        if (root.getIntOr("schema", 0) != 1)
            throw new IllegalArgumentException("Unknown workshop session");
        NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
        // Item load problems are discarded; a slot that fails to load stays empty.
        ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING,
                player.registryAccess(), root), items);
        int selected = root.getIntOr("selected", 0), remaining = root.getIntOr("remaining", 0);
        int error = root.getIntOr("error", 0);
        String token = root.getStringOr("job", ""), source = root.getStringOr("source", "");
        String skill = root.getStringOr("skill", ""), dimension = root.getStringOr("dimension", "");
        long epoch = root.getLongOr("epoch", 0L);
        // A malformed token makes UUID.fromString throw IllegalArgumentException, the same type
        // callers catch.
        UUID job = token.isEmpty() ? null : UUID.fromString(token);
        if (selected < 0 || selected > 1024 || remaining < 0
                || remaining > ArtifactWorkshopMenu.DURATION || error < 0 || error > 8
                || epoch < 0L || source.length() > 80 || skill.length() > 128
                || dimension.length() > 128) {
            throw new IllegalArgumentException("Workshop session bounds");
        }
        for (ItemStack stack : items) if (!stack.isEmpty()
                && (stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize()))
            throw new IllegalArgumentException("Workshop stack bound");
        // A running craft needs a job id, a namespaced dimension id, a source matching slot 0, a
        // skill still craftable from it, an empty output and all five inputs.
        if (remaining > 0
                && (job == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")
                || !source.equals(OccultContent.characteristic(items.getFirst()))
                || ArtifactSkills.craft(source).stream().noneMatch(s -> s.id().equals(skill))
                || !items.get(5).isEmpty() || items.subList(0, 5).stream().anyMatch(ItemStack::isEmpty))) {
            throw new IllegalArgumentException("Invalid funded workshop session");
        }
        return new Saved(items, selected, remaining, error, job, source, skill, epoch, dimension);
    }

    public static void write(ServerPlayer player, Saved state) {
        // Deleting instead of saving an empty tag keeps the presence of KEY meaning there is
        // something to resume or return.
        if (state.remaining() == 0 && state.items().stream().allMatch(ItemStack::isEmpty)) {
            player.getPersistentData().remove(KEY); return;
        }
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                player.registryAccess());
        ContainerHelper.saveAllItems(out, state.items());
        CompoundTag tag = out.buildResult();
        tag.putInt("schema", 1); tag.putInt("selected", state.selected());
        tag.putInt("remaining", state.remaining()); tag.putInt("error", state.error());
        // A null job is stored as an empty string, which read maps back to null.
        tag.putString("job", state.job() == null ? "" : state.job().toString());
        tag.putString("source", state.source()); tag.putString("skill", state.skill());
        tag.putLong("epoch", state.epoch()); tag.putString("dimension", state.dimension());
        player.getPersistentData().put(KEY, tag);
    }

    public static void returnInputs(ServerPlayer player) {
        // An open menu still owns the items and hands them back itself on close, so returning them
        // here too would duplicate them.
        if (player.containerMenu != player.inventoryMenu)
            throw new IllegalArgumentException("Workshop ownership is still active");
        Saved saved = read(player);
        if (saved == null) return;
        // Items that do not fit in the inventory are dropped at the player.
        for (ItemStack stack : saved.items()) if (!stack.isEmpty()
                && !player.getInventory().add(stack))
            player.drop(stack, false, Prediction.SERVER_ONLY);
        // Deleted after the items are handed out, so a later call finds nothing and returns early.
        player.getPersistentData().remove(KEY);
        player.getInventory().setChanged();
    }

    private WorkshopSession() {}
}
