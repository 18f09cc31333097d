/*
 * Temporarily weakens one mob effect on a living entity and restores it on time, keeping a lease
 * in the entity's persistent data so the restore still works after a reload. `weaken` lowers the
 * amplifier by one, or takes 30% of absorption, and records the original values with a restore
 * time 80 ticks ahead. Server ticks, delivered through `register`, call `tick`, which ends the
 * lease at that time. The lease is restored only if the effect is still the one the weakening
 * left, which is judged by exact instance while the in-memory map holds it and by amplifier and
 * end time otherwise. An entity can hold one lease at a time.
 */
package br.com.dalnoren.revamp;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Persistent solar counter-pressure; an effect is weakened for four seconds and then restored. */
public final class SolarCountermeasures {
    private static final String KEY = "lotm_solar_countermeasure";
    private record Expected(MobEffectInstance value) {}
    /**
     * Weak keys drop entries for unloaded entities. After a reload, `tick` falls back to the
     * amplifier and end-time comparison.
     */
    private static final Map<LivingEntity, Expected> LIVE = new WeakHashMap<>();
    private SolarCountermeasures() {}
    public static void register() { NeoForge.EVENT_BUS.register(SolarCountermeasures.class); }
    public static boolean active(LivingEntity entity) { return entity.getPersistentData().contains(KEY); }
    /**
     * Example: amplifier 2 with 600 ticks left at time 1000 stores weakened 1, until 1080 and
     * expires 1600, then reapplies at amplifier 1. An amplifier of 0 simply removes the effect and
     * stores weakened -1. Absorption keeps its effect and amplifier; instead 30% of the current
     * absorption amount is taken and recorded. `now` must be the overworld game time, because
     * `tick` reads that clock.
     */
    public static void weaken(LivingEntity entity, MobEffectInstance effect, long now) {
        if (active(entity)) {
            throw new IllegalStateException("existing_solar_lease");
        }
        Holder<MobEffect> type = effect.getEffect();
        CompoundTag data = new CompoundTag();
        data.putString("effect", BuiltInRegistries.MOB_EFFECT.getKey(type.value()).toString());
        data.putInt("amplifier", effect.getAmplifier());
        data.putInt("weakened", effect.getAmplifier() - 1);
        data.putLong("until", now + 80L);
        data.putLong("expires", now + effect.getDuration());
        data.putBoolean("ambient", effect.isAmbient());
        data.putBoolean("visible", effect.isVisible());
        data.putBoolean("icon", effect.showIcon());
        if (type.equals(MobEffects.ABSORPTION)) {
            float lost = entity.getAbsorptionAmount() * 0.30f;
            data.putDouble("absorption", lost);
            data.putInt("weakened", effect.getAmplifier());
            entity.setAbsorptionAmount(entity.getAbsorptionAmount() - lost);
        } else {
            entity.removeEffect(type);
            if (effect.getAmplifier() > 0) {
                entity.addEffect(new MobEffectInstance(type, effect.getDuration(), effect.getAmplifier() - 1,
                        effect.isAmbient(), effect.isVisible(), effect.showIcon()));
            }
        }
        entity.getPersistentData().put(KEY, data);
        // Stores whatever instance is present after the change, which is null when an amplifier-0
        // effect was removed.
        LIVE.put(entity, new Expected(entity.getEffect(type)));
    }
    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity entity && entity.level() instanceof ServerLevel) tick(entity);
    }
    /**
     * The lease and the in-memory entry are removed before any validation, so each lease is
     * settled once, whether or not anything is restored. Stored values are then checked: the
     * amplifier must be 0–4, and the end time must be after now and at most 2400 ticks away. The
     * effect must also still match the weakened one; within 3 ticks of the expected end counts as
     * a match after a reload. If another source changed the effect meanwhile, it is left alone.
     * Any runtime exception silently ends the restore.
     */
    public static void tick(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel) || !active(entity)) return;
        CompoundTag data = entity.getPersistentData().getCompoundOrEmpty(KEY);
        long now = ((ServerLevel) entity.level()).getServer().overworld().getGameTime();
        if (now < data.getLongOr("until", Long.MAX_VALUE)) return;
        entity.getPersistentData().remove(KEY);
        Expected expected = LIVE.remove(entity); // exact instance left by weaken, if still in memory
        try {
            Identifier key = Identifier.parse(data.getStringOr("effect", ""));
            Holder.Reference<MobEffect> type = BuiltInRegistries.MOB_EFFECT.get(key).orElse(null);
            if (type == null) {
                return;
            }
            long expires = data.getLongOr("expires", 0L); int old = data.getIntOr("amplifier", -1); int weak = data.getIntOr("weakened", -2);
            if (old < 0 || old > 4 || expires <= now || expires - now > 2400L) return;
            MobEffectInstance current = entity.getEffect(type);
            boolean same = expected != null ? current == expected.value
                    : weak < 0 ? current == null
                    : current != null && current.getAmplifier() == weak && Math.abs(now + current.getDuration() - expires) <= 3L;
            if (!same) return;
            if (type.equals(MobEffects.ABSORPTION)) {
                double lost = data.getDoubleOr("absorption", 0.0D);
                if (current != null && Double.isFinite(lost) && lost >= 0D && lost <= 100D) {
                    entity.setAbsorptionAmount(entity.getAbsorptionAmount() + (float) lost);
                }
            } else {
                entity.removeEffect(type);
                // The original amplifier and flags are reapplied for the remaining time. In the
                // example, at time 1080 that is amplifier 2 for 520 ticks.
                entity.addEffect(new MobEffectInstance(type, (int)(expires - now), old,
                        data.getBooleanOr("ambient", false), data.getBooleanOr("visible", true), data.getBooleanOr("icon", true)));
            }
        } catch (RuntimeException ignored) {
        }
    }
}
