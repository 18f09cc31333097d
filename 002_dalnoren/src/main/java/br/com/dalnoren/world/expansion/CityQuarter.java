/*
 * Builds and maintains a furnished district for each supported completed landmark in the
 * overworld. Every 200 game ticks, the level tick calls ensure for at most two supported landmarks
 * near living, non-spectator players. ensure records a Quarter in the saved State and floods a
 * walkable street graph outward from the site's main contact. It then places an exchange contact,
 * a broker and three blocks at graph nodes that keep every home reachable. Contacts get a home
 * position and city key, which tickContact needs before running their routine and pushing nearby
 * hostiles away, and right-clicking the book-less lectern board sends directions built from the
 * site's contacts, broker, altar and source hints.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.world.ChunkedJsonCodec;
import br.com.dalnoren.world.SourceHarvest;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.broker.BrokerQuests;
import br.com.dalnoren.world.broker.BrokerService;
import br.com.dalnoren.world.npc.HumanNpcPresentation;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;

import com.google.gson.Gson;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Furnishes a completed city landmark with an exchange contact, broker and notice board. */
public final class CityQuarter {
    /**
     * Landmark id whose exchange pathway, "door", is also the fallback that exchangePath returns
     * for unknown ids.
     */
    public static final String CITY = "fantasy_town";
    /**
     * Persistent-data key under which configureContacts stores a contact's home block as a packed
     * long; tickContact ignores NPCs without it.
     */
    public static final String HOME = "lotm_city_home";
    /**
     * Largest X or Z distance in blocks from the anchor that streets may reach by default, so the
     * graph fits in a 41 by 41 column square.
     */
    public static final int WALK_RADIUS = 20;
    /**
     * Default node cap of the street graph; it also bounds the walk in route, and ensure requires
     * at least WALK_BUDGET / 128 = 12 nodes before placing anything.
     */
    public static final int WALK_BUDGET = 1536;

    /**
     * Its keys decide which landmark ids are supported; each value is the pathway of that city's
     * exchange contact.
     */
    private static final Map<String, String> CITIES = Map.of(
            CITY, "door",
            "mountain_town", "paragon",
            "greek_city", "white_tower",
            "castle_island", "death",
            "eryndor_kingdom", "hermit");

    public static boolean supported(String id) {
        return CITIES.containsKey(id);
    }

    /** Pathway of the city's exchange contact. */
    public static String exchangePath(String id) {
        // Unsupported ids get the same pathway as CITY rather than null.
        return CITIES.getOrDefault(id, "door");
    }

    /**
     * Returns the key set of an immutable Map.of, so callers cannot add cities, and its iteration
     * order is unspecified.
     */
    public static Set<String> cities() {
        return CITIES.keySet();
    }

    /** Saved layout of one landmark district. */
    public static final class Quarter {
        /**
         * Packed BlockPos of the main contact at the time the quarter was first created.
         */
        public long anchor;
        /**
         * Packed position of the lectern board; board, desk and lamp only hold placed blocks once
         * furnished is true.
         */
        public long board;
        public long desk;
        public long lamp;
        /**
         * Set only after all three blocks are placed together; nothing in this class clears it.
         */
        public boolean furnished;
        /**
         * UUID string of the exchange contact, empty until one is spawned or found.
         */
        public String door = "";
    }

    /**
     * Per-level saved map from landmark key to Quarter, stored as JSON through Gson and
     * ChunkedJsonCodec.STORAGE; new states start with an insertion-ordered map.
     */
    public static final class State extends SavedData {
        private static final Gson JSON = new Gson();
        public Map<String, Quarter> quarters = new LinkedHashMap<>();
        public static final SavedDataType<State> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("lotm", "city_quarters"), State::new,
                ChunkedJsonCodec.STORAGE.xmap(State::read, JSON::toJson));

        /**
         * Replaces a null result or a null quarters field with empty values so callers can use the
         * map without null checks.
         */
        private static State read(String raw) {
            State s = JSON.fromJson(raw, State.class);
            if (s == null) return new State();
            if (s.quarters == null) s.quarters = new LinkedHashMap<>();
            return s;
        }

        /**
         * computeIfAbsent creates and registers an empty State when the level has none yet.
         */
        public static State get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }
    }

    /** True when a body can stand at the position. */
    public static boolean floor(ServerLevel level, BlockPos at) {
        return feet(level, at) != null;
    }

    /**
     * Stricter than floor: the block and the one above must be air and the block below must have a
     * sturdy top, so a block placed here replaces only air and rests on solid ground.
     */
    private static boolean station(ServerLevel level, BlockPos at) {
        return floor(level, at)
                && level.getBlockState(at).isAir()
                && level.getBlockState(at.above()).isAir()
                && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP);
    }

    /** Standing point at the position, or null when no dry, safe body space fits there. */
    public static Vec3 feet(ServerLevel level, BlockPos at) {
        // Returns null rather than reading block states in chunks that are not loaded.
        if (!level.hasChunkAt(at)
                || !level.hasChunkAt(at.above())
                || !level.hasChunkAt(at.below())) {
            return null;
        }
        if (!WorldService.mayGenerate(level, at)
                || !WorldService.mayGenerate(level, at.above())
                || !WorldService.mayGenerate(level, at.below())) {
            return null;
        }
        // Tries the block below first, then the block at the position itself, so both a full block
        // underneath and a partial block such as a slab in the column can serve as floor; the
        // first support that passes every check wins.
        for (BlockPos support : List.of(at.below(), at)) {
            BlockState state = level.getBlockState(support);
            VoxelShape shape = state.getCollisionShape(level, support);
            // Supports with no collision shape, magma blocks, cacti and lit campfires are never
            // stood on.
            if (shape.isEmpty()
                    || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CACTUS)
                    || CampfireBlock.isLitCampfire(state)) continue;
            double y = support.getY() + shape.max(Direction.Axis.Y);
            // Example for at.y = 64: a full block below gives 63 + 1.0 = 64, inside 63.49 to 64.6;
            // a bottom slab at the position gives 64.5, also accepted; a full block at the
            // position gives 65 and is skipped.
            if (y < at.getY() - 0.51 || y > at.getY() + 0.6) continue;
            // Body box 0.6 wide, centred in the column and 1.95 tall, starting just above the
            // surface so the floor itself never counts as a collision.
            AABB body = new AABB(
                    at.getX() + 0.2,
                    y + 0.001,
                    at.getZ() + 0.2,
                    at.getX() + 0.8,
                    y + 1.95,
                    at.getZ() + 0.8);
            if (level.noCollision(body) && !level.containsAnyLiquid(body)) {
                return new Vec3(at.getX() + 0.5, y, at.getZ() + 0.5);
            }
        }
        return null;
    }

    /** True when a body can walk between the standing points of two neighbouring columns. */
    private static boolean step(ServerLevel level, BlockPos from, BlockPos to) {
        Vec3 a = feet(level, from);
        Vec3 b = feet(level, to);
        // Height changes above one block are refused, with 0.01 of slack for rounding: a step from
        // 64.0 to 65.5 fails, while 64.0 to 65.0 passes.
        if (a == null || b == null || Math.abs(a.y - b.y) > 1.01) return false;
        // Sweeps one box over both standing points, widened by 0.3 and starting at the higher
        // surface, so a wall or low ceiling between the columns blocks the step.
        double y = Math.max(a.y, b.y);
        return level.noCollision(new AABB(
                Math.min(a.x, b.x) - 0.3,
                y + 0.001,
                Math.min(a.z, b.z) - 0.3,
                Math.max(a.x, b.x) + 0.3,
                y + 1.95,
                Math.max(a.z, b.z) + 0.3));
    }

    /** Shortest parent map over collision-safe columns within the city boundary. */
    public static LinkedHashMap<BlockPos, BlockPos> streets(
            ServerLevel level, BlockPos anchor, AABB bounds) {
        return streets(level, anchor, bounds, WALK_RADIUS, WALK_BUDGET);
    }

    static LinkedHashMap<BlockPos, BlockPos> streets(
            ServerLevel level, BlockPos anchor, AABB bounds, int radius, int budget) {
        return streets(level, anchor, bounds, radius, budget, pos -> true);
    }

    /**
     * Breadth-first flood from the anchor that maps each reached column to the column it came
     * from; the anchor maps to itself as the root, so parent chains follow the fewest steps, and
     * an anchor that cannot be stood on yields an empty map.
     */
    static LinkedHashMap<BlockPos, BlockPos> streets(
            ServerLevel level, BlockPos anchor, AABB bounds, int radius, int budget,
            Predicate<BlockPos> allowed) {
        LinkedHashMap<BlockPos, BlockPos> parents = new LinkedHashMap<>();
        if (!floor(level, anchor)) return parents;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        parents.put(anchor.immutable(), anchor.immutable());
        queue.add(anchor.immutable());
        // Stops expanding once the budget is reached; the check inside the loop keeps the map from
        // ever growing past it.
        while (!queue.isEmpty() && parents.size() < budget) {
            BlockPos from = queue.removeFirst();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = from.relative(direction);
                // For each horizontal neighbour, tries the same level, then one up, then one down,
                // and keeps only the first that passes, so one expansion adds at most one node per
                // neighbouring column.
                for (int dy : new int[] { 0, 1, -1 }) {
                    BlockPos at = next.offset(0, dy, 0);
                    // A candidate must be new, within radius on X and Z, within 4 blocks of the
                    // anchor's height, inside the landmark bounds at its bottom centre, accepted
                    // by the predicate, standable, and reachable by a safe step.
                    if (parents.containsKey(at)
                            || Math.abs(at.getX() - anchor.getX()) > radius
                            || Math.abs(at.getZ() - anchor.getZ()) > radius
                            || Math.abs(at.getY() - anchor.getY()) > 4
                            || !bounds.contains(Vec3.atBottomCenterOf(at))
                            || !allowed.test(at)
                            || !floor(level, at)
                            || !step(level, from, at)) {
                        continue;
                    }
                    if (parents.size() >= budget) return parents;
                    parents.put(at.immutable(), from);
                    queue.add(at.immutable());
                    break;
                }
            }
        }
        return parents;
    }

    /** Reconstructs one walkable route from the parent graph. */
    public static List<BlockPos> route(Map<BlockPos, BlockPos> streets, BlockPos destination) {
        // Walks parents back from the destination to the self-parented root and then reverses, so
        // the list runs from anchor to destination; a missing destination, a broken chain, or more
        // than WALK_BUDGET + 1 steps gives an empty list, which also stops a cycle from looping
        // forever.
        var path = new ArrayList<BlockPos>();
        if (!streets.containsKey(destination)) return path;
        BlockPos at = destination;
        for (int i = 0; i <= WALK_BUDGET; i++) {
            path.add(at);
            BlockPos prior = streets.get(at);
            if (prior == null) return List.of();
            if (prior.equals(at)) {
                Collections.reverse(path);
                return path;
            }
            at = prior;
        }
        return List.of();
    }

    /**
     * True when no living entity's box touches this block or the block above it.
     */
    private static boolean vacant(ServerLevel level, BlockPos at) {
        return level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at).expandTowards(0, 1, 0), LivingEntity::isAlive)
                .isEmpty();
    }

    /**
     * Nearest graph node at 3 to 15 blocks from the anchor (squared 9 to 225) that is a station,
     * vacant and at least 2 blocks from every reserved position; null when none qualifies.
     */
    private static BlockPos spot(ServerLevel level, Map<BlockPos, BlockPos> graph, BlockPos anchor,
            Collection<BlockPos> reserved) {
        return graph.keySet().stream()
                .filter(p -> p.distSqr(anchor) >= 9 && p.distSqr(anchor) <= 225
                        && station(level, p)
                        && vacant(level, p)
                        && reserved.stream().noneMatch(r -> r.distSqr(p) < 4))
                .sorted(Comparator.comparingDouble(p -> p.distSqr(anchor)))
                .findFirst()
                .orElse(null);
    }

    /** True when some graph node lies next to the position. */
    public static boolean reachable(Map<BlockPos, BlockPos> graph, BlockPos position) {
        // Squared distance up to 2 covers the same block, face neighbours and diagonals within one
        // plane such as (1,1,0), but not a full corner offset such as (1,1,1), which gives 3.
        return graph.keySet().stream().anyMatch(p -> p.distSqr(position) <= 2);
    }

    /** Ensures the exchange contact, broker and district furnishing of a supported city. */
    public static Quarter ensure(ServerLevel level, MonumentalStructures.CompletedLandmark site) {
        // Returns null for unsupported ids, other dimensions, a site without a main contact keyed
        // by its landmark key, an unloaded anchor, or when the quarter cap blocks a new record.
        if (!supported(site.id()) || level.dimension() != Level.OVERWORLD) return null;
        var main = ExpansionState.get(level).contacts.get(site.key());
        if (main == null) return null;
        BlockPos anchor = new BlockPos(main.x, main.y, main.z);
        if (!level.hasChunkAt(anchor)) return null;
        var state = State.get(level);
        var q = state.quarters.get(site.key());
        if (q == null) {
            // Caps saved quarters at 4096; a site past the cap gets no record and no furnishing.
            if (state.quarters.size() >= 4096) return null;
            q = new Quarter();
            q.anchor = anchor.asLong();
            state.quarters.put(site.key(), q);
            state.setDirty();
        }
        // Delegations are refreshed on every call, including the fast path below.
        LandmarkServices.ensureDelegations(
                level, site.id(), site.key(), anchor, site.bounds());
        // Fast path: once furnished, and with both the exchange contact and the broker settlement
        // recorded, it only retags contacts without a reachability filter and shows the notice,
        // skipping the costly street flood.
        if (q.furnished && ExpansionState.get(level).contacts.containsKey(
                site.key() + ":exchange:" + exchangePath(site.id()))
                && BrokerService.State.get(level).settlements.containsKey(
                "landmark:" + site.key())) {
            configureContacts(level, site.key(), null);
            notice(level, site.key(), q);
            return q;
        }
        var graph = streets(level, anchor, site.bounds());
        // With fewer than 12 reachable nodes the quarter is kept unfurnished; a later tick tries
        // again.
        if (graph.size() < WALK_BUDGET / 128) return q;
        // Homes are positions that must stay clear and reachable: the site's existing contacts,
        // the altar, and then any newly spawned exchange contact and the broker.
        var homes = new ArrayList<BlockPos>();
        for (var contact : ExpansionState.get(level).contacts.values()) {
            if (!contact.branch.equals(site.key())
                    && !contact.branch.startsWith(site.key() + ":")) {
                continue;
            }
            homes.add(new BlockPos(contact.x, contact.y, contact.z));
        }
        var definition = MonumentalStructureCatalog.definition(site.id());
        if (definition != null) {
            homes.add(site.origin().offset(
                    definition.altar().get(0),
                    definition.altar().get(1),
                    definition.altar().get(2)));
        }
        String branch = site.key() + ":exchange:" + exchangePath(site.id());
        var contact = ExpansionState.get(level).contacts.get(branch);
        // Spawns the exchange contact only when none is recorded; if no spot fits or spawning
        // fails, door is left as it was and a later call retries.
        if (contact == null) {
            BlockPos at = spot(level, graph, anchor, homes);
            if (at != null) {
                var npc = ExpansionOrganizations.spawnContact(level, at, exchangePath(site.id()), branch);
                if (npc != null) {
                    ContactStock.label(npc);
                    q.door = npc.getUUID().toString();
                    homes.add(at);
                    state.setDirty();
                }
            }
        } else {
            q.door = contact.actor;
        }
        // Passing the graph limits tagging to contacts that stand next to a street node.
        configureContacts(level, site.key(), graph);
        // The broker may only be placed next to a street node.
        var broker = BrokerService.ensure(level, "landmark:" + site.key(), anchor,
                position -> reachable(graph, position));
        if (broker != null) homes.add(broker.blockPosition());
        // Picks the board, desk and lamp in order: the nearest graph node 3 to 12 blocks away
        // (squared 9 to 144) that is a station, vacant and at least 2 blocks from every home and
        // earlier pick; only the 96 nearest candidates get the costly connectivity check, and the
        // loop stops at the first block without a candidate.
        if (!q.furnished) {
            var positions = new ArrayList<BlockPos>();
            var blocks = List.of(Blocks.LECTERN, Blocks.CRAFTING_TABLE, Blocks.SOUL_LANTERN);
            for (var block : blocks) {
                BlockPos chosen = graph.keySet().stream()
                        .filter(p -> p.distSqr(anchor) >= 9
                                && p.distSqr(anchor) <= 144
                                && station(level, p)
                                && vacant(level, p)
                                && homes.stream().noneMatch(home -> home.distSqr(p) < 4)
                                && positions.stream().noneMatch(home -> home.distSqr(p) < 4))
                        .sorted(Comparator.comparingDouble(p -> p.distSqr(anchor)))
                        .limit(96)
                        .filter(p -> connectedAvoiding(level, graph, anchor, Set.of(p), homes))
                        .findFirst()
                        .orElse(null);
                if (chosen == null) break;
                positions.add(chosen);
            }
            // Placement is all or nothing: all three must be found, still be free, and leave every
            // home reachable with all three blocked at once; otherwise nothing is placed and
            // furnished stays false for a later retry.
            if (positions.size() == 3
                    && positions.stream().allMatch(p -> station(level, p) && vacant(level, p))
                    && connectedAvoiding(
                            level, graph, anchor, new HashSet<>(positions), homes)) {
                // Flag 3 both updates neighbours and sends the change to clients.
                for (int i = 0; i < 3; i++) level.setBlock(positions.get(i), blocks.get(i).defaultBlockState(), 3);
                // List order decides the roles: the lectern is the board, the crafting table the
                // desk, the soul lantern the lamp.
                q.board = positions.get(0).asLong();
                q.desk = positions.get(1).asLong();
                q.lamp = positions.get(2).asLong();
                q.furnished = true;
                state.setDirty();
            }
        }
        notice(level, site.key(), q);
        return q;
    }

    /** Tags the site's contacts, optionally only reachable ones, with their home and city. */
    private static void configureContacts(
            ServerLevel level, String key, Map<BlockPos, BlockPos> graph) {
        // A contact belongs to the site when its branch equals the key or starts with the key plus
        // a colon.
        for (var contact : ExpansionState.get(level).contacts.values()) {
            if ((!contact.branch.equals(key) && !contact.branch.startsWith(key + ":"))
                    || (graph != null
                            && !reachable(graph, new BlockPos(contact.x, contact.y, contact.z)))) {
                continue;
            }
            Entity entity = level.getEntityInAnyDimension(UUID.fromString(contact.actor));
            if (entity instanceof ExpansionOrganizations.ContactNpc npc) {
                // Home is the contact's recorded position, not where the NPC currently stands; the
                // city key goes under a separate tag.
                npc.getPersistentData().putLong(
                        HOME, new BlockPos(contact.x, contact.y, contact.z).asLong());
                npc.getPersistentData().putString("lotm_city", key);
                ContactStock.label(npc);
            }
        }
    }

    /**
     * Shows the board hint once per player and city, to players within 8 blocks (squared 64) of
     * the board centre, and only while the furnished lectern is still present in a loaded chunk.
     */
    private static void notice(ServerLevel level, String key, Quarter q) {
        if (!q.furnished
                || !level.hasChunkAt(BlockPos.of(q.board))
                || !level.getBlockState(BlockPos.of(q.board)).is(Blocks.LECTERN)) {
            return;
        }
        for (var p : level.players()) {
            if (p.distanceToSqr(Vec3.atCenterOf(BlockPos.of(q.board))) < 64
                    && !p.getPersistentData().getBooleanOr(
                            "lotm_city_seen_" + key.hashCode(), false)) {
                p.getPersistentData().putBoolean("lotm_city_seen_" + key.hashCode(), true);
                p.sendOverlayMessage(Component.translatable(
                        "lotm.city.board_hint", BlockPos.of(q.board).toShortString()));
            }
        }
    }

    /**
     * Breadth-first walk from the anchor over graph nodes only, skipping blocked positions and
     * nodes whose head space is blocked, and rechecking each step against the current world;
     * unlike streets, it may visit several heights in one column.
     */
    private static boolean connectedAvoiding(
            ServerLevel level, Map<BlockPos, BlockPos> graph, BlockPos anchor,
            Set<BlockPos> blocked, List<BlockPos> homes) {
        var visited = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        visited.add(anchor);
        queue.add(anchor);
        while (!queue.isEmpty()) {
            BlockPos from = queue.removeFirst();
            for (var d : Direction.Plane.HORIZONTAL) {
                for (int y : new int[] { 0, 1, -1 }) {
                    BlockPos at = from.relative(d).offset(0, y, 0);
                    if (blocked.contains(at)
                            || blocked.contains(at.above())
                            || !graph.containsKey(at)
                            || visited.contains(at)
                            || !step(level, from, at)) {
                        continue;
                    }
                    visited.add(at);
                    queue.add(at);
                }
            }
        }
        // True when every home lies within squared distance 2 of a visited node, and also true
        // when there are no homes.
        return homes.stream().allMatch(h -> visited.stream().anyMatch(p -> p.distSqr(h) <= 2));
    }

    /** True when the encounter's city is quiet at the player's position. */
    public static boolean quietFor(WildBeyonderEntity npc, ServerPlayer player) {
        // Reads the city key set by tagEncounter; untagged beyonders return false, and a tagged
        // one counts as quiet only when that landmark is completed in the player's level and quiet
        // at the player's block.
        String city = npc.getPersistentData().getStringOr(
                "lotm_city_encounter", "");
        if (city.isEmpty()) return false;
        return MonumentalStructures.completed(player.level(), city)
                .filter(landmark -> LandmarkEcology.quiet(landmark, player.blockPosition()))
                .isPresent();
    }

    /** Tags the beyonder with the nearby supported city, unless its position is quiet. */
    public static void tagEncounter(WildBeyonderEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        // Only a supported landmark that is not quiet at the beyonder's position tags it;
        // otherwise any earlier tag is left in place.
        LandmarkEcology.near(level, npc.blockPosition())
                .filter(s -> supported(s.id())
                        && !LandmarkEcology.quiet(s, npc.blockPosition()))
                .ifPresent(s -> npc.getPersistentData().putString(
                        "lotm_city_encounter", s.key()));
    }

    /** Runs a city contact's routine and wards off threats near a nearby player. */
    public static void tickContact(ExpansionOrganizations.ContactNpc npc) {
        if (!(npc.level() instanceof ServerLevel level)
                || !npc.isAlive()
                || !npc.getPersistentData().contains(HOME)) {
            return;
        }
        // Ranked contacts skip warding and run their routine as threatened only while they have a
        // target.
        if (BeyonderActors.ranked(npc)) {
            CivicRoutine.tick(npc, npc.getTarget() != null);
            return;
        }
        var tag = npc.getPersistentData();
        long now = level.getGameTime();
        var nearest = level.getNearestPlayer(npc, 10.0);
        boolean threatened = false;
        if (nearest instanceof ServerPlayer player
                && !player.isSpectator()
                && WorldService.mayUse(player, npc.blockPosition())) {
            // Hostiles are mobs within 5 blocks of the contact that SkillTargets counts as enemies
            // of the player, are not bosses, and are in the contact's line of sight.
            var hostiles = level.getEntitiesOfClass(Mob.class,
                    npc.getBoundingBox().inflate(5.0), m ->
                            SkillTargets.auraEnemy(player, m)
                                    && !SkillTargets.boss(m)
                                    && npc.hasLineOfSight(m));
            threatened = !hostiles.isEmpty();
            // Wards only on ticks divisible by 20 and after the cooldown; the next ward is set 240
            // ticks ahead, so a ward at tick 1000 allows the next one at 1240 at the earliest.
            if (now % 20 == 0
                    && now >= tag.getLongOr("lotm_city_ward_next", 0L)
                    && threatened) {
                // The three nearest hostiles that the player may affect get Slowness at amplifier
                // 1 for 40 ticks and a horizontal push of 0.35 away from the contact plus 0.08
                // upward; syncVelocity sends the new motion to clients.
                for (var mob : hostiles.stream()
                        .sorted(Comparator.comparingDouble(npc::distanceToSqr)).limit(3).toList()) {
                    if (!WorldService.mayUse(player, mob.blockPosition())) continue;
                    mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                    var push = mob.position().subtract(npc.position())
                            .multiply(1, 0, 1).normalize();
                    mob.push(push.x * 0.35, 0.08, push.z * 0.35);
                    mob.syncVelocity = true;
                }
                HumanNpcPresentation.begin(npc, 4, 12, 1);
                level.sendParticles(ParticleTypes.ENCHANT, npc.getX(),
                        npc.getY() + 1.0, npc.getZ(), 12, 0.5, 0.5, 0.5, 0.02);
                tag.putLong("lotm_city_ward_next", now + 240L);
            }
        }
        // threatened stays false when no eligible player is nearby, so the routine runs calm.
        CivicRoutine.tick(npc, threatened);
    }

    /**
     * Same test as vacant but ignores the given entity, so an entity does not count as blocking
     * its own spot.
     */
    private static boolean vacantExcept(ServerLevel level, BlockPos at, Entity except) {
        return level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at).expandTowards(0, 1, 0), e -> e != except && e.isAlive())
                .isEmpty();
    }

    /**
     * Builds the board text: a heading, one line per site contact, the broker, the altar, source
     * hints or a no-sources line, and advice; it returns an empty list when the key has no
     * quarter.
     */
    public static List<Component> directions(ServerPlayer player, String key) {
        ServerLevel level = player.level();
        var out = new ArrayList<Component>();
        var q = State.get(level).quarters.get(key);
        if (q == null) return out;
        MutableComponent siteName = MonumentalStructures.completed(level, key)
                .map(landmark -> MonumentalStructureCatalog.definition(landmark.id()))
                .map(definition -> L10n.component(definition.display()))
                .orElse(L10n.component("lotm.civic.settlement"));
        out.add(Component.translatable("lotm.civic.heading", siteName));
        for (var c : ExpansionState.get(level).contacts.values()) {
            if (!c.branch.equals(key) && !c.branch.startsWith(key + ":")) continue;
            // Looks the actor up in this level only, unlike configureContacts, which searches
            // every dimension.
            Entity entity = level.getEntity(UUID.fromString(c.actor));
            var path = L10n.component(Catalog.INSTANCE.pathway(c.pathway).name());
            // Live, permitted contacts show pathway, rank, position and role; others show their
            // recorded position only when the player may use it, and are otherwise left out.
            if (entity instanceof ExpansionOrganizations.ContactNpc npc
                    && npc.isAlive() && WorldService.mayUse(player, npc.blockPosition())) {
                out.add(Component.translatable("lotm.civic.contact", path, ContactStock.rank(npc),
                        npc.blockPosition().toShortString(), Component.translatable(
                                "lotm.civic.role." + CivicRoutine.role(npc))));
            } else if (WorldService.mayUse(player, new BlockPos(c.x, c.y, c.z))) {
                out.add(Component.translatable("lotm.civic.unloaded", path,
                        new BlockPos(c.x, c.y, c.z).toShortString()));
            }
        }
        var broker = BrokerService.State.get(level).settlements.get("landmark:" + key);
        if (broker != null) {
            out.add(Component.translatable("lotm.city.broker", broker.pos().toShortString()));
        }
        // Finds the landmark at the quarter's anchor with range 0 and matches it by key; the altar
        // line appears only when it is found.
        MonumentalStructures.CompletedLandmark site = MonumentalStructures
                .completedNear(level, BlockPos.of(q.anchor), 0).stream()
                .filter(s -> s.key().equals(key)).findFirst().orElse(null);
        if (site != null) {
            var d = MonumentalStructureCatalog.definition(site.id());
            out.add(Component.translatable("lotm.city.altar",
                    site.origin().offset(d.altar().get(0), d.altar().get(1), d.altar().get(2))
                            .toShortString()));
        }
        var sources = BrokerQuests.verifiedSourceHints(player, BlockPos.of(q.anchor));
        out.addAll(sources);
        if (sources.isEmpty()) out.add(Component.translatable("lotm.city.no_sources"));
        out.add(Component.translatable("lotm.city.advice"));
        return out;
    }

    @SubscribeEvent
    public static void board(PlayerInteractEvent.RightClickBlock event) {
        // Handles only the main hand so one click is not processed twice.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Finds the quarter whose furnished board was clicked; a lectern that holds a book is left
        // to normal lectern behaviour.
        for (var entry : State.get(player.level()).quarters.entrySet()) {
            var q = entry.getValue();
            if (!q.furnished
                    || q.board != event.getPos().asLong()
                    || !player.level().getBlockState(event.getPos()).is(Blocks.LECTERN)
                    || player.level().getBlockState(event.getPos()).getValue(LecternBlock.HAS_BOOK)) {
                continue;
            }
            // Cancels before the checks below, so the click is consumed even when the player is
            // then refused directions.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // Refuses players more than 6 blocks from the board (squared 36), lacking permission
            // at the board or at their own position, or without a visible line to it.
            if (player.distanceToSqr(Vec3.atCenterOf(event.getPos())) > 36
                    || !WorldService.mayUse(player, event.getPos())
                    || !WorldService.mayUse(player, player.blockPosition())
                    || !SourceHarvest.visible(player, event.getPos())) {
                return;
            }
            long now = player.level().getGameTime();
            // Allows one reading per 100 ticks; the default of -100 lets the first read through,
            // and a read at tick 500 blocks further reads until tick 601.
            if (now - player.getPersistentData().getLongOr("lotm_city_read", -100L) > 100) {
                player.getPersistentData().putLong("lotm_city_read", now);
                directions(player, entry.getKey()).forEach(player::sendSystemMessage);
            }
            return;
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs in the overworld only, once every 200 game ticks.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % 200 != 0) {
            return;
        }
        // visited stops several nearby players from ensuring the same site twice, and budget caps
        // each run at two ensure calls across all players.
        var visited = new HashSet<String>();
        int budget = 2;
        for (var p : level.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            // Checks the completed landmarks that completedNear returns for range 32 around each
            // player.
            for (var site : MonumentalStructures.completedNear(level, p.blockPosition(), 32)) {
                if (!supported(site.id()) || !visited.add(site.key())) continue;
                ensure(level, site);
                if (--budget == 0) return;
            }
        }
    }

    private CityQuarter() {}
}
