/*
 * Loads a JSON catalog of imported landmark structures when the class initializes, and rejects the
 * whole catalog if any entry breaks its identity, size or crop rules. blueprint() turns a
 * requested entry into a Blueprint of block states packed as long rows. To do that it checks the
 * template's byte count and SHA-256, reads it through CompactStructureTemplate, maps its palette
 * to normalized block states, drops skipped palette entries and picks NPC and altar floor anchors.
 * A shared cache keeps only the last blueprint built. Placement code reorders that shared row list
 * for an origin with orderedBlocks, and containsOffset binary-searches the rows in whatever order
 * was last applied.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** Strictly validated curated landmark provenance catalog. */
public final class MonumentalStructureCatalog {
    /**
     * Compared with an entry's sha256 only for the agnoia_mother landmark; a match turns on the
     * legacy service-pad repair in blueprint().
     */
    private static final String LEGACY_AGNOIA_PAD_HASH = "d87b71da3e2d58847385721a0f6e16905432d71dafaa4a5e2e5721503a859e54";

    /**
     * Mirrors one catalog JSON object field by field through Gson; size, npc and altar are
     * three-element x, y, z lists, and crop keeps the raw object that the template-to-source
     * coordinate math reads directly.
     */
    public record Definition(String id,String pathway,String display,String resource,String sha256,int bytes,int blocks,
        List<Integer> size,List<Integer> npc,List<Integer> altar,String source_entry,JsonObject crop) {
        /**
         * Both flags default to true when crop is absent or lacks the key, so only an explicit
         * false turns them off.
         */
        public boolean settlement(){return crop==null||!crop.has("settlement")||crop.get("settlement").getAsBoolean();}
        public boolean sanctuary(){return crop==null||!crop.has("sanctuary")||crop.get("sanctuary").getAsBoolean();}
    }
    public record PlacedBlock(BlockPos offset, BlockState state) {}
    /**
     * size is the template's x, y, z extent, npc and altar are the chosen template-relative
     * service anchors, highestOccupiedY is the top kept row's y, paletteSubstitutions counts kept
     * blocks per normalization note, and legacyOverlayRowsRemoved counts rows dropped by the pad
     * repair.
     */
    public record Blueprint(Definition definition,List<PlacedBlock> blocks,BlockPos size,BlockPos npc,BlockPos altar,
                             int highestOccupiedY, Map<String,Integer> paletteSubstitutions, int legacyOverlayRowsRemoved) {}

    /**
     * Renames applied to palette ids before lookup; each rename is also recorded as a substitution
     * note.
     */
    private static final Map<String,String> LEGACY_BLOCK_IDS = Map.of(
        "minecraft:grass", "minecraft:short_grass",
        "minecraft:grass_path", "minecraft:dirt_path",
        "minecraft:chain", "minecraft:iron_chain",
        "minecraft:wall_sign", "minecraft:oak_wall_sign");

    /**
     * DEFINITIONS keeps the JSON order, and class initialization fails if the catalog is invalid.
     * CACHE holds at most one blueprint because blueprint() clears it before building a new one.
     */
    private static final Map<String,Definition> DEFINITIONS=loadDefinitions(); private static final Map<String,Blueprint> CACHE=new HashMap<>();
    /**
     * Row-packed block list: CompactStructureTemplate decodes each long row into a position and a
     * palette index, with x and z read relative to baseX and baseZ, the chunk-local phase the rows
     * were last reordered for. Only the first count rows are live, because the array can be
     * longer.
     */
    private static final class CompactBlocks extends AbstractList<PlacedBlock> implements RandomAccess {
        final long[] rows; final BlockState[] palette; final int count; int baseX; int baseZ; boolean uniqueVerified;
        CompactBlocks(long[] rows,BlockState[] palette,int count){this.rows=rows;this.palette=palette;this.count=count;}
        @Override public int size(){return count;}
        @Override public PlacedBlock get(int index){Objects.checkIndex(index,count);long row=rows[index];return new PlacedBlock(new BlockPos(CompactStructureTemplate.x(row,baseX),CompactStructureTemplate.y(row),CompactStructureTemplate.z(row,baseZ)),palette[CompactStructureTemplate.palette(row)]);}
        /**
         * Reorders rows from the current phase to the origin's position modulo 16; floorMod keeps
         * negatives in 0..15, so an origin x of -3 gives phase 13.
         */
        void order(BlockPos origin){int x=Math.floorMod(origin.getX(),16),z=Math.floorMod(origin.getZ(),16);CompactStructureTemplate.reorder(rows,count,baseX,baseZ,x,z);baseX=x;baseZ=z;}
        /**
         * Reorders to phase zero and then expects rows with equal position parts (the bits above
         * the low 12) to be adjacent, so one pass over neighbours finds duplicates. The flag makes
         * later calls return at once, leaving rows in whatever order they then have.
         */
        void verifyUnique(String id){
            if(uniqueVerified)return;
            order(BlockPos.ZERO);
            for(int i=1;i<count;i++)if(rows[i-1]>>>12==rows[i]>>>12)throw new IllegalStateException("Duplicate source architecture position in "+id+" at "+get(i).offset()+": "+get(i-1).state()+" / "+get(i).state());
            uniqueVerified=true;
        }
    }
    private MonumentalStructureCatalog(){}
    public static Set<String> ids(){return Collections.unmodifiableSet(DEFINITIONS.keySet());}
    public static Collection<Definition> definitions(){return DEFINITIONS.values();}
    public static Definition definition(String id){return DEFINITIONS.get(id);}
    /**
     * Drops a cached blueprint so the next blueprint() call rebuilds it from the template.
     */
    public static void release(String id){CACHE.remove(id);}

    /**
     * Reports the backing array's size at eight bytes per long, stale rows past count included; -1
     * means the list is not compact.
     */
    public static long compactStorageBytes(Blueprint blueprint){return blueprint.blocks() instanceof CompactBlocks c?c.rows.length*8L:-1L;}

    /**
     * Mutates the shared cached list in place, so any other holder of the same blueprint sees the
     * new order and phase.
     */
    static List<PlacedBlock> orderedBlocks(Blueprint blueprint,BlockPos origin){if(!(blueprint.blocks() instanceof CompactBlocks c))throw new IllegalStateException("Non-compact landmark storage");c.order(origin);return c;}

    /**
     * Binary search over the live rows, which is valid only while they are sorted by position part
     * for the current phase. blueprint() leaves them in phase-zero order, and orderedBlocks may
     * change that.
     */
    static boolean containsOffset(Blueprint blueprint,BlockPos at){
        CompactBlocks c=(CompactBlocks)blueprint.blocks();
        // Encodes the wanted offset with palette 0 and drops the low 12 bits, so the comparison
        // with rows uses position alone.
        long wanted=CompactStructureTemplate.encode(at.getX(),at.getY(),at.getZ(),0,c.baseX,c.baseZ)>>>12;
        int lo=0,hi=c.count-1;
        while(lo<=hi){int mid=(lo+hi)>>>1;long actual=c.rows[mid]>>>12;if(actual==wanted)return true;if(actual<wanted)lo=mid+1;else hi=mid-1;}
        return false;
    }

    /** Builds and checks every catalog landmark once, returning the total number of kept blocks. */
    public static int validateCatalog(ServerLevel level){int total=0;for(String id:ids()){Blueprint b=blueprint(level,id);if(b.blocks().size()!=b.definition().blocks()-b.legacyOverlayRowsRemoved())throw new IllegalStateException("Imported landmark lost source geometry: "+id);((CompactBlocks)b.blocks()).verifyUnique(id);if(b.highestOccupiedY()>b.size().getY()-129)throw new IllegalStateException("Architecture exceeds recorded vertical source bounds: "+id);total+=b.blocks().size();CACHE.remove(id);}return total;}
    /**
     * Reads the classpath catalog, checks each structure and returns an unmodifiable map in file
     * order. Any failure becomes an IllegalStateException, which, thrown from a static
     * initializer, stops the class from loading.
     */
    private static Map<String,Definition> loadDefinitions(){
        try(InputStream in=MonumentalStructureCatalog.class.getResourceAsStream("/lotm-monumental-structures.json")){
            if(in==null)throw new IOException("Missing landmark provenance catalog");
            JsonObject root=JsonParser.parseString(new String(in.readAllBytes(),StandardCharsets.UTF_8)).getAsJsonObject();
            if(root.get("schemaVersion").getAsInt()!=1)throw new IOException("Unsupported landmark catalog schema");
            Gson gson=new Gson();LinkedHashMap<String,Definition> out=new LinkedHashMap<>();
            for(JsonElement e:root.getAsJsonArray("structures")){
                Definition d=gson.fromJson(e,Definition.class);List<Integer> s=d.size();
                // Identity and size limits: ids of 2 to 80 lowercase letters, digits or
                // underscores and no repeats, a resource path fixed by the id, a 64-character
                // lowercase hex sha256, 1 byte to 192 MiB, 300 to 64,000,000 blocks, and template
                // extents of 16..4096 horizontally and 8..512 vertically.
                if(d.id()==null||!d.id().matches("[a-z0-9_]{2,80}")||out.containsKey(d.id())||d.display()==null||d.resource()==null
                 ||!d.resource().equals("data/lotm/structure/monuments/"+d.id()+".nbt")
                 ||d.sha256()==null||!d.sha256().matches("[0-9a-f]{64}")||d.bytes()<1||d.bytes()>192*1024*1024
                 ||d.blocks()<300||d.blocks()>64_000_000||s==null||s.size()!=3||s.get(0)<16||s.get(0)>4096||s.get(1)<8||s.get(1)>512||s.get(2)<16||s.get(2)>4096)throw new IOException("Invalid landmark bounds or identity: "+d.id());
                JsonObject c=d.crop();
                // All fourteen crop keys must be present before they are read as ints below.
                if(c==null||!c.keySet().containsAll(Set.of("x","z","width","depth","anchor_x","anchor_z","source_min_x","source_max_x","source_min_z","source_max_z","source_min_y","source_max_y","margin_xz","margin_y_above")))throw new IOException("Incomplete landmark crop provenance: "+d.id());
                int x=c.get("x").getAsInt(),z=c.get("z").getAsInt(),w=c.get("width").getAsInt(),depth=c.get("depth").getAsInt(),m=c.get("margin_xz").getAsInt(),minY=c.get("source_min_y").getAsInt(),maxY=c.get("source_max_y").getAsInt();
                // An optional ground_offset must fall inside the source height span 0..maxY-minY.
                if(c.has("ground_offset")&&(c.get("ground_offset").getAsInt()<0||c.get("ground_offset").getAsInt()>maxY-minY))throw new IOException("Invalid authored ground reference: "+d.id());
                // The template must equal the crop plus its margins. Width 100 with margin_xz 32
                // needs size x 164, and source y 60..100 with the fixed 128 margin above needs
                // size y 169. Source x and z bounds must lie strictly inside the crop.
                if(w<16||depth<16||m<32||c.get("margin_y_above").getAsInt()!=128||c.get("source_min_x").getAsInt()<=x||c.get("source_max_x").getAsInt()>=x+w||c.get("source_min_z").getAsInt()<=z||c.get("source_max_z").getAsInt()>=z+depth||minY>maxY||s.get(0)!=w+2*m||s.get(1)!=maxY-minY+129||s.get(2)!=depth+2*m)throw new IOException("Landmark crop/template dimensions disagree: "+d.id());
                // A blank or absent pathway is allowed; a named one must be an organization known
                // to ExpansionWorldCatalog.
                if(d.pathway()!=null&&!d.pathway().isBlank()&&ExpansionWorldCatalog.INSTANCE.organization(d.pathway())==null)throw new IOException("Unknown landmark organization: "+d.pathway());
                if(d.npc()==null||d.altar()==null||d.npc().size()!=3||d.altar().size()!=3)throw new IOException("Missing service anchors: "+d.id());
                // Each authored anchor coordinate must lie in 0..size-1 on its axis.
                for(List<Integer> anchor:List.of(d.npc(),d.altar()))for(int i=0;i<3;i++)if(anchor.get(i)<0||anchor.get(i)>=s.get(i))throw new IOException("Anchor outside landmark: "+d.id());
                if(d.npc().equals(d.altar())||d.source_entry()==null||d.crop()==null)throw new IOException("Missing source provenance: "+d.id());
                out.put(d.id(),d);
            }
            // Whole-catalog bound of 10 to 128 entries.
            if(out.size()<10||out.size()>128)throw new IOException("Imported landmark catalog count outside bounds");
            return Collections.unmodifiableMap(out);
        }catch(Exception e){throw new IllegalStateException("Invalid monumental-structure catalog",e);}
    }

    /**
     * A cache hit returns at once, and a miss clears the cache first, so building one landmark
     * evicts the previous one. Failures at any later step are rethrown as IllegalStateException
     * and nothing is cached.
     */
    public static Blueprint blueprint(ServerLevel level,String id){Blueprint cached=CACHE.get(id);if(cached!=null)return cached;Definition d=DEFINITIONS.get(id);if(d==null)throw new IllegalArgumentException("Unknown monumental structure "+id);CACHE.clear();
        try{
            // Hashes the resource before parsing; the stream is then opened again to decode rows
            // with the declared size and block count.
            verifyHash(d);int sx=d.size().get(0),sy=d.size().get(1),sz=d.size().get(2);CompactStructureTemplate.Data data;try(InputStream in=MonumentalStructureCatalog.class.getResourceAsStream("/"+d.resource())){if(in==null)throw new IOException("Missing landmark template "+d.resource());data=CompactStructureTemplate.readGzip(in,sx,sy,sz,d.blocks());}
            BlockState[] states=new BlockState[data.palette().size()]; String[] substitutionNotes=new String[states.length];
            // Each palette entry yields a state or stays null, and rows with a null entry are
            // dropped later. Renames and waterlogged=true are noted here, and non-minecraft ids
            // stay null.
            for(int i=0;i<states.length;i++){CompactStructureTemplate.PaletteEntry source=data.palette().get(i);String name=LEGACY_BLOCK_IDS.getOrDefault(source.id(),source.id());if(!name.equals(source.id()))substitutionNotes[i]=source.id()+" -> "+name;if(source.properties().getOrDefault("waterlogged","false").equals("true"))substitutionNotes[i]=(substitutionNotes[i]==null?name:substitutionNotes[i])+"; waterlogged=true -> false";if(!name.startsWith("minecraft:"))continue;String path=name.substring("minecraft:".length());
                // Air, fluids, containers, spawners, command and structure blocks and portals are
                // left null, so no row using them is kept.
                if(Set.of("air","cave_air","void_air","water","lava","bubble_column","chest","trapped_chest","barrel","hopper","dispenser","dropper","spawner","trial_spawner","vault","tnt","command_block","chain_command_block","repeating_command_block","structure_block","jigsaw","end_portal","end_gateway","nether_portal").contains(path))continue;
                try{
                    CompoundTag identity=new CompoundTag(); identity.putString("id",name);
                    // The state is built from the id alone; the registry-key check then rejects
                    // ids that resolved to some other block.
                    BlockState state=NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK),identity);Map<String,String> properties=source.properties();
                    if(!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(name))throw new IllegalArgumentException("Unknown architecture block: "+name);
                    // waterlogged is always set to false, and so is powered on doors, trapdoors,
                    // fence gates, observers and buttons; other properties copy the source value.
                    // Unknown keys, blank values and values the property cannot parse leave the
                    // state unchanged.
                    for(String key:properties.keySet()){Property<?> p=state.getBlock().getStateDefinition().getProperty(key);String value=key.equals("waterlogged")||(key.equals("powered")&&(architecturalOpening(state)||pulseSnapshot(state)))?"false":properties.getOrDefault(key,"");if(p!=null&&!value.isBlank())state=applyProperty(state,p,value);}
                    // An opening's open value must survive the power reset, or the entry is
                    // rejected; plant states that ImportedPlantDecor.freeze changes are noted as
                    // static scenery.
                    if(architecturalOpening(state)&&properties.getOrDefault("powered","false").equals("true")){substitutionNotes[i]=(substitutionNotes[i]==null?name:substitutionNotes[i])+"; powered=true -> false (authored open preserved)";if(properties.containsKey("open")&&state.getValue(BlockStateProperties.OPEN)!=Boolean.parseBoolean(properties.get("open")))throw new IOException("Decorative opening state changed while normalizing power: "+name);}if(pulseSnapshot(state)&&properties.getOrDefault("powered","false").equals("true"))substitutionNotes[i]=(substitutionNotes[i]==null?name:substitutionNotes[i])+";pulse_power_reset:true_to_false";BlockState frozen=ImportedPlantDecor.freeze(state);if(!frozen.equals(state))substitutionNotes[i]=(substitutionNotes[i]==null?name:substitutionNotes[i])+"; imported plant form preserved as static scenery";states[i]=frozen;
                }catch(RuntimeException unsupported){throw new IOException("Unsupported architectural palette entry "+name+" in "+id,unsupported);}}
            // The pad repair runs only for agnoia_mother carrying the pinned legacy hash.
            int kept=0,highestOccupiedY=-1,removedOverlay=0,originalPadCells=0;long[] rows=data.rows();TreeMap<String,Integer> substitutions=new TreeMap<>();boolean repairLegacyPad=id.equals("agnoia_mother")&&d.sha256().equals(LEGACY_AGNOIA_PAD_HASH);
            // Compacts rows in place, keeping only those whose palette state is non-null; each
            // kept row can raise highestOccupiedY and adds one to its note's count. During the
            // repair, chiseled stone bricks inside the pad are dropped and blue stained glass
            // there is counted.
            for(int i=0;i<rows.length;i++){long row=rows[i];int palette=CompactStructureTemplate.palette(row);if(states[palette]==null)continue;if(repairLegacyPad&&insideLegacyPad(row)){if(states[palette].is(Blocks.CHISELED_STONE_BRICKS)){removedOverlay++;continue;}if(BuiltInRegistries.BLOCK.getKey(states[palette].getBlock()).toString().equals("minecraft:blue_stained_glass"))originalPadCells++;}rows[kept++]=row;highestOccupiedY=Math.max(highestOccupiedY,CompactStructureTemplate.y(row));if(substitutionNotes[palette]!=null)substitutions.merge(substitutionNotes[palette],1,Integer::sum);} 
            // The pad region is 11 by 11 cells at y 0, so both tallies must be exactly 121 or the
            // source no longer matches.
            if(repairLegacyPad&&(removedOverlay!=121||originalPadCells!=121))throw new IOException("Legacy Agnoia service-pad repair no longer matches pinned source evidence");
            // Anchors are chosen from kept rows only, so skipped blocks never count as floor.
            BlockPos[] anchors=surfaceServices(level,d,rows,states,kept);BlockPos npc=anchors[0],altar=anchors[1];
            // Builds the compact list over the kept rows; verifyUnique leaves them in phase-zero
            // order before the blueprint is cached with an immutable copy of the note counts.
            if(npc.getY()<1||altar.getY()<1||npc.equals(altar))throw new IOException("Invalid landmark service anchors: "+id);CompactBlocks compact=new CompactBlocks(rows,states,kept);compact.verifyUnique(id);Blueprint result=new Blueprint(d,compact,new BlockPos(sx,sy,sz),npc,altar,highestOccupiedY,Map.copyOf(substitutions),removedOverlay);CACHE.put(id,result);return result;
        }catch(Exception e){throw new IllegalStateException("Rejected imported landmark "+id,e);}
    }

    /**
     * Opening blocks keep their authored open value while powered is cleared.
     */
    private static boolean architecturalOpening(BlockState state){return state.getBlock() instanceof DoorBlock||state.getBlock() instanceof TrapDoorBlock||state.getBlock() instanceof FenceGateBlock;}
    /**
     * Blocks whose powered value is reset to false on import.
     */
    private static boolean pulseSnapshot(BlockState state){return state.getBlock() instanceof ObserverBlock||state.getBlock() instanceof ButtonBlock;}
    /**
     * Tests the template offset at phase zero against the pad: y 0, x 299..309 and z 307..317
     * inclusive.
     */
    private static boolean insideLegacyPad(long row){int x=CompactStructureTemplate.x(row,0),z=CompactStructureTemplate.z(row,0);return CompactStructureTemplate.y(row)==0&&x>=299&&x<=309&&z>=307&&z<=317;}

    /** Keeps the authored service anchors when they stand on exposed floor inside the source footprint, otherwise searches for the best-scoring floor pair. */
    private static BlockPos[] surfaceServices(ServerLevel level,Definition d,long[] rows,BlockState[] states,int count)throws IOException{
        // tops stores, for each column x*sz+z, the highest kept row as y<<12 | palette index, so
        // one int gives both the floor height and its block.
        int sx=d.size().get(0),sz=d.size().get(2),columnCount=Math.multiplyExact(sx,sz);int[] tops=new int[columnCount];Arrays.fill(tops,-1);
        // A column's entry is replaced only when the new y is strictly higher.
        for(int i=0;i<count;i++){long row=rows[i];int column=CompactStructureTemplate.x(row,0)*sz+CompactStructureTemplate.z(row,0);int encoded=(CompactStructureTemplate.y(row)<<12)|CompactStructureTemplate.palette(row);if(tops[column]<0||encoded>>>12>tops[column]>>>12)tops[column]=encoded;}
        // The floor height for the authored anchor is ground_offset+1, or the NPC's own y when
        // ground_offset is absent.
        BlockPos authoredNpc=position(d.npc()),authoredAltar=position(d.altar());int intendedFloor=d.crop().has("ground_offset")?d.crop().get("ground_offset").getAsInt()+1:authoredNpc.getY();
        // Authored anchors are kept when the NPC is within one block of that floor and both stand
        // on exposed floor inside the source footprint.
        if(Math.abs(authoredNpc.getY()-intendedFloor)<=1&&insideSourceFootprint(d,authoredNpc)&&insideSourceFootprint(d,authoredAltar)&&exposedFloor(level,authoredNpc,tops,states,sx,sz)&&exposedFloor(level,authoredAltar,tops,states,sx,sz))return new BlockPos[]{authoredNpc,authoredAltar};
        // wantedX and wantedZ map the source footprint's centre into template coordinates: crop x
        // 1000, margin 32 and source x 1010..1090 give 32 + 1050 - 1000 = 82.
        JsonObject c=d.crop();int wantedX=c.get("margin_xz").getAsInt()+(c.get("source_min_x").getAsInt()+c.get("source_max_x").getAsInt())/2-c.get("x").getAsInt(),wantedZ=c.get("margin_xz").getAsInt()+(c.get("source_min_z").getAsInt()+c.get("source_max_z").getAsInt())/2-c.get("z").getAsInt();BlockPos bestNpc=null,bestAltar=null;int bestScore=Integer.MAX_VALUE;
        // Scores each column by Manhattan distance to that centre plus eight per block of height
        // away from ground_offset+1, or from 0 without it. Only a strictly lower score wins, so
        // ties keep the first column scanned. The altar is tried two blocks along +x, then +z, and
        // the block between must also be exposed floor; the loop bounds keep x+2 and z+2 inside
        // the template.
        for(int x=1;x<sx-3;x++)for(int z=1;z<sz-3;z++){int top=tops[x*sz+z];if(top<0)continue;int y=(top>>>12)+1;int ground=c.has("ground_offset")?c.get("ground_offset").getAsInt()+1:0;int score=Math.abs(x-wantedX)+Math.abs(z-wantedZ)+Math.abs(y-ground)*8;if(score>=bestScore)continue;BlockPos npc=new BlockPos(x,y,z);if(!insideSourceFootprint(d,npc)||!exposedFloor(level,npc,tops,states,sx,sz))continue;for(BlockPos delta:List.of(new BlockPos(2,0,0),new BlockPos(0,0,2))){BlockPos altar=npc.offset(delta),between=npc.offset(delta.getX()/2,0,delta.getZ()/2);if(insideSourceFootprint(d,altar)&&exposedFloor(level,altar,tops,states,sx,sz)&&exposedFloor(level,between,tops,states,sx,sz)){bestNpc=npc;bestAltar=altar;bestScore=score;break;}}}
        // The landmark is rejected when no column yields a qualifying pair.
        if(bestNpc==null)throw new IOException("No supported public service floor in landmark "+d.id());return new BlockPos[]{bestNpc,bestAltar};
    }

    /**
     * Converts a template offset to source coordinates by adding the crop origin and subtracting
     * margin_xz, then checks the result against the inclusive source bounds; y is not checked.
     */
    private static boolean insideSourceFootprint(Definition d,BlockPos p){JsonObject c=d.crop();int x=p.getX()+c.get("x").getAsInt()-c.get("margin_xz").getAsInt(),z=p.getZ()+c.get("z").getAsInt()-c.get("margin_xz").getAsInt();return x>=c.get("source_min_x").getAsInt()&&x<=c.get("source_max_x").getAsInt()&&z>=c.get("source_min_z").getAsInt()&&z<=c.get("source_max_z").getAsInt();}

    /**
     * Feet count as floor only when they are inside the template at y 1 or more and stand directly
     * on the column's highest kept block. That block's top face must also be sturdy, as tested
     * through the level at the template-relative position.
     */
    private static boolean exposedFloor(ServerLevel level,BlockPos feet,int[] tops,BlockState[] states,int sx,int sz){int x=feet.getX(),z=feet.getZ();if(x<0||z<0||x>=sx||z>=sz||feet.getY()<1)return false;int top=tops[x*sz+z];return top>=0&&top>>>12==feet.getY()-1&&states[top&0xfff].isFaceSturdy(level,feet.below(),Direction.UP);}

    /**
     * Streams the resource in 64 KiB chunks and stops once the count passes the declared size, so
     * an oversized resource is rejected without hashing all of it. The final count must equal
     * bytes exactly, and the lowercase hex digest must equal sha256.
     */
    private static void verifyHash(Definition definition)throws Exception{try(InputStream in=MonumentalStructureCatalog.class.getResourceAsStream("/"+definition.resource())){if(in==null)throw new IOException("Missing landmark template "+definition.resource());MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[64*1024];long count=0;int n;while((n=in.read(buffer))!=-1){count+=n;if(count>definition.bytes())throw new IOException("Landmark compressed byte bound");digest.update(buffer,0,n);}if(count!=definition.bytes()||!HexFormat.of().formatHex(digest.digest()).equals(definition.sha256()))throw new IOException("Landmark NBT hash mismatch: "+definition.id());}}
    /**
     * Text the property cannot parse returns the state unchanged instead of failing.
     */
    private static <T extends Comparable<T>> BlockState applyTyped(BlockState state,Property<T> property,String text){Optional<T> value=property.getValue(text);return value.isPresent()?state.setValue(property,value.get()):state;}
    /**
     * Raw-type bridge letting a Property<?> reach the generic applyTyped.
     */
    @SuppressWarnings({"unchecked","rawtypes"}) private static BlockState applyProperty(BlockState state,Property property,String text){return applyTyped(state,property,text);}
    /**
     * Reads the first three list entries as x, y, z.
     */
    private static BlockPos position(List<Integer> p){return new BlockPos(p.get(0),p.get(1),p.get(2));}
}
