/*
 * Builds and manages item-display entities used as sea visuals. item makes a stick that renders
 * with the lotm:sea_<kind> model; create spawns a full-bright display scaled per axis at a
 * position and tags it with a persistent marker; update re-skins, moves and rotates it; remove
 * discards it. loaded uses the marker to cancel and discard any such display restored from saved
 * chunks, so visuals never outlive the session that spawned them.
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

/** Helpers for spawning, updating and removing sea item-display visuals. */
public final class SeaVisuals {
    public static ItemStack item(String kind) {
        ItemStack stack = new ItemStack(Items.STICK);
        stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "sea_" + kind));
        return stack;
    }

    public static Display.ItemDisplay create(ServerPlayer player, String kind, Vec3 pos, float scaleX, float scaleY,
            float scaleZ) {
        Display.ItemDisplay body = EntityTypes.ITEM_DISPLAY.create(player.level(), EntitySpawnReason.EVENT);
        if (body == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        ListTag transform = new ListTag();
        // Row-major 4x4 matrix with the per-axis scale on the diagonal.
        float[] values = {scaleX, 0, 0, 0, 0, scaleY, 0, 0, 0, 0, scaleZ, 0, 0, 0, 0, 1};
        for (float value : values) {
            transform.add(FloatTag.valueOf(value));
        }
        tag.put("transformation", transform);
        CompoundTag light = new CompoundTag();
        light.putInt("block", 15);
        light.putInt("sky", 15);
        tag.put("brightness", light);
        // Short interpolation and teleport durations let the repeated update calls move the
        // display smoothly.
        tag.putInt("interpolation_duration", 2);
        tag.putInt("teleport_duration", 1);
        tag.putFloat("view_range", 0.6f);
        // The built tag is applied through entity load; the DISCARDING reporter ignores any read
        // problems.
        body.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag));
        body.getSlot(0).set(item(kind));
        body.setPos(pos);
        // This marker is what loaded checks to drop stale visuals.
        body.getPersistentData().putBoolean("lotm_sea_visual", true);
        return player.level().addFreshEntity(body) ? body : null;
    }

    /**
     * Tolerates null and resets the item each call, so a visual can change kind while it moves.
     */
    public static void update(Display.ItemDisplay body, String kind, Vec3 pos, float yaw, float pitch) {
        if (body == null) {
            return;
        }
        body.getSlot(0).set(item(kind));
        body.setPos(pos);
        body.setYRot(yaw);
        body.setXRot(pitch);
    }

    public static void remove(Display.ItemDisplay body) {
        if (body != null) {
            body.discard();
        }
    }

    // Visuals are transient and are dropped when reloaded from saved chunks.
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Only entities coming back from disk are dropped; freshly spawned displays carry the same
        // marker and are kept.
        if (event.loadedFromDisk()
                && event.getEntity().getPersistentData().getBooleanOr("lotm_sea_visual", false)) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    private SeaVisuals() {
    }
}
