/*
 * Registers one lotm spawn egg item per mob type and performs one-time gameplay setup on mobs that
 * join a server level through manual spawn paths. The static block fills TYPES and EGGS through
 * egg() in a fixed order, and register() must be given the mod event bus so the deferred items are
 * registered and joined() is subscribed on the NeoForge bus. joined() accepts only new mobs on a
 * ServerLevel whose spawn reason is manual and whose type matches its TYPES entry, then hands off
 * to initialize(). initialize() applies setup per mob family and writes a marker so that later
 * calls return early.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.bestiary.BestiaryContent;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderRules;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.enemy.EnemyContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;
import br.com.dalnoren.world.mythic.MythicContent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MobSpawnEggs {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
    /**
     * TYPES and EGGS share keys in insertion order; joined looks TYPES up by the entity's registry
     * path, so a key must equal that path for its mob to be initialized.
     */
    public static final Map<String, Supplier<? extends EntityType<? extends Mob>>> TYPES = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<SpawnEggItem>> EGGS = new LinkedHashMap<>();
    /**
     * Spawn reasons treated as manual; a mob joining with any other reason, or with none, is left
     * alone by joined.
     */
    private static final Set<EntitySpawnReason> MANUAL = Set.of(EntitySpawnReason.SPAWN_ITEM_USE,
            EntitySpawnReason.DISPENSER, EntitySpawnReason.SPAWNER, EntitySpawnReason.TRIAL_SPAWNER,
            EntitySpawnReason.COMMAND);

    /**
     * The type supplier is resolved only inside the item factory, which ITEMS runs when it builds
     * the item, not during this call.
     */
    private static void egg(String id, Supplier<? extends EntityType<? extends Mob>> type) {
        TYPES.put(id, type);
        // The item id is the key plus "_spawn_egg", so hornacis_goat yields
        // lotm:hornacis_goat_spawn_egg.
        EGGS.put(id, ITEMS.registerItem(id + "_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(type.get()))));
    }

    static {
        egg("lavos_squid", MobContent.LAVOS);
        egg("hornacis_goat", MobContent.HORNACIS);
        egg("fog_treant", MobContent.FOG_TREANT);
        egg("dark_pattern_panther", MobContent.DARK_PATTERN_PANTHER);
        egg("pathway_tutor", MobContent.TUTOR);
        // Bulk sources are maps from id to type supplier and are registered in their own iteration
        // order.
        ExpansionCreatureContent.SPECIES.forEach(MobSpawnEggs::egg);
        // Contact keys are "organization_contact_" plus the pathway, and joined initializes a
        // contact only when its entity registry path equals that prefixed key.
        ExpansionOrganizations.CONTACTS.forEach((path, type) -> egg("organization_contact_" + path, type));
        egg("wild_beyonder", WildBeyonderContent.TYPE);
        egg("commission_broker", BrokerContent.TYPE);
        EnemyContent.ENEMIES.forEach(MobSpawnEggs::egg);
        BestiaryContent.ENEMIES.forEach(MobSpawnEggs::egg);
        MythicContent.ENEMIES.forEach(MobSpawnEggs::egg);
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        // Registering the class object subscribes only its static @SubscribeEvent methods, which
        // here is joined.
        NeoForge.EVENT_BUS.register(MobSpawnEggs.class);
    }

    /**
     * HIGHEST priority so setup is finished before lower-priority listeners, such as the smoke
     * test's probe, see the mob.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob actor)) return;
        // A null spawn reason is treated as not manual and returns below.
        EntitySpawnReason reason = actor.getSpawnType();
        // Only manual spawns are initialized here; natural spawns are left alone.
        if (reason == null || !MANUAL.contains(reason)) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(actor.getType()).getPath();
        // Both the path and the exact type must match, so a type from another namespace that
        // shares a path with a lotm egg is skipped.
        if (!TYPES.containsKey(id) || TYPES.get(id).get() != actor.getType()) return;
        initialize(level, actor);
    }

    /**
     * Package-private so the smoke test can call it a second time; the marker then makes it return
     * before any change.
     */
    static void initialize(ServerLevel level, Mob actor) {
        var tag = actor.getPersistentData();
        // The marker makes the gameplay initialization one-shot.
        if (tag.getBooleanOr("lotm_manual_initialized", false)) return;
        BlockPos at = actor.blockPosition();
        // Manually spawned mobs are marked persistent so they do not despawn.
        actor.setPersistenceRequired();
        // Age 0 makes ageable mobs adults.
        if (actor instanceof AgeableMob ageable) ageable.setAge(0);
        // Species setup is skipped when lotm_source_actor is already set on the actor.
        if (actor instanceof ExpansionCreatureContent.SpecimenActor
                && !tag.getBooleanOr("lotm_source_actor", false)) {
            var species = ExpansionCreatures.species(actor);
            // Re-assert the catalogue health and armor.
            actor.getAttribute(Attributes.MAX_HEALTH).setBaseValue(species.health());
            actor.getAttribute(Attributes.ARMOR).setBaseValue(species.armor());
            // configure may replace the name, so any existing custom name is captured first and
            // restored afterwards.
            Component name = actor.getCustomName();
            // Keep an existing custom name across configuration.
            ExpansionCreatures.configure(actor, level, at, null, "");
            if (name != null) actor.setCustomName(name);
        } else if (actor instanceof WildBeyonderEntity wild) {
            if (!wild.configured()) {
                // Pathway is picked uniformly, the sequence comes from WildBeyonderRules with a
                // uniform double, and the skin variant is 0 to 7.
                var paths = Catalog.INSTANCE.pathways().stream().toList();
                var name = wild.getCustomName();
                wild.configure(paths.get(level.getRandom().nextInt(paths.size())).id(),
                        WildBeyonderRules.sequence(level.getRandom().nextDouble()),
                        level.getRandom().nextInt(8), level.getRandom().nextBoolean());
                if (name != null) wild.setCustomName(name);
            }
            // Anchor and spawn time are written on every initialization, even when the wild
            // beyonder was already configured.
            tag.putLong("lotm_wild_anchor", at.asLong());
            tag.putLong("lotm_wild_spawn", level.getGameTime());
        } else if (actor instanceof BrokerEntity broker) {
            broker.configureHome(at);
            broker.prepareOffers();
        } else if (actor instanceof ExpansionOrganizations.ContactNpc contact) {
            var organization = ExpansionWorldCatalog.INSTANCE.organization(contact.pathway());
            tag.putString("lotm_organization", organization.id());
            tag.putString("lotm_organization_branch", "manual:" + actor.getUUID());
            // Contacts are always recorded at sequence 5, matching the default name built below.
            tag.putInt("lotm_organization_sequence", 5);
            if (!actor.hasCustomName()) {
                actor.setCustomName(L10n.component(organization.name() + " · Arquivista (Seq.5)"));
            }
            actor.setCustomNameVisible(true);
        } else if (actor instanceof MobContent.Tutor) {
            tag.putBoolean("lotm_tutor", true);
            // The UUID suffix makes each manual tutor's branch value distinct.
            tag.putString("lotm_branch", "manual:" + actor.getUUID());
            tag.putLong("lotm_anchor", at.asLong());
            // Manual tutors are invulnerable service NPCs.
            actor.setPermanentlyInvulnerable(true);
            actor.addTag("lotm_service_npc");
            if (!actor.hasCustomName()) actor.setCustomName(Component.translatable("entity.lotm.pathway_tutor"));
            actor.setCustomNameVisible(true);
        } else if (actor instanceof MobContent.Lavos || actor instanceof MobContent.Hornacis
                || actor instanceof MobContent.FogTreant
                || actor instanceof MobContent.DarkPatternPanther) {
            // Timers start only when lotm_spawn is absent, so existing timers are kept; each
            // cooldown starts 60 ticks after spawn, so game time 1000 gives 1060.
            if (!tag.contains("lotm_spawn")) {
                tag.putLong("lotm_spawn", level.getGameTime());
                tag.putLong("lotm_origin", at.asLong());
                tag.putLong("lotm_next_ink", level.getGameTime() + 60L);
                tag.putLong("lotm_next_charge", level.getGameTime() + 60L);
                tag.putLong("lotm_next_attack", level.getGameTime() + 60L);
            }
            if (!actor.hasCustomName()) actor.setCustomName(Component.translatable(actor.getType().getDescriptionId()));
            actor.setCustomNameVisible(true);
        }
        // Every mob that reaches here, including one matching no branch, gets its region and then
        // the marker, which is written last so it only appears after setup.
        tag.putLong("lotm_region", WorldRules.region(at.getX(), at.getZ()));
        tag.putBoolean("lotm_manual_initialized", true);
    }

    private MobSpawnEggs() {}
}
