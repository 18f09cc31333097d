/*
 * Runs scripted combat, relation and corruption scenarios for wild beyonders on a live server
 * level, and throws on the first expectation that fails. run only proceeds when the lotm.smoke
 * system property is set. It then records the arena blocks, game time and difficulty, builds a
 * floored empty arena, spawns actors through wild and target, and moves game time forward by hand,
 * asserting every outcome through ck. Spawned entities go into one shared actors list, so the
 * finally block can discard them even after a failed check. The dungeon and village cases live in
 * a helper that run calls midway, passing the same list, level data, loaded area and town key. On
 * success a JSON summary is written and the check count is returned.
 */
package br.com.dalnoren.world.beyonder;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.occult.CorruptionBody;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.SettlementLife;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Server smoke test for wild beyonder combat AI, relations and corruption. */
public final class BeyonderAiSmoke {
    /**
     * Running total of assertions for the current run. run resets it to zero and returns it, and
     * the report records it. Because it is static, every helper adds to the same count.
     */
    private static int checks;

    /**
     * Counts the check before testing it, so a failing check is included in the total. A failure
     * throws IllegalStateException with the reason after the beyonder_ai_ prefix, which aborts the
     * whole run and sends control to run's finally block.
     */
    private static void ck(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("beyonder_ai_" + why);
    }

    /**
     * Spawns a wild beyonder of the given path and sequence, centred on the block at the given
     * position, and registers it in actors for cleanup. It fails through ck if the factory returns
     * null or the level refuses the entity.
     */
    private static WildBeyonderEntity wild(
            ServerLevel level, BlockPos at, String path, int sequence, List<Entity> actors) {
        WildBeyonderEntity mob = WildBeyonderContent.TYPE.get()
                .create(level, EntitySpawnReason.COMMAND);
        ck(mob != null, "factory");
        // The last two arguments are passed as fixed values for every mob this fixture creates.
        mob.configure(path, sequence, 0, false);
        // Adding 0.5 to x and z puts the mob in the centre of the block column rather than on its
        // corner. Yaw and pitch are zero.
        mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        ck(level.addFreshEntity(mob), "admission");
        // The mob is added to actors only after the level accepts it. If admission fails, ck
        // throws first and the mob is never tracked.
        actors.add(mob);
        // Marked as grounded straight away so it does not have to wait to land before the ticks
        // below act on it.
        mob.setOnGround(true);
        // Skip the freshly spawned state.
        mob.tickCount = 1000;
        return mob;
    }

    /**
     * Builds a victim that cannot move on its own: a zombie with AI disabled, a maximum health of
     * 1000 and current health of 990. The large pool lets a single hit lower its health without
     * killing it, so the checks can compare health before and after.
     */
    private static Mob target(ServerLevel level, BlockPos at, List<Entity> actors) {
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        ck(zombie != null, "living_target_factory");
        zombie.setNoAi(true);
        zombie.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // The maximum has to be raised before setHealth, because health is limited by the current
        // maximum.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        zombie.setHealth(990);
        zombie.setOnGround(true);
        ck(level.addFreshEntity(zombie), "living_target_admitted");
        actors.add(zombie);
        return zombie;
    }

    /**
     * Moves world time forward one tick per step and runs only the beyonder power logic, not the
     * mob's full entity tick. Advancing the time first means every power tick sees a time later
     * than the one used when a cast or delay was started.
     */
    private static void tick(Mob mob, ServerLevelData data, int times) {
        for (int i = 0; i < times; i++) {
            data.setGameTime(data.getGameTime() + 1L);
            WildBeyonderPowers.tick(mob);
        }
    }

    /**
     * Covers dungeon guards and village residents: hostility toward every living class, sanity
     * that never recovers, exemptions for protected or ineligible targets, survival across a
     * native save and reload, legacy tagging, and village coexistence. The finally block removes
     * the probe player and the town entry and switches both permission hooks back to allow-all,
     * even when a check throws.
     */
    private static void dungeonAndVillageActors(
            MinecraftServer server, ServerLevel level, BlockPos base,
            ServerLevelData data, List<Entity> actors, SmokeLoadedArea loadedArea,
            String townKey) {
        // Survival player probe used as a hostility target.
        FakePlayer visitor = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "DungeonAiProbe"));
        // The fake player is made vulnerable and put in survival mode so that, by default, it
        // counts as a valid hostile target. The game-mode checks later switch it out of survival.
        visitor.setPermanentlyInvulnerable(false);
        visitor.setGameMode(GameType.SURVIVAL);
        visitor.connection.markClientLoaded();
        visitor.snapTo(base.getX() + 5.5, base.getY(), base.getZ() + 0.5, 0, 0);
        // Placed five blocks east of base. This puts it farther from the guard than the villager
        // at two blocks, so the villager is the nearest target in the melee check.
        level.addNewPlayer(visitor);
        try {
            WildBeyonderEntity guard = wild(level, base, "fool", 8, actors);
            guard.configureDungeonGuard("fixture-underground-guard");
            double sanity = OccultService.sanity(guard);
            // A freshly configured dungeon guard must start with sanity between 12 and 18 and must
            // not yet be corrupted.
            ck(sanity >= 12.0 && sanity <= 18.0 && !guard.corrupted(),
                    "dungeon_guard_starts_near_loss_without_transformation");
            // Spends 2.0 sanity and reconfigures the guard under the same key. Sanity must not
            // return to its starting level, so reconfiguring cannot restore what was spent.
            OccultService.strain(guard, 2.0);
            sanity = OccultService.sanity(guard);
            guard.configureDungeonGuard("fixture-underground-guard");
            ck(OccultService.sanity(guard) == sanity,
                    "dungeon_reconfiguration_cannot_refund_sanity");
            // 120 passive occult ticks must leave both the spent sanity and the corruption state
            // exactly as they were.
            for (int i = 0; i < 120; i++) OccultService.tickWild(guard);
            ck(OccultService.sanity(guard) == sanity && !guard.corrupted(),
                    "dungeon_instability_does_not_passively_disappear");

            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            ck(villager != null, "ordinary_villager_factory");
            villager.setNoAi(true);
            villager.snapTo(base.getX() + 2, base.getY(), base.getZ() + 0.5, 0, 0);
            villager.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
            villager.setHealth(990);
            ck(level.addFreshEntity(villager), "ordinary_villager_admitted");
            actors.add(villager);
            Cow cow = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            ck(cow != null, "passive_factory");
            cow.setNoAi(true);
            cow.snapTo(base.getX() + 7.5, base.getY(), base.getZ() + 0.5, 0, 0);
            ck(level.addFreshEntity(cow), "passive_admitted");
            actors.add(cow);
            // Another fool beyonder at sequence 8 stands nine blocks away. It shares the guard's
            // path, so the hostility check proves a dungeon guard attacks its own path too.
            WildBeyonderEntity fellow = wild(level, base.offset(9, 0, 0), "fool", 8, actors);
            Mob monster = target(level, base.offset(11, 0, 0), actors);

            // Registers a fool town anchored at base, so the guard is inside a city. The check
            // that follows shows that being in a city does not stop a dungeon guard's hostility.
            var settlements = SettlementLife.State.get(level);
            var town = new SettlementLife.Town();
            town.path = "fool";
            town.anchor = base.asLong();
            settlements.towns.put(townKey, town);
            // Game time is advanced eleven ticks after every change to the town map, before any
            // city lookup. The same step appears wherever a town is added or removed.
            data.setGameTime(data.getGameTime() + 11L);
            loadedArea.ensureVisible();
            ck(BeyonderActors.city(guard) && BeyonderActors.hostile(guard, villager)
                    && BeyonderActors.hostile(guard, cow)
                    && BeyonderActors.hostile(guard, fellow)
                    && BeyonderActors.hostile(guard, monster)
                    && BeyonderActors.hostile(guard, visitor),
                    "dungeon_attacks_all_living_classes_even_same_path_and_city");
            ck(!guard.canOpenTrade(visitor)
                    && WildBeyonderRelations.label(guard, visitor).equals("lotm.ai.hostile"),
                    "dungeon_guard_is_not_a_friendly_merchant");

            // Silences spells for 1000 ticks so that only target acquisition and native melee can
            // act during the next tick.
            guard.getPersistentData().putLong("lotm_spell_silence_until",
                    data.getGameTime() + 1000L);
            guard.setTarget(null);
            // Rounds time down to a multiple of ten and adds nine. For example, 1234 becomes 1239,
            // and the single tick below then runs at 1240, a multiple of ten. The check expects
            // target acquisition and a melee hit to happen on that one tick.
            data.setGameTime(Math.floorDiv(data.getGameTime(), 10) * 10L + 9L);
            float before = villager.getHealth();
            tick(guard, data, 1);
            ck(guard.getTarget() == villager && villager.getHealth() < before,
                    "low_sanity_guard_acquires_and_melees_nearest_villager");

            guard.getPersistentData().remove("lotm_spell_silence_until");
            // Clears the silence and sets the next power time to zero, so casting is allowed
            // immediately. The loop then waits up to 80 ticks for an ability to start.
            guard.getPersistentData().putLong("lotm_wild_power_next", 0L);
            boolean cast = false;
            for (int i = 0; i < 80; i++) {
                tick(guard, data, 1);
                if (!guard.currentAbility().isEmpty()) { cast = true; break; }
            }
            // Casting must still lower spirituality below the maximum for sequence 8, even though
            // the guard has low sanity.
            ck(cast && WildBeyonderPowers.spirituality(guard)
                    < WildBeyonderSpellbook.maxSpirituality(8),
                    "low_sanity_guard_still_pays_for_pathway_casts");

            // While the controlled flag is set, 40 ticks must pass without damage to the villager
            // and with no ability running. The flag is removed right after the check.
            guard.getPersistentData().putBoolean("lotm_skill_controlled", true);
            before = villager.getHealth();
            tick(guard, data, 40);
            ck(villager.getHealth() == before && guard.currentAbility().isEmpty(),
                    "dungeon_external_control_cancels_combat");
            guard.getPersistentData().remove("lotm_skill_controlled");

            // Creative and spectator players must be ignored. The probe is put back into survival
            // mode, and the following checks rely on that.
            visitor.setGameMode(GameType.CREATIVE);
            ck(!BeyonderActors.hostile(guard, visitor), "dungeon_respects_creative");
            visitor.setGameMode(GameType.SPECTATOR);
            ck(!BeyonderActors.hostile(guard, visitor), "dungeon_respects_spectator");
            visitor.setGameMode(GameType.SURVIVAL);

            // Invulnerability is checked on the cow and then turned off again, so the
            // removed-target check further down tests removal alone.
            cow.setPermanentlyInvulnerable(true);
            ck(!BeyonderActors.hostile(guard, cow),
                    "dungeon_respects_invulnerable_living_targets");
            cow.setPermanentlyInvulnerable(false);
            // The armor stand is never added to the level. Only the guard's hostility filter is
            // tested against it, and then it is discarded.
            ArmorStand stand = EntityTypes.ARMOR_STAND.create(
                    level, EntitySpawnReason.COMMAND);
            ck(stand != null && !BeyonderActors.hostile(guard, stand),
                    "dungeon_ignores_armor_stands");
            if (stand != null) stand.discard();
            ck(!BeyonderActors.hostile(guard, guard), "dungeon_never_targets_itself");
            // After discard the cow is a removed entity, and hostility toward it must be false.
            cow.discard();
            ck(!BeyonderActors.hostile(guard, cow), "dungeon_ignores_removed_targets");

            // Each protection is switched on for one check and reset immediately. Peaceful
            // difficulty, a placement hook that denies everything, and a use hook that denies
            // everything must each stop the guard's hostility. The placement hook covers mobs and
            // the use hook covers players.
            server.setDifficulty(Difficulty.PEACEFUL, true);
            ck(!BeyonderActors.hostile(guard, villager), "dungeon_respects_peaceful");
            server.setDifficulty(Difficulty.NORMAL, true);
            WorldService.setPlacementPermission((actor, at) -> false);
            ck(!BeyonderActors.hostile(guard, villager),
                    "dungeon_respects_mob_protection");
            WorldService.setPlacementPermission((actor, at) -> true);
            WorldService.setUsePermission((actor, hand) -> false);
            ck(!BeyonderActors.hostile(guard, visitor),
                    "dungeon_respects_player_protection");
            WorldService.setUsePermission((actor, hand) -> true);

            // Saves the guard through the native entity codec and loads it into a new instance
            // created with the LOAD reason. The new instance is never added to the level, but it
            // is tracked in actors so cleanup still reaches it.
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            ck(guard.save(output), "dungeon_guard_native_save");
            WildBeyonderEntity restoredGuard = WildBeyonderContent.TYPE.get()
                    .create(level, EntitySpawnReason.LOAD);
            ck(restoredGuard != null, "dungeon_guard_reload_factory");
            restoredGuard.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), output.buildResult()));
            actors.add(restoredGuard);
            // After reload, the identity, the dungeon-guard status, the unstable flag and the
            // exact sanity value must match the original, and it must still not be corrupted.
            ck(restoredGuard.getUUID().equals(guard.getUUID())
                    && BeyonderActors.dungeonGuard(restoredGuard)
                    && restoredGuard.getPersistentData()
                    .getBooleanOr("lotm_dungeon_unstable", false)
                    && OccultService.sanity(restoredGuard)
                    == OccultService.sanity(guard)
                    && !restoredGuard.corrupted(),
                    "dungeon_identity_and_spent_sanity_survive_native_reload");
            // The reloaded guard must stay hostile to the villager and to the fellow beyonder, and
            // it must not resume a cast it had started before the save.
            ck(BeyonderActors.hostile(restoredGuard, villager)
                    && BeyonderActors.hostile(restoredGuard, fellow)
                    && restoredGuard.currentAbility().isEmpty(),
                    "reloaded_guard_remains_hostile_without_replaying_cast");
            restoredGuard.discard();
            guard.discard();

            // A guard tagged only by the legacy key gains instability on its next tick.
            WildBeyonderEntity legacyGuard = wild(level, base, "mother", 9, actors);
            // Sets only the string guard key directly, with no configureDungeonGuard call. A full
            // entity tick must then make it a dungeon guard with sanity strictly between 0 and 20,
            // and still uncorrupted.
            legacyGuard.getPersistentData().putString(
                    "lotm_dungeon_guard", "legacy-dungeon");
            legacyGuard.tick();
            ck(BeyonderActors.dungeonGuard(legacyGuard)
                    && OccultService.sanity(legacyGuard) > 0.0
                    && OccultService.sanity(legacyGuard) < 20.0
                    && !legacyGuard.corrupted(),
                    "legacy_dungeon_guard_receives_persistent_instability");
            legacyGuard.discard();

            // Village residents tolerate neighbours but still fight monsters
            // and unstable intruders.
            WildBeyonderEntity resident = wild(level, base, "abyss", 7, actors);
            // The resident flag is set and the town is removed, with the usual eleven-tick
            // advance. So the resident is checked outside any city, and its tolerance must come
            // from the resident flag alone.
            resident.getPersistentData().putBoolean("lotm_village_resident", true);
            settlements.towns.remove(townKey);
            data.setGameTime(data.getGameTime() + 11L);
            ck(!BeyonderActors.city(resident)
                    && !BeyonderActors.hostile(resident, villager)
                    && !BeyonderActors.hostile(resident, fellow)
                    && !BeyonderActors.hostile(resident, visitor)
                    && BeyonderActors.hostile(resident, monster),
                    "village_resident_coexists_without_losing_monster_defense");
            // A mother beyonder at sequence 9, configured as a dungeon guard four blocks away, is
            // an unstable intruder. The resident must treat it as hostile even though it tolerates
            // the other neighbours.
            WildBeyonderEntity outsideThreat = wild(
                    level, base.offset(4, 0, 0), "mother", 9, actors);
            outsideThreat.configureDungeonGuard("village-threat");
            ck(BeyonderActors.hostile(resident, outsideThreat),
                    "village_resident_defends_against_unstable_dungeon_intruder");
            outsideThreat.discard();
            // Provoking the resident with the fellow beyonder must make the fellow both hostile
            // and the resident's current target.
            BeyonderActors.provoke(resident, fellow);
            ck(BeyonderActors.hostile(resident, fellow)
                    && resident.getTarget() == fellow,
                    "village_resident_retaliation_remains_available");
            resident.discard();
            villager.discard();
            cow.discard();
            fellow.discard();
            monster.discard();
        } finally {
            // This cleanup runs whether the checks pass or throw. The probe player is removed from
            // the level, the town key is dropped, and both permission hooks are set back to
            // allow-all.
            level.removePlayerImmediately(visitor, Entity.RemovalReason.DISCARDED);
            SettlementLife.State.get(level).towns.remove(townKey);
            WorldService.setUsePermission((actor, hand) -> true);
            WorldService.setPlacementPermission((actor, at) -> true);
        }
    }

    /**
     * Runs every scenario in order and returns the number of checks passed. The world time,
     * difficulty, original blocks and town state captured at the start are restored in the finally
     * block. Each scenario discards its own entities, and the finally block discards any that
     * remain tracked.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with the lotm.smoke system property set to
        // true.
        if (!Boolean.getBoolean("lotm.smoke"))
            throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        BlockPos base = new BlockPos(7424, 284, 7424);
        ServerLevelData data = (ServerLevelData) level.getLevelData();
        long time = data.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        // A LinkedHashMap keeps every original block state in the order it was visited, so the
        // finally block can write each one back.
        final var changed = new LinkedHashMap<BlockPos, BlockState>();
        final var actors = new ArrayList<Entity>();
        String town = "fixture-ai-0560";
        // The loaded-area resource is closed when the try block ends, after the finally block
        // below has run. The restoration therefore happens while the area is still held.
        try (var loaded = new SmokeLoadedArea(level, base)) {
            // Every run starts on normal difficulty with permission hooks that allow everything.
            // The later protection checks rely on this baseline.
            server.setDifficulty(Difficulty.NORMAL, true);
            WorldService.setUsePermission((actor, hand) -> true);
            WorldService.setPlacementPermission((actor, at) -> true);
            // Clear the test area above a stone floor, remembering the original blocks.
            for (BlockPos at : BlockPos.betweenClosed(
                    base.offset(-6, -1, -6), base.offset(22, 4, 22))) {
                // betweenClosed reuses one mutable position, so each position must be copied with
                // immutable() before it is used as a map key.
                BlockPos immutable = at.immutable();
                // The clearing refuses positions that hold a block entity. Stopping there means
                // only plain block states are recorded and put back.
                ck(level.getBlockEntity(immutable) == null, "no_existing_block_entity");
                changed.put(immutable, level.getBlockState(immutable));
                // The layer one below base becomes stone and every layer above it becomes air.
                // This gives a flat floor under an arena that runs from -6 to 22 on x and z and
                // from -1 to 4 on y.
                level.setBlock(immutable, (immutable.getY() == base.getY() - 1
                        ? Blocks.STONE : Blocks.AIR).defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
            // The victim stands nine blocks south of base. The speed effect lasts 1000 ticks.
            Mob victim = target(level, base.offset(0, 0, 9), actors);
            victim.addEffect(new MobEffectInstance(MobEffects.SPEED, 1000, 0));
            loaded.ensureVisible();

            // Every pathway at ranks 9 to 5 must pick a spell from its own kit
            // against a mob and pay spirituality for it.
            int kits = 0;
            int contacts = 0;
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways())
                for (int rank = 9; rank >= 5; rank--) {
                    // Each mob starts at half health and with its chest item worn to a damage
                    // value of 40. After being provoked by the victim, it is ticked up to 500
                    // times until it is casting an ability from its own path and rank kit.
                    WildBeyonderEntity mob = wild(level, base, path.id(), rank, actors);
                    mob.setHealth(mob.getMaxHealth() * 0.5F);
                    mob.getItemBySlot(EquipmentSlot.CHEST).setDamageValue(40);
                    loaded.ensureVisible();
                    BeyonderActors.provoke(mob, victim);
                    var own = WildBeyonderSpellbook.ownKit(path.id(), rank);
                    boolean chose = false;
                    for (int i = 0; i < 500; i++) {
                        tick(mob, data, 1);
                        if (own.stream().anyMatch(s ->
                                s.id().equals(mob.currentAbility()))) { chose = true; break; }
                    }
                    ck(chose, "current_kit_selected_against_mob_" + path.id() + rank);
                    ck(mob.getTarget() == victim, "actual_mob_target_retained");
                    // The chosen ability is traced back to its sequence, which must belong to the
                    // same pathway and the same rank as the mob.
                    Catalog.Ability ability = Catalog.INSTANCE.ability(mob.currentAbility());
                    Catalog.Sequence source = Catalog.INSTANCE.sequence(ability.sequenceId());
                    ck(source.pathwayId().equals(path.id()) && source.level() == rank,
                            "correct_current_path_rank");
                    ck(WildBeyonderPowers.spirituality(mob)
                            < WildBeyonderSpellbook.maxSpirituality(rank),
                            "spirituality_really_spent");
                    mob.discard();
                    kits++;
                }
            // Five ranks, 9 down to 5, run for every pathway. A total of 110 kits therefore
            // requires exactly 22 pathways in the catalog.
            ck(kits == 110, "all_110_current_kits");

            // Projectile damage and line of sight.
            victim.discard();
            victim = target(level, base.offset(0, 0, 9), actors);
            victim.damageCooldownTime = 0;
            victim.setInvulnerableTime(0);
            loaded.ensureVisible();
            WildBeyonderSpellbook.Spell paper = WildBeyonderSpellbook
                    .get("fool_8_facas_de_papel");
            WildBeyonderEntity mob = wild(level, base, "fool", 8, actors);
            loaded.ensureVisible();
            BeyonderActors.provoke(mob, victim);
            float before = victim.getHealth();
            double spiritualityBefore = WildBeyonderPowers.spirituality(mob);
            // The cost is charged the moment the cast begins. Spirituality must drop by exactly
            // the spell's cost before any tick runs.
            WildBeyonderPowers.begin(mob, victim, paper, data.getGameTime());
            ck(WildBeyonderPowers.spirituality(mob) == spiritualityBefore - paper.cost(),
                    "mob_projectile_charged");
            // During windup minus one ticks the victim's health must not change. The next 35 ticks
            // must produce the damage.
            tick(mob, data, paper.windup() - 1);
            ck(victim.getHealth() == before, "mob_projectile_has_windup");
            tick(mob, data, 35);
            ck(victim.getHealth() < before, "actual_projectile_damages_mob");
            mob.discard();

            mob = wild(level, base, "fool", 8, actors);
            loaded.ensureVisible();
            BeyonderActors.provoke(mob, victim);
            before = victim.getHealth();
            WildBeyonderPowers.begin(mob, victim, paper, data.getGameTime());
            // A stone column three blocks high at z offset 4 stands between the mob at z 0 and the
            // victim at z 9. After 40 ticks the victim must be undamaged and the ability cleared,
            // and then the column is removed.
            for (int y = 0; y < 3; y++)
                level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            tick(mob, data, 40);
            ck(victim.getHealth() == before && mob.currentAbility().isEmpty(),
                    "mob_projectile_respects_cover");
            mob.discard();
            for (int y = 0; y < 3; y++)
                level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS);

            // Real native melee without requiring an instant kill.
            victim.snapTo(base.getX() + 2, base.getY(), base.getZ() + 0.5, 0, 0);
            victim.setInvulnerableTime(0);
            victim.damageCooldownTime = 0;
            mob = wild(level, base, "mother", 9, actors);
            loaded.ensureVisible();
            // Keep native melee and power selection separated for this proof.
            mob.getPersistentData().putLong("lotm_spell_silence_until",
                    data.getGameTime() + 1000L);
            BeyonderActors.provoke(mob, victim);
            before = victim.getHealth();
            tick(mob, data, 1);
            ck(victim.getHealth() < before, "native_melee_hits_mob");
            mob.discard();

            // Pathway profiles, city truce and retaliation.
            WildBeyonderEntity first = wild(level, base, "abyss", 7, actors);
            WildBeyonderEntity second = wild(level, base.offset(6, 0, 0), "sun", 9, actors);
            loaded.ensureVisible();
            // Relation profiles are checked straight from the path and rank tables. No entity is
            // needed for nearPath or disposition, and friendly only needs the beyonder and a path
            // name.
            ck(BeyonderActors.nearPath("fool", "door")
                    && BeyonderActors.nearPath("fool", "error"),
                    "canonical_neighbors");
            ck(BeyonderActors.friendly(second, "fool")
                    && !BeyonderActors.friendly(first, "sun")
                    && BeyonderActors.friendly(first, "chained"),
                    "open_and_hostile_profiles_with_neighbors");
            // red_priest is reserved at sequence 9 and hostile at sequence 7. The same path
            // changes disposition as the rank gets lower.
            ck(BeyonderActors.disposition("red_priest", 9).equals("reserved")
                    && BeyonderActors.disposition("red_priest", 7).equals("hostile"),
                    "rank_changes_disposition");

            // Registers a sun town at base, so both the abyss and the sun beyonders count as
            // inside the city after the eleven-tick advance.
            var state = SettlementLife.State.get(level);
            var cityRecord = new SettlementLife.Town();
            cityRecord.path = "sun";
            cityRecord.anchor = base.asLong();
            state.towns.put(town, cityRecord);
            data.setGameTime(data.getGameTime() + 11L);
            ck(BeyonderActors.city(first) && BeyonderActors.city(second),
                    "registered_city_recognized");
            ck(!BeyonderActors.hostile(first, second)
                    && !BeyonderActors.hostile(second, first),
                    "city_truce_between_beyonders");
            // The home is set to base and spells are silenced. After twelve power ticks the first
            // beyonder must drop the second as its target, because of the city truce.
            first.getPersistentData().putLong("lotm_wild_power_home", base.asLong());
            first.getPersistentData().putLong("lotm_spell_silence_until",
                    data.getGameTime() + 1000L);
            first.setTarget(second);
            tick(first, data, 12);
            ck(first.getTarget() != second, "peace_revalidated_for_existing_target");
            // Intentional real attack from one mob into the city: the victim is
            // entitled to defend itself even though neither is an outsider.
            ck(second.hurtServer(level, level.damageSources().mobAttack(first), 2.0F),
                    "real_mob_attack_event");
            ck(BeyonderActors.retaliating(second, first)
                    && second.getTarget() == first
                    && BeyonderActors.hostile(second, first),
                    "city_victim_retaliates_against_mob");
            // The retaliation key and target are cleared and the damage timers reset, so the next
            // check can only pass if the absorbed hit sets them again. Absorption with amplifier 2
            // gives enough extra hearts to soak a 2.0 hit.
            second.getPersistentData().remove("lotm_wild_retaliation_until");
            second.setTarget(null);
            second.setInvulnerableTime(0);
            second.damageCooldownTime = 0;
            second.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 2));
            float physicalHp = second.getHealth();
            float absorption = second.getAbsorptionAmount();
            second.hurtServer(level, level.damageSources().mobAttack(first), 2.0F);
            // Health must stay the same while absorption drops. This shows the hit landed in full
            // on the absorption hearts, and it must still start retaliation.
            ck(second.getHealth() == physicalHp
                    && second.getAbsorptionAmount() < absorption,
                    "real_attack_can_be_fully_absorbed");
            ck(BeyonderActors.retaliating(second, first)
                    && second.getTarget() == first,
                    "absorbed_attack_still_triggers_retaliation");
            second.removeAllEffects();
            second.getPersistentData().remove("lotm_wild_retaliation_until");
            second.setTarget(null);
            // With the town removed and time advanced, neither beyonder is in a city any more, so
            // abyss toward sun becomes hostile.
            state.towns.remove(town);
            data.setGameTime(data.getGameTime() + 11L);
            ck(!BeyonderActors.city(first) && BeyonderActors.hostile(first, second),
                    "outsider_hostility_outside_city");
            second.discard();
            first.discard();
            victim.discard();

            // The helper gets the same town key. It was just removed here, so the helper registers
            // its own fool town under that key.
            dungeonAndVillageActors(server, level, base, data, actors, loaded, town);

            // Every pathway's organization contact takes real damage, retaliates
            // and casts from its own rank 7 kit.
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
                ExpansionOrganizations.ContactNpc contact =
                        ExpansionOrganizations.CONTACTS.get(path.id())
                                .get().create(level, EntitySpawnReason.COMMAND);
                ck(contact != null, "contact_factory");
                // The shop revision and organization sequence are written as persistent data
                // before initialize. The contact's maximum health must then match the vitals for
                // sequence 7.
                contact.getPersistentData().putInt("lotm_shop_revision", 150);
                contact.getPersistentData().putInt("lotm_organization_sequence", 7);
                contact.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
                ck(level.addFreshEntity(contact), "contact_admitted");
                actors.add(contact);
                BeyonderActors.initialize(contact);
                contact.tickCount = 1000;
                contact.setHealth(contact.getMaxHealth() * 0.5F);
                contact.getItemBySlot(EquipmentSlot.CHEST).setDamageValue(40);
                victim = target(level, base.offset(0, 0, 8), actors);
                victim.addEffect(new MobEffectInstance(MobEffects.SPEED, 1000, 0));
                loaded.ensureVisible();
                ck(contact.getMaxHealth() == SequenceVitals.healthForLevel(7)
                                && !contact.isInvulnerable(),
                        "contact_native_health_and_damageability");
                // The attacker is a zombie with no AI, and the damage comes through a real
                // mob-attack source. Taking it must make the contact retaliate and target that
                // zombie.
                ck(contact.hurtServer(level, level.damageSources()
                        .mobAttack(victim), 1.0F), "contact_takes_real_damage");
                ck(BeyonderActors.retaliating(contact, victim)
                        && contact.getTarget() == victim, "contact_retaliates");
                boolean cast = false;
                var own = WildBeyonderSpellbook.ownKit(path.id(), 7);
                for (int i = 0; i < 500; i++) {
                    tick(contact, data, 1);
                    // Casting is detected through the persistent lotm_wild_power_cast value, not
                    // currentAbility. If the value is missing it reads as an empty string, which
                    // never matches a kit id.
                    if (own.stream().anyMatch(s -> s.id().equals(contact
                            .getPersistentData().getStringOr("lotm_wild_power_cast", "")))) {
                        cast = true;
                        break;
                    }
                }
                ck(cast, "contact_casts_own_rank_" + path.id());
                contact.discard();
                victim.discard();
                contacts++;
            }

            // A plain mob tagged with a pathway and sequence casts pathway spells.
            Mob tagged = target(level, base, actors);
            tagged.getPersistentData().putString("lotm_pathway", "fool");
            tagged.getPersistentData().putInt("lotm_sequence", 8);
            BeyonderActors.initialize(tagged);
            victim = target(level, base.offset(0, 0, 8), actors);
            loaded.ensureVisible();
            BeyonderActors.provoke(tagged, victim);
            before = victim.getHealth();
            WildBeyonderPowers.begin(tagged, victim, paper, data.getGameTime());
            tick(tagged, data, 60);
            ck(victim.getHealth() < before,
                    "explicit_ranked_creature_uses_pathway_projectile");
            // The target can become protected after it was selected; the AI
            // must then stop treating it as fightable.
            victim.setPermanentlyInvulnerable(true);
            ck(!BeyonderActors.canFight(tagged, victim),
                    "does_not_stall_on_invulnerable_actor");
            tagged.discard();
            victim.discard();

            // A wall between mob and target, open on one side only, must be
            // walked around; both sides are tried.
            for (int side : new int[]{-1, 1}) {
                // For side -1 the wall covers x offsets -2 to 4, so the gap is on the negative
                // side. For side 1 it covers -4 to 2, so the gap is on the positive side. Each
                // wall is three blocks high at z offset 4, between the mob at base and the victim
                // ten blocks south.
                int minX = side < 0 ? -2 : -4;
                int maxX = side < 0 ? 4 : 2;
                mob = wild(level, base, "mother", 9, actors);
                victim = target(level, base.offset(0, 0, 10), actors);
                loaded.ensureVisible();
                BeyonderActors.provoke(mob, victim);
                // Movement, not a spell release, is under test.
                mob.getPersistentData().putLong("lotm_spell_silence_until",
                        data.getGameTime() + 1000L);
                for (int x = minX; x <= maxX; x++)
                    for (int y = 0; y < 3; y++)
                        level.setBlock(base.offset(x, y, 4),
                                Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                // Squared distance at the start. The check needs both the sideways excursion and a
                // final squared distance below 30 percent of this value. For example, a start of
                // 100 must fall below 30.
                double startDistance = mob.distanceToSqr(victim);
                boolean routed = false;
                for (int i = 0; i < 320; i++) {
                    data.setGameTime(data.getGameTime() + 1L);
                    // A full entity tick is used here instead of the power tick, so that
                    // navigation and movement actually run.
                    mob.tick();
                    // Record whether the mob moved out past the open end of the wall.
                    if (side * (mob.getX() - (base.getX() + 0.5)) > 2.3) routed = true;
                }
                // On failure, the reason string includes position, target, grounded state,
                // navigation path and selected target, so the thrown message describes the stuck
                // mob.
                ck(routed && mob.distanceToSqr(victim) < startDistance * 0.3,
                        "native_route_detours_solid_wall side=" + side
                        + " at=" + mob.position()
                        + " target=" + victim.position()
                        + " grounded=" + mob.onGround()
                        + " path=" + mob.getNavigation().getPath()
                        + " selected=" + mob.getTarget());
                mob.discard();
                victim.discard();
                // Each wall is cleared before the next side is tried, so the two routes are tested
                // separately.
                for (int x = minX; x <= maxX; x++)
                    for (int y = 0; y < 3; y++)
                        level.setBlock(base.offset(x, y, 4),
                                Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }

            // Corrupted beyonders attack passive mobs even inside a city.
            cityRecord.anchor = base.asLong();
            state.towns.put(town, cityRecord);
            mob = wild(level, base, "mother", 9, actors);
            mob.becomeCorrupted();
            Cow passive = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            passive.setNoAi(true);
            passive.snapTo(base.getX() + 2.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addFreshEntity(passive);
            actors.add(passive);
            loaded.ensureVisible();
            // Time is set 110 ticks after corruption began. At that point the corrupted mob must
            // be hostile to a passive cow, even inside the city.
            data.setGameTime(mob.corruptionStarted() + 110L);
            ck(BeyonderActors.city(mob)
                    && BeyonderActors.hostile(mob, passive),
                    "corrupt_attacks_passive_even_in_city");
            // Silence spells so only the corruption sweep acts.
            mob.getPersistentData().putLong("lotm_spell_silence_until",
                    data.getGameTime() + 1000L);
            mob.setTarget(passive);
            before = passive.getHealth();
            // With spells silenced and the cow as target, the first corruption tick must start a
            // sweep, with corruptionAttack equal to 1, without yet damaging the cow.
            CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 1 && passive.getHealth() == before,
                    "corrupt_mob_sweep_has_windup");
            // After 24 more ticks of game time, the next corruption tick must land the sweep on
            // the cow.
            data.setGameTime(data.getGameTime() + 24L);
            CorruptionBody.tick(mob);
            ck(passive.getHealth() < before,
                    "corrupt_sweep_hits_passive_mob");
            // External control supersedes an already chosen native sweep too.
            mob.getPersistentData().putBoolean("lotm_skill_controlled", true);
            CorruptionBody.tick(mob);
            ck(mob.corruptionAttack() == 0,
                    "external_control_interrupts_sweep");
            mob.discard();
            passive.discard();

            // Reaching this point means every ck passed, because any failure throws before the
            // report. The boolean and count fields are fixed values that record which scenarios
            // were covered.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("currentKitsVsMob", kits);
            report.addProperty("contactPathways", contacts);
            report.addProperty("projectileDamage", true);
            report.addProperty("nativeMelee", true);
            report.addProperty("wallDetour", true);
            report.addProperty("wallRoutes", 2);
            report.addProperty("cityTruceAndRetaliation", true);
            report.addProperty("absorbedHitRetaliation", true);
            report.addProperty("dungeonAggressionAndSanity", true);
            report.addProperty("dungeonNativeSaveReload", true);
            report.addProperty("villageResidentCoexistence", true);
            report.addProperty("corruptAttacksPassive", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // The path is relative to the process working directory. Parent directories are
            // created before the pretty-printed JSON is written.
            var file = Path.of("build-reports/0560/beyonder-ai-server.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // The town entry is removed and every tracked entity that has not already been removed
            // is discarded. The blocks are then written back in the order they were recorded, and
            // game time and difficulty are set to their captured values. Both permission hooks end
            // as allow-all lambdas.
            SettlementLife.State.get(level).towns.remove(town);
            for (Entity actor : actors) if (!actor.isRemoved()) actor.discard();
            for (var entry : changed.entrySet())
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            data.setGameTime(time);
            server.setDifficulty(difficulty, true);
            WorldService.setUsePermission((actor, hand) -> true);
            WorldService.setPlacementPermission((actor, at) -> true);
        }
    }

    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private BeyonderAiSmoke() {}
}
