/*
 * Keeps a saved record of each settlement and, every 200 ticks in the overworld, registers or
 * fills settlements near living non-spectator players. It then gives time to at most three loaded
 * towns per pass. ensure records a Town under a string key. For imported landmark settlements it
 * also builds on a street graph: a bell, up to four beds with job blocks and villagers, and a
 * chest of recipe books. Each processed pass adds 200 to a town's active time, which gates
 * exchange (one bread-for-paper swap per day), train (turning a villager into a beyonder resident)
 * and advance. routine walks those residents between market and home.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.world.ChunkedJsonCodec;
import br.com.dalnoren.world.FormulaAcquisition;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.structures.MonumentalStructures;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class SettlementLife {
    /**
     * train needs active >= (initiates + 1) * this, so the first initiate is possible after 24000
     * active ticks and the second after 48000.
     */
    public static final long TRAINING_TICKS = 24_000L;
    /**
     * Gap between resident advancements, and also the minimum active time for training while the
     * town has no recorded trades.
     */
    public static final long ADVANCE_TICKS = 48_000L;
    /**
     * Persisted through Gson as public fields; anchor, archivePos and meeting hold packed BlockPos
     * longs, and residents maps a row 0..3 to a villager UUID string.
     */
    public static final class Town {
        public String path;
        public long anchor;
        public long active;
        /**
         * Starts at -1 so that day 0 is never treated as already traded.
         */
        public long lastTradeDay = -1L;
        public boolean imported;
        public boolean archive;
        public boolean meetingReady;
        public long archivePos;
        public long meeting;
        public Map<Integer, String> residents = new LinkedHashMap<>();
        public List<String> initiates = new ArrayList<>();
        public long trades;
    }

    /**
     * World saved data holding every town by key, stored as JSON through the chunked codec.
     */
    public static final class State extends SavedData {
        private static final Gson JSON = new Gson();
        public Map<String, Town> towns = new LinkedHashMap<>();
        public static final SavedDataType<State> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "settlement_life"), State::new, ChunkedJsonCodec.STORAGE.xmap(State::read, JSON::toJson));
        public static State get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
        /**
         * Rejects oversized text, more than 8192 towns, any town with null collections, more than
         * 4 residents or 2 initiates, or a pathway unknown to the catalog; the exception aborts
         * the load.
         */
        private static State read(String raw) {
            if (raw.length() > 8_000_000) throw new IllegalArgumentException("settlement_save_bounds");
            State s = JSON.fromJson(raw, State.class);
            // A null parse result yields a fresh empty state instead of failing.
            if (s == null) return new State();
            if (s.towns == null) s.towns = new LinkedHashMap<>();
            if (s.towns.size() > 8_192) throw new IllegalArgumentException("settlement_limit");
            for (Town t : s.towns.values()) {
                if (t == null || t.residents == null || t.initiates == null || t.residents.size() > 4
                        || t.initiates.size() > 2 || Catalog.INSTANCE.pathway(t.path) == null)
                    throw new IllegalArgumentException("settlement_identity");
            }
            return s;
        }
    }
    private SettlementLife() {}
    /**
     * True when a mob could stand at p: air at p and above, a sturdy top face below, no fluid at
     * p, and all three positions allowed by mayGenerate.
     */
    private static boolean clear(ServerLevel l, BlockPos p) {
        return WorldService.mayGenerate(l,p) && WorldService.mayGenerate(l,p.above()) && WorldService.mayGenerate(l,p.below())
            && l.getBlockState(p).isAir() && l.getBlockState(p.above()).isAir()
            && l.getBlockState(p.below()).isFaceSturdy(l,p.below(),Direction.UP) && l.getFluidState(p).isEmpty();
    }
    /**
     * True when no living entity overlaps p or the block above it.
     */
    private static boolean vacant(ServerLevel l, BlockPos p) {
        return l.getEntitiesOfClass(LivingEntity.class, new AABB(p).expandTowards(0, 1, 0), LivingEntity::isAlive).isEmpty();
    }
    /**
     * Returns null only for an imported key without settlement-branch support, or a new key when
     * 8192 towns already exist; otherwise returns the stored town, populating it step by step over
     * repeated calls.
     */
    public static Town ensure(ServerLevel level, String key, BlockPos anchor, String path, AABB bounds, boolean imported) {
        if (imported && !MonumentalStructures.supportsSettlementBranch(key)) return null;
        State s = State.get(level);
        if (!s.towns.containsKey(key) && s.towns.size() >= 8_192) return null;
        Town town = s.towns.get(key);
        if (town == null) {
            town = new Town(); town.path = path; town.anchor = anchor.asLong(); town.imported = imported;
            s.towns.put(key, town);
        }
        // The stored anchor replaces the argument, so an existing town keeps its first anchor or
        // the one chosen by the ring search below.
        anchor = BlockPos.of(town.anchor); s.setDirty();
        if (!imported) return town;
        // Population waits until entities are loaded at the anchor; the record is still kept.
        if (!level.areEntitiesLoaded(ChunkPos.containing(anchor).pack())) return town;
        // Fully set-up towns skip the street scan.
        if (town.residents.size() == 4 && town.archive && town.meetingReady) return town;
        var graph = CityQuarter.streets(level, anchor, bounds);
        // Too few streets around the anchor: search rings outward for a better-connected spot.
        if (graph.size() < 24 && town.residents.isEmpty()) search: for (int r=4;r<=32;r+=4) for (int a=0;a<8;a++) for (int dy : new int[]{0,1,-1,2,-2,3,-3,4,-4}) {
            // Probes 8 directions 45 degrees apart on rings of radius 4 to 32; e.g. r=8, a=2
            // truncates cos to 0 and sin to 8, giving offset (0, dy, 8). dy alternates 0, 1, -1
            // and so on up to ±4.
            BlockPos p = anchor.offset((int)(Math.cos(a*Math.PI/4)*r), dy, (int)(Math.sin(a*Math.PI/4)*r));
            if (bounds.contains(Vec3.atBottomCenterOf(p)) && clear(level,p) && level.areEntitiesLoaded(ChunkPos.containing(p).pack())) {
                var candidate = CityQuarter.streets(level,p,bounds);
                // The move is saved in town.anchor; this search runs only while the town has no
                // residents, so a populated town does not drift.
                if (candidate.size() >= 24) { graph = candidate; anchor = p; town.anchor = p.asLong(); break search; }
            }
        }
        // Still under 24 street nodes: give up for now, and a later call retries.
        if (graph.size() < 24) return town;
        BlockPos hub = anchor; var streets = graph;
        // Candidate spots are street nodes more than 4 blocks from the hub (distSqr > 16) that are
        // clear and vacant, nearest first. hub and streets are copies the lambdas can capture.
        List<BlockPos> spots = graph.keySet().stream().filter(p -> p.distSqr(hub) > 16 && clear(level,p) && vacant(level,p)).sorted(Comparator.comparingDouble(p -> p.distSqr(hub))).toList();
        // The spot list is not rebuilt, so the checks are repeated here and in the loops below.
        // That stops a block placed earlier in this call from being reused.
        if (!town.meetingReady) for (BlockPos bell : spots) if (clear(level,bell) && vacant(level,bell) && Direction.Plane.HORIZONTAL.stream().filter(d->clear(level,bell.relative(d))).count()>=3) {
            level.setBlock(bell,Blocks.BELL.defaultBlockState(),3); town.meeting = bell.asLong(); town.meetingReady = true; s.setDirty(); break;
        }
        // Each row stands for a fixed profession; only rows without a recorded resident are
        // filled.
        for (int row=0; row<4; row++) if (!town.residents.containsKey(row)) {
            BlockPos foot=null, head=null, job=null, spawn=null;
            // Layout per row: bed foot at f, head one block east, job block two south, spawn one
            // north. All four must be street nodes that are clear and vacant, and the foot needs
            // at least 3 street neighbours.
            for (BlockPos f : spots) { BlockPos h=f.east(), j=f.south(2), sp=f.north();
                if (!graph.containsKey(h) || !graph.containsKey(j) || !graph.containsKey(sp) || !clear(level,f) || !clear(level,h) || !clear(level,j) || !clear(level,sp) || !vacant(level,f) || !vacant(level,h) || !vacant(level,sp) || !vacant(level,j)
                        || Direction.Plane.HORIZONTAL.stream().filter(d -> streets.containsKey(f.relative(d))).count() < 3) continue; foot=f; head=h; job=j; spawn=sp; break; }
            // No spot fits this row, so the later rows are not tried either.
            if (foot == null) break;
            // A name-based UUID from key and row gives the same id on every call, so an already
            // spawned resident is found and recorded rather than duplicated.
            UUID id = UUID.nameUUIDFromBytes(("lotm-resident:" + key + ":" + row).getBytes(StandardCharsets.UTF_8));
            if (level.getEntity(id) != null) { town.residents.put(row, id.toString()); continue; }
            Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.STRUCTURE); if (v == null) break;
            // The bed faces east, matching the head placed east of the foot.
            BlockState bed = Blocks.BED.pick(DyeColor.WHITE).defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
            level.setBlock(foot, bed.setValue(BedBlock.PART, BedPart.FOOT),3); level.setBlock(head, bed.setValue(BedBlock.PART, BedPart.HEAD),3);
            Block work = switch (row) {case 0->Blocks.COMPOSTER;case 1->Blocks.LECTERN;case 2->Blocks.BLAST_FURNACE;default->Blocks.BREWING_STAND;}; level.setBlock(job,work.defaultBlockState(),3);
            ResourceKey<VillagerProfession> profession=switch(row){case 0->VillagerProfession.FARMER;case 1->VillagerProfession.LIBRARIAN;case 2->VillagerProfession.ARMORER;default->VillagerProfession.CLERIC;};
            v.setUUID(id); v.setPersistenceRequired(); v.setVillagerData(v.getVillagerData().withProfession(level.registryAccess(),profession).withLevel(1)); v.snapTo(spawn.getX()+.5,spawn.getY(),spawn.getZ()+.5,0,0);
            v.getPersistentData().putString("lotm_citizen",key); v.getBrain().setMemory(MemoryModuleType.HOME,GlobalPos.of(level.dimension(),head)); v.getBrain().setMemory(MemoryModuleType.JOB_SITE,GlobalPos.of(level.dimension(),job));
            if (town.meetingReady) v.getBrain().setMemory(MemoryModuleType.MEETING_POINT,GlobalPos.of(level.dimension(),BlockPos.of(town.meeting)));
            // Claims the bed and job-block points of interest within radius 1 of their exact
            // positions, so they are taken along with the HOME and JOB_SITE memories just set.
            BlockPos home=head,work0=job; level.getPoiManager().take(type->true,(poi,pos)->pos.equals(home),home,1); level.getPoiManager().take(type->true,(poi,pos)->pos.equals(work0),work0,1);
            v.setVillagerDataFinalized(true); if(row==0)v.getInventory().addItem(new ItemStack(Items.BREAD,8)); if(row==1)v.getInventory().addItem(new ItemStack(Items.PAPER,8));
            // If the villager cannot be added, the bed and job block are removed and filling
            // stops; the row stays empty for a later call.
            if(!level.addFreshEntity(v)) { level.setBlock(foot,Blocks.AIR.defaultBlockState(),3); level.setBlock(head,Blocks.AIR.defaultBlockState(),3); level.setBlock(job,Blocks.AIR.defaultBlockState(),3); break; }
            town.residents.put(row, id.toString()); s.setDirty();
        }
        // The archive goes on the first spot with 3 clear horizontal neighbours. If no chest block
        // entity appears, archive stays false and a later call tries again.
        if (!town.archive) for (BlockPos chest : spots) if (clear(level,chest) && vacant(level,chest) && Direction.Plane.HORIZONTAL.stream().filter(d -> clear(level,chest.relative(d))).count()>=3) {
            level.setBlock(chest,Blocks.CHEST.defaultBlockState(),2);
            // Slots 0 to 3 get the books for sequences 8 down to 5 (sq=8 goes to slot 0, sq=5 to
            // slot 3).
            if (level.getBlockEntity(chest) instanceof ChestBlockEntity box) { for (int sq=8;sq>=5;sq--) box.setItem(8-sq,new ItemStack(LotmMod.item(Catalog.INSTANCE.recipe("potion_"+town.path+"_"+sq).bookItemId()))); box.setChanged(); town.archive=true; town.archivePos=chest.asLong(); s.setDirty(); }
            break;
        }
        // Contacts whose branch equals the key or starts with key plus ":" are tagged with their
        // contact position as city home and with this key.
        for (ExpansionState.Contact c : ExpansionState.get(level).contacts.values()) if (c.branch.equals(key) || c.branch.startsWith(key+":"))
            if (level.getEntityInAnyDimension(UUID.fromString(c.actor)) instanceof ExpansionOrganizations.ContactNpc actor) {
                actor.getPersistentData().putLong("lotm_city_home",new BlockPos(c.x,c.y,c.z).asLong()); actor.getPersistentData().putString("lotm_city",key);
            }
        return town;
    }
    /**
     * Living adult plain villagers within 40 blocks of the anchor, excluding any entity flagged as
     * a village resident.
     */
    private static List<Villager> people(ServerLevel level, Town t) { return level.getEntitiesOfClass(Villager.class, new AABB(BlockPos.of(t.anchor)).inflate(40), v -> v.getType()==EntityTypes.VILLAGER && v.isAlive() && !v.isBaby() && !v.getPersistentData().getBooleanOr("lotm_village_resident", false)); }
    /**
     * Free room for item: an empty slot counts as 64, and a matching stack counts its space left.
     */
    private static int capacity(SimpleContainer inventory, Item item) { int n=0; for(int i=0;i<inventory.getContainerSize();i++){ ItemStack s=inventory.getItem(i); if(s.isEmpty())n+=64; else if(s.is(item))n+=Math.max(0,s.getMaxStackSize()-s.getCount()); } return n; }
    /**
     * day is the overworld clock divided by 24000, so each town makes at most one swap per day.
     * The first ordered pair within 4 blocks, in sight and not trading, where a holds 2 bread and
     * b holds 2 paper and each has room, swaps them. Both orders of every pair are tried.
     */
    public static boolean exchange(ServerLevel level, Town town, List<Villager> villagers) {
        long day = Math.floorDiv(level.getOverworldClockTime(), 24_000L);
        if (town.lastTradeDay == day) return false;
        for (Villager a : villagers) for (Villager b : villagers) if (a != b && !a.isTrading() && !b.isTrading() && a.distanceToSqr(b) <= 16 && a.hasLineOfSight(b) && WorldService.mayGenerate(level,a.blockPosition()) && WorldService.mayGenerate(level,b.blockPosition())) {
            SimpleContainer ai=a.getInventory(), bi=b.getInventory(); if(ai.countItem(Items.BREAD)<2||bi.countItem(Items.PAPER)<2||capacity(ai,Items.PAPER)<2||capacity(bi,Items.BREAD)<2) continue;
            ai.removeItemType(Items.BREAD,2); bi.removeItemType(Items.PAPER,2); ai.addItem(new ItemStack(Items.PAPER,2)); bi.addItem(new ItemStack(Items.BREAD,2));
            town.lastTradeDay=day; town.trades++; a.getLookControl().setLookAt(b,30,30); b.getLookControl().setLookAt(a,30,30); level.sendParticles(ParticleTypes.HAPPY_VILLAGER,a.getX(),a.getY()+1.5,a.getZ(),3,.2,.2,.2,0); State.get(level).setDirty(); return true;
        }
        return false;
    }
    public static boolean train(ServerLevel level, String key, Town t, List<Villager> villagers) {
        // Example: with one initiate, active must reach 48000. With no trades yet, even the first
        // initiate waits until active reaches 48000.
        if (t.initiates.size() >= 2 || t.active < (t.initiates.size()+1)*TRAINING_TICKS || (t.trades==0 && t.active<ADVANCE_TICKS)) return false;
        // At least three of the gathered villagers must still remember a home.
        if (villagers.stream().filter(v -> v.getBrain().hasMemoryValue(MemoryModuleType.HOME)).count()<3) return false;
        // reduce keeps the last matching villager in list order.
        Villager pupil = villagers.stream().filter(v -> v.isAlive() && !v.isBaby() && !v.isTrading() && v.getType()==EntityTypes.VILLAGER).reduce((a,b)->b).orElse(null); if (pupil == null) return false;
        WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.CONVERSION); if (npc == null) return false;
        // The last configure argument is the pupil's UUID hash folded into 0..7.
        npc.configure(t.path,9,Math.floorMod(pupil.getUUID().hashCode(),8),false); npc.snapTo(pupil.position());
        // routine reads the home and market positions, and advance reads the next-advance time,
        // set here to active + 48000.
        npc.getPersistentData().putString("lotm_resident",key); npc.getPersistentData().putLong("lotm_resident_home",pupil.blockPosition().asLong()); npc.getPersistentData().putLong("lotm_resident_market",t.anchor); npc.getPersistentData().putLong("lotm_resident_next",t.active+ADVANCE_TICKS);
        npc.getPersistentData().putBoolean("lotm_village_resident",true); npc.getPersistentData().putString("lotm_former_villager",pupil.getUUID().toString());
        // The pupil loses its POIs and is discarded only after the new entity is added, so a
        // failed spawn consumes nothing.
        if (!WorldService.mayGenerate(level,pupil.blockPosition()) || !level.addFreshEntity(npc)) return false; pupil.releasePoi(MemoryModuleType.JOB_SITE); pupil.releasePoi(MemoryModuleType.HOME); pupil.discard(); t.initiates.add(npc.getUUID().toString()); State.get(level).setDirty(); return true;
    }
    /**
     * Night is clock mod 24000 at or above 12000: head home at night and to the market by day.
     * Each call moves 0.055 blocks horizontally, and stops within 1 block of the target.
     */
    public static void routine(WildBeyonderEntity npc) {
        if (!(npc.level() instanceof ServerLevel l) || npc.isTrading() || npc.corrupted() || WildBeyonderPowers.controlled(npc)) return;
        var tag=npc.getPersistentData(); boolean night=Math.floorMod(l.getOverworldClockTime(),24_000L)>=12_000L; BlockPos to=BlockPos.of(tag.getLongOr(night?"lotm_resident_home":"lotm_resident_market",npc.blockPosition().asLong()));
        Vec3 delta=Vec3.atBottomCenterOf(to).subtract(npc.position()).multiply(1,0,1); if(delta.lengthSqr()<1) return; Vec3 n=delta.normalize().scale(.055); AABB next=npc.getBoundingBox().move(n);
        // The step is taken only if the next box is collision-free, over a city floor, free of
        // other living entities and allowed by mayGenerate; otherwise the resident waits.
        if (WorldService.mayGenerate(l, BlockPos.containing(npc.position().add(n))) && l.noCollision(npc,next) && CityQuarter.floor(l, BlockPos.containing(npc.position().add(n))) && l.getEntitiesOfClass(LivingEntity.class,next,e->e!=npc&&e.isAlive()).isEmpty()) npc.move(MoverType.SELF,n);
    }
    /**
     * An initiate advances once its due time has passed, with sequence above 5, sanity at least
     * 60, not corrupted, not trading and without a target; it is then rescheduled ADVANCE_TICKS
     * later. Ids not resolving to a loaded beyonder are skipped.
     */
    public static void advance(ServerLevel level, Town t) {
        for (String id : t.initiates) if (level.getEntity(UUID.fromString(id)) instanceof WildBeyonderEntity npc && !npc.corrupted() && npc.sequence()>5 && npc.getPersistentData().getLongOr("lotm_resident_next",Long.MAX_VALUE)<=t.active && OccultService.sanity(npc)>=60 && !npc.isTrading() && npc.getTarget()==null) { npc.advanceResident(); npc.getPersistentData().putLong("lotm_resident_next",t.active+ADVANCE_TICKS); }
    }
    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension()!=Level.OVERWORLD || level.getGameTime()%200L!=0L) return;
        // seen keeps each landmark's main town to one ensure per pass when several players stand
        // near it; budget caps town updates at three.
        State s=State.get(level); Set<String> seen=new HashSet<>(); int budget=3;
        for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isSpectator()) {
            for (MonumentalStructures.CompletedLandmark site : MonumentalStructures.completedNear(level,player.blockPosition(),32)) if (MonumentalStructures.supportsSettlement(site.id())) {
                // A blank landmark pathway falls back to the first delegation listed for the
                // landmark.
                var contact=ExpansionState.get(level).contacts.get(site.key()); String path=site.pathway().isBlank()?LandmarkServices.delegations(site.id()).getFirst():site.pathway();
                if (contact!=null && seen.add(site.key())) ensure(level,site.key(),new BlockPos(contact.x,contact.y,contact.z),path,site.bounds(),true);
                // A player inside the landmark, on a city floor and over 48 blocks from its
                // contact (or with no contact) gets a district town.
                if (site.bounds().contains(player.position()) && CityQuarter.floor(level,player.blockPosition()) && (contact==null || player.distanceToSqr(contact.x,contact.y,contact.z)>48*48)) {
                    // Districts use 128-block grid cells; e.g. x=300, z=-5 gives floorDiv 2 and
                    // -1, key "<site>:district:2:-1".
                    String key=site.key()+":district:"+Math.floorDiv(player.blockPosition().getX(),128)+":"+Math.floorDiv(player.blockPosition().getZ(),128);
                    // At most 8 district towns per landmark; new cells beyond that are skipped.
                    if (!s.towns.containsKey(key) && s.towns.keySet().stream().filter(k->k.startsWith(site.key()+":district:")).count()>=8) continue;
                    ensure(level,key,player.blockPosition(),path,site.bounds(),true);
                }
            }
            for (Villager v : level.getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(48.0), npc -> npc.getType()==EntityTypes.VILLAGER && npc.isAlive() && !npc.isBaby() && !npc.getPersistentData().getBooleanOr("lotm_village_resident", false))) {
                // Only the first villager with a home in this dimension is used per player. A home
                // within 16 blocks of a completed landmark ends the scan for that player.
                GlobalPos home=v.getBrain().getMemory(MemoryModuleType.HOME).orElse(null); if(home==null||!home.dimension().equals(level.dimension())) continue; BlockPos anchor=home.pos(); if(!MonumentalStructures.completedNear(level,anchor,16).isEmpty()) break;
                // Reuses a non-imported town within 96 blocks of the home, else names a village by
                // its 128-block grid cell.
                String key=s.towns.entrySet().stream().filter(e->!e.getValue().imported&&BlockPos.of(e.getValue().anchor).distSqr(anchor)<96*96).map(Map.Entry::getKey).findFirst().orElse("village:"+Math.floorDiv(anchor.getX(),128)+":"+Math.floorDiv(anchor.getZ(),128));
                ensure(level,key,anchor,FormulaAcquisition.path(key.hashCode()),new AABB(anchor).inflate(40),false); break;
            }
        }
        // Rotating the start by the pass count spreads the three-town budget; e.g. 5 towns on pass
        // 7 start at index 2.
        List<Map.Entry<String,Town>> loaded=new ArrayList<>(s.towns.entrySet()); if(!loaded.isEmpty())Collections.rotate(loaded,-Math.floorMod(level.getGameTime()/200L,loaded.size()));
        // A town counts against the budget only when its anchor chunk and entities are loaded, a
        // player is within 96 blocks and at least three villagers are present.
        for (Map.Entry<String,Town> entry : loaded) { Town t=entry.getValue(); BlockPos anchor=BlockPos.of(t.anchor); if (!level.hasChunkAt(anchor)||!level.areEntitiesLoaded(ChunkPos.containing(anchor).pack())||level.getNearestPlayer(anchor.getX(),anchor.getY(),anchor.getZ(),96,false)==null) continue; List<Villager> v=people(level,t); if(v.size()<3) continue; t.active+=200; exchange(level,t,v); train(level,entry.getKey(),t,v); advance(level,t); s.setDirty(); if(--budget<=0) break; }
    }
}
