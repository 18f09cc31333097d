/*
 * Loads organization building templates from bundled compressed NBT and checks each one against
 * its catalog entry: byte count, SHA-256, size, block count, a block blacklist and its service
 * anchors. Each validated blueprint is cached by path. Placement first runs a rejection check (or
 * the village variant), then builds an ordered map of target states, writes them, spawns the
 * contact NPC and records the branch in OrganizationStructureState. If writing or spawning throws
 * a runtime exception, the spawned entities are discarded. Each changed block that still holds the
 * written state is then restored, newest first.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ExpansionStructures {
    /**
     * Offset is relative to the template's minimum corner and lies within the template size.
     */
    public record PlacedBlock(BlockPos offset, BlockState state) {}
    /**
     * Block list, size and the NPC and altar anchors are all relative to the placement origin.
     */
    public record Blueprint(OrganizationStructureCatalog.Building definition, List<PlacedBlock> blocks, BlockPos size, BlockPos npc, BlockPos altar) {}
    /**
     * Origin, npc and altar are absolute world positions.
     */
    public record Placement(String pathway, String branchId, BlockPos origin, BlockPos npc, BlockPos altar) {}
    /**
     * Only fully validated blueprints are stored, so a rejected path is read and rejected again on
     * every call.
     */
    private static final Map<String, Blueprint> CACHE = new ConcurrentHashMap<>();
    private static final Map<ServerLevel, Map<String, Long>> RETRY = new WeakHashMap<>();
    /**
     * Names are matched without the 'minecraft:' prefix, and one palette hit rejects the whole
     * template.
     */
    private static final Set<String> FORBIDDEN = Set.of("air","cave_air","void_air","water","lava","fire","soul_fire","structure_void","jigsaw","structure_block","command_block","chain_command_block","repeating_command_block","spawner","trial_spawner","vault","tnt","chest","trapped_chest","barrel","hopper","dispenser","dropper");
    private ExpansionStructures() {}

    public static void register() {
        MonumentalStructures.register();
    }

    private static BlockPos pos(List<Integer> v){return new BlockPos(v.get(0),v.get(1),v.get(2));}

    /**
     * Delegates to the path-only lookup, so one cached blueprint serves every level.
     */
    public static Blueprint blueprint(ServerLevel level, String path) { return blueprint(path); }
    public static Blueprint blueprint(String path) {
        // The unknown-path IllegalArgumentException is thrown before the try, so the catch below
        // does not wrap it.
        Blueprint cached = CACHE.get(path); if (cached != null) return cached;
        var m = OrganizationStructureCatalog.get(path); if (m == null) throw new IllegalArgumentException("Unknown organization structure");
        try (InputStream in = ExpansionStructures.class.getResourceAsStream("/"+m.resource())) {
            if (in == null) throw new IOException("Missing organization NBT");
            // Reads at most 131073 bytes, so the following length check against the catalog byte
            // count runs before the hash compares content.
            byte[] bytes = in.readNBytes(131073);
            if (bytes.length != m.bytes() || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(m.sha256())) throw new IOException("Organization NBT hash mismatch");
            // Decompressed NBT is capped at 4 MiB, separately from the compressed size checked
            // above.
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(4L * 1024 * 1024));
            ListTag size = root.getListOrEmpty("size");
            if (size.size()!=3 || !root.getListOrEmpty("entities").isEmpty()) throw new IOException("Unexpected shape/entities");
            for (int i=0;i<3;i++) if (size.getIntOr(i,-1)!=m.size().get(i)) throw new IOException("Shape changed");
            ListTag palette = root.getListOrEmpty("palette");
            if (palette.isEmpty()||palette.size()>512) throw new IOException("Palette bounds");
            ArrayList<BlockState> states = new ArrayList<>();
            for (int i=0;i<palette.size();i++) {
                // Entries may hold only 'id' and 'properties'. substring(10) drops the
                // ten-character 'minecraft:' prefix, so 'minecraft:chest' is checked as 'chest'.
                CompoundTag preset = palette.getCompoundOrEmpty(i); String id = preset.getStringOr("id",""); if (!preset.keySet().stream().allMatch(k -> k.equals("id") || k.equals("properties")) || !id.startsWith("minecraft:") || FORBIDDEN.contains(id.substring(10))) throw new IOException("Unsafe imported state "+id);
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, preset);
                // Comparing the decoded block's registry key with the requested id catches ids
                // that decode to a different block.
                if (state.isAir() || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(id)) throw new IOException("Unknown imported block "+id);
                // Every listed property must round-trip through the decoded state; waterlogged states are rejected.
                CompoundTag requested = preset.getCompoundOrEmpty("properties");
                CompoundTag actual = NbtUtils.writeBlockState(state).getCompoundOrEmpty("properties");
                // Any requested property that is empty, or that the decoded state holds with
                // another value, aborts the import.
                for (String key : requested.keySet()) if (requested.getString(key).isEmpty() || !requested.getString(key).equals(actual.getString(key))) throw new IOException("Imported state property mismatch "+id+" "+key);
                if (requested.getStringOr("waterlogged","false").equals("true")) throw new IOException("Wet imported state");
                states.add(state);
            }
            ListTag rawBlocks = root.getListOrEmpty("blocks"); if (rawBlocks.size()!=m.blocks()) throw new IOException("Geometry count mismatch");
            ArrayList<PlacedBlock> blocks = new ArrayList<>(); HashMap<BlockPos,BlockState> byPos = new HashMap<>();
            for (int i=0;i<rawBlocks.size();i++) {
                CompoundTag block = rawBlocks.getCompoundOrEmpty(i); ListTag pp = block.getListOrEmpty("pos"); int state = block.getIntOr("state",-1);
                // Block-entity NBT is refused, and the state index must address a palette entry
                // decoded above.
                if (block.contains("nbt") || pp.size()!=3 || state<0||state>=states.size()) throw new IOException("Unsafe imported payload");
                BlockPos p = new BlockPos(pp.getIntOr(0,-1),pp.getIntOr(1,-1),pp.getIntOr(2,-1));
                // Positions must lie inside the declared size. A non-null result from put means
                // two entries share a position, which is also rejected.
                if (p.getX()<0||p.getY()<0||p.getZ()<0||p.getX()>=m.size().get(0)||p.getY()>=m.size().get(1)||p.getZ()>=m.size().get(2)||byPos.put(p,states.get(state))!=null) throw new IOException("Invalid imported position");
                blocks.add(new PlacedBlock(p,states.get(state)));
            }
            // Each anchor needs empty cells at and above it and a block below with a sturdy top
            // face, judged against an empty getter so neighbours do not count.
            for (BlockPos anchor : List.of(pos(m.npc()), pos(m.altar()))) {
                BlockState support = byPos.get(anchor.below()); if (byPos.containsKey(anchor) || byPos.containsKey(anchor.above()) || support==null || !support.isFaceSturdy(EmptyBlockGetter.INSTANCE, anchor.below(), Direction.UP)) throw new IOException("Unsafe service anchor");
            }
            Blueprint result = new Blueprint(m, List.copyOf(blocks), pos(m.size()), pos(m.npc()), pos(m.altar()));
            CACHE.put(path, result);
            return result;
        } catch (Exception e) { throw new IllegalStateException("Rejected organization structure "+path, e); }
    }

    /**
     * loaded probes one cell per x/z column at the origin's height, since chunk presence is
     * decided per column.
     */
    private static boolean vegetation(BlockState s){return s.isAir()||s.is(Blocks.SHORT_GRASS)||s.is(Blocks.TALL_GRASS)||s.is(Blocks.FERN)||s.is(BlockTags.FLOWERS)||s.is(Blocks.SNOW);}    private static boolean natural(BlockState s){return s.is(BlockTags.DIRT)||s.is(Blocks.STONE)||s.is(Blocks.GRAVEL)||s.is(Blocks.SAND)||s.is(Blocks.RED_SAND)||s.is(Blocks.DEEPSLATE)||s.is(Blocks.TERRACOTTA);}    public static boolean loaded(ServerLevel level, BlockPos origin, Blueprint b) { for(int x=0;x<b.size().getX();x++) for(int z=0;z<b.size().getZ();z++) if(!level.hasChunkAt(origin.offset(x,0,z))) return false; return true; }
    /**
     * Returns "" when placement may proceed, otherwise the first failing reason: unloaded,
     * permission, entity or near_player.
     */
    public static String rejection(ServerLevel level, BlockPos origin, String path, BiPredicate<ServerLevel,BlockPos> editable) {
        Blueprint b = blueprint(level, path); if(!loaded(level,origin,b)) return "unloaded";
        for(int x=0;x<b.size().getX();x++) for(int z=0;z<b.size().getZ();z++) for(int y=0;y<b.size().getY();y++){BlockPos p=origin.offset(x,y,z); if(!level.isInWorldBounds(p)||!level.getWorldBorder().isWithinBounds(p)||!editable.test(level,p)) return "permission";}
        // The box reaches down to the level's minimum Y, so entities below the origin also block
        // placement.
        AABB box=new AABB(origin.getX(),level.getMinY(),origin.getZ(),origin.getX()+b.size().getX(),origin.getY()+b.size().getY(),origin.getZ()+b.size().getZ());
        // A squared distance under 1024 means a player within 32 blocks of the origin block's
        // centre.
        if(!level.getEntities(null,box).isEmpty()) return "entity"; for(ServerPlayer p:level.players()) if(p.distanceToSqr(Vec3.atCenterOf(origin))<1024) return "near_player"; return "";
    }
    public static Placement place(ServerLevel level, BlockPos origin, String path, String branchId, BiPredicate<ServerLevel,BlockPos> editable, boolean contact) { return place(level, origin, path, branchId, editable, contact, false); }
    public static Placement placeVillage(ServerLevel level, BlockPos origin, String path, String branchId, BiPredicate<ServerLevel,BlockPos> editable) {
        return place(level, origin, path, branchId, editable, true, true);
    }

    private static Placement place(ServerLevel level, BlockPos origin, String path, String branchId, BiPredicate<ServerLevel,BlockPos> editable, boolean contact, boolean defer) {
        // Returns null for a missing, blank or over-200-character id, or one already recorded in
        // this level, before any world access.
        if (branchId == null || branchId.isBlank() || branchId.length()>200 || OrganizationStructureState.get(level).branches.containsKey(branchId)) return null;
        Blueprint b=blueprint(level,path);
        BeyonderVillages.Layout village=defer?BeyonderVillages.layout(origin,b):null;
        String rejected=defer?BeyonderVillages.rejection(level,origin,village,editable):rejection(level,origin,path,editable);
        if(!rejected.isEmpty()) return null;
        // The insertion order of this map is the write order, and its reverse is the rollback
        // order.
        LinkedHashMap<BlockPos,BlockState> work=new LinkedHashMap<>(); for(PlacedBlock p:b.blocks()) work.put(origin.offset(p.offset()),p.state());
        if (!defer) StructureGrounding.append(level, origin, b.size().getX(), b.size().getZ(), work);
        // The altar overwrites any template block planned at that position.
        BlockPos npcPos=origin.offset(b.npc()), altarPos=origin.offset(b.altar()); work.put(altarPos,LotmMod.ALTAR.get().defaultBlockState());
        // Non-air world cells that the plan does not claim are set to air. Cells that are already
        // air get no write.
        for(int x=0;x<b.size().getX();x++)for(int z=0;z<b.size().getZ();z++)for(int y=0;y<b.size().getY();y++){BlockPos p=origin.offset(x,y,z); if(!level.getBlockState(p).isAir() && !work.containsKey(p)) work.put(p,Blocks.AIR.defaultBlockState());}
        if(defer) BeyonderVillages.append(level,origin,village,work);
        // old holds each position's prior state; built holds only positions actually written,
        // which are all that rollback touches.
        LinkedHashMap<BlockPos,BlockState> old=new LinkedHashMap<>(); LinkedHashMap<BlockPos,BlockState> built=new LinkedHashMap<>();
        ArrayList<Entity> villagers=new ArrayList<>();
        try {
            // Village placement also skips neighbour shape updates (flag 16).
            for(var entry:work.entrySet()){BlockPos p=entry.getKey(); if(!level.hasChunkAt(p)||!editable.test(level,p)) throw new IllegalStateException("Precondition changed"); old.put(p,level.getBlockState(p)); if(!level.setBlock(p,entry.getValue(),defer?18:2)&&!level.getBlockState(p).equals(entry.getValue())) throw new IllegalStateException("Block placement rejected"); built.put(p,entry.getValue());}
            // The NPC anchor is rechecked in the live world, because the plan may have written
            // blocks there.
            if(!level.getBlockState(npcPos).isAir()||!level.getBlockState(npcPos.above()).isAir()||!level.getBlockState(npcPos.below()).isFaceSturdy(level,npcPos.below(),Direction.UP)) throw new IllegalStateException("NPC anchor obstructed");
            if(defer) villagers.addAll(BeyonderVillages.populate(level,village,path,branchId));
            // A null contact aborts and rolls back. In a village the contact joins the tracked
            // villagers, so a later failure discards it too, and it is tagged with this branch.
            if(contact){ExpansionOrganizations.ContactNpc npc=ExpansionOrganizations.spawnContact(level,npcPos,path,branchId); if(npc==null) throw new IllegalStateException("Organization contact unavailable"); if(defer){villagers.add(npc);npc.getPersistentData().putBoolean("lotm_village_resident",true);npc.getPersistentData().putString("lotm_village",branchId);}}
            // The branch is recorded only after every write and spawn succeeds, so a failed
            // attempt leaves the id free for a retry.
            OrganizationStructureState state=OrganizationStructureState.get(level); state.branches.put(branchId,new OrganizationStructureState.Branch(path,origin.getX(),origin.getY(),origin.getZ(),b.definition().sha256(),branchId)); state.setDirty();
            return new Placement(path,branchId,origin.immutable(),npcPos,altarPos);
        } catch(RuntimeException e) {
            villagers.forEach(Entity::discard);
            // The settlement contact is removed only when its actor UUID belongs to an entity
            // discarded just now.
            if(defer){ExpansionState settlement=ExpansionState.get(level);ExpansionState.Contact dead=settlement.contacts.get(branchId);if(dead!=null&&villagers.stream().anyMatch(v->v.getUUID().toString().equals(dead.actor))){settlement.contacts.remove(branchId);settlement.setDirty();}}
            LOG.log(System.Logger.Level.WARNING,"Organization branch "+branchId+" failed, rolling back owned states: "+e);
            ArrayList<Map.Entry<BlockPos,BlockState>> restore=new ArrayList<>(built.entrySet()); Collections.reverse(restore);
            // Flag 50 is 2 and 16 plus 32, which suppresses drops. Positions whose state has
            // changed since this call wrote them are left as they are.
            for(var entry:restore){BlockPos p=entry.getKey(); if(level.getBlockState(p).equals(entry.getValue())) level.setBlock(p,old.get(p),50);} return null;
        }
    }

    public static void tick(LevelTickEvent.Post event) {}

    private static final System.Logger LOG=System.getLogger(ExpansionStructures.class.getName());
}
