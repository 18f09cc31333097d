/*
 * Runs four player skills named in ids(): a triangle drawn from three marked surfaces that hurts
 * or reports foes crossing its edges, a timed bridge of starlight blocks between two floor marks,
 * a starlight cage built round a target after a 20-tick preparation, and a remote eye entity that
 * takes over the player's camera while they stand rooted. Per-player State sits in a weak map;
 * cast starts, advances or dismisses a skill, secondary adjusts it, and tick checks each running
 * effect, charges upkeep every 20 ticks and tears down what has failed. Placed blocks carry a
 * construction token, and retains lets them ask whether they are still owned.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class StellarArts {
    /**
     * A marked point: the block it rests on, that block's state when marked, and the hit point.
     * anchor later compares the stored state to spot a changed surface.
     */
    private record Vertex(BlockPos support, BlockState state, Vec3 point) {}
    /**
     * A pending cage cast: the tick it completes on, the target's UUID, and the block under the
     * target when it began.
     */
    private record Prep(String id, long until, UUID target, Vertex focus) {}
    /**
     * Vertices are a mutable copy so one can be moved in place. The figure lasts 240 ticks and
     * first charges upkeep 20 ticks after creation. previous holds each entity's last seen
     * position for crossing tests. touched makes each entity trigger the figure at most once.
     */
    private static final class Figure { final List<Vertex> vertices; final boolean attack; final long until; long fee; final Map<UUID, Vec3> previous = new HashMap<>(); final Set<UUID> touched = new HashSet<>(); Figure(ServerPlayer p, List<Vertex> v, boolean attack) { vertices = new ArrayList<>(v); this.attack = attack; until = RevampSupport.now(p) + 240L; fee = RevampSupport.now(p) + 20L; } }
    /**
     * The random token is written into every placed block's lease so removal and integrity checks
     * only touch blocks this construction made. cells keeps placement order. warned makes the
     * bridge warning fire once.
     */
    private static final class Construction { final String id; final String token = UUID.randomUUID().toString(); final ServerLevel level; final Map<BlockPos, BlockState> cells = new LinkedHashMap<>(); final List<Vertex> anchors; final long until; long fee; boolean warned; Construction(ServerPlayer p, String id, List<Vertex> anchors, int ticks) { this.id = id; this.level = p.level(); this.anchors = List.copyOf(anchors); this.until = RevampSupport.now(p) + ticks; fee = RevampSupport.now(p) + 20L; } }
    /**
     * Immutable, so tick replaces the whole record when it moves the next upkeep time forward.
     */
    private record Eye(Interaction body, Vertex anchor, Vec3 origin, long until, long fee) {}
    /**
     * marks collects points until three are in. mode is 0 or 1, flipped by secondary, and 1 makes
     * an attacking figure. moving and moveIndex pick a figure vertex for the next cast to
     * relocate. context is captured at creation and checked by tick and cast.
     */
    private static final class State { final RevampRuntime.Context context; final List<Vertex> marks = new ArrayList<>(); Vertex bridgeMark; int mode; boolean moving; int moveIndex; Prep prep; Figure figure; Construction bridge; Construction cage; Eye eye; State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); } }
    /**
     * Weakly keyed by player. clear removes an entry explicitly; otherwise an entry goes when the
     * player object is no longer referenced.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * Identifier of the rooting speed modifier; root removes it before any re-add, so it never
     * stacks.
     */
    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("lotm", "star_eye_body");
    private static final int COLOR = 0xB6AFE9;

    /**
     * cast returns false for any id outside this set and true for every id inside it.
     */
    public static Set<String> ids() { return Set.of("revamp_hermit_constelacao", "revamp_hermit_gaiola", "revamp_hermit_ponte", "revamp_hermit_olho"); }
    public static void register() { NeoForge.EVENT_BUS.register(StellarArts.class); }
    private static State state(ServerPlayer p) { return STATES.computeIfAbsent(p, State::new); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.stellar." + key, args)); }
    /**
     * busy covers the cage preparation and the eye. sustained covers the lasting effects and
     * leaves out preparation.
     */
    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && (s.prep != null || s.eye != null); }
    public static boolean sustained(ServerPlayer p) { State s = STATES.get(p); return s != null && (s.figure != null || s.bridge != null || s.cage != null || s.eye != null); }

    /**
     * Ray-casts up to range blocks. With top set, only hits on an upward face count. Air and fluid
     * blocks are rejected. The point is nudged 0.04 off the face, so a hit on a top face at y=64.0
     * is stored at y=64.04.
     */
    private static Vertex mark(ServerPlayer p, int range, boolean top) {
        BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), range);
        if (hit.getType() != HitResult.Type.BLOCK || top && hit.getDirection() != Direction.UP || !ArcaneGeometry.allowed(p, p.getEyePosition(), hit.getLocation())) return null;
        BlockPos support = hit.getBlockPos().immutable(); BlockState st = p.level().getBlockState(support);
        return st.isAir() || !st.getFluidState().isEmpty() ? null : new Vertex(support, st, hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.04)));
    }
    /**
     * A vertex holds only while its chunk is loaded, its block state is exactly the one recorded,
     * and the player may use that spot. A null vertex never holds.
     */
    private static boolean anchor(ServerPlayer p, Vertex v) { return v != null && p.level().hasChunkAt(v.support) && p.level().getBlockState(v.support).equals(v.state) && WorldService.mayUse(p, v.support); }

    /**
     * Dismissals come before the availability check, so an active bridge, cage or eye, or a figure
     * not being moved, can be ended even when a fresh cast is refused. Failed casts still return
     * true after a message.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!ids().contains(id)) return false;
        State s = state(p);
        if (id.equals("revamp_hermit_olho") && s.eye != null) { endEye(p, s); return true; }
        if (id.equals("revamp_hermit_ponte") && s.bridge != null) { remove(s.bridge); s.bridge = null; RevampSupport.endCooldown(p, id); say(p, "ended"); return true; }
        // Unlike the bridge, ending a cage sends no message and leaves the cooldown as it is.
        if (id.equals("revamp_hermit_gaiola") && s.cage != null) { remove(s.cage); s.cage = null; return true; }
        if (id.equals("revamp_hermit_constelacao") && s.figure != null && !s.moving) { s.figure = null; RevampSupport.endCooldown(p, id); say(p, "ended"); return true; }
        if (!ArcaneGeometry.canCast(p, id) || !s.context.valid(p)) { say(p, "unavailable"); return true; }

        if (id.equals("revamp_hermit_constelacao")) {
            Vertex v = mark(p, 16, false); if (v == null) { say(p, "surface"); return true; }
            if (s.figure != null) {
                // The new position is checked on a copy before anything changes, and it costs
                // extra. On failure moving stays set, so the player can simply aim and cast again.
                if (!s.moving || !validFigure(p, replace(s.figure.vertices, s.moveIndex, v)) || !RevampSupport.spend(p, RevampModules.referenceCost(5, 1))) { say(p, "geometry"); return true; }
                s.figure.vertices.set(s.moveIndex, v); s.moving = false; say(p, "moved"); return true;
            }
            // A mark closer than one block to an earlier mark is refused.
            if (s.marks.stream().anyMatch(other -> other.point.distanceToSqr(v.point) < 1.0)) { say(p, "geometry"); return true; }
            s.marks.add(v);
            if (s.marks.size() < 3) { say(p, "vertex", s.marks.size(), 3); return true; }
            // Marks are copied and cleared before validation, so a triangle that fails discards
            // all three points.
            List<Vertex> marks = List.copyOf(s.marks); s.marks.clear();
            if (!validFigure(p, marks)) { say(p, "geometry"); return true; }
            if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
            // The attack flag is fixed at creation from the current mode; flipping mode later does
            // not change a running figure.
            s.figure = new Figure(p, marks, s.mode == 1); say(p, "figure_on"); SkillFeedback.success(p, id, v.point); return true;
        }
        if (id.equals("revamp_hermit_ponte")) {
            // Both ends must be top faces that pass the floor check.
            Vertex v = mark(p, 16, true); if (v == null || !ArcaneGeometry.floor(p, v.support)) { say(p, "floor"); return true; }
            // The first valid end is only remembered; the second completes the bridge.
            if (s.bridgeMark == null) { s.bridgeMark = v; say(p, "bridge_second"); return true; }
            Vertex a = s.bridgeMark; s.bridgeMark = null;
            List<BlockPos> cells = bridgeCells(p, a, v);
            if (cells == null || cells.stream().anyMatch(at -> !ArcaneGeometry.mayPlace(p, at, LotmMod.STARLIGHT.get().defaultBlockState()))) { say(p, "bridge_geometry"); return true; }
            if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
            // The bridge lasts 200 ticks. Its two ends become anchors, so breaking either one
            // collapses it.
            Construction c = new Construction(p, id, List.of(a, v), 200);
            // place can stop partway, and remove takes out whatever was placed under this token.
            if (!place(p, c, cells)) { remove(c); say(p, "changed"); return true; }
            s.bridge = c; SkillFeedback.success(p, id, v.point); say(p, "bridge_on"); return true;
        }
        if (id.equals("revamp_hermit_gaiola")) {
            // Targets must be foes within 12 blocks, ordinary, at most 1.2 wide and 2.4 tall, and
            // not immune. A cage grants 300 ticks of immunity.
            LivingEntity e = RevampSupport.looked(p, 12); if (e == null || !foe(p, e, 12) || !ArcaneGeometry.ordinaryTarget(p, e) || e.getBbWidth() > 1.2 || e.getBbHeight() > 2.4 || e.getPersistentData().getLongOr("lotm_stellar_immune", 0L) > RevampSupport.now(p)) { say(p, "target"); return true; }
            // Preparation takes 20 ticks. The focus is the block under the target's feet at this
            // moment, and tick later requires the target to still stand on it.
            s.prep = new Prep(id, RevampSupport.now(p) + 20L, e.getUUID(), new Vertex(e.blockPosition().below(), p.level().getBlockState(e.blockPosition().below()), e.position())); SkillFeedback.begin(p, id, 20); return true;
        }

        // Only the eye id reaches this point.
        Vertex v = mark(p, 24, false); if (v == null || p.isUsingItem() || p.isPassenger()) { say(p, "surface"); return true; }
        // The eye sits 0.35 blocks from the hit point toward the player's eyes. A hit at (10, 64,
        // 0) seen from eyes at (0, 64, 0) puts it at (9.65, 64, 0).
        Vec3 pos = v.point.add(p.getEyePosition().subtract(v.point).normalize().scale(0.35));
        if (!emptyEye(p, pos)) { say(p, "geometry"); return true; }
        if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
        Interaction eye = EntityTypes.INTERACTION.create(p.level(), EntitySpawnReason.EVENT); if (eye == null) return true;
        // The Interaction entity is configured by loading NBT: a 0.5 by 0.5 box with response
        // enabled.
        CompoundTag tag = new CompoundTag(); tag.putFloat("width", 0.5F); tag.putFloat("height", 0.5F); tag.putBoolean("response", true);
        eye.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), tag));
        eye.snapTo(pos.x, pos.y, pos.z, p.getYRot(), p.getXRot());
        // This flag lets loaded() refuse the entity if it is ever restored from disk.
        eye.getPersistentData().putBoolean("lotm_stellar_eye", true);
        if (!p.level().addFreshEntity(eye)) return true;
        // origin is the player's position now. tick ends the eye once the player is more than one
        // block from it, so the player is rooted before the camera moves.
        s.eye = new Eye(eye, v, p.position(), RevampSupport.now(p) + 200L, RevampSupport.now(p) + 20L); root(p, true); p.connection.send(new ClientboundSetCameraPacket(eye)); SkillFeedback.success(p, id, pos); say(p, "eye_on"); OccultService.sync(p, false, ""); return true;
    }

    /**
     * Returns a changed copy and leaves the input list untouched.
     */
    private static List<Vertex> replace(List<Vertex> v, int at, Vertex with) { ArrayList<Vertex> result = new ArrayList<>(v); result.set(at, with); return result; }
    /**
     * Needs exactly three holding vertices and a non-degenerate shape. The cross product's length
     * is twice the area, so areas under 0.5 fail. For (0,0,0), (1,0,0) and (0,0,1) the cross is
     * (0,-1,0) with squared length 1, which just passes. Each edge may be at most 16 blocks and
     * must pass the line check.
     */
    private static boolean validFigure(ServerPlayer p, List<Vertex> v) {
        if (v.size() != 3 || v.stream().anyMatch(vertex -> !anchor(p, vertex))) return false;
        Vec3 cross = v.get(1).point.subtract(v.get(0).point).cross(v.get(2).point.subtract(v.get(0).point));
        if (cross.lengthSqr() < 1.0) return false;
        for (int i = 0; i < 3; i++) {
            Vec3 a = v.get(i).point, b = v.get((i + 1) % 3).point;
            if (a.distanceToSqr(b) > 256.0 || !ArcaneGeometry.line(p, a, b)) return false;
        }
        return true;
    }
    /**
     * Supports must share a Y level and lie 2 to 12 blocks apart. The line between block centres
     * is sampled four times per block. With supports at x=0 and x=6 that gives 24 steps from 0.75
     * to 6.25. The set removes repeats, the ends are dropped, and x=1 to 5 remain in order from a
     * to b.
     */
    private static List<BlockPos> bridgeCells(ServerPlayer p, Vertex a, Vertex b) {
        if (!anchor(p, a) || !anchor(p, b) || a.support.getY() != b.support.getY() || a.support.distSqr(b.support) < 4 || a.support.distSqr(b.support) > 144) return null;
        LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
        int n = (int) Math.ceil(Vec3.atCenterOf(a.support).distanceTo(Vec3.atCenterOf(b.support)) * 4.0);
        for (int i = 1; i < n; i++) {
            BlockPos cell = BlockPos.containing(Vec3.atCenterOf(a.support).lerp(Vec3.atCenterOf(b.support), i / (double) n));
            if (!cell.equals(a.support) && !cell.equals(b.support)) cells.add(cell.immutable());
        }
        // At most 24 cells. Every cell must be free, with two air blocks above it for headroom.
        if (cells.isEmpty() || cells.size() > 24) return null;
        for (BlockPos cell : cells) if (!freeCell(p, cell) || !p.level().getBlockState(cell.above()).isAir() || !p.level().getBlockState(cell.above(2)).isAir()) return null;
        return List.copyOf(cells);
    }
    /**
     * Walks the 3x3x3 block round center but skips the target's own column at its two lower
     * levels, leaving 25 cells with a roof over the target. It fails if any cell is occupied,
     * holds another living entity, or overlaps the target's box.
     */
    private static List<BlockPos> cageCells(ServerPlayer p, LivingEntity target, BlockPos center) {
        ArrayList<BlockPos> cells = new ArrayList<>();
        if (!ArcaneGeometry.floor(p, center.below())) return null;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 3; y++) {
            if (x == 0 && z == 0 && y != 2) continue;
            BlockPos cell = center.offset(x, y, z);
            if (!freeCell(p, cell) || !p.level().getEntities(target, new AABB(cell), e -> e instanceof LivingEntity).isEmpty() || target.getBoundingBox().intersects(new AABB(cell))) return null;
            cells.add(cell);
        }
        return cells;
    }
    /**
     * A cell qualifies only inside build height, the world border and loaded chunks, where the
     * player may use it, and only as air with no fluid.
     */
    private static boolean freeCell(ServerPlayer p, BlockPos cell) { return cell.getY() >= p.level().getMinY() && cell.getY() < p.level().getMaxY() && p.level().hasChunkAt(cell) && p.level().getWorldBorder().isWithinBounds(cell) && WorldService.mayUse(p, cell) && p.level().getBlockState(cell).isAir() && p.level().getFluidState(cell).isEmpty(); }
    /**
     * Every cell is checked before any block is set, so an occupied cell stops placement before it
     * starts. Flag 3 updates neighbours and sends the change to clients. Each cell must then yield
     * a Lease block entity, which takes the token and expiry.
     */
    private static boolean place(ServerPlayer p, Construction c, List<BlockPos> cells) {
        for (BlockPos cell : cells) if (!freeCell(p, cell)) return false;
        for (BlockPos cell : cells) {
            if (!p.level().setBlock(cell, LotmMod.STARLIGHT.get().defaultBlockState(), 3)) return false;
            if (!(p.level().getBlockEntity(cell) instanceof StarlightBlock.Lease lease)) return false;
            lease.configure(c.token, c.until); c.cells.put(cell.immutable(), LotmMod.STARLIGHT.get().defaultBlockState());
        }
        return true;
    }
    /**
     * Scans every player's bridge and cage for one in this level with this token that still lists
     * pos.
     */
    public static boolean retains(ServerLevel level, BlockPos pos, String token) {
        for (State s : STATES.values()) for (Construction c : new Construction[]{s.bridge, s.cage}) if (c != null && c.level == level && c.token.equals(token) && c.cells.containsKey(pos)) return true;
        return false;
    }
    /**
     * A construction holds only in its own level, before expiry, with every anchor unchanged, and
     * with each cell still a lease carrying its token.
     */
    private static boolean intact(ServerPlayer p, Construction c) {
        if (c == null || c.level != p.level() || RevampSupport.now(p) >= c.until || c.anchors.stream().anyMatch(v -> !anchor(p, v))) return false;
        for (BlockPos at : c.cells.keySet()) if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || !(p.level().getBlockEntity(at) instanceof StarlightBlock.Lease b) || !b.token().equals(c.token)) return false;
        return true;
    }
    /**
     * Only blocks still holding this token are removed; replaced blocks and unloaded chunks are
     * left alone.
     */
    private static void remove(Construction c) {
        if (c == null) return;
        for (BlockPos at : c.cells.keySet()) if (c.level.hasChunkAt(at) && c.level.getBlockEntity(at) instanceof StarlightBlock.Lease lease && lease.token().equals(c.token)) c.level.removeBlock(at, false);
    }
    /**
     * ADD_MULTIPLIED_TOTAL with -1.0 multiplies final speed by 1 + (-1) = 0.
     */
    private static void root(ServerPlayer p, boolean on) { AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED); if (speed == null) return; speed.removeModifier(ROOT); if (on) speed.addTransientModifier(new AttributeModifier(ROOT, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    /**
     * Another player is a foe only when not in creative mode and when the PVP rule is on.
     */
    private static boolean foe(ServerPlayer p, LivingEntity e, double range) { return ArcaneGeometry.enemy(p, e, range) && (!(e instanceof ServerPlayer q) || !q.isCreative() && p.level().getGameRules().get(GameRules.PVP)); }
    private static boolean emptyEye(ServerPlayer p, Vec3 pos) { return ArcaneGeometry.allowed(p, p.getEyePosition(), pos) && p.level().getBlockState(BlockPos.containing(pos)).isAir() && p.level().getFluidState(BlockPos.containing(pos)).isEmpty(); }

    /**
     * For the figure skill, sneaking resets marks and movement and ends any figure. With a figure
     * active, each press moves moveIndex forward: from 0 the first press gives 1, shown as vertex
     * 2. With no figure it flips mode between 0 and 1.
     */
    public static void secondary(ServerPlayer p, String id) {
        State s = state(p);
        if (id.equals("revamp_hermit_constelacao")) {
            if (p.isShiftKeyDown()) { s.marks.clear(); s.moving = false; if (s.figure != null) { s.figure = null; RevampSupport.endCooldown(p, id); } say(p, "ended"); }
            else if (s.figure != null) { s.moveIndex = (s.moveIndex + 1) % 3; s.moving = true; say(p, "move_vertex", s.moveIndex + 1); }
            else { s.mode = (s.mode + 1) % 2; say(p, "mode", Component.translatable("lotm.stellar.figure." + s.mode)); }
        } else if (id.equals("revamp_hermit_olho") && s.eye != null) endEye(p, s);
        else if (id.equals("revamp_hermit_ponte")) { s.bridgeMark = null; say(p, "ended"); }
    }

    /**
     * Order per call: preparation, figure, bridge, cage, eye. Each section checks its own effect
     * and can end it without touching the others.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p); if (s == null) return;
        // An invalid context clears every effect and forgets the state.
        if (!s.context.valid(p)) { clear(p); return; }
        if (s.prep != null) {
            Prep prep = s.prep;
            // A block, transfer restriction or active silence cancels the preparation and also
            // ends the eye.
            if (RevampLaw.blocks(p, prep.id) || RevampTransfers.blocked(p, prep.id) || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)) { cancel(p); return; }
            Entity actor = p.level().getEntity(prep.target);
            if (!(actor instanceof LivingEntity target) || !foe(p, target, 12) || !ArcaneGeometry.ordinaryTarget(p, target) || target.getPersistentData().getLongOr("lotm_stellar_immune", 0L) > RevampSupport.now(p)) { cancel(p); return; }
            if (p.tickCount % 5 == 0) ArcaneGeometry.ring(p, prep.focus.support, 1.3, COLOR);
            // At the deadline the target must stand on the block above the focus support, so a
            // target that moved escapes.
            if (RevampSupport.now(p) >= prep.until) {
                s.prep = null; CastingFocus.clear(p); BlockPos center = prep.focus.support.above();
                if (!target.blockPosition().equals(center) || !anchor(p, prep.focus)) { say(p, "cage_geometry"); return; }
                List<BlockPos> cells = cageCells(p, target, center);
                if (cells == null || cells.stream().anyMatch(cell -> !ArcaneGeometry.mayPlace(p, cell, LotmMod.STARLIGHT.get().defaultBlockState()))) { say(p, "cage_geometry"); return; }
                if (ArcaneGeometry.charge(p, "revamp_hermit_gaiola", RevampModules.get("revamp_hermit_gaiola").cost())) {
                    // The cage's anchor is read again at completion, from the block under the
                    // target. The cage lasts 60 ticks.
                    Construction c = new Construction(p, "revamp_hermit_gaiola", List.of(new Vertex(center.below(), p.level().getBlockState(center.below()), Vec3.atCenterOf(center.below()))), 60);
                    // If placement fails partway, remove clears the cells already placed.
                    if (place(p, c, cells)) { s.cage = c; target.getPersistentData().putLong("lotm_stellar_immune", RevampSupport.now(p) + 300L); say(p, "cage_on"); SkillFeedback.success(p, "revamp_hermit_gaiola", target.position()); }
                    else remove(c);
                }
            }
        }
        if (s.figure != null) figure(p, s);
        if (s.bridge != null) {
            // The bridge ends when it is no longer intact, when the player is over 32 blocks (1024
            // squared) from its first anchor, or when the skill is blocked.
            Construction c = s.bridge; if (!intact(p, c) || p.distanceToSqr(Vec3.atCenterOf(c.anchors.getFirst().support)) > 1024 || RevampLaw.blocks(p, "revamp_hermit_ponte") || RevampTransfers.blocked(p, "revamp_hermit_ponte")) { remove(c); s.bridge = null; RevampSupport.endCooldown(p, "revamp_hermit_ponte"); }
            else {
                // Warns once, when 40 ticks or fewer remain.
                if (!c.warned && c.until - RevampSupport.now(p) <= 40) { c.warned = true; say(p, "bridge_warning"); }
                // Counts living entities whose block below is a bridge cell, searching a box
                // spanning both anchors widened by 1 sideways and 3 vertically. More than three
                // collapses the bridge.
                long load = p.level().getEntitiesOfClass(LivingEntity.class, new AABB(Vec3.atCenterOf(c.anchors.getFirst().support), Vec3.atCenterOf(c.anchors.getLast().support)).inflate(1, 3, 1), e -> c.cells.containsKey(e.blockPosition().below())).size();
                if (load > 3) { say(p, "overloaded"); remove(c); s.bridge = null; RevampSupport.endCooldown(p, "revamp_hermit_ponte"); }
                else if (RevampSupport.now(p) >= c.fee) { if (!OccultService.pay(p, RevampModules.referenceCost(5, 0.30))) { remove(c); s.bridge = null; RevampSupport.endCooldown(p, "revamp_hermit_ponte"); } c.fee = RevampSupport.now(p) + 20L; }
            }
        }
        // The cage has no upkeep; it only needs to stay intact.
        if (s.cage != null && !intact(p, s.cage)) { remove(s.cage); s.cage = null; }
        if (s.eye != null) {
            Eye eye = s.eye;
            // The eye ends if its entity died or was hit, its anchor changed, the player moved
            // over one block, time ran out, its space filled, or the skill was blocked.
            if (!eye.body.isAlive() || eye.body.getLastAttacker() != null || !anchor(p, eye.anchor) || p.position().distanceToSqr(eye.origin) > 1 || RevampSupport.now(p) >= eye.until || !emptyEye(p, eye.body.position()) || RevampLaw.blocks(p, "revamp_hermit_olho") || RevampTransfers.blocked(p, "revamp_hermit_olho")) { endEye(p, s); return; }
            if (RevampSupport.now(p) >= eye.fee) { if (!OccultService.pay(p, RevampModules.referenceCost(5, 0.40))) { endEye(p, s); return; } s.eye = new Eye(eye.body, eye.anchor, eye.origin, eye.until, RevampSupport.now(p) + 20L); }
            if (p.tickCount % 5 == 0) { Vec3 at = eye.body.position(); p.level().sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.0); }
        }
    }

    /**
     * Ends the figure on expiry, on any failed vertex, or when blocked. It then charges upkeep
     * every 20 ticks and tests tracked entities for edge crossings.
     */
    private static void figure(ServerPlayer p, State s) {
        Figure f = s.figure;
        if (RevampSupport.now(p) >= f.until || !validFigure(p, f.vertices) || RevampLaw.blocks(p, "revamp_hermit_constelacao") || RevampTransfers.blocked(p, "revamp_hermit_constelacao")) { s.figure = null; RevampSupport.endCooldown(p, "revamp_hermit_constelacao"); return; }
        if (RevampSupport.now(p) >= f.fee) { if (!OccultService.pay(p, RevampModules.referenceCost(5, 0.40))) { s.figure = null; RevampSupport.endCooldown(p, "revamp_hermit_constelacao"); return; } f.fee = RevampSupport.now(p) + 20L; }
        // The search box is the box round all three vertices, widened by 2 blocks on every side.
        AABB bounds = new AABB(f.vertices.getFirst().point, f.vertices.get(1).point).minmax(new AABB(f.vertices.get(2).point, f.vertices.get(2).point)).inflate(2);
        HashSet<UUID> present = new HashSet<>(); int budget = 0;
        for (LivingEntity actor : p.level().getEntitiesOfClass(LivingEntity.class, bounds, e -> e != p && e.isAlive())) {
            // At most 32 entities are handled per call. Any beyond that are left out of present
            // and lose their stored positions.
            if (++budget > 32) break;
            present.add(actor.getUUID()); Vec3 current = actor.position();
            Vec3 old = f.previous.put(actor.getUUID(), current);
            // A first sighting only stores a position. Jumps over 8 blocks (64 squared) are
            // ignored. Non-foes still have their positions updated.
            if (old == null || old.distanceToSqr(current) > 64 || f.touched.contains(actor.getUUID()) || !foe(p, actor, 24)) continue;
            boolean cross = false;
            for (int i = 0; i < 3; i++) if (crossed(old, current, f.vertices.get(i).point, f.vertices.get((i + 1) % 3).point)) { cross = true; break; }
            if (!cross) continue;
            f.touched.add(actor.getUUID());
            if (f.attack) {
                float hp = actor.getHealth(); actor.hurtServer(p.level(), p.level().damageSources().indirectMagic(p, p), 5.0F);
                if (hp > actor.getHealth()) SkillFeedback.impact(p, "revamp_hermit_constelacao", actor, hp - actor.getHealth());
            }
            else say(p, "crossing", actor.getDisplayName(), actor.blockPosition().getX(), actor.blockPosition().getY(), actor.blockPosition().getZ());
        }
        // Positions of entities no longer seen are dropped, so a returning entity starts again
        // from a first sighting.
        f.previous.keySet().retainAll(present);
        // Edges are drawn every 8 ticks.
        if (p.tickCount % 8 == 0) for (int i = 0; i < 3; i++) ArcaneGeometry.particles(p, f.vertices.get(i).point, f.vertices.get((i + 1) % 3).point, COLOR);
    }
    // Tests the movement segment against edge a-b in the XZ plane, then checks the height band at the crossing point.
    public static boolean crossed(Vec3 previous, Vec3 current, Vec3 a, Vec3 b) {
        double ax = b.x - a.x, az = b.z - a.z, px = current.x - previous.x, pz = current.z - previous.z;
        double det = px * az - pz * ax; if (Math.abs(det) < 1.0E-8) return false;
        // t is the fraction along the movement and u the fraction along the edge. Moving from
        // (0,0,-1) to (0,0,1) across an edge from (-1,0,0) to (1,0,0) gives det -4, t 0.5 and u
        // 0.5.
        double dx = a.x - previous.x, dz = a.z - previous.z, t = (dx * az - dz * ax) / det, u = (dx * pz - dz * px) / det;
        // t must be above 0, so an entity that starts exactly on the edge is not counted at its
        // starting point; t equal to 1 still counts.
        if (t <= 0 || t > 1 || u < 0 || u > 1) return false;
        double y = previous.y + (current.y - previous.y) * t, lineY = a.y + (b.y - a.y) * u;
        // The crossing counts from 0.5 below the edge's height to 2.2 above it. In the example
        // above y and lineY are both 0, so it counts.
        return y >= lineY - 0.5 && y <= lineY + 2.2;
    }

    /**
     * Discards the entity, unroots the player, returns the camera to the player and ends the
     * cooldown. It does nothing without an eye.
     */
    private static void endEye(ServerPlayer p, State s) { if (s.eye == null) return; s.eye.body.discard(); s.eye = null; root(p, false); CastingFocus.clear(p); p.connection.send(new ClientboundSetCameraPacket(p)); RevampSupport.endCooldown(p, "revamp_hermit_olho"); say(p, "eye_off"); }
    /**
     * Only preparation and the eye stop here; figure, bridge and cage keep running.
     */
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s == null) return; if (s.prep != null) { s.prep = null; CastingFocus.clear(p); } endEye(p, s); }
    /**
     * Removes both constructions and unroots the player even when there is no state, then forgets
     * the state.
     */
    public static void clear(ServerPlayer p) { State s = STATES.get(p); if (s != null) { cancel(p); remove(s.bridge); remove(s.cage); } root(p, false); STATES.remove(p); }
    /**
     * Only damage that actually reduced health cancels preparation and the eye.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post e) { if (e.getHealthDamage() > 0 && e.getEntity() instanceof ServerPlayer p) cancel(p); }
    /**
     * Hitting an eye entity within 4 blocks (16 squared), where use is allowed, ends its owner's
     * eye. Either way the attack on it is cancelled. A player who is viewing through an eye cannot
     * attack at all.
     */
    @SubscribeEvent public static void hit(AttackEntityEvent e) { if (!(e.getEntity() instanceof ServerPlayer p)) return; for (var row : List.copyOf(STATES.entrySet())) if (row.getValue().eye != null && row.getValue().eye.body == e.getTarget()) { if (p.distanceToSqr(e.getTarget()) > 16 || !WorldService.mayUse(p, e.getTarget().blockPosition())) { e.setCanceled(true); return; } endEye(row.getKey(), row.getValue()); e.setCanceled(true); return; } if (viewing(p)) e.setCanceled(true); }
    @SubscribeEvent public static void blockUse(PlayerInteractEvent.RightClickBlock e) { if (e.getEntity() instanceof ServerPlayer p && viewing(p)) e.setCanceled(true); }
    @SubscribeEvent public static void itemUse(PlayerInteractEvent.RightClickItem e) { if (e.getEntity() instanceof ServerPlayer p && viewing(p)) e.setCanceled(true); }
    @SubscribeEvent public static void entityUse(PlayerInteractEvent.EntityInteract e) { if (e.getEntity() instanceof ServerPlayer p && viewing(p)) e.setCanceled(true); }
    /**
     * The client is told about the cancelled break so it shows the block again.
     */
    @SubscribeEvent public static void breaking(BreakBlockEvent e) { if (e.getPlayer() instanceof ServerPlayer p && viewing(p)) { e.setCanceled(true); e.setNotifyClient(true); } }
    /**
     * Eye entities restored from disk are refused, so no eye outlives the state that tracked it.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) { if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_stellar_eye", false)) e.setCanceled(true); }
    public static boolean viewing(ServerPlayer p) { State s = STATES.get(p); return s != null && s.eye != null; }
    /**
     * Writes mark count, mode and which effects are active, plus eye entity details and remaining
     * ticks when an eye exists.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) { State s = STATES.get(p); if (s == null) return; JsonObject d = new JsonObject(); d.addProperty("marks", s.marks.size()); d.addProperty("mode", s.mode); d.addProperty("figure", s.figure != null); d.addProperty("bridge", s.bridge != null); d.addProperty("cage", s.cage != null); d.addProperty("eye", s.eye != null); if (s.eye != null) { d.addProperty("entity", s.eye.body.getId()); d.addProperty("uuid", s.eye.body.getUUID().toString()); d.addProperty("ticks", Math.max(0, s.eye.until - RevampSupport.now(p))); } out.add("stellar", d); }
    /**
     * Any id other than the bridge id returns the cage's cells, as a copy.
     */
    public static List<BlockPos> placed(ServerPlayer p, String id) { State s = STATES.get(p); if (s == null) return List.of(); Construction c = id.equals("revamp_hermit_ponte") ? s.bridge : s.cage; return c == null ? List.of() : List.copyOf(c.cells.keySet()); }
    private StellarArts() {}
}
