/*
 * Builds one monster entity type per MythicKind and registers their attributes. A static
 * initializer queues each type on a deferred register under the "lotm" namespace and keeps the
 * holders in a map keyed by kind id. register must be called with the mod event bus: it attaches
 * the deferred register and adds the attribute listener, and it also puts MythicEncounters and
 * MythicSpawnConfig on the game bus. The attribute listener later reads each kind's holder back
 * from the map, so it relies on the static loop having stored every id.
 */
package br.com.dalnoren.world.mythic;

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

/**
 * Registration of the mythic entity types and their attributes.
 */
public final class MythicContent {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    /**
     * Insertion order follows enum declaration order; holders only resolve to real types once the
     * register has fired on the bus.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<MythicEntity>>> ENEMIES = new LinkedHashMap<>();

    static {
        for (MythicKind kind : MythicKind.values()) {
            // The factory lambda captures the loop's kind, so each type builds entities bound to
            // it. Tracking range is 12 for large kinds, for example DUSK_DRAGON at 2.8 wide, and
            // 10 for others such as CRYPT_GHOUL at 0.9 by 1.9.
            ENEMIES.put(kind.id, TYPES.register(kind.id, () -> EntityType.Builder.of(
                        (type, level) -> new MythicEntity(type, level, kind), MobCategory.MONSTER).sized(kind.width, kind.height)
                    .clientTrackingRange(kind.large() ? 12 : 10).updateInterval(2).noLootTable()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", kind.id)))));
        }
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(MythicContent::attributes);
        NeoForge.EVENT_BUS.register(MythicEncounters.class);
        NeoForge.EVENT_BUS.register(MythicSpawnConfig.class);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        for (MythicKind kind : MythicKind.values()) {
            // Calling get on the holder needs registration to have completed. Follow range is 32
            // for every kind, while knockback resistance is 0.65 for large kinds and 0.1 for the
            // rest.
            event.put(ENEMIES.get(kind.id).get(), Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, kind.health).add(Attributes.ARMOR, kind.armor)
                    .add(Attributes.ATTACK_DAMAGE, kind.damage).add(Attributes.MOVEMENT_SPEED, kind.speed)
                    .add(Attributes.FOLLOW_RANGE, 32).add(Attributes.KNOCKBACK_RESISTANCE, kind.large() ? 0.65 : 0.1).build());
        }
    }

    private MythicContent() {}
}
