/*
 * Registers the lotm:wild_beyonder entity type through a deferred register and supplies its
 * attributes on the mod bus. register must be called with the mod event bus before TYPE can
 * resolve.
 */
package br.com.dalnoren.world.beyonder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WildBeyonderContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");

    /**
     * The builder runs lazily at registration. It makes a player-sized 0.6 by 1.8 creature that
     * clients track within 10 chunks, updated every 2 ticks, with no loot table.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WildBeyonderEntity>> TYPE = TYPES.register("wild_beyonder",
            () -> EntityType.Builder.of(WildBeyonderEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noLootTable()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", "wild_beyonder"))));

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        modBus.addListener(WildBeyonderContent::attributes);
    }

    /**
     * Starts from villager attributes, then sets health 24, attack 3, no knockback, follow range
     * 28 and speed 0.27.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE.get(), Villager.createAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .build());
    }

    private WildBeyonderContent() {}
}
