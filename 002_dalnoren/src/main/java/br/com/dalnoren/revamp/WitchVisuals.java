/*
 * Creates, moves and removes server-side item displays that show a stick whose model is swapped to
 * "lotm:witch_<id>". The create method builds an NBT tag holding a scale-only transformation, full
 * brightness and short smoothing. It loads that tag into a fresh display, marks the display in its
 * persistent data and spawns it. Callers keep the returned display and pass it to update each time
 * it moves, then to remove. The event handler cancels any marked display that comes back from
 * disk, so these visuals never outlive a save.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class WitchVisuals {
    public static Display.ItemDisplay create(ServerPlayer player, String id, Vec3 at, float x, float y, float z) {
        Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(player.level(), EntitySpawnReason.EVENT);
        if (display == null) return null;
        CompoundTag tag = new CompoundTag();
        ListTag matrix = new ListTag();
        // Only the diagonal entries 0, 5, 10 and 15 are non-zero, giving a pure scale with no
        // rotation or offset; for example x=y=z=0.5 draws the item at half size.
        for (float v : new float[]{x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1}) matrix.add(FloatTag.valueOf(v));
        tag.put("transformation", matrix);
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        tag.putInt("interpolation_duration", 2);
        tag.putInt("teleport_duration", 1);
        tag.putFloat("view_range", 0.6F);
        // The discarding reporter means a field the loader rejects is skipped silently rather than
        // reported.
        display.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag));
        display.getSlot(0).set(item(id));
        display.setPos(at);
        // The loaded handler checks this marker to find saved copies.
        display.getPersistentData().putBoolean("lotm_witch_visual", true);
        return player.level().addFreshEntity(display) ? display : null;
    }

    /**
     * Changes only model, position and rotation; the scale set in create stays as it was.
     */
    public static void update(Display.ItemDisplay display, String id, Vec3 at, float yaw, float pitch) {
        if (display == null) return;
        display.getSlot(0).set(item(id));
        display.setPos(at);
        display.setYRot(yaw);
        display.setXRot(pitch);
    }

    public static void remove(Display.ItemDisplay display) {
        if (display != null) display.discard();
    }

    // Visuals are transient; drop any that were saved with the chunk.
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Only entities read back from disk are caught, so displays that create has just spawned
        // pass through.
        if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr(
                "lotm_witch_visual", false)) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    public static ItemStack item(String id) {
        ItemStack item = new ItemStack(Items.STICK);
        // Id "a" gives model lotm:witch_a; the stick is just a carrier for the model component.
        item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "witch_" + id));
        return item;
    }

    private WitchVisuals() {}
}
