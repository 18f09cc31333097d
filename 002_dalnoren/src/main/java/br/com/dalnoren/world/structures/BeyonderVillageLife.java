/*
 * Every 200 game ticks, tick calls step. Step scans all entities, adopts village residents and
 * groups the non-contact villagers by village key. For each group whose chunks all have entities
 * loaded, it re-registers bed POIs, ages residents by 200, claims their POIs and tries
 * advancement. It then moves bread from ordinary villagers to Beyonders and tries one birth, or
 * one initiation if no birth happened. All state lives in each mob's persistent data under the
 * keys written by tag. The born handler tags children from ordinary breeding, and routine picks
 * day and night patrol targets.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Runs resident life in Beyonder villages: families, POI claims, bread sharing, initiation and advancement. */
public final class BeyonderVillageLife {
    /**
     * These are thresholds on the AGE counter, not on world time; step adds 200 per run, so
     * FAMILY_TICKS of 48,000 means 240 runs while the village is fully loaded.
     */
    public static final long FAMILY_TICKS = 48_000, TRAIN_TICKS = 72_000, ADVANCE_TICKS = 96_000;
    /**
     * CAPACITY blocks births once a group reaches 18 villagers; MAX_BEYONDERS stops initiation
     * once a group holds 4 wild Beyonders.
     */
    public static final int CAPACITY = 18, MAX_BEYONDERS = 4;
    public static final String AGE = "lotm_village_active", NEXT_BIRTH = "lotm_village_next_birth", NEXT_ADVANCE = "lotm_village_next_advance";

    private BeyonderVillageLife() {}

    /**
     * The same key is written to both lotm_village and lotm_citizen, and the meeting point is also
     * stored as lotm_wild_power_home. Only wild Beyonders get lotm_resident and fresh
     * NEXT_BIRTH/NEXT_ADVANCE thresholds. Tagging again therefore resets both schedules to 48,000
     * and 96,000 active ticks.
     */
    public static void tag(Mob npc, String key, String path, BlockPos origin, BlockPos home, BlockPos meeting) {
        CompoundTag data = npc.getPersistentData();
        data.putBoolean("lotm_village_resident", true); data.putString("lotm_village", key); data.putString("lotm_citizen", key); data.putString("lotm_village_path", path);
        data.putLong("lotm_village_origin", origin.asLong()); data.putLong("lotm_village_home", home.asLong()); data.putLong("lotm_village_meeting", meeting.asLong()); data.putLong("lotm_wild_power_home", meeting.asLong());
        if (npc instanceof WildBeyonderEntity) { data.putString("lotm_resident", key); data.putLong(NEXT_BIRTH, FAMILY_TICKS); data.putLong(NEXT_ADVANCE, ADVANCE_TICKS); }
    }
	    /** Tags an existing village resident with its branch layout and records organization contacts. */
    private static boolean adopt(ServerLevel level, Mob npc) {
        CompoundTag data = npc.getPersistentData();
        // Returning false keeps the mob out of step's groups for this run.
        if (!BeyonderActors.villageResident(npc)) return false;
        // Layout data is derived only when the origin is missing; the mob's current position
        // becomes its home, and an unknown branch key leaves it ungrouped.
        if (!data.contains("lotm_village_origin")) {
            String key = data.getStringOr("lotm_village", data.getStringOr("lotm_citizen", ""));
            OrganizationStructureState.Branch branch = OrganizationStructureState.get(level).branches.get(key);
            if (branch == null) return false;
            BlockPos origin = new BlockPos(branch.x(), branch.y(), branch.z());
            BeyonderVillages.Layout layout = BeyonderVillages.layout(origin, ExpansionStructures.blueprint(branch.pathway()));
            tag(npc, key, branch.pathway(), origin, npc.blockPosition(), layout.meeting());
        }
        // One contact record is kept per branch key, so the first contact seen for a key is stored
        // and later ones are ignored; setDirty makes the new record persist.
        if (npc instanceof ExpansionOrganizations.ContactNpc contact) {
	            String key = data.getStringOr("lotm_organization_branch", data.getStringOr("lotm_village", ""));
            ExpansionState state = ExpansionState.get(level);
            if (!state.contacts.containsKey(key)) {
                ExpansionState.Contact contactRecord = new ExpansionState.Contact(); contactRecord.branch = key; contactRecord.pathway = contact.pathway(); contactRecord.actor = npc.getUUID().toString(); contactRecord.x = npc.blockPosition().getX(); contactRecord.y = npc.blockPosition().getY(); contactRecord.z = npc.blockPosition().getZ();
                state.contacts.put(key, contactRecord); state.setDirty();
            }
        }
        // Contacts also return true; step filters them out after adoption.
        return true;
    }
    /**
     * Only the plain villager entity type counts, so wild Beyonders and other villager subclasses
     * with their own type are excluded.
     */
    private static boolean ordinary(Villager v) { return v.getType() == EntityTypes.VILLAGER; }
    private static long age(Mob npc) { return npc.getPersistentData().getLongOr(AGE, 0L); }
    /**
     * This gate is shared by parents, mentors, advancement and routine: an alive, adult, sane
     * resident that is not trading, targeting, or under power control.
     */
    private static boolean ready(WildBeyonderEntity npc) { return npc.isAlive() && !npc.isBaby() && !npc.corrupted() && !npc.isTrading() && npc.getTarget() == null && !WildBeyonderPowers.controlled(npc); }
    /**
     * A spawn cell needs a loaded chunk, generation allowed at feet and head height, two air
     * blocks, and a floor whose top face is sturdy.
     */
    private static boolean allowed(ServerLevel level, BlockPos p) { return level.hasChunkAt(p) && WorldService.mayGenerate(level, p) && WorldService.mayGenerate(level, p.above()) && level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir() && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP); }

    private static void claimPois(ServerLevel level, Villager npc) {
        CompoundTag data = npc.getPersistentData();
        // The flag is written only at the end, so any early return below makes the claim retry on
        // the next step.
        if (data.getBooleanOr("lotm_village_pois", false)) return;
        // A Beyonder without a HOME memory keeps its stored home if that block is still a bed.
        // Otherwise it takes the first bed POI with space within 16 blocks, and it gives up until
        // the next step if there is none.
        if (npc instanceof WildBeyonderEntity && !npc.getBrain().hasMemoryValue(MemoryModuleType.HOME)) {
            BlockPos home = BlockPos.of(data.getLongOr("lotm_village_home", npc.blockPosition().asLong()));
            if (!(level.getBlockState(home).getBlock() instanceof BedBlock)) {
                home = level.getPoiManager().getInRange(h -> true, npc.blockPosition(), 16, PoiManager.Occupancy.HAS_SPACE).map(PoiRecord::getPos).filter(p -> level.getBlockState(p).getBlock() instanceof BedBlock).findFirst().orElse(null);
                if (home == null) return;
                data.putLong("lotm_village_home", home.asLong());
            }
            npc.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), home));
        }
        // Absent memories are skipped. A memory in another dimension, in an unloaded chunk, or on
        // a block with no POI type aborts the whole claim, so the flag stays unset.
        for (MemoryModuleType<GlobalPos> memory : List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE)) {
            GlobalPos location = npc.getBrain().getMemory(memory).orElse(null);
            if (location == null) continue;
            if (!location.dimension().equals(level.dimension()) || !level.hasChunkAt(location.pos())) return;
            PoiManager manager = level.getPoiManager();
            Optional<Holder<PoiType>> type = PoiTypes.forState(level.getBlockState(location.pos()));
            if (type.isEmpty()) return;
            // A POI record is created if the block lacks one. One ticket is then taken at exactly
            // that position, so other villagers see the site as occupied.
            if (manager.getType(location.pos()).isEmpty()) manager.add(location.pos(), type.get());
            manager.take(h -> true, (h, pos) -> pos.equals(location.pos()), location.pos(), 1);
        }
        data.putBoolean("lotm_village_pois", true);
    }

    /** Attempts at most one birth between two ready Beyonder residents of the same village. */
    public static boolean family(ServerLevel level, List<Villager> residents, BeyonderVillages.Layout layout) {
        // A full village, or any resident with a target, blocks births for this step.
        if (residents.size() >= CAPACITY || residents.stream().anyMatch(v -> v.getTarget() != null)) return false;
        // Sorting by UUID string keeps the pair order the same from run to run, so the same pair
        // is tried first each time.
        List<WildBeyonderEntity> parents = residents.stream().filter(v -> v instanceof WildBeyonderEntity).map(v -> (WildBeyonderEntity) v).filter(v -> ready(v) && v.canBreed() && age(v) >= v.getPersistentData().getLongOr(NEXT_BIRTH, FAMILY_TICKS)).sorted(Comparator.comparing(v -> v.getUUID().toString())).toList();
        for (int i = 0; i < parents.size(); i++) for (int j = i + 1; j < parents.size(); j++) {
            WildBeyonderEntity first = parents.get(i), second = parents.get(j);
            // A pair must be within 6 blocks (36 squared), in line of sight, and share a village
            // key.
            if (first.distanceToSqr(second) > 36.0 || !first.hasLineOfSight(second) || !first.getPersistentData().getStringOr("lotm_village", "").equals(second.getPersistentData().getStringOr("lotm_village", ""))) continue;
            // Only bed heads with a free ticket, within 64 blocks of the meeting point and inside
            // the village bounds, qualify. Since this search ignores the pair, finding no bed ends
            // the whole attempt.
            BlockPos bed = level.getPoiManager().getInRange(h -> true, layout.meeting(), 64, PoiManager.Occupancy.HAS_SPACE).map(PoiRecord::getPos).filter(pos -> BeyonderVillages.bounds(layout).contains(Vec3.atCenterOf(pos)) && level.getBlockState(pos).getBlock() instanceof BedBlock && level.getBlockState(pos).getValue(BedBlock.PART) == BedPart.HEAD).findFirst().orElse(null);
            if (bed == null) return false;
            // The child is placed on the first horizontal neighbour of the first parent that
            // passes allowed and holds no living entity.
            BlockPos spawn = null; for (Direction d : Direction.Plane.HORIZONTAL) { BlockPos p = first.blockPosition().relative(d); if (allowed(level, p) && level.getEntitiesOfClass(LivingEntity.class, new AABB(p), LivingEntity::isAlive).isEmpty()) { spawn = p; break; } }
            if (spawn == null || !WorldService.mayGenerate(level, first.blockPosition()) || !WorldService.mayGenerate(level, second.blockPosition())) continue;
            Villager child = first.getBreedOffspring(level, second); if (child == null) return false;
            // The bed ticket is taken before spawning, so two births in one village cannot share a
            // bed.
            if (level.getPoiManager().take(h -> true, (h, pos) -> pos.equals(bed), bed, 1).isEmpty()) return false;
            CompoundTag data = first.getPersistentData();
            tag(child, data.getStringOr("lotm_village", ""), first.pathway(), BlockPos.of(data.getLongOr("lotm_village_origin", 0)), bed, layout.meeting());
            // An age of -24,000 makes the child a baby that needs that many growth ticks to become
            // an adult.
            child.setAge(-24_000); child.setPersistenceRequired(); child.getPersistentData().putString("lotm_parent_a", first.getUUID().toString()); child.getPersistentData().putString("lotm_parent_b", second.getUUID().toString());
            // The POI flag is set because HOME is assigned here and the bed ticket is already
            // held.
            child.getPersistentData().putBoolean("lotm_village_pois", true);
            child.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
            child.getBrain().setMemory(MemoryModuleType.MEETING_POINT, GlobalPos.of(level.dimension(), layout.meeting()));
            child.snapTo(spawn.getX() + .5, spawn.getY(), spawn.getZ() + .5, 0, 0);
            // If the level rejects the child, the bed ticket is released so the bed does not stay
            // claimed with nobody in it.
            if (!level.addFreshEntity(child)) { level.getPoiManager().release(bed); return false; }
            // Each parent loses up to 3 bread and waits another 48,000 active ticks; a parent at
            // AGE 50,000 next qualifies at 98,000.
            for (WildBeyonderEntity parent : List.of(first, second)) { parent.getInventory().removeItemType(Items.BREAD, 3); parent.getPersistentData().putLong(NEXT_BIRTH, age(parent) + FAMILY_TICKS); }
            level.broadcastEntityEvent(first, (byte) 18); level.broadcastEntityEvent(second, (byte) 18); return true;
        }
        return false;
    }

    public static WildBeyonderEntity initiate(ServerLevel level, Villager pupil, WildBeyonderEntity mentor) {
        // The pupil must be an ordinary adult that is not trading, within 10 blocks (100 squared)
        // of a ready mentor and in its line of sight, and its own cell must pass allowed.
        if (!ordinary(pupil) || !pupil.isAlive() || pupil.isBaby() || pupil.isTrading() || !ready(mentor) || pupil.distanceToSqr(mentor) > 100.0 || !pupil.hasLineOfSight(mentor) || !allowed(level, pupil.blockPosition())) return null;
        WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.CONVERSION); if (npc == null) return null;
        // floorMod keeps the pupil's UUID hash in 0..7 even when the hash is negative; a hash of
        // -3 gives 5, and the same pupil always gets the same value.
        npc.configure(mentor.pathway(), 9, Math.floorMod(pupil.getUUID().hashCode(), 8), false);
        CompoundTag data = mentor.getPersistentData();
        BlockPos home = pupil.getBrain().getMemory(MemoryModuleType.HOME).map(GlobalPos::pos).orElse(pupil.blockPosition());
        // The meeting point comes from the mentor's stored value, falling back to the mentor's own
        // position.
        tag(npc, data.getStringOr("lotm_village", ""), mentor.pathway(), BlockPos.of(data.getLongOr("lotm_village_origin", 0)), home, BlockPos.of(data.getLongOr("lotm_village_meeting", mentor.blockPosition().asLong())));
        for (String key : List.of("lotm_parent_a", "lotm_parent_b")) if (pupil.getPersistentData().contains(key)) npc.getPersistentData().putString(key, pupil.getPersistentData().getStringOr(key, ""));
        npc.getPersistentData().putString("lotm_former_villager", pupil.getUUID().toString());
        npc.setPersistenceRequired(); npc.snapTo(pupil.position()); npc.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), home)); npc.getPersistentData().putBoolean("lotm_village_pois", true);
        // Items are copied before the new entity is added, so a failed add leaves the pupil's
        // inventory intact.
        for (int slot = 0; slot < pupil.getInventory().getContainerSize(); slot++) npc.getInventory().addItem(pupil.getInventory().getItem(slot).copy());
        if (!level.addFreshEntity(npc)) return null;
        // Only the job-site ticket is released. The bed ticket stays held, and the new Beyonder's
        // HOME memory points at the same bed.
        pupil.releasePoi(MemoryModuleType.JOB_SITE); pupil.getBrain().eraseMemory(MemoryModuleType.HOME); pupil.getInventory().clearContent(); pupil.discard(); return npc;
    }

    public static boolean advance(ServerLevel level, WildBeyonderEntity npc) {
        CompoundTag data = npc.getPersistentData(); long active = age(npc);
        // Only ready Beyonders with a sequence above 5, a reached threshold, sanity of at least 65
        // and generation allowed at their position may try.
        if (!ready(npc) || npc.sequence() <= 5 || active < data.getLongOr(NEXT_ADVANCE, ADVANCE_TICKS) || OccultService.sanity(npc) < 65 || !WorldService.mayGenerate(level, npc.blockPosition())) return false;
        // The attempt count rises before the roll, so each attempt mixes a new value. The next
        // threshold scales with the current sequence: at sequence 9 and active 96,000 the next try
        // is at 192,000, and at sequence 7 it is 288,000 ticks later.
        long attempt = data.getLongOr("lotm_village_advances", 0) + 1; data.putLong("lotm_village_advances", attempt); data.putLong(NEXT_ADVANCE, active + ADVANCE_TICKS * (10 - npc.sequence()));
        // The roll depends only on the UUID and the attempt number, so the outcome of a given
        // attempt is reproducible.
        long risk = WorldRules.mix(npc.getUUID().getMostSignificantBits(), npc.getUUID().getLeastSignificantBits(), attempt);
        // A roll divisible by 12 means no advance: heavy strain of 100 plus a wild tick, yet it
        // still returns true as an attempt made.
        if (Math.floorMod(risk, 12) == 0) { OccultService.strain(npc, 100); OccultService.tickWild(npc); return true; }
        npc.advanceResident(); OccultService.strain(npc, 20); return true;
    }

    public static void routine(WildBeyonderEntity npc) {
        // Only ready residents on the server with a recorded origin patrol.
        if (!(npc.level() instanceof ServerLevel level) || !ready(npc)) return;
        CompoundTag data = npc.getPersistentData();
        if (!data.contains("lotm_village_origin")) return;
        BeyonderVillages.Layout layout = BeyonderVillages.layout(BlockPos.of(data.getLongOr("lotm_village_origin", 0)), ExpansionStructures.blueprint(npc.pathway()));
        // Night is the second half of each 24,000-tick clock cycle. The entrance index changes
        // every 400 game ticks and is offset by the UUID hash so residents spread over different
        // entrances; floorMod keeps it in range for negative hashes.
        boolean night = Math.floorMod(level.getOverworldClockTime(), 24_000) >= 12_000;
        // By night rotate through the entrances; by day stand just beside the meeting point.
        BlockPos target = night ? layout.entrances().get(Math.floorMod(level.getGameTime() / 400L + npc.getUUID().hashCode(), layout.entrances().size())) : layout.meeting().offset(-1, 0, 2);
        WildBeyonderPowers.patrol(npc, Vec3.atBottomCenterOf(target));
    }

    /**
     * The 200-tick interval here matches the 200 that step adds to each resident's AGE.
     */
    @SubscribeEvent public static void tick(LevelTickEvent.Post event) { if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 200 == 0) step(level); }

    @SubscribeEvent public static void born(BabyEntitySpawnEvent event) {
        // Only children whose first parent is a village resident, on a server level, are handled.
        Mob parentA = event.getParentA(), parentB = event.getParentB(); AgeableMob child = event.getChild(); if (!(parentA.level() instanceof ServerLevel) || child == null || !BeyonderActors.villageResident(parentA)) return;
        CompoundTag data = parentA.getPersistentData(); String key = data.getStringOr("lotm_village", "");
        // Both parents must carry the same non-empty village key.
        if (key.isEmpty() || !key.equals(parentB.getPersistentData().getStringOr("lotm_village", ""))) return;
        // The pathway falls back to "fool", the home is parentA's current position, and the
        // meeting point falls back to that position as well.
        tag(child, key, data.getStringOr("lotm_village_path", "fool"), BlockPos.of(data.getLongOr("lotm_village_origin", 0)), parentA.blockPosition(), BlockPos.of(data.getLongOr("lotm_village_meeting", parentA.blockPosition().asLong())));
        child.getPersistentData().putString("lotm_parent_a", parentA.getUUID().toString()); child.getPersistentData().putString("lotm_parent_b", parentB.getUUID().toString());
        // The flag stops claimPois from running for this child, so it gets no home memory or POI
        // ticket through that path.
        child.getPersistentData().putBoolean("lotm_village_pois", true);
    }

    public static void step(ServerLevel level) {
        // A LinkedHashMap keeps groups in entity iteration order.
        LinkedHashMap<String, List<Villager>> groups = new LinkedHashMap<>();
	        for (Entity e : level.getAllEntities()) {
	            // adopt runs for every living mob before the Villager check, so contacts are still
	            // tagged and recorded but never grouped.
	            if (e instanceof Mob mob && mob.isAlive() && adopt(level, mob) && mob instanceof Villager v && !(v instanceof ExpansionOrganizations.ContactNpc)) groups.computeIfAbsent(mob.getPersistentData().getStringOr("lotm_village", ""), k -> new ArrayList<>()).add(v);
	        }
	        for (List<Villager> list : groups.values()) {
            // The first villager's data supplies the pathway and origin for the whole group.
            if (list.isEmpty()) continue; Villager first = list.getFirst(); CompoundTag data = first.getPersistentData();
            // Groups whose pathway has no catalog entry are skipped entirely.
            String path = data.getStringOr("lotm_village_path", ""); if (OrganizationStructureCatalog.get(path) == null) continue;
            BlockPos origin = BlockPos.of(data.getLongOr("lotm_village_origin", 0)); BeyonderVillages.Layout layout = BeyonderVillages.layout(origin, ExpansionStructures.blueprint(path));
            // floorDiv maps negative block coordinates to the right chunk (x = -1 lies in chunk
            // -1). A group with any chunk lacking loaded entities does no aging, births or
            // initiation this run.
            boolean loaded = true; for (int x = Math.floorDiv(layout.min().getX(), 16); x <= Math.floorDiv(layout.max().getX(), 16); x++) for (int z = Math.floorDiv(layout.min().getZ(), 16); z <= Math.floorDiv(layout.max().getZ(), 16); z++) if (!level.areEntitiesLoaded(ChunkPos.pack(x, z))) loaded = false;
            if (!loaded) continue;
            // Bed heads from the layout that exist in the world but lack a POI record are
            // re-registered, so the bed searches in claimPois and family can find them.
            for (Map.Entry<BlockPos, BlockState> entry : layout.blocks().entrySet()) if (entry.getValue().getBlock() instanceof BedBlock && entry.getValue().getValue(BedBlock.PART) == BedPart.HEAD) { BlockPos pos = entry.getKey(); BlockState state = level.getBlockState(pos); Optional<Holder<PoiType>> poi = PoiTypes.forState(state); if (state.getBlock() instanceof BedBlock && poi.isPresent() && level.getPoiManager().getType(pos).isEmpty()) level.getPoiManager().add(pos, poi.get()); }
            // AGE is raised before claiming and advancement, so both see this run's value.
            for (Villager npc : list) { CompoundTag npcData = npc.getPersistentData(); npcData.putLong(AGE, age(npc) + 200); claimPois(level, npc); if (npc instanceof WildBeyonderEntity wild) advance(level, wild); }
            // Adults are gathered after advancement, so a resident that failed badly and is no
            // longer ready is excluded.
            List<WildBeyonderEntity> adults = list.stream().filter(v -> v instanceof WildBeyonderEntity beyonder && ready(beyonder)).map(v -> (WildBeyonderEntity) v).toList();
            // A Beyonder with fewer than 3 bread receives 3 from the first ordinary adult within 4
            // blocks that holds at least 6. The break limits this to one transfer per Beyonder per
            // step.
            for (WildBeyonderEntity parent : adults) if (parent.getInventory().countItem(Items.BREAD) < 3) for (Villager farmer : list) if (ordinary(farmer) && !farmer.isBaby() && farmer.distanceToSqr(parent) <= 16 && farmer.getInventory().countItem(Items.BREAD) >= 6) { farmer.getInventory().removeItemType(Items.BREAD, 3); parent.getInventory().addItem(new ItemStack(Items.BREAD, 3)); break; }
            // A successful birth skips initiation for this group until the next step.
            if (family(level, list, layout)) continue;
            long ordinary = list.stream().filter(BeyonderVillageLife::ordinary).count(), wild = list.size() - ordinary;
            // Initiation needs ordinary villagers to outnumber Beyonders by more than 3; with 2
            // Beyonders at least 6 ordinary villagers are needed. Pupils must be adults with
            // 72,000 active ticks and a home memory.
            if (wild < MAX_BEYONDERS && ordinary > wild + 3 && !adults.isEmpty()) for (Villager pupil : list) if (ordinary(pupil) && !pupil.isBaby() && age(pupil) >= TRAIN_TICKS && pupil.getBrain().hasMemoryValue(MemoryModuleType.HOME)) {
                // The first adult within 10 blocks mentors. The break allows at most one
                // initiation per group per step, and a failed initiation moves on to the next
                // pupil.
                WildBeyonderEntity mentor = adults.stream().filter(m -> m.distanceToSqr(pupil) <= 100).findFirst().orElse(null);
                if (mentor != null && initiate(level, pupil, mentor) != null) break;
            }
        }
    }
}
