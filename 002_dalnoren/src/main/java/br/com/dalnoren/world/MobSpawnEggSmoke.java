/*
 * Runs an end-to-end check of the lotm spawn eggs on a live server level and returns how many
 * assertions it evaluated. First it builds every lotm entity type and requires that the set of
 * ordinary Mob types equals the keys of MobSpawnEggs.EGGS. Then it clears a small stone-floored
 * area and registers a JoinProbe on the NeoForge bus to record lotm mobs joining inside it. A
 * survival FakePlayer uses each egg, and the run requires one join, one new actor, one consumed
 * egg and the initialization marker written by MobSpawnEggs. A dispenser pass repeats this for
 * three eggs, and a finally block unregisters the probe, discards every spawned entity and
 * restores the saved blocks.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.BioCreature;
import br.com.dalnoren.revamp.DreamBody;
import br.com.dalnoren.revamp.PyreActor;
import br.com.dalnoren.revamp.StageImage;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Exercises every registered LotM mob through its real spawn-egg item, the native
 * spawn/join event, and final spawn initialization inside an isolated fixture.
 */
public final class MobSpawnEggSmoke {
    /**
     * Static counter shared by every require call; run resets it at its start and returns it at
     * its end.
     */
    private static int checks;

    /**
     * The counter is incremented before the test, so the total includes every assertion reached. A
     * false value aborts the run with an IllegalStateException whose message starts with "Spawn
     * egg: ", and the finally block in run still cleans up.
     */
    private static void require(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("Spawn egg: " + message);
    }

    /**
     * Event listener that appends to two lists owned by the caller and never clears them, so run
     * counts new joins by comparing list sizes before and after each egg use.
     */
    public static final class JoinProbe {
        private final ServerLevel level;
        private final AABB box;
        private final List<Entity> observed;
        private final List<Entity> passengers;

        JoinProbe(ServerLevel level, AABB box, List<Entity> observed, List<Entity> passengers) {
            this.level = level;
            this.box = box;
            this.observed = observed;
            this.passengers = passengers;
        }

        /**
         * LOWEST priority means this listener runs after higher-priority listeners, including
         * MobSpawnEggs.joined at HIGHEST, have handled the same event.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void joined(EntityJoinLevelEvent event) {
            // Ignores other levels, entities loaded from disk, non-Mobs, anything outside the
            // fixture box and types outside the lotm namespace, so unrelated mobs near the fixture
            // never count as joins.
            if (event.getLevel() != level || event.loadedFromDisk()
                    || !(event.getEntity() instanceof Mob actor)
                    || !box.contains(actor.position())
                    || !BuiltInRegistries.ENTITY_TYPE.getKey(actor.getType()).getNamespace().equals("lotm")) return;
            observed.add(actor);
            // Riders are kept in their own list so the finally block can discard them too; the
            // actor itself is filtered out because getSelfAndPassengers includes it.
            actor.getSelfAndPassengers().filter(entity -> entity != actor).forEach(passengers::add);
        }
    }

    public static int run(MinecraftServer server) {
        return run(server.overworld());
    }

    public static int run(ServerLevel level) {
        // Refuses to run unless the JVM system property lotm.smoke is true, because the run
        // overwrites blocks and spawns mobs in the given level.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke required");
        checks = 0;
        // Sorted set of lotm type paths whose instances are plain Mobs; it is later compared with
        // the egg keys as a set, so order does not matter.
        TreeSet<String> registered = new TreeSet<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!id.getNamespace().equals("lotm")) continue;
            // Prove every entity type has its native factory without assuming all of
            // them are ordinary Mobs.
            Entity candidate = type.create(level, EntitySpawnReason.COMMAND);
            require(candidate != null, "native registered entity factory: " + id);
            // Dream bodies and bred creations are lotm types that must have no egg, so they are
            // checked here and kept out of the registered set instead of showing up as missing
            // eggs.
            if (candidate instanceof DreamBody) {
                require(id.getPath().equals("dream_body") && !MobSpawnEggs.EGGS.containsKey(id.getPath()),
                        "temporary dream body has no standalone spawn egg");
            } else if (candidate instanceof BioCreature) {
                // Owned creations must never be available as orphan eggs.
                require(id.getPath().equals("bred_creation")
                        && !MobSpawnEggs.EGGS.containsKey(id.getPath()),
                        "owned laboratory creation requires its durable owner receipt, not an orphan spawn egg");
            } else if (candidate instanceof Mob) {
                // Only this branch feeds the comparison with EGGS, so a new Mob type without an
                // egg, or an egg key with no matching Mob type, fails the set check below.
                registered.add(id.getPath());
            } else {
                // Non-mob entries must be visual images or spells, not creatures
                // that are missing a spawn egg.
                require(candidate instanceof StageImage || candidate instanceof PyreActor,
                        "non-mob registry entry is a visual image or destructible spell, not missing creature content");
            }
            // Each candidate was only constructed for inspection, not added to the level, and is
            // discarded straight away.
            candidate.discard();
        }
        // Equality fails in both directions, for a Mob type without an egg and for an egg without
        // a Mob type, and the message prints both sets so they can be compared.
        require(registered.equals(new TreeSet<>(MobSpawnEggs.EGGS.keySet())),
                "every registered LotM creature has exactly one egg: registered=" + registered + " eggs=" + MobSpawnEggs.EGGS.keySet());
        // Other creature packs may extend the roster, but the base roster must stay covered.
        require(registered.size() >= 107 && registered.containsAll(Set.of(
                        "hollow_marionette", "grazed_abomination", "ironbound_wraith")),
                "Base roster and all three pathway enemies covered; other creature packs may extend it");

        // Fixed fixture origin; the loop below clears a 9 by 9 area from y-1, which becomes the
        // stone floor, up to y+4.
        BlockPos origin = new BlockPos(4608, 296, 4608);
        // LinkedHashMap keeps every original block state in placement order for the restore loop
        // in the finally block.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        ArrayList<Entity> spawned = new ArrayList<>();
        ArrayList<Entity> passengers = new ArrayList<>();
        // A unit box at origin grown by 5 on every side spans 11 blocks in each direction, so it
        // covers the whole cleared area and one block beyond it.
        AABB box = new AABB(origin).inflate(5.0);
        JoinProbe probe = new JoinProbe(level, box, spawned, passengers);
        // Registered before anything spawns and unregistered in finally, so only joins from this
        // run are recorded.
        NeoForge.EVENT_BUS.register(probe);
        // Survival mode matters because a creative player would not consume the egg, and the
        // stack-count check below relies on one egg being used.
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmEggFixture"));
        player.setGameMode(GameType.SURVIVAL);
        // Stands the player at the south edge of the cleared area with yaw 180, facing north
        // toward the origin.
        player.snapTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 4.5, 180.0F, 0.0F);
        try (var loaded = new SmokeLoadedArea(level, origin)) {
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -1; y <= 4; y++) {
                BlockPos at = origin.offset(x, y, z);
                // Loads the chunk first so the block-entity and block-state reads that follow see
                // real world data.
                level.getChunk(at);
                // Aborts if a fixture block holds a block entity, because the restore loop saves
                // and rewrites only block states.
                require(level.getBlockEntity(at) == null, "fixture avoids existing containers");
                saved.put(at, level.getBlockState(at));
                // Flag 2 sends the change to clients without neighbour updates; the layer at y -1
                // becomes stone and the five layers above become air.
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
            }
            loaded.ensureVisible();
            // Keys of EGGS are the same ids used in TYPES, so each iteration can look up both the
            // egg and its expected type.
            for (var entry : MobSpawnEggs.EGGS.entrySet()) {
                // Keep the fixture area visible before every independent trial.
                loaded.ensureVisible();
                String id = entry.getKey();
                var egg = (SpawnEggItem) entry.getValue().get();
                EntityType<? extends Mob> type = MobSpawnEggs.TYPES.get(id).get();
                // A stack of two lets the test prove that one survival use removes exactly one egg
                // and leaves one behind.
                ItemStack stack = new ItemStack(egg, 2);
                // These three static lookups check that the egg's entity data points at the
                // registered type and that the reverse lookup from the type returns this same egg
                // item.
                require(SpawnEggItem.getType(stack) == type, "native entity component " + id);
                require(SpawnEggItem.spawnsEntity(stack, type), "native matching " + id);
                require(SpawnEggItem.byId(type).map(h -> h.value() == egg).orElse(false),
                        "native pick-block egg lookup " + id);
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                // Simulated click on the top face of the floor block below origin, which places
                // the new mob at origin.
                var hit = new BlockHitResult(Vec3.atBottomCenterOf(origin), Direction.UP, origin.below(), false);
                // Mobs already in the box are recorded by UUID so only the actor created by this
                // use is matched afterwards.
                HashSet<UUID> before = new HashSet<>();
                level.getEntitiesOfClass(Mob.class, box).forEach(m -> before.add(m.getUUID()));
                int joinsBefore = spawned.size();
                // Goes through the real item use path, which fires EntityJoinLevelEvent and so
                // reaches both MobSpawnEggs.joined and the probe.
                InteractionResult result = egg.useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit));
                List<Mob> actors = level.getEntitiesOfClass(Mob.class, box, m -> m.getType() == type
                        && !before.contains(m.getUUID()));
                // Exactly one join event must fire, so a skipped initialization cannot
                // hide behind an equally typed actor.
                require(spawned.size() == joinsBefore + 1, "native entity-join event " + id
                        + " result=" + result + " joins=" + (spawned.size() - joinsBefore));
                // Requires an action-consuming result and exactly one new actor of the exact type;
                // the message dumps the ticking state and every nearby mob for diagnosis.
                require(result.consumesAction() && actors.size() == 1, "native right-click spawns exactly one "
                        + id + " result=" + result + " count=" + actors.size() + " remaining=" + stack.getCount()
                        + " entityTicking=" + level.isPositionEntityTicking(origin)
                        + " nearby=" + level.getEntitiesOfClass(Mob.class, box).stream()
                        .map(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()) + "@" + m.blockPosition()).toList());
                // Two eggs minus the one consumed in survival leaves one.
                require(stack.getCount() == 1, "survival egg consumes one " + id);
                Mob actor = actors.getFirst();
                // The probe's latest entry must be the same object found in the box, which ties
                // the join event to this particular spawn.
                require(spawned.getLast() == actor && level.getEntityInAnyDimension(actor.getUUID()) == actor,
                        "event actor accessible in native world " + id);
                // This marker is written only as the last step of MobSpawnEggs.initialize, so it
                // proves the join handler ran for the item-use spawn reason.
                require(actor.getPersistentData().getBooleanOr("lotm_manual_initialized", false),
                        "production spawn initializer " + id);
                require(actor.getHealth() > 0.0F && !actor.isRemoved(), "living spawned mob " + id);
                // For catalogue species, checks that combat is enabled, that the chosen loot is
                // one of the species outputs, and that max health still equals the catalogue value
                // after spawn finalization.
                if (actor instanceof ExpansionCreatureContent.SpecimenActor) {
                    require(actor.getPersistentData().getBooleanOr("lotm_source_actor", false),
                            "encounter combat enabled " + id);
                    var s = ExpansionCreatures.species(actor);
                    require(s.outputs().contains(actor.getPersistentData()
                            .getStringOr("lotm_selected_output", "")), "valid material loot " + id);
                    require(actor.getMaxHealth() == (float) s.health(),
                            "catalogue health survives vanilla finalization " + id);
                }
                if (actor instanceof ExpansionOrganizations.ContactNpc contact) {
                    require(actor.getPersistentData().getStringOr("lotm_organization", "")
                            .equals(ExpansionWorldCatalog.INSTANCE.organization(contact.pathway()).id()),
                            "correct organization " + id);
                }
                if (actor instanceof WildBeyonderEntity wild) {
                    // Sequence must fall in the range 5 to 9 inclusive and a chest item must be
                    // equipped.
                    require(wild.configured() && wild.sequence() >= 5 && wild.sequence() <= 9,
                            "wild identity and rank initialized");
                    require(!wild.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), "wild armor configured");
                    // Pathway, rank and skin are captured, then initialize is called directly; the
                    // marker makes it return early, so all three values must be unchanged.
                    String path = wild.pathway();
                    int rank = wild.sequence();
                    int skin = wild.skinVariant();
                    MobSpawnEggs.initialize(level, wild);
                    require(path.equals(wild.pathway()) && rank == wild.sequence()
                            && skin == wild.skinVariant(), "repeat initialization cannot reroll");
                }
                if (actor instanceof MobContent.Tutor) {
                    require(WorldService.isTutor(actor),
                            "legacy tutor participates in existing contact interactions");
                }
                if (actor instanceof BrokerEntity broker) {
                    // A broker needs exactly 16 offers and a home equal to its block position,
                    // which initialize stored from where it spawned.
                    require(broker.getOffers().size() == 16 && broker.home().equals(actor.blockPosition()),
                            "broker has live purchases and anchored home");
                }
                // Discarded after each trial so the next egg starts with no leftover actor; the
                // probe's list still holds it for the final cleanup.
                actor.discard();
            }
            // Exercise the native dispenser path and its stack consumption for
            // three representatives spanning fauna, human-form, and service identities.
            BlockPos dispenserAt = origin.west(2);
            // The dispenser sits two blocks west of origin and faces east, so it places the mob
            // one block west of origin, inside the box.
            BlockState dispenserState = Blocks.DISPENSER.defaultBlockState()
                    .setValue(DispenserBlock.FACING, Direction.EAST);
            for (String id : List.of("hornacis_goat", "wild_beyonder", "commission_broker")) {
                loaded.ensureVisible();
                // Placed again on every iteration because the previous dispenser is removed at the
                // end of the loop.
                level.setBlock(dispenserAt, dispenserState, 2);
                var dispenser = (DispenserBlockEntity) level.getBlockEntity(dispenserAt);
                dispenser.setItem(0, new ItemStack(MobSpawnEggs.EGGS.get(id).get(), 2));
                EntityType<? extends Mob> type = MobSpawnEggs.TYPES.get(id).get();
                // Ticking the block state directly makes the dispenser fire at once, without a
                // redstone-scheduled tick.
                dispenserState.tick(level, dispenserAt, level.getRandom());
                // No before-snapshot is taken here; the count relies on every earlier actor of
                // these types having been discarded.
                List<Mob> actors = level.getEntitiesOfClass(Mob.class, box, m -> m.getType() == type);
                require(actors.size() == 1 && dispenser.getItem(0).getCount() == 1,
                        "native dispenser creates and debits " + id);
                Mob actor = actors.getFirst();
                require(actor.getPersistentData().getBooleanOr("lotm_manual_initialized", false),
                        "dispenser initializes gameplay " + id);
                actor.discard();
                // The block entity is removed before the block is set to air, so the next
                // iteration starts from an empty position.
                level.removeBlockEntity(dispenserAt);
                level.setBlock(dispenserAt, Blocks.AIR.defaultBlockState(), 2);
            }
        } finally {
            // Runs even when a require throws: the probe is unregistered first, then recorded
            // passengers, actors and the fake player are discarded, then blocks are restored.
            NeoForge.EVENT_BUS.unregister(probe);
            passengers.forEach(Entity::discard);
            spawned.forEach(Entity::discard);
            player.discard();
            // Any block entity created during the run, such as a dispenser left by a failed
            // iteration, is removed before the saved state is written back with flag 2.
            for (var entry : saved.entrySet()) {
                level.removeBlockEntity(entry.getKey());
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
        }
        // Reached only when every require passed, so the value equals the total number of
        // assertions evaluated.
        return checks;
    }

    private MobSpawnEggSmoke() {}
}
