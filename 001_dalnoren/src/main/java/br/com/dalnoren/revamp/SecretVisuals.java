/*
 * Spawns item display entities that render a mod item model at a chosen scale, and plays the
 * particle and sound effects used by the secret-space abilities. create returns the spawned
 * display or null. Callers keep the displays in their own lists and later pass those lists to
 * remove, which discards the entities and empties the list.
 */
package br.com.dalnoren.revamp;

import java.util.Collection;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * Item display visuals and particle effects for the secret spaces; spawned displays are tagged so they can be found.
 */
public final class SecretVisuals {
    static final String TAG = "lotm_secret_visual";
    static Display.ItemDisplay create(ServerLevel l, String model, Vec3 at, float sx, float sy, float sz) {
        Display.ItemDisplay e = EntityTypes.ITEM_DISPLAY.create(l, EntitySpawnReason.EVENT); if (e == null) return null;
        CompoundTag n = new CompoundTag(); ListTag matrix = new ListTag();
        // A row-major 4x4 matrix with only the scale factors on the diagonal, so the display is
        // scaled but neither rotated nor shifted.
        for (float f : new float[]{sx,0,0,0,0,sy,0,0,0,0,sz,0,0,0,0,1}) matrix.add(FloatTag.valueOf(f));
        n.put("transformation", matrix); CompoundTag light = new CompoundTag(); light.putInt("block",15); light.putInt("sky",15);
        // Full block and sky light keeps the model fully lit wherever it stands. The short
        // interpolation and teleport durations smooth the repositioning callers do on each tick.
        n.put("brightness", light); n.putInt("interpolation_duration",2); n.putInt("teleport_duration",1);
        n.putFloat("view_range",1.5f); n.putFloat("width",12); n.putFloat("height",12);
        e.load(TagValueInput.create(ProblemReporter.DISCARDING, l.registryAccess(), n));
        ItemStack item = new ItemStack(Items.STICK);
        // A plain stick whose model component is replaced, so the model argument alone decides the
        // look; door_1, for example, renders lotm:secrets_door_1.
        item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm","secrets_" + model));
        e.getSlot(0).set(item); e.setPos(at); e.getPersistentData().putBoolean(TAG,true);
        // Returns null when the level rejects the entity, so callers must skip null results.
        return l.addFreshEntity(e) ? e : null;
    }
    static void remove(Collection<? extends Entity> list) {
        // Null entries are skipped, and the collection is cleared afterwards, so it must be
        // mutable.
        for (var e : list) if (e != null) e.discard(); list.clear();
    }
    static void burst(ServerLevel l, Vec3 at) {
        l.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1, at.z, 24, 0.6, 1.0, 0.6, 0.12);
        l.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.3f, 0.6f);
    }
    static void stars(ServerLevel l, Vec3 at, long clock) {
        // Emits one particle per call along a path driven by clock: a circle of radius 0.65 in x,
        // only 0.1 in z, and a height swinging between 0 and 2 above the point.
        double a = clock * 0.08; l.sendParticles(ParticleTypes.END_ROD, at.x + Math.sin(a) * 0.65,
                at.y + 1 + Math.cos(a * 0.7), at.z + Math.cos(a) * 0.1, 1, 0,0,0,0);
    }
    private SecretVisuals() {}
}
