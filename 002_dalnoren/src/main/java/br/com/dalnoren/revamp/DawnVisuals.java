/*
 * Spawns, moves and removes item-display entities that show dawn models as visual effects around a
 * player. create builds the display from an NBT tag, sets its model item and position, flags its
 * persistent data and adds it to the player's level. Callers keep the returned entity, pass it to
 * update whenever it should move or change model, and to remove when done. The loaded listener
 * uses the same flag to drop such entities when they come back from disk.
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

/**
 * Transient item-display models; they are flagged so that copies loaded
 * back from disk are discarded.
 */
public final class DawnVisuals {
    /**
     * A stick whose ITEM_MODEL is replaced with lotm:dawn_<name>, so the model shown is picked by
     * name while the item itself stays a plain stick.
     */
    public static ItemStack item(String name) {
        ItemStack item = new ItemStack(Items.STICK);
        item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "dawn_" + name));
        return item;
    }

    /**
     * Returns null if the entity type yields no entity or the level refuses to add it. The 16
     * floats form a row-major 4x4 transform whose diagonal x, y, z scales the model per axis with
     * no rotation or offset. Both light levels are fixed at 15, and interpolation and teleport
     * durations of 2 and 1 ticks smooth later updates.
     */
    public static Display.ItemDisplay create(ServerPlayer p, String name, Vec3 at, float x, float y, float z) {
        Display.ItemDisplay body = EntityTypes.ITEM_DISPLAY.create(p.level(), EntitySpawnReason.EVENT);
        if (body == null) return null;
        CompoundTag tag = new CompoundTag();
        ListTag matrix = new ListTag();
        for (float f : new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1}) {
            matrix.add(FloatTag.valueOf(f));
        }
        tag.put("transformation", matrix);
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        tag.putInt("interpolation_duration", 2);
        tag.putInt("teleport_duration", 1);
        tag.putFloat("view_range", 0.6F);
        body.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), tag));
        body.getSlot(0).set(item(name));
        body.setPos(at);
        // The flag is set before the entity is added, so it is present whenever the entity is
        // saved.
        body.getPersistentData().putBoolean("lotm_dawn_visual", true);
        return p.level().addFreshEntity(body) ? body : null;
    }

    /**
     * Null-safe. The item is replaced on every call so the same display can switch models as well
     * as move and turn.
     */
    public static void update(Display.ItemDisplay body, String name, Vec3 at, float yaw, float pitch) {
        if (body == null) return;
        body.getSlot(0).set(item(name));
        body.setPos(at);
        body.setYRot(yaw);
        body.setXRot(pitch);
    }

    public static void remove(Display.ItemDisplay body) {
        if (body != null) body.discard();
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        // Only entities loaded from disk are dropped; a freshly spawned display also carries the
        // flag but passes because loadedFromDisk is false.
        if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_dawn_visual", false)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    private DawnVisuals() {
    }
}
