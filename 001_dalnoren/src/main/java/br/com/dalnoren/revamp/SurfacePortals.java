/*
 * Opens a one-use passage through solid blocks and carries players across it on the server. A cast
 * ray-traces up to 12 blocks to a face, plans a two-block-tall tunnel straight into the wall until
 * a safe exit is found, charges spirituality, starts a cooldown and stores the pair in OPEN under
 * its owner. Each server tick rechecks every pair and teleports the first player in the owner's
 * level who touches and moves into either opening, then closes that pair. After every change and
 * every 20 ticks, each player in a level is sent nearby pairs as a Data payload, which the client
 * hands to the consumer set through receiver.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerMovement;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SurfacePortals {
    public static final String ID = "revamp_door_passagem";
    /**
     * At most one open pair per owner, read and changed by every server-side method below. Weak
     * keys let an entry go once its player object is collected.
     */
    private static final Map<ServerPlayer, Pair> OPEN = new WeakHashMap<>();
    /**
     * Starts as a no-op, so payloads received before receiver(...) is called are dropped.
     */
    private static Consumer<List<View>> receiver = values -> {
    };

    private SurfacePortals() {
    }

    public static void receiver(Consumer<List<View>> value) {
        receiver = value;
    }

    /**
     * Maximum tunnel depth in blocks for a sequence, as used by planAt. 4 or lower gives 96, 6
     * gives 32, 9 gives 8, and 5 or anything above 9 falls to the default of 64.
     */
    public static int range(int sequence) {
        return sequence <= 4 ? 96 : switch (sequence) {
            case 6 -> 32;
            case 7 -> 24;
            case 8 -> 16;
            case 9 -> 8;
            default -> 64;
        };
    }

    /**
     * Worked examples: distance 3 gives 8 + 2 * ceil(0.375) = 10, distance 16 gives 12 and
     * distance 17 gives 14.
     */
    public static double cost(double distance) {
        return 8D + 2 * Math.ceil(distance / 8D);
    }

    public static void register(IEventBus bus) {
        NeoForge.EVENT_BUS.register(SurfacePortals.class);
        bus.addListener(SurfacePortals::network);
    }

    private static void say(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("lotm.interactive.portal." + key));
    }

    /**
     * Returns false only for another skill id. Otherwise the cast is consumed, and a second cast
     * while a pair is open closes it.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals(ID)) {
            return false;
        }
        if (OPEN.containsKey(p)) {
            clear(p);
            return true;
        }
        if (!ArcaneGeometry.canCast(p, ID) || PlayerService.state(p).cooldownRemaining(ID, RevampSupport.now(p)) > 0) {
            say(p, "unavailable");
            return true;
        }
        Vec3 eye = p.getEyePosition();
        // Only collision shapes stop the ray, so it passes through fluids and non-solid blocks.
        BlockHitResult hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(12D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.BLOCK) {
            say(p, "place");
        } else if (!place(p, hit.getBlockPos(), hit.getDirection())) {
            say(p, "unsafe");
        }
        return true;
    }

    /**
     * A block can be tunnelled only if its chunk is loaded, it lies within build height, the
     * player may use it, it holds no fluid and it is breakable, since unbreakable blocks report a
     * negative destroy speed.
     */
    static boolean traversable(ServerPlayer p, BlockPos b) {
        ServerLevel level = p.level();
        if (!level.hasChunkAt(b) || b.getY() < level.getMinY() || b.getY() > level.getMaxY()
                || !WorldService.mayUse(p, b)) {
            return false;
        }
        BlockState state = level.getBlockState(b);
        return state.getFluidState().isEmpty() && state.getDestroySpeed(level, b) >= 0D;
    }

    /**
     * The clicked block must have a collision shape. On a side face the candidate bases are the
     * clicked column at the player's feet (when the click is within 2 blocks of their Y), then the
     * block below the click, then the click itself. LinkedHashSet keeps that order and drops
     * repeats. For example, a click at y=64 by a player at y=64.3 gives bases 64 then 63. The
     * first base that yields a plan wins.
     */
    static Plan plan(ServerPlayer p, BlockPos clicked, Direction face) {
        if (face == null || !traversable(p, clicked)
                || p.level().getBlockState(clicked).getCollisionShape(p.level(), clicked).isEmpty()) {
            return null;
        }
        LinkedHashSet<BlockPos> bases = new LinkedHashSet<>();
        if (face.getAxis() != Direction.Axis.Y) {
            if (Math.abs(clicked.getY() - p.getY()) < 2D) {
                bases.add(new BlockPos(clicked.getX(), (int)Math.floor(p.getY()), clicked.getZ()));
            }
            bases.add(clicked.below());
        }
        bases.add(clicked.immutable());
        for (BlockPos base : bases) {
            Plan found = planAt(p, base, face);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Plan planAt(ServerPlayer p, BlockPos base, Direction face) {
        // forward points into the wall. vertical is the axis the two-block opening spans, so it is
        // UP on walls and SOUTH on floors and ceilings.
        Direction forward = face.getOpposite();
        Direction vertical = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
        // Example: base (0,64,0) clicked on NORTH gives center (0.5, 65.0, -0.001), which sits
        // just outside the face on the seam between the two blocks.
        Vec3 center = Vec3.atCenterOf(base).add(face.getUnitVec3().scale(.501D))
                .add(vertical.getUnitVec3().scale(.5D));
        // 169 is 13 squared, so the opening must lie within 13 blocks of the eyes.
        if (p.getEyePosition().distanceToSqr(center) > 169D) {
            return null;
        }
        ArrayList<BlockPos> wall = new ArrayList<>();
        Aperture in = new Aperture(center, face);
        if (!safe(p, p, in) || RevampLaw.teleportBlocked(p, in.center)) {
            return null;
        }
        // Each step adds the two blocks at depth-1 to the wall. One non-traversable block aborts
        // the whole plan instead of only ending the search. The first safe exit returns, so the
        // shortest tunnel is chosen and its depth becomes the distance that is charged.
        for (int depth = 1; depth <= range(RevampLaw.rank(p)); depth++) {
            BlockPos at = base.relative(forward, depth - 1);
            for (int h = 0; h < 2; h++) {
                BlockPos b = at.relative(vertical, h);
                if (!traversable(p, b)) {
                    return null;
                }
                wall.add(b);
            }
            Aperture out = new Aperture(Vec3.atCenterOf(at).add(forward.getUnitVec3().scale(.501D))
                    .add(vertical.getUnitVec3().scale(.5D)), forward);
            Plan candidate = new Plan(in, out, List.copyOf(wall), depth);
            if (safe(p, p, out) && !RevampLaw.teleportBlocked(p, out.center)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Gives the feet position for a body that just clears the opening. The center is pushed out
     * along the normal by half the body's width (or half its height on floors and ceilings) plus
     * 0.12, then lowered by half its height. For a 0.6 by 1.8 player at a wall this is 0.42 out
     * and 0.9 down.
     */
    static Vec3 arrival(Player p, Aperture a) {
        double offset = a.normal.getAxis() == Direction.Axis.Y
                ? p.getBbHeight() / 2D + .12D : p.getBbWidth() / 2D + .12D;
        return a.center.add(a.normal.getUnitVec3().scale(offset))
                .add(0D, -p.getBbHeight() / 2D, 0D);
    }

    /**
     * Moves the actor's current box to its arrival point. The box must be inside the world border
     * and free of collisions, and every block it overlaps must be loaded, free of fluid, and
     * usable by the owner and also by the actor when the actor is a player.
     */
    private static boolean safe(ServerPlayer owner, Player actor, Aperture a) {
        Vec3 feet = arrival(actor, a);
        AABB box = actor.getBoundingBox().move(feet.subtract(actor.position()));
        ServerLevel level = owner.level();
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(actor, box)) {
            return false;
        }
        for (BlockPos b : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!level.hasChunkAt(b) || !WorldService.mayUse(owner, b)
                    || actor instanceof ServerPlayer guest && !WorldService.mayUse(guest, b)
                    || !level.getFluidState(b).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    static boolean place(ServerPlayer p, BlockPos pos, Direction face) {
        // Checked again here because place can be reached without going through cast.
        if (!ArcaneGeometry.canCast(p, ID) || OPEN.containsKey(p)
                || PlayerService.state(p).cooldownRemaining(ID, RevampSupport.now(p)) > 0) {
            return false;
        }
        Plan plan = plan(p, pos, face);
        if (plan == null) {
            return false;
        }
        CharacterState c = PlayerService.state(p);
        double price = SecretsProgression.travelCost(p, cost(plan.distance));
        // The balance is compared before spending, and the spend result must also allow it.
        if (c.spirituality() < price || !c.spendSpirituality(price).allowed()) {
            return false;
        }
        c.extendCooldown(ID, RevampSupport.now(p) + 80L);
        PlayerService.save(p, c);
        // The pair lives 600 ticks, or 900 for a demigod, counted from the same clock used for
        // cooldowns.
        OPEN.put(p, new Pair(p, RevampRuntime.Context.capture(p), plan, UUID.randomUUID(),
                RevampSupport.now(p) + (SecretsProgression.demigod(p) ? 900L : 600L)));
        broadcast(p.level());
        SkillFeedback.success(p, ID, plan.entry.center);
        say(p, "open");
        return true;
    }

    /**
     * Closes the pair if the capture context is invalid, the skill is no longer acquired, its time
     * has run out or transfers are blocked. It also closes if any wall block stops being
     * traversable or if either opening is no longer safe for the owner's own body.
     */
    private static boolean intact(Pair pair) {
        ServerPlayer p = pair.owner;
        if (!pair.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), ID)
                || RevampSupport.now(p) >= pair.until || RevampTransfers.blocked(p, ID)) {
            return false;
        }
        for (BlockPos b : pair.plan.wall) {
            if (!traversable(p, b)) {
                return false;
            }
        }
        return safe(p, p, pair.plan.entry) && safe(p, p, pair.plan.exit);
    }

    private static boolean entering(Player p, Aperture a) {
        // Velocity pointing against the normal means the actor is moving into the face.
        if (p.getDeltaMovement().dot(a.normal.getUnitVec3()) < -.005D) {
            return true;
        }
        // On a floor opening, standing on it counts as entering.
        if (a.normal == Direction.UP && p.onGround()) {
            return true;
        }
        if (!(p instanceof ServerPlayer s)) {
            return false;
        }
        // Movement intent from the last client input, turned into world space by the player's yaw
        Input keys = s.getLastClientInput();
        // Example: yaw 0 with forward held gives intent (0,0,1). Against a NORTH normal (0,0,-1)
        // the dot product is -1, which counts as entering.
        double forward = (keys.forward() ? 1D : 0D) - (keys.backward() ? 1D : 0D);
        double side = (keys.left() ? 1D : 0D) - (keys.right() ? 1D : 0D);
        double yaw = Math.toRadians(p.getYRot());
        Vec3 intent = new Vec3(-Math.sin(yaw) * forward + Math.cos(yaw) * side,
                keys.jump() ? 1D : 0D, Math.cos(yaw) * forward + Math.sin(yaw) * side);
        return intent.dot(a.normal.getUnitVec3()) < -.05D;
    }

    /**
     * The actor's box center must sit in front of the opening and at most half its depth plus 0.16
     * away. It must also be within the opening on both in-plane axes and be entering. For a 0.6 by
     * 1.8 player at a wall, the sideways limit is 0.46 - 0.3 + 0.04 = 0.2 and the vertical limit
     * is 0.96 - 0.9 + 0.07 = 0.13.
     */
    static boolean touching(Player p, Aperture a) {
        Vec3 relative = p.getBoundingBox().getCenter().subtract(a.center);
        double facing = relative.dot(a.normal.getUnitVec3());
        double depth = a.normal.getAxis() == Direction.Axis.Y ? p.getBbHeight() / 2D : p.getBbWidth() / 2D;
        return facing >= 0D && facing <= depth + .16D
                && Math.abs(relative.dot(a.right())) <= .46D - p.getBbWidth() / 2D + .04D
                && Math.abs(relative.dot(a.up())) <= (a.normal.getAxis() == Direction.Axis.Y
                ? .96D - p.getBbWidth() / 2D : .96D - p.getBbHeight() / 2D) + .07D
                && entering(p, a);
    }

    /**
     * With backwards set the exit acts as the entrance, so either side can be used. All checks run
     * before the move, so a refused crossing leaves the pair open.
     */
    static boolean cross(ServerPlayer owner, ServerPlayer actor, boolean backwards) {
        Pair pair = OPEN.get(owner);
        if (pair == null || !intact(pair) || actor.level() != owner.level() || !RevampSupport.usable(actor)
                || actor.isPassenger() || actor.isVehicle()) {
            return false;
        }
        Aperture from = backwards ? pair.plan.exit : pair.plan.entry;
        Aperture to = backwards ? pair.plan.entry : pair.plan.exit;
        if (!touching(actor, from) || !safe(owner, actor, to)
                || RevampLaw.attempt(actor, ID) || RevampLaw.teleportBlocked(actor, to.center)) {
            return false;
        }
        Vec3 velocity = actor.getDeltaMovement();
        if (!PowerMovement.move(actor, arrival(actor, to))) {
            return false;
        }
        // The pre-teleport velocity is restored and flagged for sync, so the actor keeps their
        // momentum through the passage.
        actor.setDeltaMovement(velocity);
        actor.syncVelocity = true;
        // A pair carries one crossing only, after which the owner can cast again once the cooldown
        // ends.
        OPEN.remove(owner);
        broadcast(owner.level());
        say(actor, "crossed");
        return true;
    }

    public static void clear(ServerPlayer p) {
        // Broadcasts only when a pair was actually removed.
        if (OPEN.remove(p) != null) {
            broadcast(p.level());
        }
    }

    public static boolean active(ServerPlayer p) {
        return OPEN.containsKey(p);
    }

    public static void tickServer(MinecraftServer server) {
        // Iterates over a copy because cross and clear remove entries during the loop.
        for (Pair pair : List.copyOf(OPEN.values())) {
            ServerPlayer p = pair.owner;
            if (p.level().getServer() != server) {
                continue;
            }
            if (!intact(pair)) {
                clear(p);
                continue;
            }
            // Stops at the first player who crosses, since that crossing has already removed the
            // pair.
            for (ServerPlayer actor : p.level().players()) {
                if (!cross(p, actor, false) && !cross(p, actor, true)) {
                    continue;
                }
                break;
            }
        }
        // The periodic resend lets players who walk into range pick up views. Timing follows
        // overworld game time.
        if (server.overworld().getGameTime() % 20L == 0L) {
            for (ServerLevel level : server.getAllLevels()) {
                broadcast(level);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        tickServer(e.getServer());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            clear(p);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Drops only the pairs whose owner belongs to the server that stopped.
        OPEN.keySet().removeIf(p -> p.level().getServer() == e.getServer());
    }

    private static void broadcast(ServerLevel l) {
        for (ServerPlayer p : l.players()) {
            // Sends up to 8 pairs from this level whose entry or exit is within 96 blocks, nearest
            // entry first. An empty list is still sent, which lets the client drop stale views.
            var views = OPEN.values().stream()
                    .filter(v -> v.owner.level() == l
                            && (p.position().distanceToSqr(v.plan.entry.center) < 96D * 96D
                            || p.position().distanceToSqr(v.plan.exit.center) < 96D * 96D))
                    .sorted(Comparator.comparingDouble(v -> p.position()
                            .distanceToSqr(v.plan.entry.center)))
                    .limit(8L)
                    .map(v -> new View(v.id, v.plan.entry, v.plan.exit))
                    .toList();
            PacketDistributor.sendToPlayer(p, new Data(views));
        }
    }

    private static void network(RegisterPayloadHandlersEvent e) {
        // The client handler passes the decoded views straight to receiver.
        e.registrar("interactive3.1")
                .playToClient(Data.TYPE, Data.CODEC, (data, context) -> receiver.accept(data.views()));
    }

    /**
     * right and up are the in-plane axes that touching measures against. right is Z for X normals
     * and X otherwise, and up is Z for Y normals and Y otherwise.
     */
    public record Aperture(Vec3 center, Direction normal) {
        public Vec3 right() {
            return normal.getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        }

        public Vec3 up() {
            return normal.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        }
    }

    public record View(UUID id, Aperture entry, Aperture exit) {
    }

    /**
     * distance is the tunnel depth in blocks and is the value charged through cost.
     */
    record Plan(Aperture entry, Aperture exit, List<BlockPos> wall, double distance) {
    }

    /**
     * until is an absolute tick from RevampSupport.now, which intact compares against.
     */
    private record Pair(ServerPlayer owner,
                        RevampRuntime.Context context,
                        Plan plan, UUID id, long until) {
    }

    public record Data(List<View> views) implements CustomPacketPayload {
        public static final Type<Data> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("lotm", "surface_portals"));

        /**
         * The cap of 8 matches the limit in broadcast and the check in decode.
         */
        public Data {
            views = List.copyOf(views);
            if (views.size() > 8) {
                throw new IllegalArgumentException("portal_views");
            }
        }

        private static Aperture read(RegistryFriendlyByteBuf b) {
            Vec3 p = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
            int n = b.readUnsignedByte();
            // Rejects non-finite coordinates, X or Z beyond 3.0E7, and a direction byte past the
            // enum range. Y is not bounded here.
            if (!Double.isFinite(p.lengthSqr()) || Math.abs(p.x) > 3.0E7D
                    || Math.abs(p.z) > 3.0E7D || n >= Direction.values().length) {
                throw new IllegalArgumentException("portal_surface");
            }
            return new Aperture(p, Direction.values()[n]);
        }

        private static void write(RegistryFriendlyByteBuf b, Aperture a) {
            b.writeDouble(a.center.x);
            b.writeDouble(a.center.y);
            b.writeDouble(a.center.z);
            b.writeByte(a.normal.ordinal());
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Data decode(RegistryFriendlyByteBuf b) {
                        // The count is checked before any row is read, so an oversized count fails
                        // before allocation.
                        int size = b.readUnsignedByte();
                        if (size > 8) {
                            throw new IllegalArgumentException("portal_views");
                        }
                        ArrayList<View> rows = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            rows.add(new View(b.readUUID(), read(b), read(b)));
                        }
                        return new Data(rows);
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf b, Data d) {
                        b.writeByte(d.views.size());
                        for (View v : d.views) {
                            b.writeUUID(v.id);
                            write(b, v.entry);
                            write(b, v.exit);
                        }
                    }
                };

        @Override
        public Type<Data> type() {
            return TYPE;
        }
    }
}
