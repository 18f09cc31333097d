/*
 * Registers one entity type per BestiaryKind in the "lotm" namespace through a deferred register,
 * and supplies each type's attributes when the attribute creation event fires. The static block
 * fills ENEMIES at class load. By the time register attaches the deferred register, the attribute
 * listener and the BestiaryEncounters handlers, every kind already has a holder for attributes to
 * look up.
 */
package br.com.dalnoren.world.bestiary;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BestiaryContent {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");

    /**
     * Keyed by kind id in enum order. Each holder is bound only once the entity type registry
     * event has run.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<BestiaryEntity>>> ENEMIES =
            new LinkedHashMap<>();

    static {
        for (BestiaryKind k : BestiaryKind.values()) {
            // The factory captures k, so every spawned entity carries its own kind, and its hitbox
            // comes from the kind's width and height.
            ENEMIES.put(k.id, TYPES.register(k.id, () -> EntityType.Builder
                    .of((t, l) -> new BestiaryEntity(t, l, k), MobCategory.MONSTER)
                    .sized(k.width, k.height)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noLootTable()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("lotm", k.id)))));
        }
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(BestiaryContent::attributes);
        NeoForge.EVENT_BUS.register(BestiaryEncounters.class);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        for (BestiaryKind k : BestiaryKind.values()) {
            // Health, armor, damage and speed come from the kind. Follow range is a fixed 24, and
            // knockback resistance is 0.4 for GRAZED_ABOMINATION and 0.05 for the rest. A hollow
            // marionette, for example, gets 48 health, 3 armor, 6 damage and 0.28 speed.
            event.put(ENEMIES.get(k.id).get(), Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, k.health)
                    .add(Attributes.ARMOR, k.armor)
                    .add(Attributes.ATTACK_DAMAGE, k.damage)
                    .add(Attributes.MOVEMENT_SPEED, k.speed)
                    .add(Attributes.FOLLOW_RANGE, 24)
                    .add(Attributes.KNOCKBACK_RESISTANCE,
                            k == BestiaryKind.GRAZED_ABOMINATION ? 0.4 : 0.05)
                    .build());
        }
    }

    private BestiaryContent() {}
}
