/*
 * Builds a fixed village plan past the back (+z) edge of a hall blueprint, checks whether a world
 * site can take it, merges it into a block plan and spawns its residents. layout only computes: it
 * writes block states relative to the origin into an insertion-ordered map, where a later put
 * replaces an earlier one, so the order of steps decides which block wins where features overlap.
 * A caller tests the site with rejection, where an empty string means accepted, then merges with
 * append. Blocks must be in the level before populate runs, because populate registers bed and job
 * points of interest from the block states it reads there.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Deterministic cleared village plan laid out beside a hall blueprint. */
public final class BeyonderVillages {
    public static final int REGION = 512;
    /**
     * Equals the number of homes layout produces: three street rows, two houses per row, two
     * villager beds per house.
     */
    public static final int VILLAGERS = 12;
    /**
     * populate places beyonder i beside entrance i + 2. With six entrances, this value can be at
     * most four.
     */
    public static final int BEYONDERS = 2;

    /**
     * bed is the head half of a villager bed, job is its workstation, spawn is a floor-level
     * standing spot inside the house, and profession matches the job block.
     */
    public record Home(BlockPos bed, BlockPos job, BlockPos spawn, ResourceKey<VillagerProfession> profession) { }
    /**
     * min and max are inclusive block corners of the whole site, meeting is the bell, entrances
     * are lower door halves in street order (row 0 left, row 0 right, row 1 left and so on), and
     * roads holds walkable positions one block above each floor.
     */
    public record Layout(BlockPos min, BlockPos max, BlockPos meeting, List<Home> homes, List<BlockPos> entrances,
                         Set<BlockPos> roads, Map<BlockPos, BlockState> blocks) { }

    private BeyonderVillages() { }

    /**
     * All positions come from the origin plus offsets derived from the hall size. For a hall of
     * size (21, 12, 30): cx = 10 and cz = 40, so the box spans x -13..33, y -4..32 and z 0..72
     * relative to the origin, which covers both the hall and the village.
     */
    public static Layout layout(BlockPos origin, ExpansionStructures.Blueprint hall) {
        LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
        ArrayList<Home> homes = new ArrayList<>();
        ArrayList<BlockPos> doors = new ArrayList<>();
        LinkedHashSet<BlockPos> roads = new LinkedHashSet<>();
        int cx = hall.size().getX() / 2;
        int cz = hall.size().getZ() + 10;
        BlockPos min = origin.offset(Math.min(0, cx - 23), -4, 0);
        BlockPos max = origin.offset(Math.max(hall.size().getX() - 1, cx + 23),
                Math.max(hall.size().getY(), 32), cz + 32);

        // Main street, three blocks wide, from the hall's back edge to cz + 31.
        for (int z = hall.size().getZ(); z <= cz + 31; z++)
            for (int x = cx - 1; x <= cx + 1; x++) road(plan, roads, origin.offset(x, 0, z));
        // Three cross streets 13 blocks apart, at cz - 4, cz + 9 and cz + 22, each with a house
        // door at both ends. Left houses face east and right houses face west, so both open onto
        // the street, and the index row * 2 + side (0..5) selects each house's jobs and
        // furnishings.
        for (int row = 0; row < 3; row++) {
            int z = cz - 4 + row * 13;
            for (int x = cx - 12; x <= cx + 12; x++)
                for (int dz = -1; dz <= 1; dz++) road(plan, roads, origin.offset(x, 0, z + dz));
            for (int side = 0; side < 2; side++) {
                BlockPos entrance = origin.offset(cx + (side == 0 ? -12 : 12), 1, z);
                doors.add(entrance);
                house(plan, homes, entrance, side == 0 ? Direction.EAST : Direction.WEST, row * 2 + side);
            }
        }
        // Paved square whose floor is overwritten in part by the bell base and the well below.
        for (int x = cx - 5; x <= cx + 5; x++)
            for (int z = cz + 1; z <= cz + 5; z++) road(plan, roads, origin.offset(x, 0, z));
        BlockPos meeting = origin.offset(cx + 4, 1, cz + 3);
        put(plan, meeting.below(), Blocks.STONE_BRICKS); put(plan, meeting, Blocks.BELL);
        // Well: a 3x3 stone-brick rim at road level whose centre becomes water, fence posts at its
        // four corners and a slab roof at height 4.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                put(plan, origin.offset(cx - 4 + x, 0, cz + 3 + z), Blocks.STONE_BRICKS);
        put(plan, origin.offset(cx - 4, 0, cz + 3), Blocks.WATER);
        for (int dx : new int[]{-1, 1})
            for (int dz : new int[]{-1, 1}) for (int y = 1; y <= 3; y++)
                put(plan, origin.offset(cx - 4 + dx, y, cz + 3 + dz), Blocks.OAK_FENCE);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) put(plan, origin.offset(cx - 4 + x, 4, cz + 3 + z), Blocks.SPRUCE_SLAB);
        // Market stalls sit between the second and third streets, one on each side of the main
        // street.
        market(plan, origin.offset(cx - 7, 1, cz + 15));
        market(plan, origin.offset(cx + 5, 1, cz + 15));
        // Farms occupy z cz - 9..cz - 6, just north of the first street, so they never overlap a
        // road.
        farm(plan, origin.offset(cx - 10, 0, cz - 9), false);
        farm(plan, origin.offset(cx + 5, 0, cz - 9), true);
        for (int x = cx - 12; x <= cx + 12; x++) road(plan, roads, origin.offset(x, 0, cz - 5));
        // Lamp posts flank the main street. Three of the four z values lie on cross streets, and
        // because the posts come after the roads, they replace the air the roads cleared.
        for (int z : new int[]{cz - 4, cz + 9, cz + 22, cz + 30})
            for (int x : new int[]{cx - 3, cx + 3}) {
                for (int y = 1; y <= 3; y++) put(plan, origin.offset(x, y, z), Blocks.COBBLESTONE_WALL);
                put(plan, origin.offset(x, 4, z), Blocks.LANTERN);
            }
        // Runs last so the hall corridor, the stairs and the link road override anything placed
        // earlier at the same positions.
        civicAccess(plan, roads, origin, hall);
        // Homes and entrances are copied, while roads and blocks are wrapped as read-only views
        // over the maps built here.
        return new Layout(min, max, meeting, List.copyOf(homes), List.copyOf(doors),
                Collections.unmodifiableSet(roads), Collections.unmodifiableMap(plan));
    }

    private static void put(Map<BlockPos, BlockState> plan, BlockPos at, Block b) {
        plan.put(at, b.defaultBlockState());
    }

    /**
     * Lays a cobblestone floor, clears three blocks of headroom and records the standing position
     * above the floor as walkable.
     */
    private static void road(Map<BlockPos, BlockState> plan, Set<BlockPos> roads, BlockPos floor) {
        put(plan, floor, Blocks.COBBLESTONE);
        for (int y = 1; y <= 3; y++) put(plan, floor.above(y), Blocks.AIR);
        roads.add(floor.above());
    }

    /**
     * Maps house coordinates to the world: x runs across the front with x = 4 on the door column,
     * z runs back into the house away from facing, and y is relative to the door. For a door at
     * (10, 1, 20) facing east, local(0, -1, 0) gives (10, 0, 16).
     */
    private static BlockPos local(BlockPos door, Direction facing, int x, int y, int z) {
        return door.relative(facing.getClockWise(), x - 4).relative(facing.getOpposite(), z).above(y);
    }

    /**
     * Builds a 9x9 house whose door is at local (4, 0, 0), then two villager homes, a spare purple
     * bed and furnishings chosen by index. The jobs array holds two entries per house, so index
     * must lie in 0..5.
     */
    private static void house(Map<BlockPos, BlockState> plan, List<Home> homes, BlockPos door, Direction facing, int index) {
        // The floor sits at y = -1. Walls span y 0..3, with logs at corners, planks on edges and
        // air inside, so earlier blocks inside the footprint are cleared.
        for (int x = 0; x <= 8; x++) for (int z = 0; z <= 8; z++) {
            put(plan, local(door, facing, x, -1, z), Blocks.COBBLESTONE);
            for (int y = 0; y <= 3; y++) {
                boolean wall = x == 0 || x == 8 || z == 0 || z == 8;
                boolean corner = (x == 0 || x == 8) && (z == 0 || z == 8);
                put(plan, local(door, facing, x, y, z),
                        corner ? Blocks.SPRUCE_LOG : wall ? Blocks.OAK_PLANKS : Blocks.AIR);
            }
        }
        // Glass windows at y = 1: two on each side wall and two on the back wall.
        for (int z = 2; z <= 6; z += 4)
            for (int x : new int[]{0, 8}) put(plan, local(door, facing, x, 1, z), Blocks.GLASS);
        for (int x : new int[]{2, 6}) put(plan, local(door, facing, x, 1, 8), Blocks.GLASS);
        // The roof overhangs the walls by one block on every side.
        for (int x = -1; x <= 9; x++) for (int z = -1; z <= 9; z++) {
            // Height climbs one block every two columns toward the ridge at x = 4. x from -1 to 1
            // gives 4, x of 2 and 3 gives 5, and x = 4 gives 6. The clamps keep the overhang
            // columns at 4.
            int y = 4 + Math.min(Math.max(0, x), Math.max(0, 8 - x)) / 2;
            put(plan, local(door, facing, x, y, z), Blocks.SPRUCE_PLANKS);
            // Fills the gable triangle under the roof on the front and back overhang rows.
            if (z == -1 || z == 9) for (int g = 4; g < y; g++) put(plan, local(door, facing, x, g, z), Blocks.OAK_PLANKS);
        }
        // A door needs both halves with matching facing. The door overwrites the plank wall placed
        // at its position by the loop above.
        BlockState doorState = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, facing);
        plan.put(door, doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        plan.put(door.above(), doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        for (int y = 4; y <= 5; y++) put(plan, local(door, facing, 4, y, 4), Blocks.IRON_CHAIN);
        plan.put(local(door, facing, 4, 3, 4),
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        put(plan, local(door, facing, 4, 0, 7), Blocks.CRAFTING_TABLE);
        // Entry index * 2 + i must line up with the case of the same number in the profession
        // switch below. Composter goes with farmer, lectern with librarian and so on, so the job
        // block is the workstation for that profession.
        Block[] jobs = {Blocks.COMPOSTER, Blocks.COMPOSTER, Blocks.LECTERN, Blocks.CARTOGRAPHY_TABLE,
                Blocks.BLAST_FURNACE, Blocks.SMITHING_TABLE, Blocks.BREWING_STAND, Blocks.BREWING_STAND,
                Blocks.FLETCHING_TABLE, Blocks.SMOKER, Blocks.LOOM, Blocks.STONECUTTER};
        // Beds at x = 2 and x = 6: the foot is at z = 5 and the head one block deeper at z = 6.
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? 2 : 6;
            BlockPos foot = local(door, facing, x, 0, 5);
            BlockPos head = foot.relative(facing.getOpposite());
            DyeColor color = index % 2 == 0 ? DyeColor.WHITE : DyeColor.LIGHT_BLUE;
            // The bed faces away from the door, which is the direction from foot to head, so the
            // head half lands at the position computed above.
            BlockState bed = Blocks.BED.pick(color).defaultBlockState().setValue(BedBlock.FACING, facing.getOpposite());
            plan.put(foot, bed.setValue(BedBlock.PART, BedPart.FOOT));
            plan.put(head, bed.setValue(BedBlock.PART, BedPart.HEAD));
            BlockPos job = local(door, facing, i == 0 ? 1 : 7, 0, 2);
            put(plan, job, jobs[index * 2 + i]);
            ResourceKey<VillagerProfession> profession = switch (index * 2 + i) {
                case 0, 1 -> VillagerProfession.FARMER; case 2 -> VillagerProfession.LIBRARIAN;
                case 3 -> VillagerProfession.CARTOGRAPHER; case 4 -> VillagerProfession.ARMORER;
                case 5 -> VillagerProfession.TOOLSMITH; case 6, 7 -> VillagerProfession.CLERIC;
                case 8 -> VillagerProfession.FLETCHER; case 9 -> VillagerProfession.BUTCHER;
                case 10 -> VillagerProfession.SHEPHERD; default -> VillagerProfession.MASON; };
            // Stores the head half as the bed and a floor spot in front of the bed as the spawn.
            homes.add(new Home(head, job, local(door, facing, i == 0 ? 3 : 5, 0, 3), profession));
        }
        // A third bed between the two homes. It is not recorded as a Home, so no villager is
        // assigned to it.
        BlockPos foot = local(door, facing, 4, 0, 5);
        BlockState bed = Blocks.BED.pick(DyeColor.PURPLE).defaultBlockState().setValue(BedBlock.FACING, facing.getOpposite());
        plan.put(foot, bed.setValue(BedBlock.PART, BedPart.FOOT));
        plan.put(foot.relative(facing.getOpposite()), bed.setValue(BedBlock.PART, BedPart.HEAD));
        // Furnishings per house. Houses 2 and 3 put an anvil or a cauldron over the crafting table
        // at (4, 0, 7), and house 2's brick column rises to y = 6, through the roof, as a chimney.
        if (index == 0) { put(plan, local(door, facing, 1, 0, 7), Blocks.HAY_BLOCK); put(plan, local(door, facing, 7, 0, 7), Blocks.BARREL); }
        if (index == 1) for (int x : new int[]{1, 7}) for (int y = 0; y <= 2; y++) put(plan, local(door, facing, x, y, 5), Blocks.BOOKSHELF);
        if (index == 2) { put(plan, local(door, facing, 4, 0, 7), Blocks.ANVIL); for (int y = 0; y <= 6; y++) put(plan, local(door, facing, 1, y, 7), Blocks.BRICKS); }
        if (index == 3) { put(plan, local(door, facing, 4, 0, 7), Blocks.CAULDRON); put(plan, local(door, facing, 1, 0, 7), Blocks.BOOKSHELF); put(plan, local(door, facing, 7, 0, 7), Blocks.BOOKSHELF); }
        if (index == 4) { put(plan, local(door, facing, 1, 0, 7), Blocks.BARREL); put(plan, local(door, facing, 7, 0, 7), Blocks.BARREL); }
        if (index == 5) { put(plan, local(door, facing, 1, 0, 7), Blocks.DYED_TERRACOTTA.pick(DyeColor.WHITE)); put(plan, local(door, facing, 7, 0, 7), Blocks.BRICKS); }
    }

    /**
     * A 6x4 plot: a log border, a water column at x = 3 and six moisture-7 farmland cells, each
     * carrying a crop at age 7.
     */
    private static void farm(Map<BlockPos, BlockState> plan, BlockPos base, boolean carrots) {
        for (int x = 0; x < 6; x++) for (int z = 0; z < 4; z++) {
            BlockPos at = base.offset(x, 0, z);
            boolean edge = x == 0 || x == 5 || z == 0 || z == 3;
            put(plan, at, edge ? Blocks.OAK_LOG : x == 3 ? Blocks.WATER : Blocks.FARMLAND);
            // Replaces the default farmland placed just above with the fully hydrated state.
            if (!edge && x != 3) plan.put(at, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
            if (!edge && x != 3) plan.put(at.above(), (carrots ? Blocks.CARROTS : Blocks.WHEAT).defaultBlockState().setValue(CropBlock.AGE, 7));
        }
    }

    /**
     * A 3x3 stall: a cobblestone floor one block below base, a slab roof at y = 3, fence posts on
     * the two z = 2 corners with a barrel between them, and a hanging lantern under the roof.
     */
    private static void market(Map<BlockPos, BlockState> plan, BlockPos base) {
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
            put(plan, base.offset(x, -1, z), Blocks.COBBLESTONE);
            put(plan, base.offset(x, 3, z), Blocks.SPRUCE_SLAB);
        }
        for (int y = 0; y < 3; y++) { put(plan, base.offset(0, y, 2), Blocks.OAK_FENCE); put(plan, base.offset(2, y, 2), Blocks.OAK_FENCE); }
        put(plan, base.offset(1, 0, 2), Blocks.BARREL);
        plan.put(base.offset(1, 2, 1), Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /**
     * Connects the hall's NPC spot to its altar and carves a corridor out the hall's back edge,
     * down stairs, to the main street.
     */
    private static void civicAccess(Map<BlockPos, BlockState> plan, Set<BlockPos> roads, BlockPos origin,
                                    ExpansionStructures.Blueprint hall) {
        // The corridor runs in the column next to the NPC, on the -x side unless the NPC is at x 0
        // or 1. It falls back to the NPC's own column when that neighbour is the altar column.
        int x = hall.npc().getX() > 1 ? hall.npc().getX() - 1 : hall.npc().getX() + 1;
        int y = hall.npc().getY();
        if (x == hall.altar().getX()) x = hall.npc().getX();
        // The corridor runs at the NPC's height from its z to the hall's last row, with a
        // stone-brick floor and two blocks of air.
        for (int z = hall.npc().getZ(); z < hall.size().getZ(); z++) {
            BlockPos at = origin.offset(x, y, z);
            put(plan, at.below(), Blocks.STONE_BRICKS); put(plan, at, Blocks.AIR); put(plan, at.above(), Blocks.AIR);
            roads.add(at);
        }
        BlockPos npc = origin.offset(hall.npc());
        put(plan, npc, Blocks.AIR); put(plan, npc.above(), Blocks.AIR);
        int altarX = hall.altar().getX(); int altarZ = hall.altar().getZ();
        // An L-shaped path, first along x at the NPC's z and then along z in the altar column.
        // civicFloor leaves the altar block itself untouched.
        for (int xx = Math.min(hall.npc().getX(), altarX); xx <= Math.max(hall.npc().getX(), altarX); xx++)
            civicFloor(plan, roads, origin.offset(xx, y, hall.npc().getZ()), origin.offset(hall.altar()));
        for (int zz = Math.min(hall.npc().getZ(), altarZ); zz <= Math.max(hall.npc().getZ(), altarZ); zz++)
            civicFloor(plan, roads, origin.offset(altarX, y, zz), origin.offset(hall.altar()));
        // Worked through for NPC height y = 3 at hall depth hz: stairs at (x, 2, hz), (x, 1, hz +
        // 1) and (x, 0, hz + 2), so bottom = hz + 2. With y = 0 there are no stairs and bottom =
        // hz.
        int bottom = hall.size().getZ() + Math.max(0, y - 1);
        for (int step = 0; step < y; step++) {
            BlockPos floor = origin.offset(x, y - 1 - step, hall.size().getZ() + step);
            // A stair facing north rises toward the hall, so each step descends one block per
            // block outward.
            plan.put(floor, Blocks.COBBLESTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH));
            for (int h = 1; h <= 3; h++) put(plan, floor.above(h), Blocks.AIR);
            roads.add(floor.above());
        }
        int cx = hall.size().getX() / 2;
        // The link road at z = bottom + 1 runs from the corridor column to the main street centre
        // cx.
        for (int xx = Math.min(x, cx); xx <= Math.max(x, cx); xx++) road(plan, roads, origin.offset(xx, 0, bottom + 1));
        // Turns the lowest, ground-level step into plain road so it joins the link road.
        road(plan, roads, origin.offset(x, 0, bottom));
    }

    private static void civicFloor(Map<BlockPos, BlockState> plan, Set<BlockPos> roads, BlockPos at, BlockPos altar) {
        // Returning here keeps the path from clearing the altar block.
        if (at.equals(altar)) return;
        put(plan, at.below(), Blocks.STONE_BRICKS); put(plan, at, Blocks.AIR); put(plan, at.above(), Blocks.AIR);
        roads.add(at);
    }

    /**
     * Returns the y just above the first solid ground in the column, scanning at most 64 blocks
     * down from the heightmap top. Logs and leaves are skipped, so tree canopies and trunks do not
     * count as ground, and a fluid surface counts as ground. Integer.MIN_VALUE means nothing
     * qualified.
     */
    private static int groundHeight(ServerLevel level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        for (int n = 0; n < 64 && top > level.getMinY(); n++, top--) {
            BlockPos at = new BlockPos(x, top - 1, z);
            BlockState state = level.getBlockState(at);
            if (!state.getFluidState().isEmpty()) return top;
            if (!state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES) && state.isFaceSturdy(level, at, Direction.UP))
                return top;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Samples the centre and four quarter points of the width x depth rectangle and returns the
     * median height, so one or two outlier columns do not move it. Sorted heights 63, 64, 64, 65,
     * 70 give 64. The result is empty if any sample chunk is unloaded or any column has no ground.
     */
    public static OptionalInt surface(ServerLevel level, int x, int z, int width, int depth) {
        int[][] samples = {{width / 2, depth / 2}, {width / 4, depth / 4}, {3 * width / 4, depth / 4},
                {width / 4, 3 * depth / 4}, {3 * width / 4, 3 * depth / 4}};
        int[] heights = new int[samples.length];
        for (int n = 0; n < samples.length; n++) {
            int xx = x + samples[n][0], zz = z + samples[n][1];
            if (!level.hasChunkAt(new BlockPos(xx, 0, zz))) return OptionalInt.empty();
            heights[n] = groundHeight(level, xx, zz);
            if (heights[n] == Integer.MIN_VALUE) return OptionalInt.empty();
        }
        Arrays.sort(heights);
        return OptionalInt.of(heights[heights.length / 2]);
    }

    /**
     * Striding 16 blocks from min can skip the chunk that holds max. With min x 10 and max x 40,
     * the stride checks x 10 and 26 only, so the two edge scans along max z and max x reach the
     * last chunk row and column.
     */
    public static boolean loaded(ServerLevel level, Layout village) {
        for (int x = village.min().getX(); x <= village.max().getX(); x += 16)
            for (int z = village.min().getZ(); z <= village.max().getZ(); z += 16)
                if (!level.hasChunkAt(new BlockPos(x, 0, z))) return false;
        for (int x = village.min().getX(); x <= village.max().getX(); x++)
            if (!level.hasChunkAt(new BlockPos(x, 0, village.max().getZ()))) return false;
        for (int z = village.min().getZ(); z <= village.max().getZ(); z++)
            if (!level.hasChunkAt(new BlockPos(village.max().getX(), 0, z))) return false;
        return true;
    }

    /**
     * Natural terrain and vegetation that building may overwrite. Anything else inside the box
     * blocks placement.
     */
    private static boolean replaceable(BlockState s) {
        return s.isAir() || s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.SAND)
                || s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.REPLACEABLE_BY_TREES) || s.is(BlockTags.ORES)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK)
                || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.CLAY);
    }

    /**
     * Returns a reason code for the first failed check, or an empty string when the site is
     * accepted. Whole-site checks run first, then each column in turn, so an earlier column's
     * failure is reported before a later column's.
     */
    public static String rejection(ServerLevel level, BlockPos origin, Layout village,
                                   BiPredicate<ServerLevel, BlockPos> permission) {
        if (!loaded(level, village)) return "unloaded";
        AABB bounds = bounds(village);
        // The box grows by 32 horizontally only, so only the players within its y range count.
        for (ServerPlayer player : level.players()) if (bounds.inflate(32, 0, 32).contains(player.position())) return "near_player";
        if (!level.getEntities((Entity) null, bounds).isEmpty()) return "entity";
        var touched = WorldState.get(level).touchedChunks;
        for (int x = village.min().getX(); x <= village.max().getX(); x++) for (int z = village.min().getZ(); z <= village.max().getZ(); z++) {
            if (touched.contains(ChunkPos.containing(new BlockPos(x, 0, z)).pack())) return "player_terrain";
            int height = groundHeight(level, x, z);
            // Widening to long keeps the Integer.MIN_VALUE sentinel from overflowing, so a column
            // without ground also fails here. Ground must lie within 4 of origin.y + 1; with
            // origin y 64, heights 61 to 69 pass.
            if (Math.abs((long) height - (origin.getY() + 1)) > 4L)
                return "terrain_slope";
            // Rejects anything rising above the box top, where append would not clear it.
            if (level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) > village.max().getY() + 1) return "tall_vegetation";
            for (int y = village.min().getY(); y <= village.max().getY(); y++) {
                BlockPos at = new BlockPos(x, y, z);
                // Every block of the box must be inside the world's height range, inside the world
                // border and accepted by the caller's permission predicate.
                if (!level.isInWorldBounds(at) || !level.getWorldBorder().isWithinBounds(at) || !permission.test(level, at)) return "permission";
                if (level.getBlockEntity(at) != null || !level.getFluidState(at).isEmpty()
                        || !replaceable(level.getBlockState(at))) return "occupied";
            }
        }
        return "";
    }

    /**
     * Adds one to each max coordinate because the corners are inclusive block positions.
     */
    public static AABB bounds(Layout village) {
        return new AABB(village.min().getX(), village.min().getY(), village.min().getZ(),
                village.max().getX() + 1, village.max().getY() + 1, village.max().getZ() + 1);
    }

    /**
     * Fills every column of the box in the caller's plan: dirt from min.y up to origin.y, topped
     * with grass at origin.y, and air above wherever the level has a non-air block. Positions
     * already in the plan are kept for this fill, while the village blocks added last override
     * everything.
     */
    public static void append(ServerLevel level, BlockPos origin, Layout village, Map<BlockPos, BlockState> plan) {
        for (int x = village.min().getX(); x <= village.max().getX(); x++) for (int z = village.min().getZ(); z <= village.max().getZ(); z++) {
            for (int y = village.min().getY(); y <= origin.getY(); y++) {
                BlockPos at = new BlockPos(x, y, z);
                if (!plan.containsKey(at))
                    plan.put(at, (y == origin.getY() ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState());
            }
            for (int y = origin.getY() + 1; y <= village.max().getY(); y++) {
                BlockPos at = new BlockPos(x, y, z);
                if (!plan.containsKey(at) && !level.getBlockState(at).isAir())
                    plan.put(at, Blocks.AIR.defaultBlockState());
            }
        }
        plan.putAll(village.blocks());
    }

    /**
     * Spawns one villager per home, the beyonders and one iron golem, returning them in spawn
     * order. On any runtime failure, every entity added so far is discarded and every claimed
     * point of interest is released before the exception is rethrown.
     */
    public static List<Entity> populate(ServerLevel level, Layout village, String pathway, String key) {
        ArrayList<Entity> added = new ArrayList<>();
        ArrayList<BlockPos> reserved = new ArrayList<>();
        try {
            int i = 0; for (Home home : village.homes()) {
                Villager npc = EntityTypes.VILLAGER.create(level, EntitySpawnReason.STRUCTURE);
                if (npc == null) throw new IllegalStateException("Villager creation failed");
                // UUIDs derive from seed, key, kind and counter, so repeating a call with the same
                // key reproduces the same identities.
                npc.setUUID(identity(level, key, "villager", i++));
                npc.setPersistenceRequired(); npc.setAge(0);
                // Profession and level 1 are set, then finalized, so the villager keeps its
                // assigned trade.
                npc.setVillagerData(npc.getVillagerData().withProfession(level.registryAccess(), home.profession()).withLevel(1));
                npc.setVillagerDataFinalized(true);
                npc.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), home.bed()));
                npc.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), home.job()));
                npc.getBrain().setMemory(MemoryModuleType.MEETING_POINT, GlobalPos.of(level.dimension(), village.meeting()));
                npc.getPersistentData().putString("lotm_citizen", key);
                npc.getPersistentData().putBoolean("lotm_village_resident", true);
                npc.getInventory().addItem(new ItemStack(Items.BREAD, 3));
                add(level, npc, home.spawn(), added);
                // Registers a point of interest from the block already placed there when none
                // exists, then takes the single free ticket at exactly that position. orElseThrow
                // fails if the block there is not a point-of-interest block, for example when the
                // layout has not been placed.
                for (BlockPos poi : List.of(home.bed(), home.job())) {
                    if (level.getPoiManager().getType(poi).isEmpty())
                        level.getPoiManager().add(poi, PoiTypes.forState(level.getBlockState(poi)).orElseThrow());
                    // Taking the ticket fails when another villager already holds it, and the
                    // rollback below then discards this villager too, since it was added earlier.
                    if (level.getPoiManager().take(type -> true, (type, pos) -> pos.equals(poi), poi, 1).isEmpty())
                        throw new IllegalStateException("Village bed/job unavailable at " + poi);
                    reserved.add(poi);
                }
            }
            for (i = 0; i < BEYONDERS; i++) {
                WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.STRUCTURE);
                if (npc == null) throw new IllegalStateException("Beyonder creation failed");
                npc.setUUID(identity(level, key, "beyonder", i));
                // floorMod keeps the third argument in 0..7 even for a negative hash code: a hash
                // of -3 with i = 0 gives 5.
                npc.configure(pathway, 9 - i, Math.floorMod(key.hashCode() + i, 8), i == 1);
                npc.getInventory().addItem(new ItemStack(Items.BREAD, 6));
                // Entrances 2 and 3 are the second street's left and right doors. Stepping two
                // blocks east or west moves onto that street rather than into the house.
                BlockPos at = village.entrances().get(i + 2).relative(i == 0 ? Direction.EAST : Direction.WEST, 2);
                var tag = npc.getPersistentData();
                tag.putBoolean("lotm_village_resident", true); tag.putString("lotm_village", key);
                tag.putLong("lotm_wild_power_home", at.asLong()); tag.putLong("lotm_wild_anchor", at.asLong());
                add(level, npc, at, added);
            }
            IronGolem golem = EntityTypes.IRON_GOLEM.create(level, EntitySpawnReason.STRUCTURE);
            if (golem == null) throw new IllegalStateException("Village defender creation failed");
            golem.setUUID(identity(level, key, "golem", 0)); golem.setPersistenceRequired();
            // The meeting point is at (cx + 4, 1, cz + 3), so this spot is (cx, 1, cz + 7), on the
            // main street between the square and the second street.
            add(level, golem, village.meeting().offset(-4, 0, 4), added);
            return added;
        } catch (RuntimeException failed) {
            // Entities still in the level are discarded. A point of interest is released only
            // while it is still registered.
            added.forEach(Entity::discard);
            for (BlockPos poi : reserved) if (level.getPoiManager().getType(poi).isPresent()) level.getPoiManager().release(poi);
            throw failed;
        }
    }

    private static UUID identity(ServerLevel level, String key, String kind, int n) {
        // A name-based UUID from the UTF-8 bytes of a colon-joined string, so equal inputs always
        // give an equal UUID.
        return UUID.nameUUIDFromBytes(("lotm-village:" + level.getSeed() + ":" + key + ":"
                + kind + ":" + n).getBytes(StandardCharsets.UTF_8));
    }

    private static void add(ServerLevel level, Mob npc, BlockPos at, List<Entity> added) {
        // Centres the mob in the block at zero rotation before the collision test.
        npc.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0, 0);
        // Throws both on collision and when the level refuses the entity. The mob enters the list
        // only after it was added, so rollback never discards an entity that is not in the level.
        if (!level.noCollision(npc) || !level.addFreshEntity(npc))
            throw new IllegalStateException("Village resident obstructed at " + at);
        added.add(npc);
    }
}
