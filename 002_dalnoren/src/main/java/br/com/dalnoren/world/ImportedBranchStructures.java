/*
 * Loads two fixed church layouts from bundled NBT resources, checks each file's bytes against a
 * SHA-256 pin and then against shape, palette and block-count rules, and caches the blueprint per
 * variant. A caller asks rejection whether a site is usable, then calls place, which merges the
 * blueprint with grounding, an altar, a bookshelf and three resource sources into one ordered
 * write plan. A site whose footprint is not yet loaded can be queued with defer; the tick handler
 * retries queued sites once per second and passes at most one loaded site per pass to
 * WorldService.buildBranch. Every position derives from origin, so origin, anchors and the fixed
 * size must stay in step.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.world.structures.StructureGrounding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Hash-pinned church structures. Imported palettes may not contain containers, fluids or command blocks. */
public final class ImportedBranchStructures {
    /**
     * Each constant pairs the id that selects fool_church_<id>.nbt with the lowercase hex SHA-256
     * that the file's raw bytes must match before any parsing.
     */
    public enum Variant {
        DARK("dark", "1f03190ef82162ebd33becfb078542c20f4c02169fc6e516dc07ef876fba9b63"),
        FLOWER("flower", "1502418d85da2a77b2f5273e80e2dd2e42d0b685f8a0cf8b512a034cbf4bfbd9");

        public final String id;
        public final String sha256;

        Variant(String id, String sha256) {
            this.id = id;
            this.sha256 = sha256;
        }
    }

    /**
     * The resource's size list must equal these values exactly, and they also bound the footprint
     * scans in footprintLoaded, rejection and place.
     */
    public static final int WIDTH = 26;
    public static final int HEIGHT = 25;
    public static final int DEPTH = 37;

    public record PlacedBlock(BlockPos position, BlockState state) {}

    public record Blueprint(List<PlacedBlock> blocks, BlockPos size) {}

    public record Placement(BlockPos origin, BlockPos tutor, BlockPos altar, BlockPos entrance, List<BlockPos> sources, Variant variant) {}

    private record Candidate(BlockPos center, long expires) {}

    /**
     * Filled lazily by blueprint, and only after every check passes, so a rejected resource is
     * read again on the next call. The key is the variant alone, so the level used on the first
     * load supplies the block registry for every later caller.
     */
    private static final Map<Variant, Blueprint> BLUEPRINTS = new EnumMap<>(Variant.class);
    /**
     * Weak keys let a level's queue go away with the level; each queue is insertion-ordered and
     * keyed by the packed BlockPos long.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, Candidate>> WAITING = new WeakHashMap<>();
    private static final System.Logger LOGGER = System.getLogger(ImportedBranchStructures.class.getName());
    private static final Set<String> FORBIDDEN = Set.of("command_block", "chain_command_block", "repeating_command_block",
            "jigsaw", "structure_block", "structure_void", "spawner", "trial_spawner", "vault", "chest", "trapped_chest",
            "barrel", "hopper", "dispenser", "dropper", "lava", "water", "fire", "soul_fire", "tnt");

    private ImportedBranchStructures() {}

    /**
     * Puts the center at local (13, 0, 18): center (100, 64, 200) gives origin (87, 64, 182), so
     * the box spans x 87 to 112 and z 182 to 218.
     */
    public static BlockPos origin(BlockPos center) {
        return center.offset(-13, 0, -18);
    }

    /**
     * Local offsets from the origin: tutor (14, 1, 18), altar (18, 1, 18), entrance (5, 0, 17),
     * and three sources in a row at x 2, y 1, z 11 to 13.
     */
    public static Placement anchors(BlockPos center, Variant variant) {
        BlockPos origin = origin(center);
        return new Placement(origin, origin.offset(14, 1, 18), origin.offset(18, 1, 18), origin.offset(5, 0, 17),
                List.of(origin.offset(2, 1, 11), origin.offset(2, 1, 12), origin.offset(2, 1, 13)), variant);
    }

    /**
     * Converts one palette entry into a block state or throws. Only the Name and Properties keys
     * are allowed, and a missing Name reads as an empty string, which fails the namespace test. An
     * air result, or a registry key that differs from the requested name, means the name did not
     * resolve as written.
     */
    static BlockState importedState(ServerLevel level, CompoundTag state, int index) throws IOException {
        String name = state.getStringOr("Name", "");
        String label = "palette[" + index + "] " + name;
        if (!state.keySet().stream().allMatch(key -> key.equals("Name") || key.equals("Properties"))
                || !name.startsWith("minecraft:") || FORBIDDEN.contains(name.substring("minecraft:".length())))
            throw new IOException("Unsafe imported block: " + label);
        CompoundTag block = new CompoundTag();
        block.putString("id", name);
        CompoundTag absent = new CompoundTag();
        if (state.contains("Properties")) {
            if (!(state.get("Properties") instanceof CompoundTag values))
                throw new IOException("Malformed imported properties: " + label);
            // Each property value must read as a string; otherwise the entry is rejected before
            // parsing.
            absent = values.copy();
            for (String key : absent.keySet())
                if (absent.getString(key).isEmpty())
                    throw new IOException("Non-string imported property: " + label + " " + key);
            block.put("properties", absent);
        }
        BlockState blockState = NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK), block);
        if (blockState.isAir() || !BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString().equals(name))
            throw new IOException("Unknown/empty imported block: " + label);
        // Writing the parsed state back and comparing every requested property rejects a value the
        // state does not carry, and a key the block does not define, because either reads back
        // differently.
        CompoundTag reconstructed = NbtUtils.writeBlockState(blockState).getCompoundOrEmpty("properties");
        for (String key : absent.keySet())
            if (!absent.getString(key).equals(reconstructed.getString(key)))
                throw new IOException("Imported property not preserved: " + label + " " + key + "=" + absent.getStringOr(key, ""));
        return blockState;
    }

    /**
     * Any failure, including a missing resource, a hash mismatch or a malformed file, is rethrown
     * as an IllegalStateException, and nothing is cached.
     */
    public static Blueprint blueprint(ServerLevel level, Variant variant) {
        Blueprint cached = BLUEPRINTS.get(variant);
        if (cached != null) return cached;
        try (InputStream input = ImportedBranchStructures.class.getResourceAsStream(
                "/data/lotm/structure/fool_church_" + variant.id + ".nbt")) {
            if (input == null) throw new IOException("Imported church resource missing");
            // Reading one byte past the 131072-byte limit detects an oversized resource without
            // reading it to the end; the hash covers exactly these bytes.
            byte[] bytes = input.readNBytes(131073);
            if (bytes.length > 131072 || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(variant.sha256))
                throw new IOException("Imported church hash mismatch");
            // Parsing starts only after the hash matches, and the accounter caps the decompressed
            // NBT at 4 MiB.
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(4 * 1024 * 1024L));
            ListTag dimensions = root.getListOrEmpty("size");
            if (dimensions.size() != 3 || dimensions.getIntOr(0, -1) != WIDTH || dimensions.getIntOr(1, -1) != HEIGHT || dimensions.getIntOr(2, -1) != DEPTH
                    || !root.getListOrEmpty("entities").isEmpty()) throw new IOException("Imported church shape/entities invalid");
            ListTag palette = root.getListOrEmpty("palette");
            if (palette.isEmpty() || palette.size() > 512) throw new IOException("Invalid church palette");
            ArrayList<BlockState> states = new ArrayList<>();
            for (int i = 0; i < palette.size(); i++) states.add(importedState(level, palette.getCompoundOrEmpty(i), i));
            ListTag blocks = root.getListOrEmpty("blocks");
            // The count is pinned along with the hash; with the duplicate check below, 2336
            // distinct positions must fit inside the 26 by 25 by 37 box.
            if (blocks.size() != 2336) throw new IOException("Imported geometry count changed");
            ArrayList<PlacedBlock> output = new ArrayList<>();
            HashSet<BlockPos> occupied = new HashSet<>();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompoundOrEmpty(i);
                ListTag position = block.getListOrEmpty("pos");
                int paletteIndex = block.getIntOr("state", -1);
                // A missing state or pos value defaults to -1 and so fails the index or bounds
                // check.
                if (block.contains("nbt") || position.size() != 3 || paletteIndex < 0 || paletteIndex >= states.size())
                    throw new IOException("Unsafe block payload");
                BlockPos local = new BlockPos(position.getIntOr(0, -1), position.getIntOr(1, -1), position.getIntOr(2, -1));
                if (local.getX() < 0 || local.getX() >= WIDTH || local.getY() < 0 || local.getY() >= HEIGHT || local.getZ() < 0 || local.getZ() >= DEPTH
                        || !occupied.add(local)) throw new IOException("Duplicate/out-of-bounds imported block");
                output.add(new PlacedBlock(local, states.get(paletteIndex)));
            }
            // Orders the blocks by height so lower layers come first in the write plan; the sort
            // is stable, so blocks on one layer keep file order.
            output.sort(Comparator.comparingInt(physical -> physical.position().getY()));
            Blueprint checked = new Blueprint(List.copyOf(output), new BlockPos(WIDTH, HEIGHT, DEPTH));
            BLUEPRINTS.put(variant, checked);
            return checked;
        } catch (Exception failure) {
            throw new IllegalStateException("Imported church rejected; reproduce it with scripts/import_church_structures.py", failure);
        }
    }

    /**
     * Tests one block per column at the origin's height, 26 times 37 = 962 checks; one unloaded
     * chunk fails the whole footprint.
     */
    public static boolean footprintLoaded(ServerLevel level, BlockPos center) {
        BlockPos origin = origin(center);
        for (int x = 0; x < WIDTH; x++) for (int z = 0; z < DEPTH; z++) if (!level.hasChunkAt(origin.offset(x, 0, z))) return false;
        return true;
    }

    /**
     * A site already queued keeps its original expiry. At 32 entries the oldest insertion is
     * evicted, and a new candidate expires 1200 game ticks after queuing.
     */
    static void defer(ServerLevel level, BlockPos center) {
        LinkedHashMap<Long, Candidate> live = WAITING.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        if (live.containsKey(center.asLong())) return;
        if (live.size() >= 32) live.remove(live.keySet().iterator().next());
        live.put(center.asLong(), new Candidate(center.immutable(), level.getGameTime() + 1200L));
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20L != 0L) return;
        LinkedHashMap<Long, Candidate> live = WAITING.get(level);
        if (live == null || live.isEmpty()) return;
        // Iterates a copy so entries can be removed inside the loop. The first loaded entry is
        // removed before building and the loop stops, so later entries wait for the next pass.
        for (Map.Entry<Long, Candidate> candidate : new ArrayList<>(live.entrySet())) {
            if (level.getGameTime() > candidate.getValue().expires()) live.remove(candidate.getKey());
            else if (footprintLoaded(level, candidate.getValue().center())) {
                live.remove(candidate.getKey());
                WorldService.buildBranch(level, candidate.getValue().center());
                break;
            }
        }
    }

    /**
     * Returns an empty string for a usable site, or else the first failing reason, checked in the
     * order unloaded, permission, entity, near_player. Each of the 24050 positions must be within
     * world height, inside the border and allowed by the predicate.
     */
    public static String rejection(ServerLevel level, BlockPos center, BiPredicate<ServerLevel, BlockPos> permission) {
        BlockPos origin = origin(center);
        if (!footprintLoaded(level, center)) return "unloaded";
        for (int x = 0; x < WIDTH; x++) for (int z = 0; z < DEPTH; z++) for (int y = 0; y < HEIGHT; y++) {
            BlockPos position = origin.offset(x, y, z);
            if (!level.isInWorldBounds(position) || !level.getWorldBorder().isWithinBounds(position) || !permission.test(level, position))
                return "permission";
        }
        // The box reaches down to the level's minimum Y, so an entity of any type below the
        // structure also blocks the site.
        AABB body = new AABB(origin.getX(), level.getMinY(), origin.getZ(), origin.getX() + WIDTH, origin.getY() + HEIGHT, origin.getZ() + DEPTH);
        if (!level.getEntities(null, body).isEmpty()) return "entity";
        // Squared distances are compared against 48 squared, which is 2304.
        for (ServerPlayer player : level.players()) if (player.distanceToSqr(Vec3.atCenterOf(center)) < 48.0d * 48.0d) return "near_player";
        return "";
    }

    /** Places the church and its fixtures; on a failed write the blocks written so far are rolled back and null is returned. */
    public static Placement place(ServerLevel level, BlockPos center, Variant variant, BiPredicate<ServerLevel, BlockPos> permission) {
        // The blueprint loads before the site check, so a rejected resource throws even when the
        // site is unusable.
        Blueprint blueprint = blueprint(level, variant);
        String rejection = rejection(level, center, permission);
        if (!rejection.isEmpty()) {
            LOGGER.log(System.Logger.Level.DEBUG, "Imported church " + variant + " rejected at " + center + ": " + rejection);
            return null;
        }
        Placement placement = anchors(center, variant);
        // A later put for an existing position replaces its state but keeps its first place in the
        // order, so fixtures override blueprint and grounding blocks without moving in the write
        // order.
        LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
        for (PlacedBlock block : blueprint.blocks()) plan.put(placement.origin().offset(block.position()), block.state());
        StructureGrounding.append(level, placement.origin(), WIDTH, DEPTH, plan);
        plan.put(placement.altar(), LotmMod.ALTAR.get().defaultBlockState());
        plan.put(placement.origin().offset(19, 1, 22), Blocks.BOOKSHELF.defaultBlockState());
        // Indexed in step with placement.sources(), so z offsets 11, 12 and 13 get STAR, VANILLA
        // and MINT, each on the dirt block beneath it.
        WorldContent.Source[] sources = {WorldContent.Source.STAR, WorldContent.Source.VANILLA, WorldContent.Source.MINT};
        for (int i = 0; i < placement.sources().size(); i++) {
            BlockPos anchor = placement.sources().get(i);
            plan.put(anchor.below(), Blocks.DIRT.defaultBlockState());
            plan.put(anchor, WorldContent.SOURCES.get(sources[i]).get().defaultBlockState());
        }
        LinkedHashMap<BlockPos, BlockState> backup = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> committed = new LinkedHashMap<>();
        try {
            // Every non-air block in the box that the plan does not cover is appended as air,
            // after all structure blocks.
            for (int x = 0; x < WIDTH; x++) for (int z = 0; z < DEPTH; z++) for (int y = 0; y < HEIGHT; y++) {
                BlockPos block = placement.origin().offset(x, y, z);
                BlockState state = level.getBlockState(block);
                if (!state.isAir() && !plan.containsKey(block)) plan.put(block, Blocks.AIR.defaultBlockState());
            }
            // Permission is tested again at each write because the check in rejection may no
            // longer hold; the prior state is saved first so rollback can restore it.
            for (Map.Entry<BlockPos, BlockState> entry : plan.entrySet()) {
                BlockPos block = entry.getKey();
                if (!permission.test(level, block)) throw new IllegalStateException("Imported branch permission changed at " + block);
                backup.put(block, level.getBlockState(block));
                // setBlock also returns false when the state is already present, so a write fails
                // only if the position does not end up holding the planned state.
                if (!level.setBlock(block, entry.getValue(), Block.UPDATE_CLIENTS) && !level.getBlockState(block).equals(entry.getValue()))
                    throw new IllegalStateException("Imported placement rejected at " + block + " for " + entry.getValue());
                committed.put(block, entry.getValue());
            }
            for (BlockPos source : placement.sources())
                if (level.getBlockEntity(source) instanceof ResourceEntity resource) resource.initializeNatural();
            return placement;
        } catch (RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "Imported church " + variant + " aborted at " + center + " after "
                    + committed.size() + " writes; attempting owned-state rollback: " + failure);
            // Restores only positions that still hold the state written here, leaving alone any
            // block changed since.
            for (Map.Entry<BlockPos, BlockState> entry : committed.entrySet()) if (level.getBlockState(entry.getKey()).equals(entry.getValue()))
                level.setBlock(entry.getKey(), backup.get(entry.getKey()), Block.UPDATE_CLIENTS);
            return null;
        }
    }
}
