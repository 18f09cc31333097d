/*
 * Spawns up to four floating item-display books around a bearer and keeps them in weak per-bearer
 * maps, so entries disappear once a bearer is no longer referenced. tick fills in missing
 * displays, then on even ticks picks each book's model from its phase, a flash timer and whether
 * its formula can be cast, and moves it to an orbit slot. clear discards a bearer's books and
 * flash timers, and loaded cancels tagged displays that come back from disk.
 */
package br.com.dalnoren.revamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class ProphetVisuals {
    static final String TAG = "lotm_prophet_visual";
    private static final Map<LivingEntity, List<Display.ItemDisplay>> BOOKS = new WeakHashMap<>();
    /**
     * Each array holds, per slot, the tick until which that book shows the flash models.
     */
    private static final Map<LivingEntity, long[]> FLASH = new WeakHashMap<>();

    static Display.ItemDisplay create(ServerPlayer player, String model, Vec3 pos, float scale) {
        Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(player.level(), EntitySpawnReason.EVENT);
        if (display == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.putString("item_display", "fixed");
        // Two-tick interpolation and teleport smoothing fits the way tick only repositions books
        // on even ticks.
        tag.putInt("interpolation_duration", 2);
        tag.putInt("teleport_duration", 2);
        tag.putFloat("view_range", 0.8f);
        display.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag));
        // This marker lets loaded recognize the display if it was saved with a chunk.
        display.getPersistentData().putBoolean(TAG, true);
        display.setNoGravity(true);
        update(display, model, pos, player.getYRot());
        NightwatcherVisuals.scale(display, scale, scale, scale);
        // A display the level refuses is returned as null, and tick stops filling slots when that
        // happens.
        return player.level().addFreshEntity(display) ? display : null;
    }

    private static void update(Display.ItemDisplay display, String model, Vec3 pos, float yaw) {
        Identifier id = Identifier.fromNamespaceAndPath("lotm", "prophet_" + model);
        // The stack is replaced only when the model changes, so repeated updates with the same
        // model leave the slot alone.
        if (!id.equals(display.getSlot(0).get().get(DataComponents.ITEM_MODEL))) {
            ItemStack stack = new ItemStack(Items.STICK);
            stack.set(DataComponents.ITEM_MODEL, id);
            display.getSlot(0).set(stack);
        }
        display.setPos(pos);
        display.setYRot(yaw);
    }

    /**
     * slot must be 0 to 3 to index the offset tables. The offsets are scaled by orbit and turned
     * by the bearer's yaw; with yaw 0, slot 0 and orbit 1.35, the horizontal offset is (-1.35,
     * 0.2025). Height is capped at the bearer's bounding-box height, and a 0.06 bob is added,
     * shifted by 12 ticks per slot.
     */
    public static Vec3 position(LivingEntity bearer, int slot, double orbit) {
        double[] x = {-1.0, 1.0, -0.7, 0.8};
        double[] z = {0.15, 0.2, -0.8, 0.7};
        double[] y = {1.45, 1.5, 1.9, 1.05};
        double radians = Math.toRadians(-bearer.getYRot());
        double lx = x[slot] * orbit;
        double lz = z[slot] * orbit;
        return bearer.position().add(
                lx * Math.cos(radians) - lz * Math.sin(radians),
                Math.min(bearer.getBbHeight(), y[slot]) + 0.06 * Math.sin((ProphetArts.now(bearer) + slot * 12) * 0.09),
                lx * Math.sin(radians) + lz * Math.cos(radians));
    }

    static void flash(LivingEntity bearer, int slot) {
        // Slots outside 0 to 3 are ignored; a flash lasts 12 ticks from the current time.
        if (slot >= 0 && slot < 4) FLASH.computeIfAbsent(bearer, b -> new long[4])[slot] =
                ProphetArts.now(bearer) + 12;
    }

    static void tick(ServerPlayer viewer, LivingEntity bearer) {
        ProphetState state = ProphetArts.state(bearer);
        if (!state.books) { clear(bearer); return; }
        List<Display.ItemDisplay> books = BOOKS.computeIfAbsent(bearer, b -> new ArrayList<>());
        // If any book was removed, all are discarded and the set is rebuilt, so slot order stays
        // in line with the list index.
        if (books.stream().anyMatch(Entity::isRemoved)) { clear(bearer); books = BOOKS.computeIfAbsent(bearer, b -> new ArrayList<>()); }
        while (books.size() < 4) {
            Display.ItemDisplay display = create(viewer, "book_0", position(bearer, books.size(), state.orbit), 0.7f);
            if (display == null) break;
            books.add(display);
        }
        // Creation still happens every tick, but models and positions change only on even ticks.
        if (ProphetArts.now(bearer) % 2 != 0) return;
        for (int i = 0; i < books.size(); i++) {
            int phase = ProphetArts.phase(viewer, i);
            long until = FLASH.getOrDefault(bearer, new long[4])[i];
            // A flash overrides phase 0 only. For a flash started at tick 100 (until 112), tick
            // 104 has 8 remaining and shows book_3, while tick 108 has 4 remaining and shows
            // book_4.
            if (phase == 0 && until > ProphetArts.now(bearer))
                phase = until - ProphetArts.now(bearer) > 6 ? 3 : 4;
            String model = "book_" + phase;
            // With no phase and no flash, an empty, unknown or unaffordable formula shows
            // book_unavailable, one still cooling down shows book_cooldown, and otherwise book_0
            // remains.
            if (phase == 0) {
                String formula = state.formula[i];
                if (formula.isEmpty() || !ProphetArts.formulas(viewer, bearer).contains(formula)
                        || ProphetArts.sp(bearer) < ProphetGrimoire.cost(formula)) model = "book_unavailable";
                else if (ProphetGrimoire.remaining(bearer, formula) > 0) model = "book_cooldown";
            }
            // Each slot faces away from the bearer's yaw by its own fixed angle.
            update(books.get(i), model, position(bearer, i, state.orbit),
                    bearer.getYRot() + new float[] {35, -35, 70, -60}[i]);
        }
    }

    static void evade(LivingEntity bearer) {
        // Particles are sent only from a server level, and the reduced setting turns them off.
        if (bearer.level() instanceof ServerLevel level && !ProphetArts.state(bearer).reduced)
            level.sendParticles(ParticleTypes.ENCHANT, bearer.getX(), bearer.getY()+1.0, bearer.getZ(),
                    12, 0.40, 0.65, 0.40, 0.10);
    }

    static void clear(LivingEntity bearer) {
        // Removing the map entry before discarding means later ticks recreate the books from
        // scratch.
        List<Display.ItemDisplay> books = BOOKS.remove(bearer);
        if (books != null) books.forEach(Entity::discard);
        FLASH.remove(bearer);
    }

    // Book displays are transient; drop any that were saved with a chunk.
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Only displays loaded from disk on the server with the marker set are cancelled; freshly
        // spawned ones pass.
        if (!event.getLevel().isClientSide() && event.loadedFromDisk()
                && event.getEntity().getPersistentData().getBooleanOr(TAG, false)) event.setCanceled(true);
    }

    private ProphetVisuals() {}
}
