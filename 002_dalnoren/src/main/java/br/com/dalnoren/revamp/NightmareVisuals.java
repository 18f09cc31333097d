/*
 * Manages server-side display and interaction entities for nightmare effects, each tagged
 * lotm_night_visual. create borrows a mirror display from WitchVisuals, swaps its tag and then
 * calls update, which sets a lotm:night_<model> item model and moves and rotates the display.
 * handle spawns a sized interaction entity. The join-level listener cancels and discards any
 * tagged entity loaded from disk, so these visuals never outlive a reload.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;

public final class NightmareVisuals {
    /**
     * Null-safe visuals: returns null when the display could not be created.
     */
    static Display.ItemDisplay create(net.minecraft.server.level.ServerPlayer p,
                                      String model, Vec3 at, float scale) {
        var d = WitchVisuals.create(p, "mirror", at, scale, scale, scale);
        if (d != null) {
            // The witch tag is swapped for the night tag so that only this class's reload listener
            // claims the display.
            d.getPersistentData().remove("lotm_witch_visual");
            d.getPersistentData().putBoolean("lotm_night_visual", true);
            update(d, model, at, 0, 0);
        }
        return d;
    }

    /**
     * Does nothing for a null or removed display. The slot stack is replaced only when its model
     * key differs, so repeated calls that only move the display keep the same stack. For example,
     * model "ring" becomes lotm:night_ring.
     */
    static void update(Display.ItemDisplay d, String model, Vec3 at, float yaw, float pitch) {
        if (d == null || d.isRemoved()) return;
        var key = Identifier.fromNamespaceAndPath("lotm", "night_" + model);
        if (!key.equals(d.getSlot(0).get().get(DataComponents.ITEM_MODEL))) {
            var item = new ItemStack(Items.STICK);
            item.set(DataComponents.ITEM_MODEL, key);
            d.getSlot(0).set(item);
        }
        d.setPos(at);
        d.setYRot(yaw);
        d.setXRot(pitch);
    }

    /**
     * Returns null if creation fails or the level refuses the entity. Width, height and response
     * are loaded through a tag with problems discarded, and the entity is placed and tagged before
     * being added.
     */
    static Interaction handle(net.minecraft.server.level.ServerPlayer p, Vec3 at,
                              float width, float height) {
        var h = EntityTypes.INTERACTION.create(p.level(),
                net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (h == null) return null;
        var n = new net.minecraft.nbt.CompoundTag();
        n.putFloat("width", width);
        n.putFloat("height", height);
        n.putBoolean("response", true);
        h.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING,
                p.registryAccess(), n));
        h.setPos(at);
        h.getPersistentData().putBoolean("lotm_night_visual", true);
        return p.level().addFreshEntity(h) ? h : null;
    }

    static void remove(net.minecraft.world.entity.Entity e) {
        if (e != null) e.discard();
    }

    @SubscribeEvent
    public static void loaded(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Only entities loaded from disk are dropped. Freshly spawned visuals carry the same tag
        // but pass through.
        if (e.loadedFromDisk()
                && e.getEntity().getPersistentData().getBooleanOr("lotm_night_visual", false)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    private NightmareVisuals() {}
}
