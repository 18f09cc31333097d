/*
 * Runs an in-game smoke test of a settlement built from the "fool" blueprint, far from spawn. It
 * places one serialized structure piece chunk by chunk, loads the area and its entities, and then
 * checks residents, beds, piece reload, births, initiation, advancement, combat targeting, contact
 * death and loot, the legacy tutor, and the old tick handlers. Each assertion goes through ck,
 * which counts it and throws on the first failure; run returns the count. The finally block
 * discards the test entities, drops contact state keyed by the origin, restores difficulty and the
 * mob-drops rule, and closes the loaded areas in reverse order.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.MobContent;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonders;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class VillageLifeSmoke {
    /**
     * Count of assertions evaluated since run last reset it. It is static, so every caller of ck
     * shares it.
     */
    static int checks;

    /**
     * Increments before testing, so the value run returns is the number of checks that passed. A
     * failure throws "village_life_" plus the reason, which aborts run, though its finally cleanup
     * still runs.
     */
    static void ck(boolean condition, String why) {
        checks++;
        if (!condition) {
            throw new IllegalStateException("village_life_" + why);
        }
    }

    /**
     * Needs the system property lotm.smoke set to true, read through Boolean.getBoolean. Otherwise
     * it throws before touching the world.
     */
    public static int run(MinecraftServer server) {
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("fixture_only");
        }
        checks = 0;
        ServerLevel level = server.overworld();
        // Fixed origin at x and z 15360, y 220, so the blueprint layout and all the chunk math
        // below are deterministic.
        BlockPos origin = new BlockPos(15360, 220, 15360);
        NativeSettlements.Piece piece = new NativeSettlements.Piece(false, "fool", origin, Rotation.NONE);
        BeyonderVillages.Layout layout = BeyonderVillages.layout(
                origin, ExpansionStructures.blueprint("fool"));
        // Inflated by 4 blocks so residents standing at the layout edge are still counted by every
        // area query.
        AABB area = BeyonderVillages.bounds(layout).inflate(4.0D);
        List<SmokeLoadedArea> loaded = new ArrayList<>();
        // Original difficulty and mob-drops rule are kept so the finally block can restore them.
        Difficulty oldDifficulty = level.getDifficulty();
        Boolean oldDrops = level.getGameRules().get(GameRules.MOB_DROPS);
        List<Entity> cleanup = new ArrayList<>();
        try {
            // Normal difficulty keeps the zombie from being removed as it would be on peaceful,
            // and mob drops must be on for the loot checks.
            server.setDifficulty(Difficulty.NORMAL, true);
            level.getGameRules().set(GameRules.MOB_DROPS, true, server);
            // Opens a loaded area every 32 blocks over the layout extended by 16. For example, a
            // layout spanning x 0 to 40 gives columns at x 0 and 32, since 64 exceeds 56.
            for (int x = layout.min().getX(); x <= layout.max().getX() + 16; x += 32) {
                for (int z = layout.min().getZ(); z <= layout.max().getZ() + 16; z += 32) {
                    loaded.add(new SmokeLoadedArea(level, new BlockPos(x, 220, z)));
                }
            }
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // The piece is rebuilt from its own saved tag, so the rest of the test runs the
            // deserialized path rather than the freshly constructed piece.
            NativeSettlements.Piece initial = new NativeSettlements.Piece(piece.createTag(
                    StructurePieceSerializationContext.fromLevel(level)));
            // A block 32 blocks south of the origin, sampled before any placement, so the next
            // check can show that one chunk's pass leaves it unchanged.
            BlockPos untouched = origin.offset(0, 0, 32);
            BlockState before = level.getBlockState(untouched);
            // floorDiv turns block coordinates into chunk coordinates, rounding toward negative
            // infinity; 15360 gives chunk 960.
            int cx = Math.floorDiv(layout.min().getX(), 16);
            int cz = Math.floorDiv(layout.min().getZ(), 16);
            ChunkPos first = new ChunkPos(cx, cz);
            // clip limits this pass to the first chunk's column. The check after it fails if
            // blocks outside that chunk were written.
            initial.postProcess(level, level.structureManager(), generator, level.getRandom(),
                    clip(level, first), first, origin);
            ck(level.getBlockState(untouched).equals(before), "one_chunk_does_not_write_neighbor");
            // Then every chunk covering the layout is processed, the first one again included, and
            // the check below expects a single set of 15 residents.
            for (int x = cx; x <= Math.floorDiv(layout.max().getX(), 16); x++) {
                for (int z = cz; z <= Math.floorDiv(layout.max().getZ(), 16); z++) {
                    ChunkPos chunk = new ChunkPos(x, z);
                    initial.postProcess(level, level.structureManager(), generator, level.getRandom(),
                            clip(level, chunk), chunk, origin);
                }
            }
            // Makes each loaded area visible again after placement, before waiting on each layout
            // chunk's entities.
            for (SmokeLoadedArea loadedArea : loaded) {
                loadedArea.ensureVisible();
            }
            for (int x = cx; x <= Math.floorDiv(layout.max().getX(), 16); x++) {
                for (int z = cz; z <= Math.floorDiv(layout.max().getZ(), 16); z++) {
                    level.waitForEntities(new ChunkPos(x, z), 1);
                }
            }
            // One life step runs before counting. The check on parents.getFirst() expects it to
            // have stamped lotm_village_active.
            BeyonderVillageLife.step(level);
            List<Villager> residents =
                    level.getEntitiesOfClass(Villager.class, area, e -> e.isAlive());
            cleanup.addAll(residents);
            // Expects 15 residents: 12 plain villagers, 2 wild beyonders, and one other resident.
            ck(residents.size() == 15, "native_chunk_entities_once");
            ck(residents.stream().filter(e -> e.getType() == EntityTypes.VILLAGER).count() == 12L,
                    "ordinary_majority");
            List<WildBeyonderEntity> parents = residents.stream()
                    .filter(e -> e instanceof WildBeyonderEntity)
                    .map(e -> (WildBeyonderEntity) e).toList();
            ck(parents.size() == 2, "two_persistent_defenders");
            List<Villager> ordinary =
                    residents.stream().filter(e -> e.getType() == EntityTypes.VILLAGER).toList();
            for (Villager resident : ordinary) {
                ck(resident.getBrain().hasMemoryValue(MemoryModuleType.HOME)
                        && resident.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE), "native_home_and_job");
            }
            ck(parents.getFirst().getPersistentData().getLongOr("lotm_village_active", 0L) > 0L,
                    "fully_loaded_life_step");
            // Counts POIs within 64 blocks of the meeting point that still have space and sit on a
            // bed block. Four must remain free once the residents have claimed theirs.
            long spare = level.getPoiManager().getInRange(p -> true, layout.meeting(), 64,
                    PoiManager.Occupancy.HAS_SPACE).filter(p -> level.getBlockState(p.getPos()).getBlock() instanceof BedBlock).count();
            ck(spare == 4L, "four_spare_beds_after_real_tickets_actual_" + spare);
            // A diamond block placed on a road spot acts as a marker. If the reloaded piece
            // rebuilt the chunk, the marker would be overwritten, and a respawn would push the
            // count above 15.
            BlockPos road = layout.meeting().offset(-4, -1, 5);
            level.setBlock(road, Blocks.DIAMOND_BLOCK.defaultBlockState(), 18);
            NativeSettlements.Piece reload = new NativeSettlements.Piece(initial.createTag(
                    StructurePieceSerializationContext.fromLevel(level)));
            ChunkPos chunk = ChunkPos.containing(road);
            reload.postProcess(level, level.structureManager(), generator, level.getRandom(),
                    clip(level, chunk), chunk, origin);
            ck(level.getBlockState(road).is(Blocks.DIAMOND_BLOCK) && level.getEntitiesOfClass(
                    Villager.class, area, e -> e.isAlive()).size() == 15,
                    "piece_reload_neither_rebuilds_nor_repopulates");
            WildBeyonderEntity parentA = parents.get(0);
            WildBeyonderEntity parentB = parents.get(1);
            // Puts both parents next to each other near the meeting point, which the family check
            // appears to need.
            parentA.snapTo(Vec3.atBottomCenterOf(layout.meeting().offset(-1, 0, 5)));
            parentB.snapTo(parentA.position().add(1.0D, 0.0D, 0.0D));
            List<Villager> citizens = new ArrayList<>(ordinary);
            citizens.addAll(parents);
            ck(!BeyonderVillageLife.family(level, citizens, layout), "no_instant_birth");
            // With both parents given 48000 active ticks, food alone decides the next two checks:
            // no birth while parentB has none, a birth once it holds 6 bread.
            for (WildBeyonderEntity parent : parents) {
                parent.getPersistentData().putLong("lotm_village_active", 48_000L);
            }
            parentB.getInventory().clearContent();
            ck(!BeyonderVillageLife.family(level, citizens, layout), "birth_needs_real_food_both_parents");
            parentB.getInventory().addItem(new ItemStack(Items.BREAD, 6));
            ck(BeyonderVillageLife.family(level, citizens, layout), "two_residents_have_a_child");
            for (SmokeLoadedArea loadedArea : loaded) {
                loadedArea.ensureVisible();
            }
            Villager child = level.getEntitiesOfClass(
                    Villager.class, area, e -> e.isBaby()).getFirst();
            cleanup.add(child);
            ck(child.getType() == EntityTypes.VILLAGER && child.getPersistentData().contains("lotm_parent_a")
                    && child.getBrain().hasMemoryValue(MemoryModuleType.HOME), "ordinary_child_parentage_and_home");
            // parentB's 6 bread end at 3, so this birth took 3 from it. Calling family again right
            // away must still refuse, which shows the cooldown.
            ck(parentA.getInventory().countItem(Items.BREAD) == 3
                    && parentB.getInventory().countItem(Items.BREAD) == 3
                    && !BeyonderVillageLife.family(level, citizens, layout),
                    "finite_food_and_persistent_family_cooldown");
            // Round-trips the child through a saved tag into a new villager created with reason
            // LOAD. The defaults "" and "x" differ, so a missing tag on both sides cannot pass.
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            child.saveWithoutId(saved);
            Villager baby = EntityTypes.VILLAGER.create(level,
                    EntitySpawnReason.LOAD);
            baby.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            ck(baby.isBaby() && baby.getPersistentData().getStringOr("lotm_parent_a", "")
                    .equals(child.getPersistentData().getStringOr("lotm_parent_a", "x")),
                    "baby_age_parentage_survive_save");
            baby.discard();
            // A baby is refused. setAge(0) makes it adult, and then initiation must replace it
            // with a new beyonder entity while the child is removed.
            ck(BeyonderVillageLife.initiate(level, child, parentA) == null, "children_cannot_be_initiated");
            child.setAge(0);
            child.snapTo(parentA.position().add(-2.0D, 0.0D, 0.0D));
            WildBeyonderEntity initiate = BeyonderVillageLife.initiate(level, child, parentA);
            ck(initiate != null && child.isRemoved(), "grown_resident_becomes_beyonder_in_place");
            cleanup.add(initiate);
            ck(initiate.sequence() == 9 && initiate.getPersistentData().contains("lotm_parent_a"),
                    "initiate_keeps_family_identity");
            // 96000 active ticks make advancement due. The first call must succeed with either a
            // one-rank drop or corruption, and an immediate second call must return false.
            initiate.getPersistentData().putLong("lotm_village_active", 96_000L);
            int rank = initiate.sequence();
            ck(BeyonderVillageLife.advance(level, initiate), "loaded_time_advancement_or_loss_of_control");
            ck(initiate.corrupted() || initiate.sequence() == rank - 1, "real_rank_or_corruption_outcome");
            ck(!BeyonderVillageLife.advance(level, initiate), "advancement_not_repeated_each_tick");
            // A sequence-9 fool beyonder tagged to this village as "fixture:risk", set up so its
            // advancement is expected to fail.
            WildBeyonderEntity loss = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            loss.configure("fool", 9, 0, false);
            BeyonderVillageLife.tag(loss, "fixture:risk", "fool", origin, layout.meeting(), layout.meeting());
            // Pick the first id whose mixed roll lands on residue 0 modulo 12.
            long id = 0L;
            while (Math.floorMod(WorldRules.mix(780L, id, 1L), 12) != 0L) {
                id++;
            }
            // The UUID's two halves are the same 780 and id that passed the search above. The
            // check below expects this entity's advancement to end in corruption and zero sanity.
            loss.setUUID(new UUID(780L, id));
            loss.getPersistentData().putLong("lotm_village_active", 96_000L);
            loss.snapTo(parentA.position().add(3.0D, 0.0D, 0.0D));
            level.addFreshEntity(loss);
            cleanup.add(loss);
            ck(BeyonderVillageLife.advance(level, loss) && loss.corrupted() && OccultService.sanity(loss) == 0.0D,
                    "failed_advancement_really_loses_control");
            // No AI, so the zombie stays 3 blocks from parentA and only the defender's logic can
            // change targets.
            Zombie zombie =
                    EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            zombie.setNoAi(true);
            zombie.snapTo(parentA.position().add(0.0D, 0.0D, 3.0D));
            level.addFreshEntity(zombie);
            cleanup.add(zombie);
            ck(BeyonderActors.hostile(parentA, zombie) && !BeyonderActors.hostile(parentA, ordinary.getFirst()),
                    "defenders_attack_monsters_not_neighbours");
            // After a powers tick, parentA must still be targeting the zombie.
            parentA.setTarget(zombie);
            WildBeyonderPowers.tick(parentA);
            ck(parentA.getTarget() == zombie, "defender_engages_intruder");
            // The contact comes from the resident list. Its branch key and rank are read before it
            // dies because later checks use them.
            ExpansionOrganizations.ContactNpc contact = residents.stream()
                    .filter(e -> e instanceof ExpansionOrganizations.ContactNpc)
                    .map(e -> (ExpansionOrganizations.ContactNpc) e).findFirst().orElseThrow();
            String key = contact.getPersistentData().getStringOr("lotm_organization_branch", "");
            int contactRank = ContactStock.rank(contact);
            BeyonderActors.initialize(contact);
            // genericKill with Float.MAX_VALUE must kill it. The following tick and
            // re-initialization must not bring it back.
            ck(contact.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE)
                    && !contact.isAlive(), "contact_dies_natively");
            contact.tick();
            BeyonderActors.initialize(contact);
            ck(!contact.isAlive(), "dead_contact_cannot_heal_on_next_tick");
            for (SmokeLoadedArea loadedArea : loaded) {
                loadedArea.ensureVisible();
            }
            // Only items compatible with "fool_" plus the contact's rank, within 3 blocks of the
            // body, count toward the single expected drop.
            List<ItemEntity> drops = level.getEntitiesOfClass(
                    ItemEntity.class, contact.getBoundingBox().inflate(3.0D),
                    e -> OccultContent.compatible(e.getItem(), "fool_" + contactRank));
            cleanup.addAll(drops);
            ck(drops.size() == 1, "contact_drops_one_physical_characteristic");
            // Identity and position are saved before discard. After 12 organization ticks the UUID
            // must be gone, and spawnContact must refuse to recreate it for the same branch key.
            UUID identity = contact.getUUID();
            BlockPos at = contact.blockPosition();
            contact.discard();
            for (int i = 0; i < 12; i++) {
                ExpansionOrganizations.tick(level);
            }
            ck(level.getEntity(identity) == null
                    && ExpansionOrganizations.spawnContact(level, at, "fool", key) == null,
                    "dead_contact_never_recreated");
            // Set up with the legacy tutor tag and permanent invulnerability. Once added to the
            // level it is expected to be vulnerable, killable, and to drop one fool_9 item within
            // 2 blocks.
            MobContent.Tutor tutor = MobContent.TUTOR.get().create(level, EntitySpawnReason.EVENT);
            tutor.getPersistentData().putBoolean("lotm_tutor", true);
            tutor.setPermanentlyInvulnerable(true);
            tutor.snapTo(parentA.position().add(0.0D, 0.0D, 5.0D));
            level.addFreshEntity(tutor);
            cleanup.add(tutor);
            ck(!tutor.isInvulnerable(), "legacy_tutor_migrates_to_mortal");
            ck(tutor.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE) && !tutor.isAlive(),
                    "legacy_tutor_dies");
            for (SmokeLoadedArea loadedArea : loaded) {
                loadedArea.ensureVisible();
            }
            List<ItemEntity> tutorLoot = level.getEntitiesOfClass(
                    ItemEntity.class, tutor.getBoundingBox().inflate(2.0D),
                    e -> OccultContent.compatible(e.getItem(), "fool_9"));
            cleanup.addAll(tutorLoot);
            ck(tutorLoot.size() == 1, "legacy_tutor_drops_characteristic");
            // Counts villagers before invoking the three older level-tick handlers with fresh Post
            // events; any spawn inside the area would change the count.
            int count = level.getEntitiesOfClass(Villager.class, area,
                    e -> e.isAlive()).size();
            WildBeyonders.tick(new LevelTickEvent.Post(() -> true, level));
            ExpansionStructures.tick(new LevelTickEvent.Post(() -> true, level));
            ArchiveDungeons.tick(new LevelTickEvent.Post(() -> true, level));
            ck(level.getEntitiesOfClass(Villager.class, area,
                    e -> e.isAlive()).size() == count, "old_proximity_ticks_cannot_spawn_or_build");
            return checks;
        } finally {
            // Villagers release their HOME and JOB_SITE POIs before being discarded, so the beds
            // and job sites are freed for later runs.
            for (Entity e : cleanup) {
                if (e != null) {
                    if (e instanceof Villager npc) {
                        npc.releasePoi(MemoryModuleType.HOME);
                        npc.releasePoi(MemoryModuleType.JOB_SITE);
                    }
                    e.discard();
                }
            }
            // A second sweep discards every entity still in the area, including ones never added
            // to cleanup.
            for (Entity e : level.getEntities((Entity) null, area)) {
                if (e instanceof Villager npc) {
                    npc.releasePoi(MemoryModuleType.HOME);
                    npc.releasePoi(MemoryModuleType.JOB_SITE);
                }
                e.discard();
            }
            // Removes contact entries whose key contains the origin's packed long as text, then
            // marks the state dirty so the removal is saved.
            ExpansionState.get(level).contacts.entrySet()
                    .removeIf(entry -> entry.getKey().contains(Long.toString(origin.asLong())));
            ExpansionState.get(level).setDirty();
            server.setDifficulty(oldDifficulty, true);
            level.getGameRules().set(GameRules.MOB_DROPS, oldDrops, server);
            // Loaded areas close in reverse of the order they were opened.
            for (SmokeLoadedArea loadedArea : loaded.reversed()) {
                loadedArea.close();
            }
        }
    }

    /**
     * Covers exactly one chunk's x and z range, from the level's minimum Y up to one below
     * getMaxY, so postProcess writes only inside that column.
     */
    static BoundingBox clip(ServerLevel level, ChunkPos pos) {
        return new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxY() - 1, pos.getMaxBlockZ());
    }
}
