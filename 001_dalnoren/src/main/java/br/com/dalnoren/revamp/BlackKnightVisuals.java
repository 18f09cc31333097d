/*
 * Manages item-display entities that render Black Knight models. create builds the display through
 * DawnVisuals.create, replaces the dawn marker with TAG and applies the requested model through
 * update. update swaps the displayed item only when its model identifier differs, then always
 * moves and rotates the display. scale applies a scale-only transformation through the mixin
 * accessor, and remove discards any entity.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.revamp.mixin.DisplayAccess;

import com.mojang.math.Transformation;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BlackKnightVisuals {
    static final String TAG = "lotm_black_knight_visual";

    private BlackKnightVisuals() {
    }

    static Display.ItemDisplay create(ServerPlayer p, String model, Vec3 at, float scale) {
        // The "unused" model name is overridden immediately by the update call below.
        Display.ItemDisplay d = DawnVisuals.create(p, "unused", at, scale, scale, scale);
        if (d != null) {
            d.getPersistentData().remove("lotm_dawn_visual");
            d.getPersistentData().putBoolean(TAG, true);
            update(d, model, at, 0F, 0F);
        }
        return d;
    }

    static void update(Display.ItemDisplay d, String model, Vec3 at, float yaw, float pitch) {
        if (d == null || d.isRemoved()) {
            return;
        }
        // The model key is lotm:black_knight_ plus the model name, so "plate" gives
        // lotm:black_knight_plate. Comparing it first avoids rebuilding the stack on every call.
        Identifier key = Identifier.fromNamespaceAndPath("lotm", "black_knight_" + model);
        if (!key.equals(d.getSlot(0).get().get(DataComponents.ITEM_MODEL))) {
            ItemStack item = new ItemStack(Items.STICK);
            item.set(DataComponents.ITEM_MODEL, key);
            d.getSlot(0).set(item);
        }
        d.setPos(at);
        d.setYRot(yaw);
        d.setXRot(pitch);
    }

    static void scale(Display.ItemDisplay d, float x, float y, float z) {
        if (d != null) {
            ((DisplayAccess) d).lotm$transform(new Transformation(null, null, new Vector3f(x, y, z), null));
        }
    }

    static void remove(Entity e) {
        if (e != null) {
            e.discard();
        }
    }
}
