// Stand-in host helper (NeoForge's event hooks for entities): posts the entity events on the game bus.
package net.minecraft.world.entity;

import java.util.Collection;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public final class LivingHooks {
    private LivingHooks() {}

    /** False when LivingIncomingDamageEvent was cancelled; listeners may change the container's damage. */
    public static boolean onIncomingDamage(LivingEntity entity, DamageContainer container) {
        return !NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container)).isCanceled();
    }
    /** The damage after LivingDamageEvent.Pre. */
    public static float onDamagePre(LivingEntity entity, DamageContainer container) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container));
        return container.getNewDamage();
    }
    public static void onDamagePost(LivingEntity entity, DamageContainer container, float healthDamage) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container, healthDamage));
    }
    /** True when LivingDeathEvent was cancelled. */
    public static boolean onDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }
    /** True when LivingDropsEvent was cancelled (the drops are then not spawned). */
    public static boolean onDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        return NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, recentlyHit)).isCanceled();
    }
    /** The experience to drop after LivingExperienceDropEvent; 0 when cancelled. */
    public static int onExperienceDrop(LivingEntity entity, Player attacker, int experience) {
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(entity, attacker, experience));
        return event.isCanceled() ? 0 : event.getDroppedExperience();
    }
    /** The heal amount after LivingHealEvent; 0 when cancelled. */
    public static float onHeal(LivingEntity entity, float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(entity, amount));
        return event.isCanceled() ? 0 : event.getAmount();
    }
    public static boolean onEffectApplicable(LivingEntity entity, MobEffectInstance effect, boolean vanilla) {
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect)).getApplicationResult(vanilla);
    }
    public static void onEffectAdded(LivingEntity entity, MobEffectInstance old, MobEffectInstance effect, Entity source) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, old, effect, source));
    }
    /** False when MobEffectEvent.Remove was cancelled. */
    public static boolean onEffectRemove(LivingEntity entity, Holder<MobEffect> effect, MobEffectInstance instance) {
        return !NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(entity, effect, instance)).isCanceled();
    }
    public static void onEffectExpired(LivingEntity entity, MobEffectInstance effect) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(entity, effect));
    }
    /** The target to set after LivingChangeTargetEvent, or the current one when cancelled. */
    public static LivingEntity onChangeTarget(Mob mob, LivingEntity current, LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(mob, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        return event.isCanceled() ? current : event.getNewAboutToBeSetTarget();
    }
    /** The knockback event, or null when cancelled. */
    public static LivingKnockBackEvent onKnockback(LivingEntity entity, float strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(entity, strength, x, z));
        return event.isCanceled() ? null : event;
    }
    /** The fall event, or null when cancelled. */
    public static LivingFallEvent onFall(LivingEntity entity, double distance, float multiplier) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(entity, distance, multiplier));
        return event.isCanceled() ? null : event;
    }
    /** False when EntityMountEvent was cancelled. */
    public static boolean onMount(Entity rider, Entity vehicle, boolean mounting) {
        return !NeoForge.EVENT_BUS.post(new EntityMountEvent(rider, vehicle, rider.level(), mounting)).isCanceled();
    }
    public static void onConverted(LivingEntity from, LivingEntity to) {
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(from, to));
    }
    /** The use duration after LivingEntityUseItemEvent.Start, or -1 when cancelled. */
    public static int onUseItemStart(LivingEntity entity, ItemStack stack, InteractionHand hand, int duration) {
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(entity, stack, hand, duration));
        return event.isCanceled() ? -1 : event.getDuration();
    }
}
