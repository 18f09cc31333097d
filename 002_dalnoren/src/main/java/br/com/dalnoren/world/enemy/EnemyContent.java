/*
 * Registers one monster entity type per EnemyKind under the lotm namespace and gives each its
 * attributes from that kind's stats. Entity types are registered lazily in a static block, kept in
 * a map keyed by kind id, and resolved once the attribute creation event fires. register must be
 * called with the mod event bus so the deferred types and the attribute listener are hooked up; it
 * also registers EnemyEncounters on the game event bus.
 */
package br.com.dalnoren.world.enemy;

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

public final class EnemyContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");

    /**
     * LinkedHashMap keeps kinds in declaration order; values stay unresolved until the registry
     * fires.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<VeilEnemy>>> ENEMIES = new LinkedHashMap<>();

    static {
        // Each factory captures its kind, so every VeilEnemy is built knowing which kind it is;
        // noLootTable means these types have no loot table.
        for (EnemyKind k : EnemyKind.values()) ENEMIES.put(k.id, TYPES.register(k.id,
                () -> EntityType.Builder.of((t, l) -> new VeilEnemy(t, l, k), MobCategory.MONSTER).sized(k.width, k.height)
                        .clientTrackingRange(10).updateInterval(2).noLootTable()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", k.id)))));
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(EnemyContent::attributes);
        NeoForge.EVENT_BUS.register(EnemyEncounters.class);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // get() only works after TYPES has registered, which holds because attribute creation
        // follows registration.
        for (EnemyKind k : EnemyKind.values()) event.put(ENEMIES.get(k.id).get(), Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, k.health).add(Attributes.ARMOR, k.armor).add(Attributes.ATTACK_DAMAGE, k.damage)
                .add(Attributes.MOVEMENT_SPEED, k.speed).add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, k == EnemyKind.RELIQUARY_GUARDIAN ? 0.45D : 0.0D).build());
    }

    private EnemyContent() {}
}
