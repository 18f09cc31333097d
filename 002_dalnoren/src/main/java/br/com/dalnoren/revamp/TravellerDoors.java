/*
 * Runs two travel abilities: a short blink along the look direction, and a door that either links
 * to typed coordinates or opens onto free spectator travel. A cast or a chat reply creates a
 * pending Opening, and the server tick resolves it after a charge delay into a blink or a Gate.
 * Each Gate tick moves entities that newly touch a frame into a Transit, and each Transit tick
 * ends in an arrival or a return near its origin. The state lives in static maps keyed by player
 * or UUID, which every server in the process shares, and most passes filter by server. Chunk
 * tickets are reference-counted through Lease values, and a receipt in the entity's persistent
 * data lets login or chunk loading undo a transit that never finished.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.TravellerRules;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerMovement;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All members are static, and the private constructor keeps the class from being instantiated.
 */
public final class TravellerDoors {
    /**
     * Persistent-data key for the transit receipt; enter writes it, and finish and recover remove
     * it.
     */
    private static final String RECEIPT = "lotm_traveller_transit";
    /**
     * Persistent-data key holding the blink charges in the string form that TravellerRules.Charges
     * reads and writes.
     */
    private static final String CHARGES = "lotm_traveller_blink";
    /**
     * Ticket registration under the lotm namespace; register must hand this to the mod bus before
     * TICKET.get is used.
     */
    private static final DeferredRegister<TicketType> TYPES = DeferredRegister.create(
            Registries.TICKET_TYPE,
            "lotm");
    /**
     * The one ticket type used by every lease here, always applied with radius 2 around the leased
     * chunk.
     */
    private static final DeferredHolder<TicketType, TicketType> TICKET = TYPES.register(
            "travellers_door",
            () -> new TicketType(0L, 14));

    /**
     * A value record, so two leases on the same level and chunk are equal and share a single count
     * in LEASES.
     */
    private record Lease(ServerLevel level, ChunkPos chunk) {
    }

    /**
     * A door plane: feet is the bottom centre and normal the horizontal facing; it drives hit
     * tests, particles and the exit orientation.
     */
    private record Frame(Vec3 feet, Vec3 normal) {
        Vec3 right() {
            // Horizontal perpendicular of normal, the axis the door's width runs along; for normal
            // (0,0,1) it gives (1,0,0).
            return new Vec3(normal.z, 0.0D, -normal.x);
        }

        boolean contains(LivingEntity entity) {
            // Offset of the entity's centre from the door's centre, which sits 1.25 above the
            // feet.
            Vec3 delta = entity.getBoundingBox().getCenter().subtract(feet.add(0.0D, 1.25D, 0.0D));

            // Slab test: through the door within 0.38 plus half the entity width, along it within
            // 0.90 plus half the width, and overlapping the 2.8-tall opening; for a 0.6-wide
            // player the limits are 0.68 and 1.2.
            return Math.abs(delta.dot(normal)) <= 0.38D + entity.getBbWidth() / 2.0F
                    && Math.abs(delta.dot(right())) <= 0.90D + entity.getBbWidth() / 2.0F
                    && entity.getBoundingBox().maxY > feet.y
                    && entity.getBoundingBox().minY < feet.y + 2.8D;
        }

        AABB box() {
            // A coarse 6 by 6 by 6 search box for entity queries; contains does the exact test
            // afterwards.
            return new AABB(feet.add(-3.0D, -1.0D, -3.0D), feet.add(3.0D, 5.0D, 3.0D));
        }
    }

    /**
     * A cast in its charge phase, held in OPENING until tickServer resolves or cancels it.
     */
    private static final class Opening {
        final ServerPlayer owner;
        final RevampRuntime.Context context;
        final Frame entrance;
        final Vec3 destination;
        final long began;
        final int hurt;
        final String id;
        final Lease lease;
        final CompletableFuture<?> loaded;
        final double cost;
        final double distance;

        Opening(
                ServerPlayer owner,
                String id,
                Frame entrance,
                Vec3 destination,
                Lease lease,
                CompletableFuture<?> loaded,
                double cost) {
            this.owner = owner;
            // The context is captured here so that tickServer and resolve can drop the cast if it
            // changes.
            this.context = RevampRuntime.Context.capture(owner);
            this.entrance = entrance;
            this.destination = destination;
            // The start tick, used for both the charge delay and the 200-tick timeout.
            this.began = now(owner);
            // The last mob-hurt time; any new hit before resolution cancels the cast.
            this.hurt = owner.getLastHurtByMobTimestamp();
            this.id = id;
            this.lease = lease;
            // Already completed except for coordinate doors, where it tracks the load of the
            // destination chunk.
            this.loaded = loaded;
            this.cost = cost;
            // Distance to the destination, zero for a free door; passenger cost and upkeep are
            // derived from it.
            this.distance = destination == null ? 0.0D : owner.position().distanceTo(destination);
        }
    }

    /**
     * An open door owned by one player; it stays in GATES until close removes it and releases its
     * leases.
     */
    private static final class Gate {
        final ServerPlayer owner;
        final ServerLevel level;
        final RevampRuntime.Context context;
        final Frame entry;
        final Frame exit;
        final double distance;
        final List<Lease> leases;
        /**
         * UUIDs that were inside each frame on the previous tick; cross moves only entities not in
         * these sets, so an entity must step out and back in to cross again.
         */
        final Set<UUID> touchingEntry = new HashSet<>();
        final Set<UUID> touchingExit = new HashSet<>();
        /**
         * The tick at which upkeep is next due; each payment moves it 20 ticks on.
         */
        long nextPayment;

        Gate(Opening opening, List<Lease> leases) {
            this.owner = opening.owner;
            this.level = owner.level();
            this.context = opening.context;
            this.entry = opening.entrance;
            // The exit stands at the destination facing the opposite way; a free door has no exit.
            this.exit = opening.destination == null
                    ? null
                    : new Frame(opening.destination, entry.normal.scale(-1.0D));
            this.distance = opening.distance;
            this.leases = leases;
            // The first upkeep falls due 20 ticks after the door opens.
            this.nextPayment = now(owner) + 20L;

            // Entities already standing in a frame are seeded into the touching sets, so they are
            // not carried through the moment the door opens.
            for (LivingEntity entity : level.getEntitiesOfClass(
                    LivingEntity.class,
                    entry.box(),
                    TravellerDoors::transportable)) {
                if (entry.contains(entity)) {
                    touchingEntry.add(entity.getUUID());
                }
            }

            if (exit != null) {
                for (LivingEntity entity : level.getEntitiesOfClass(
                        LivingEntity.class,
                        exit.box(),
                        TravellerDoors::transportable)) {
                    if (exit.contains(entity)) {
                        touchingExit.add(entity.getUUID());
                    }
                }
            }
        }
    }

    /**
     * One entity either moving between frames or roaming as a spectator, keyed in TRANSITS by its
     * UUID.
     */
    private static final class Transit {
        final LivingEntity actor;
        final ServerPlayer owner;
        final ServerLevel level;
        final Vec3 origin;
        final Vec3 destination;
        /**
         * Mode and flags to put back when the transit ends; non-players record SURVIVAL, which
         * restoreFlags never applies to them.
         */
        final GameType mode;
        final boolean noAi;
        final boolean noGravity;
        final boolean noPhysics;
        final double fall;
        final long began;
        final List<Lease> leases = new ArrayList<>();
        /**
         * Position on the previous tick, used as the start of the landing ray in transitTick.
         */
        Vec3 previous;
        long nextPayment;
        /**
         * Set once a roaming player rises above the origin or stands where safe fails; a landing
         * is tried only after that.
         */
        boolean armed;

        Transit(LivingEntity actor, ServerPlayer owner, Vec3 destination) {
            this.actor = actor;
            this.owner = owner;
            this.level = (ServerLevel) actor.level();
            this.origin = actor.position();
            this.destination = destination;
            this.mode = actor instanceof ServerPlayer player
                    ? player.gameMode.getGameModeForPlayer()
                    : GameType.SURVIVAL;
            this.noAi = actor instanceof Mob mob && mob.isNoAi();
            this.noGravity = actor.isNoGravity();
            this.noPhysics = actor.noPhysics;
            this.fall = actor.fallDistance;
            this.began = now(owner);
            this.nextPayment = began + 20L;
            this.previous = origin;
            // Chunk tickets are held at the origin and, if there is one, at the destination for
            // the whole transit; finish releases them.
            leases.add(retain(level, origin));

            if (destination != null) {
                leases.add(retain(level, destination));
            }
        }
    }

    /**
     * A door drawing left behind after a blink or an arrival, shown until the tick in until.
     */
    private record Echo(ServerLevel level, Frame frame, long until) {
    }

    /**
     * Casts still charging, one per player; WeakHashMap keys let an entry go once the player
     * object is collected.
     */
    private static final Map<ServerPlayer, Opening> OPENING = new WeakHashMap<>();
    /**
     * Players waiting to type coordinates, each mapped to the tick at which the prompt expires.
     */
    private static final Map<ServerPlayer, Long> INPUT = new WeakHashMap<>();
    /**
     * At most one open door per player.
     */
    private static final Map<ServerPlayer, Gate> GATES = new WeakHashMap<>();
    /**
     * Active transits by entity UUID, for players and mobs alike.
     */
    private static final Map<UUID, Transit> TRANSITS = new HashMap<>();
    /**
     * Reference count per leased chunk; the ticket is added on the first retain and removed on the
     * last release.
     */
    private static final Map<Lease, Integer> LEASES = new HashMap<>();
    /**
     * The tick until which an entity that just crossed is ignored by cross; tickServer prunes old
     * entries.
     */
    private static final Map<UUID, Long> REENTRY = new HashMap<>();
    /**
     * Timed door drawings left after blinks and arrivals.
     */
    private static final List<Echo> ECHOES = new ArrayList<>();

    private TravellerDoors() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.register(TravellerDoors.class);
    }

    private static long now(ServerPlayer player) {
        // Overworld game time, so every dimension shares one clock for deadlines, upkeep and
        // charges.
        return player.level().getServer().overworld().getGameTime();
    }

    private static void tell(ServerPlayer player, String suffix, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.traveller." + suffix, args));
    }

    private static Vec3 normal(ServerPlayer player) {
        // Horizontal unit vector of the player's yaw; yaw 0 gives (0,0,1) and yaw 90 gives
        // (-1,0,0).
        double angle = Math.toRadians(player.getYRot());

        return new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle));
    }

    private static boolean entitled(ServerPlayer player) {
        // Used to recheck the door ability when typed coordinates arrive.
        return RevampModules.acquired(PlayerService.state(player), "revamp_door_viagem")
                && RevampSupport.usable(player);
    }

    /**
     * True while a cast is charging or while the player is in transit.
     */
    public static boolean busy(ServerPlayer player) {
        return OPENING.containsKey(player) || phasing(player);
    }

    public static boolean phasing(ServerPlayer player) {
        return TRANSITS.containsKey(player.getUUID());
    }

    /**
     * Also true for an open door and for any transit this player pays for, even one carrying
     * someone else.
     */
    public static boolean sustained(ServerPlayer player) {
        return busy(player)
                || GATES.containsKey(player)
                || TRANSITS.values().stream().anyMatch(transit -> transit.owner == player);
    }

    public static boolean awaiting(ServerPlayer player) {
        return INPUT.containsKey(player);
    }

    /**
     * Counts only this server's doors, because the static maps can hold players of more than one
     * server.
     */
    public static int gateCount(MinecraftServer server) {
        return (int) GATES.values().stream().filter(gate -> gate.level.getServer() == server).count();
    }

    public static int leases(MinecraftServer server) {
        return (int) LEASES.keySet().stream().filter(lease -> lease.level.getServer() == server).count();
    }

    /**
     * Test hook that returns the pending chunk-load future; it throws unless the lotm.smoke system
     * property is true.
     */
    static CompletableFuture<?> loadingForSmoke(ServerPlayer player) {
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("fixture_only");
        }

        Opening opening = OPENING.get(player);

        return opening == null ? CompletableFuture.completedFuture(null) : opening.loaded;
    }

    public static TravellerRules.Charges charges(ServerPlayer player) {
        return TravellerRules.Charges.read(player.getPersistentData().getStringOr(CHARGES, ""));
    }

    public static long displayCooldown(ServerPlayer player, String ability, long ordinaryCooldown) {
        // For the blink, the cooldown shown is the larger of the ordinary cooldown and the time
        // until a charge is back.
        return ability.equals("revamp_door_salto")
                ? Math.max(ordinaryCooldown, charges(player).remaining(now(player)))
                : ordinaryCooldown;
    }

    /**
     * Returns false only for abilities other than the two door abilities; for those it always
     * returns true, having either started a cast or told the player why not.
     */
    public static boolean cast(ServerPlayer player, String ability) {
        if (!ability.equals("revamp_door_viagem") && !ability.equals("revamp_door_salto")) {
            return false;
        }

        // A second door cast while a door is open only reports it; the blink is still allowed.
        if (GATES.containsKey(player) && ability.equals("revamp_door_viagem")) {
            tell(player, "still_open");
            return true;
        }

        if (!RevampSupport.usable(player)
                || !RevampModules.acquired(PlayerService.state(player), ability)
                || PlayerService.channeling(player)) {
            tell(player, "unavailable");
            return true;
        }

        if (RevampLaw.blocks(player, ability) || RevampTransfers.blocked(player, ability)) {
            tell(player, "blocked");
            return true;
        }

        // Sneaking while casting the door opens a 600-tick coordinate prompt instead; the next
        // chat line then goes to acceptCoordinates.
        if (ability.equals("revamp_door_viagem") && player.isShiftKeyDown()) {
            INPUT.put(player, now(player) + 600L);
            tell(player, "prompt");
            return true;
        }

        // Any other cast cancels a pending prompt.
        INPUT.remove(player);

        if (ability.equals("revamp_door_salto")) {
            if (charges(player).available(now(player)) == 0) {
                // Remaining ticks are shown as seconds; for example, 30 ticks prints 1.5.
                tell(player, "recharging", String.format(
                        Locale.ROOT,
                        "%.1f",
                        charges(player).remaining(now(player)) / 20.0D));
                return true;
            }

            Vec3 blink = blinkDestination(player);

            if (blink == null) {
                tell(player, "unsafe");
                return true;
            }

            begin(player, ability, null, blink, false);
            return true;
        }

        // A free door is placed 2.75 blocks ahead of the player and faces the way the player
        // faces.
        Frame entry = new Frame(player.position().add(normal(player).scale(2.75D)), normal(player));

        if (!safe(player, player, entry.feet)) {
            tell(player, "unsafe");
            return true;
        }

        // With no destination this becomes a free door: players who cross roam as spectators, and
        // mobs are pushed forward.
        begin(player, ability, entry, null, false);
        return true;
    }

    /**
     * Returns a blink landing within 16 blocks along the look ray, or null when no candidate
     * passes the checks.
     */
    private static Vec3 blinkDestination(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 target = eye.add(player.getLookAngle().scale(16.0D));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // On a hit, the point backs off 0.55 along the hit face so it lies outside the struck
        // block; with no hit, the full 16-block end point is used.
        Vec3 candidate = hit.getType() == HitResult.Type.MISS
                ? target
                : hit.getLocation().add(hit.getDirection().getUnitVec3().scale(0.55D));

        // Hitting a top face snaps the point onto the top of that block.
        if (hit.getType() != HitResult.Type.MISS && hit.getDirection() == Direction.UP) {
            candidate = new Vec3(candidate.x, hit.getBlockPos().getY() + 1, candidate.z);
        }

        // A second ray, from just above the point to 4 below it, settles the point onto a floor if
        // it meets one.
        BlockHitResult floor = player.level().clip(new ClipContext(
                candidate.add(0.0D, 0.15D, 0.0D),
                candidate.add(0.0D, -4.0D, 0.0D),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));

        if (floor.getType() == HitResult.Type.BLOCK && floor.getDirection() == Direction.UP) {
            candidate = floor.getLocation();
        }

        // Tries the point and then up to three blocks below it; squared limits of 256 and 1 keep
        // the landing within 16 blocks of the player and more than 1 block away.
        for (double drop : new double[] { 0.0D, 1.0D, 2.0D, 3.0D }) {
            Vec3 probe = candidate.add(0.0D, -drop, 0.0D);

            if (player.position().distanceToSqr(probe) <= 256.0D
                    && player.position().distanceToSqr(probe) > 1.0D
                    && safe(player, player, probe)) {
                return probe;
            }
        }

        return null;
    }

    private static void begin(
            ServerPlayer player,
            String ability,
            Frame entrance,
            Vec3 destination,
            boolean chat) {
        // Distance is zero for a free door; the blink cost is fixed and ignores it.
        double distance = destination == null ? 0.0D : player.position().distanceTo(destination);
        double cost = ability.equals("revamp_door_salto") ? TravellerRules.BLINK_COST : TravellerRules.opening(distance);
        CharacterState state = PlayerService.state(player);

        // Only a precheck; resolve charges the cost through OccultService.activation once the
        // charge ends.
        if (!OccultService.canPay(player, cost)
                || state.cooldownRemaining(ability, now(player)) > 0L) {
            tell(player, "resources");
            return;
        }

        // Door casts are capped per server: a cast is refused once open doors plus charging door
        // casts already reach 8, so at most 8 exist. Blinks are exempt.
        if (!ability.equals("revamp_door_salto") && gateCount(player.level().getServer())
                + OPENING.values().stream()
                .filter(opening -> opening.owner.level().getServer() == player.level().getServer()
                        && opening.id.equals("revamp_door_viagem"))
                .count() >= 8L) {
            tell(player, "capacity");
            return;
        }

        Lease lease = null;
        CompletableFuture<?> loaded = CompletableFuture.completedFuture(null);

        // Coordinate doors lease the destination chunk and start loading it with radius 2;
        // tickServer waits on the future and cancels the cast if it fails.
        if (chat) {
            lease = retain(player.level(), destination);
            loaded = player.level().getChunkSource().addTicketAndLoadWithRadius(
                    TICKET.get(),
                    lease.chunk,
                    2);
        }

        OPENING.put(player, new Opening(player, ability, entrance, destination, lease, loaded, cost));
        // The charge takes 7 ticks for a blink and 60 for a door; tickServer uses the same numbers
        // to decide when to resolve.
        SkillFeedback.begin(player, ability, ability.equals("revamp_door_salto") ? 7 : 60);
        CastingFocus.begin(player, ability.equals("revamp_door_salto") ? 7 : 60, 0.45D);

        if (chat) {
            // The quote shows the opening cost with one decimal and the upkeep per payment with
            // two.
            tell(player, "quote", String.format(Locale.ROOT, "%.1f", cost), String.format(
                    Locale.ROOT,
                    "%.2f",
                    TravellerRules.upkeep(distance)));
        }
    }

    @SubscribeEvent
    public static void chat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();

        if (!INPUT.containsKey(player)) {
            return;
        }

        // The chat event is cancelled so the typed coordinates are not broadcast.
        event.setCanceled(true);
        acceptCoordinates(player, event.getRawText());
    }

    public static void acceptCoordinates(ServerPlayer player, String raw) {
        if (!INPUT.containsKey(player)) {
            return;
        }

        // Either cancel word ends the prompt, and it is checked before expiry.
        if (raw.trim().equalsIgnoreCase("cancel") || raw.trim().equalsIgnoreCase("cancelar")) {
            INPUT.remove(player);
            tell(player, "cancelled");
            return;
        }

        // An expired prompt or a lost right ends the prompt; unsafe or malformed input below
        // leaves it open for another try.
        if (INPUT.get(player) < now(player) || !entitled(player) || PlayerService.channeling(player)
                || RevampLaw.blocks(player, "revamp_door_viagem")) {
            INPUT.remove(player);
            tell(player, "unavailable");
            return;
        }

        try {
            TravellerRules.Coordinates coordinates = TravellerRules.parse(raw);
            // The destination is centred on its block horizontally, while y is used as typed.
            Vec3 destination = new Vec3(coordinates.x() + 0.5D, coordinates.y(), coordinates.z() + 0.5D);

            if (!bounds(player.level(), destination)
                    || !WorldService.mayUse(player, BlockPos.containing(destination))) {
                tell(player, "unsafe");
                return;
            }

            Frame entrance = new Frame(player.position().add(normal(player).scale(2.75D)), normal(player));

            if (!safe(player, player, entrance.feet)) {
                tell(player, "unsafe");
                return;
            }

            // The prompt is consumed only here, right before the cast begins.
            INPUT.remove(player);
            begin(player, "revamp_door_viagem", entrance, destination, true);
        } catch (IllegalArgumentException invalid) {
            tell(player, "format");
        }
    }

    private static boolean bounds(ServerLevel level, Vec3 destination) {
        BlockPos pos = BlockPos.containing(destination);

        // Keeps the point at least one block above the level floor and more than four below its
        // top; for example, with a minimum Y of -64 the lowest accepted y is -63.
        return destination.y >= level.getMinY() + 1
                && destination.y < level.getMaxY() - 4
                && level.getWorldBorder().isWithinBounds(pos);
    }

    /**
     * Runs the physical checks first, then the owner's permission on every block the moved box
     * touches (including the layer just under its feet), and finally a travelling player's own
     * permission at the target block.
     */
    public static boolean safe(ServerPlayer owner, LivingEntity subject, Vec3 destination) {
        ServerLevel level = owner.level();
        BlockPos pos = BlockPos.containing(destination);
        // The subject's bounding box, shifted so that its position lands on destination.
        AABB moved = subject.getBoundingBox().move(destination.subtract(subject.position()));

        if (!physicalSafe(level, subject, destination)) {
            return false;
        }

        for (BlockPos touched : BlockPos.betweenClosed(
                BlockPos.containing(moved.minX, moved.minY - 0.05D, moved.minZ),
                BlockPos.containing(moved.maxX, moved.maxY, moved.maxZ))) {
            if (!WorldService.mayUse(owner, touched)) {
                return false;
            }
        }

        return !(subject instanceof ServerPlayer guest) || WorldService.mayUse(guest, pos);
    }

    private static boolean physicalSafe(ServerLevel level, LivingEntity subject, Vec3 destination) {
        BlockPos pos = BlockPos.containing(destination);
        AABB moved = subject.getBoundingBox().move(destination.subtract(subject.position()));

        // Rejects subjects wider than 8 or taller than 12, and targets that are out of bounds,
        // cross the world border or sit in an unloaded chunk.
        if (subject.getBbWidth() > 8.0F
                || subject.getBbHeight() > 12.0F
                || !bounds(level, destination)
                || !level.getWorldBorder().isWithinBounds(moved)
                || !level.hasChunkAt(pos)) {
            return false;
        }

        for (BlockPos touched : BlockPos.betweenClosed(
                BlockPos.containing(moved.minX, moved.minY - 0.05D, moved.minZ),
                BlockPos.containing(moved.maxX, moved.maxY, moved.maxZ))) {
            // Every block the box touches must be loaded and free of lava.
            if (!level.hasChunkAt(touched) || level.getFluidState(touched).is(FluidTags.LAVA)) {
                return false;
            }
        }

        // Aquatic mobs in water may float without a floor.
        boolean aquaticInWater = subject.typeHolder().is(EntityTypeTags.AQUATIC)
                && level.getFluidState(pos).is(FluidTags.WATER);

        // The moved box must be free of collisions, checked once without and once with the subject
        // as entity; shifted down by 0.08 it must hit something unless the mob is aquatic; and the
        // block below the feet must not be magma.
        return level.noCollision(null, moved)
                && level.noCollision(subject, moved)
                && (aquaticInWater || !level.noCollision(null, moved.move(0.0D, -0.08D, 0.0D)))
                && !level.getBlockState(pos.below()).is(Blocks.MAGMA_BLOCK);
    }

    /**
     * Takes one reference on the chunk that holds position; the ticket is added only when the
     * count goes from zero to one.
     */
    private static Lease retain(ServerLevel level, Vec3 position) {
        Lease lease = new Lease(level, ChunkPos.containing(BlockPos.containing(position)));

        if (LEASES.merge(lease, 1, Integer::sum) == 1) {
            level.getChunkSource().addTicketWithRadius(TICKET.get(), lease.chunk, 2);
        }

        return lease;
    }

    private static void release(Lease lease) {
        // A null lease, or one missing from LEASES, is ignored.
        if (lease == null) {
            return;
        }

        Integer count = LEASES.get(lease);

        if (count == null) {
            return;
        }

        // The last reference removes both the entry and the chunk ticket; otherwise only the count
        // drops.
        if (count == 1) {
            LEASES.remove(lease);
            lease.level.getChunkSource().removeTicketWithRadius(TICKET.get(), lease.chunk, 2);
        } else {
            LEASES.put(lease, count - 1);
        }
    }

    /**
     * Drops a charging cast, frees its lease and clears the casting feedback.
     */
    public static void cancelPreparation(ServerPlayer player) {
        Opening opening = OPENING.remove(player);

        if (opening != null) {
            release(opening.lease);
            SkillFeedback.cancel(player, opening.id, "lotm.traveller.cancelled");
            CastingFocus.clear(player);
        }
    }

    public static void cancelInput(ServerPlayer player) {
        INPUT.remove(player);
    }

    /**
     * Clears everything tied to the player: the prompt, the charging cast, the owned door, and
     * every transit they own or ride in, each returned through finish with arrived false.
     */
    public static void leave(ServerPlayer player) {
        cancelInput(player);
        cancelPreparation(player);
        close(player);

        // Iterates a copy because finish removes entries from TRANSITS.
        for (Transit transit : List.copyOf(TRANSITS.values())) {
            if (transit.owner == player || transit.actor == player) {
                finish(transit, false);
            }
        }
    }

    private static void close(ServerPlayer player) {
        Gate gate = GATES.remove(player);

        if (gate != null) {
            gate.leases.forEach(TravellerDoors::release);
        }
    }

    /**
     * Called once the charge ends; it rechecks the cast against the current world before paying.
     */
    private static void resolve(Opening opening) {
        ServerPlayer player = opening.owner;

        // The cast aborts and frees its lease on a changed context, new mob damage, a lost
        // ability, a law block, no permission at the feet, or an endpoint that fails safe.
        if (!opening.context.valid(player)
                || opening.hurt != player.getLastHurtByMobTimestamp()
                || !RevampModules.acquired(PlayerService.state(player), opening.id)
                || RevampLaw.blocks(player, opening.id)
                || !WorldService.mayUse(player, player.blockPosition())
                || (opening.destination != null && !safe(player, player, opening.destination))
                || (opening.entrance != null && !safe(player, player, opening.entrance.feet))) {
            release(opening.lease);
            tell(player, "unsafe");
            return;
        }

        // A blink also needs a free charge and a destination that teleport law does not block.
        if (opening.id.equals("revamp_door_salto")
                && (charges(player).available(now(player)) == 0
                        || RevampLaw.teleportBlocked(player, opening.destination))) {
            release(opening.lease);
            tell(player, "blocked");
            return;
        }

        CharacterState state = PlayerService.state(player);
        // Charges the cast cost through the occult service; a refused result aborts before
        // anything moves.
        CharacterState.Result result = OccultService.activation(
                player,
                state,
                opening.id,
                opening.cost);

        if (!result.allowed()) {
            release(opening.lease);
            tell(player, "resources");
            return;
        }

        if (opening.id.equals("revamp_door_salto")) {
            Vec3 previous = player.position();
            TravellerRules.Charges remaining = charges(player);

            // If the move fails, the charge is not consumed.
            if (!PowerMovement.move(player, opening.destination)) {
                tell(player, "blocked");
                return;
            }

            // One charge is spent and the updated string stored before the state is saved.
            remaining.consume(now(player));
            player.getPersistentData().putString(CHARGES, remaining.write());
            PlayerService.save(player, state);
            // Leaves 16-tick door drawings at both the departure and the arrival point.
            echo(player.level(), new Frame(previous, normal(player)), now(player) + 16L);
            echo(
                    player.level(),
                    new Frame(opening.destination, normal(player)),
                    now(player) + 16L);
            sound(player.level(), opening.destination);
            tell(player, "blink", remaining.available(now(player)));
            SkillFeedback.success(player, opening.id, player.getEyePosition());
            return;
        }

        // The door owns the destination lease from the chat path plus a new lease at its entrance;
        // close releases both.
        List<Lease> leases = new ArrayList<>();

        if (opening.lease != null) {
            leases.add(opening.lease);
        }

        leases.add(retain(player.level(), opening.entrance.feet));
        PlayerService.save(player, state);
        // Building the Gate snapshots the entities already standing in its frames.
        GATES.put(player, new Gate(opening, leases));
        sound(player.level(), opening.entrance.feet);
        SkillFeedback.success(
                player,
                opening.id,
                opening.entrance.feet.add(0.0D, 1.0D, 0.0D));
        tell(player, opening.destination == null ? "opened_free" : "opened_coordinates");
    }

    private static void echo(ServerLevel level, Frame frame, long until) {
        ECHOES.add(new Echo(level, frame, until));
    }

    private static void sound(ServerLevel level, Vec3 position) {
        level.playSound(
                null,
                position.x,
                position.y,
                position.z,
                SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS,
                0.7F,
                0.7F);
    }

    /**
     * Draws one frame: two side columns, a lintel and a seam that sweeps across.
     */
    private static void draw(ServerLevel level, Frame frame, long age) {
        Vec3 right = frame.right();

        // Eleven particles per side, 0.26 apart (heights 0 to 2.6), placed at plus and minus 0.90
        // along the width to match the contains width.
        for (int row = 0; row <= 10; row++) {
            for (double side : new double[] { -0.90D, 0.90D }) {
                Vec3 point = frame.feet.add(right.scale(side)).add(0.0D, row * 0.26D, 0.0D);

                level.sendParticles(
                        ParticleTypes.REVERSE_PORTAL,
                        point.x,
                        point.y,
                        point.z,
                        1,
                        0.015D,
                        0.015D,
                        0.015D,
                        0.01D);
            }
        }

        // Nine lintel particles 0.225 apart, spanning -0.9 to 0.9 at height 2.6.
        for (int offset = -4; offset <= 4; offset++) {
            Vec3 point = frame.feet.add(right.scale(offset * 0.225D)).add(0.0D, 2.60D, 0.0D);

            level.sendParticles(
                    ParticleTypes.END_ROD,
                    point.x,
                    point.y,
                    point.z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D);
        }

        // The seam swings up to 0.75 to either side, with a period of about 79 ticks (2π divided
        // by 0.08).
        double sweep = 0.75D * Math.sin(age * 0.08D);
        Vec3 seam = frame.feet.add(right.scale(sweep)).add(0.0D, 1.25D, 0.0D);

        level.sendParticles(
                ParticleTypes.PORTAL,
                seam.x,
                seam.y,
                seam.z,
                3,
                0.20D,
                0.70D,
                0.02D,
                0.02D);
    }

    /**
     * Only living players and mobs that neither ride nor carry anything qualify; spectators are
     * excluded, so players already in transit are not picked up again, and so are the Ender Dragon
     * and the Wither.
     */
    private static boolean transportable(LivingEntity entity) {
        return entity.isAlive()
                && !entity.isRemoved()
                && !entity.isSpectator()
                && !entity.isPassenger()
                && !entity.isVehicle()
                && (entity instanceof ServerPlayer || entity instanceof Mob)
                && !(entity instanceof EnderDragon)
                && !(entity instanceof WitherBoss);
    }

    /**
     * Landing for a mob crossing a free door: scans forward from 6 to 24 blocks in steps of 2,
     * trying height offsets 0, -1, 1, -2, 2, -3 and -4 at each distance, for at most 70 probes.
     */
    private static Vec3 mobLanding(Gate gate, Mob mob, Frame entrance) {
        for (int distance = 6; distance <= 24; distance += 2) {
            for (int drop : new int[] { 0, -1, 1, -2, 2, -3, -4 }) {
                Vec3 landing = entrance.feet
                        .add(entrance.normal.scale(distance))
                        .add(0.0D, drop, 0.0D);

                if (safe(gate.owner, mob, landing) && !RevampLaw.teleportBlocked(gate.owner, landing)) {
                    return landing;
                }
            }
        }

        return null;
    }

    /**
     * Moves entities newly inside source to destination, or into free transit, charging the owner
     * for each passenger; currentSet is the touching set that belongs to source.
     */
    private static void cross(
            Gate gate,
            Frame source,
            Frame destination,
            Set<UUID> currentSet) {
        // Touching set for the next tick, built from every candidate whether or not it crosses.
        Set<UUID> next = new HashSet<>();
        // Counts successful entries of any kind, not only mobs.
        int mobs = 0;
        long now = now(gate.owner);

        // The owner sorts last so that passengers cross before the gate closes behind them.
        List<LivingEntity> candidates = gate.level.getEntitiesOfClass(
                LivingEntity.class,
                source.box(),
                TravellerDoors::transportable)
                .stream()
                .filter(source::contains)
                .sorted(Comparator.comparing(entity -> entity.getUUID().equals(gate.owner.getUUID())))
                .toList();

        for (LivingEntity entity : candidates) {
            next.add(entity.getUUID());

            // After four entries, other candidates are taken out of next so that they count as new
            // next tick and can cross then; the owner is never capped.
            if (mobs >= 4 && entity != gate.owner) {
                next.remove(entity.getUUID());
                continue;
            }

            // Skips entities that were already touching, are on re-entry cooldown, are already in
            // transit, lack permission or are blocked by law; they stay in next.
            if (currentSet.contains(entity.getUUID())
                    || REENTRY.getOrDefault(entity.getUUID(), 0L) > now
                    || TRANSITS.containsKey(entity.getUUID())
                    || !WorldService.mayUse(gate.owner, entity.blockPosition())
                    || RevampLaw.teleportBlocked(gate.owner, entity.position())
                    || (entity instanceof ServerPlayer guest
                            && (!RevampSupport.usable(guest)
                            || RevampLaw.teleportBlocked(guest, entity.position())))) {
                continue;
            }

            // Linked doors land at the opposite frame's feet; on a free door, mobs get a scanned
            // landing and players get null, which means spectator roaming.
            Vec3 landing = destination == null
                    ? entity instanceof Mob mob ? mobLanding(gate, mob, source) : null
                    : destination.feet;

            // A mob needs a landing, and any landing must pass safe and the law checks for both
            // owner and traveller.
            if ((entity instanceof Mob && landing == null)
                    || (landing != null && !safe(gate.owner, entity, landing))
                    || (landing != null
                            && (RevampLaw.teleportBlocked(gate.owner, landing)
                                    || entity instanceof ServerPlayer guest
                                    && RevampLaw.teleportBlocked(guest, landing)))) {
                continue;
            }

            // The owner crosses free; every other entity costs a passenger fee derived from the
            // door distance.
            double cost = entity == gate.owner ? 0.0D : TravellerRules.passenger(gate.distance);
            // The refund snapshot is taken before spending so that a failed entry can be paid
            // back.
            OccultService.Refund refund = OccultService.refundable(gate.owner, cost);

            if (!RevampSupport.spend(gate.owner, cost)) {
                tell(gate.owner, "resources");
                continue;
            }

            if (!enter(gate, entity, landing)) {
                OccultService.refund(gate.owner, refund);
                continue;
            }

            // For example, if five mobs step in together, four cross this tick and the fifth
            // crosses on the next.
            mobs++;
            // Blocks the entity from crossing again for 40 ticks.
            REENTRY.put(entity.getUUID(), now + 40L);

            // The owner entering closes the door, and the break ends this pass; tickServer then
            // skips the exit side.
            if (entity == gate.owner) {
                close(gate.owner);
                tell(gate.owner, "owner_entered");
                break;
            }
        }

        // The set is refilled in place so the gate keeps the same set object.
        currentSet.clear();
        currentSet.addAll(next);
    }

    /**
     * Starts a transit for subject; if the mode change or the teleport fails, it undoes the
     * receipt, mode and leases and returns false.
     */
    private static boolean enter(Gate gate, LivingEntity subject, Vec3 landing) {
        Transit transit = new Transit(subject, gate.owner, landing);

        // The receipt is written before anything changes, so recover can undo the transit if
        // finish never runs.
        writeReceipt(transit);

        // Players become spectators; a null landing leaves them where they are, free to roam.
        if (subject instanceof ServerPlayer player) {
            if (!player.setGameMode(GameType.SPECTATOR)) {
                player.getPersistentData().remove(RECEIPT);
                transit.leases.forEach(TravellerDoors::release);
                return false;
            }

            // Stops spectating any other entity so the camera stays on the player.
            player.setCamera(player);

            if (landing != null && !player.teleportTo(
                    gate.level,
                    landing.x,
                    landing.y,
                    landing.z,
                    Set.of(),
                    player.getYRot(),
                    player.getXRot(),
                    false)) {
                player.setGameMode(transit.mode);
                player.getPersistentData().remove(RECEIPT);
                transit.leases.forEach(TravellerDoors::release);
                return false;
            }

            tell(player, landing == null ? "in_transit" : "arriving");
        } else {
            // The cast holds because only players and mobs pass transportable; a mob always has a
            // landing here, since cross skips mobs without one.
            Mob mob = (Mob) subject;
            mob.getNavigation().stop();
            // The mob is frozen for the transit, and restoreFlags later puts back the recorded
            // values.
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mob.noPhysics = true;

            if (!mob.teleportTo(
                    gate.level,
                    landing.x,
                    landing.y,
                    landing.z,
                    Set.of(),
                    mob.getYRot(),
                    mob.getXRot(),
                    false)) {
                restoreFlags(transit);
                subject.getPersistentData().remove(RECEIPT);
                transit.leases.forEach(TravellerDoors::release);
                return false;
            }
        }

        subject.setDeltaMovement(Vec3.ZERO);
        // The transit is registered only after success, so transitTick never sees one that is half
        // started.
        TRANSITS.put(subject.getUUID(), transit);
        return true;
    }

    private static void writeReceipt(Transit transit) {
        CompoundTag receipt = new CompoundTag();

        // Schema 1 records the dimension, origin, game mode, flags and fall distance, all of which
        // recover reads back.
        receipt.putInt("schema", 1);
        receipt.putString(
                "dimension",
                transit.level.dimension().identifier().toString());
        receipt.putDouble("x", transit.origin.x);
        receipt.putDouble("y", transit.origin.y);
        receipt.putDouble("z", transit.origin.z);
        receipt.putString("mode", transit.mode.getName());
        receipt.putBoolean("noAi", transit.noAi);
        receipt.putBoolean("noGravity", transit.noGravity);
        receipt.putBoolean("noPhysics", transit.noPhysics);
        receipt.putDouble("fall", transit.fall);
        transit.actor.getPersistentData().put(RECEIPT, receipt);
    }

    /**
     * Puts back what Transit recorded; for players this also leaves spectator mode.
     */
    private static void restoreFlags(Transit transit) {
        if (transit.actor instanceof ServerPlayer player) {
            player.setCamera(player);
            player.setGameMode(transit.mode);
            player.setNoGravity(transit.noGravity);
            player.noPhysics = transit.noPhysics;
        } else if (transit.actor instanceof Mob mob) {
            mob.setNoAi(transit.noAi);
            mob.setNoGravity(transit.noGravity);
            mob.noPhysics = transit.noPhysics;
        }

        // Restoring the fall distance means the trip itself neither adds to nor clears the fall
        // already built up.
        transit.actor.fallDistance = transit.fall;
        transit.actor.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Where to return an entity that did not arrive: the origin if it passes physicalSafe;
     * otherwise the first passing cell up to 5 blocks higher and within 3 horizontally (294
     * candidates); otherwise the top of the origin column; otherwise the origin anyway.
     */
    private static Vec3 fallback(Transit transit) {
        if (physicalSafe(transit.level, transit.actor, transit.origin)) {
            return transit.origin;
        }

        // Searches layer by layer from the origin height upward, scanning x and then z from -3 to
        // 3.
        for (int up = 0; up <= 5; up++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    Vec3 candidate = transit.origin.add(x, up, z);

                    if (physicalSafe(transit.level, transit.actor, candidate)) {
                        return candidate;
                    }
                }
            }
        }

        Vec3 column = new Vec3(
                transit.origin.x,
                transit.level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(transit.origin.x),
                        (int) Math.floor(transit.origin.z)),
                transit.origin.z);

        if (physicalSafe(transit.level, transit.actor, column)) {
            return column;
        }

        return transit.origin;
    }

    private static void finish(Transit transit, boolean arrived) {
        TRANSITS.remove(transit.actor.getUUID());

        if (transit.actor.isAlive() && !transit.actor.isRemoved()) {
            // An arrival in the same level leaves a 24-tick door drawing; anything else, including
            // an arrival in another level, is sent to fallback near the origin.
            if (arrived && transit.actor.level() == transit.level) {
                echo(transit.level, new Frame(transit.actor.position(), normal(transit.owner)), now(transit.owner) + 24L);
            } else {
                Vec3 safe = fallback(transit);

                transit.actor.teleportTo(
                        transit.level,
                        safe.x,
                        safe.y,
                        safe.z,
                        Set.of(),
                        transit.actor.getYRot(),
                        transit.actor.getXRot(),
                        false);
            }
        }

        // Flags, receipt and leases are cleared even when the actor is dead or removed.
        restoreFlags(transit);
        transit.actor.getPersistentData().remove(RECEIPT);
        transit.leases.forEach(TravellerDoors::release);

        if (transit.actor instanceof ServerPlayer player) {
            tell(player, arrived ? "arrived" : "returned");
        }
    }

    /**
     * Lets a player in transit give up and return near the origin.
     */
    public static void requestExit(ServerPlayer player) {
        Transit transit = TRANSITS.get(player.getUUID());

        if (transit != null) {
            finish(transit, false);
        }
    }

    /**
     * Checks one transit per tick: ends it if a precondition breaks, charges upkeep, then tries to
     * land.
     */
    private static void transitTick(Transit transit, long now) {
        LivingEntity actor = transit.actor;

        // Returns the actor when it or the owner died, when either changed level, or when the
        // owner lost the door ability.
        if (!actor.isAlive()
                || actor.isRemoved()
                || !transit.owner.isAlive()
                || actor.level() != transit.level
                || transit.owner.level() != transit.level
                || !RevampModules.acquired(PlayerService.state(transit.owner), "revamp_door_viagem")) {
            finish(transit, false);
            return;
        }

        if (actor instanceof ServerPlayer player) {
            player.setCamera(player);

            // A roaming player is returned when no longer a spectator, out of bounds, without
            // permission or blocked by law; on a free door, also when more than 2048 blocks from
            // the origin (compared squared).
            if (!player.isSpectator()
                    || !bounds(transit.level, player.position())
                    || !WorldService.mayUse(transit.owner, player.blockPosition())
                    || !WorldService.mayUse(player, player.blockPosition())
                    || RevampLaw.teleportBlocked(player, player.position())
                    || (transit.destination == null
                            && player.position().distanceToSqr(transit.origin) > 2048.0D * 2048.0D)) {
                finish(transit, false);
                return;
            }

            // Arming needs the player to go upward or into a spot that fails safe, so a landing is
            // taken only after a real move.
            if (player.getY() > transit.origin.y + 0.5D
                    || !safe(transit.owner, player, player.position())) {
                transit.armed = true;
            }
        }

        // Transit upkeep of 2.0 every 20 ticks is charged to the owner, whoever is travelling.
        if (now >= transit.nextPayment) {
            transit.nextPayment = now + 20L;

            if (!RevampSupport.spend(transit.owner, 2.0D)) {
                finish(transit, false);
                return;
            }
        }

        // A linked transit ends 8 ticks after it starts: an arrival if the current spot passes
        // safe, otherwise a return.
        if (transit.destination != null && now >= transit.began + 8L) {
            if (safe(transit.owner, actor, actor.position())) {
                finish(transit, true);
            } else {
                finish(transit, false);
            }

            return;
        }

        // Free roaming lands only once armed and at least 8 ticks in.
        if (actor instanceof ServerPlayer player
                && transit.armed
                && now >= transit.began + 8L) {
            // A ray from last tick's position, slightly raised, to the current one, slightly
            // lowered, catches a floor crossed between ticks.
            BlockHitResult ground = transit.level.clip(new ClipContext(
                    transit.previous.add(0.0D, 0.08D, 0.0D),
                    player.position().add(0.0D, -0.30D, 0.0D),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            // A top-face hit lands on that surface; otherwise the current position is tried.
            Vec3 landing = ground.getType() == HitResult.Type.BLOCK
                    && ground.getDirection() == Direction.UP
                    ? new Vec3(
                            ground.getLocation().x,
                            ground.getLocation().y,
                            ground.getLocation().z)
                    : player.position();

            if (safe(transit.owner, player, landing)) {
                player.teleportTo(
                        transit.level,
                        landing.x,
                        landing.y,
                        landing.z,
                        Set.of(),
                        player.getYRot(),
                        player.getXRot(),
                        false);
                finish(transit, true);
            }
        }

        // Becomes the start of next tick's landing ray.
        transit.previous = actor.position();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        tickServer(event.getServer());
    }

    /**
     * Runs one server tick in a fixed order: expire prompts, advance casts, run doors, run
     * transits, then echoes and re-entry pruning.
     */
    public static void tickServer(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        INPUT.entrySet().removeIf(entry -> entry.getKey().level().getServer() == server && entry.getValue() < now);

        // Copies guard against removal during iteration by cancelPreparation, close and finish.
        for (Opening opening : List.copyOf(OPENING.values())) {
            if (opening.owner.level().getServer() != server) {
                continue;
            }

            // A cast fails on a changed context, new mob damage, 200 ticks without resolving, or a
            // failed chunk load.
            if (!opening.context.valid(opening.owner)
                    || opening.hurt != opening.owner.getLastHurtByMobTimestamp()
                    || now > opening.began + 200L
                    || opening.loaded.isCompletedExceptionally()) {
                cancelPreparation(opening.owner);
                tell(opening.owner, "cancelled");
                continue;
            }

            int charge = opening.id.equals("revamp_door_salto") ? 7 : 60;

            // Resolves once the charge delay has passed and the chunk load is done; a slow load
            // can hold it until the 200-tick timeout.
            if (now >= opening.began + charge && opening.loaded.isDone()) {
                // Removed before resolve, so busy turns false and the cast cannot resolve twice.
                OPENING.remove(opening.owner);
                CastingFocus.clear(opening.owner);
                resolve(opening);
            } else if (opening.entrance != null && now % 4L == 0L) {
                draw(opening.owner.level(), opening.entrance, now);
            }
        }

        for (Gate gate : List.copyOf(GATES.values())) {
            if (gate.level.getServer() != server) {
                continue;
            }

            // The door closes when the owner dies, turns spectator, changes level, gets a new
            // state epoch, loses the ability, or has its entrance blocked by law.
            if (!gate.owner.isAlive()
                    || gate.owner.isSpectator()
                    || gate.owner.level() != gate.level
                    || PlayerService.state(gate.owner).epoch() != gate.context.epoch()
                    || !RevampModules.acquired(PlayerService.state(gate.owner), "revamp_door_viagem")
                    || RevampLaw.teleportBlocked(gate.owner, gate.entry.feet)) {
                close(gate.owner);
                continue;
            }

            if (now >= gate.nextPayment) {
                gate.nextPayment = now + 20L;

                // Upkeep depends on the door distance, and failing to pay closes the door.
                if (!RevampSupport.spend(gate.owner, TravellerRules.upkeep(gate.distance))) {
                    close(gate.owner);
                    tell(gate.owner, "depleted");
                    continue;
                }
            }

            if (now % 4L == 0L) {
                draw(gate.level, gate.entry, now);

                if (gate.exit != null) {
                    draw(gate.level, gate.exit, now);
                }
            }

            // The entry side runs first; if the owner went through, the door is gone and the exit
            // side is skipped.
            cross(gate, gate.entry, gate.exit, gate.touchingEntry);

            if (GATES.containsKey(gate.owner) && gate.exit != null) {
                cross(gate, gate.exit, gate.entry, gate.touchingExit);
            }
        }

        for (Transit transit : List.copyOf(TRANSITS.values())) {
            if (transit.level.getServer() == server) {
                transitTick(transit, now);
            }
        }

        // Expired echoes are dropped before drawing.
        ECHOES.removeIf(echo -> echo.level.getServer() == server && now >= echo.until);

        if (now % 4L == 0L) {
            for (Echo echo : ECHOES) {
                if (echo.level.getServer() == server) {
                    draw(echo.level, echo.frame, now);
                }
            }
        }

        // Re-entry marks are pruned 200 ticks after they lapse, across all servers.
        REENTRY.entrySet().removeIf(entry -> entry.getValue() + 200L < now);
    }

    /**
     * Undoes a transit that has a receipt but no live entry in TRANSITS, such as one left when the
     * server stopped before finish ran.
     */
    public static void recover(LivingEntity actor) {
        if (!actor.getPersistentData().contains(RECEIPT)
                || TRANSITS.containsKey(actor.getUUID())) {
            return;
        }

        CompoundTag receipt = actor.getPersistentData().getCompoundOrEmpty(RECEIPT);

        if (actor instanceof ServerPlayer player) {
            player.setCamera(player);

            GameType mode = GameType.byName(
                    receipt.getStringOr("mode", "survival"),
                    GameType.SURVIVAL);

            // A spectator mode in the receipt is replaced by survival, so spectator is never
            // restored.
            player.setGameMode(mode == GameType.SPECTATOR ? GameType.SURVIVAL : mode);

            String expected = receipt.getStringOr("dimension", "");
            ServerLevel target = null;

            // Finds the recorded dimension by id; if none matches, the player stays put but still
            // gets mode and fall distance restored.
            for (ServerLevel level : player.level().getServer().getAllLevels()) {
                if (level.dimension().identifier().toString().equals(expected)) {
                    target = level;
                    break;
                }
            }

            if (target != null) {
                double x = receipt.getDoubleOr("x", player.getX());
                double y = receipt.getDoubleOr("y", player.getY());
                double z = receipt.getDoubleOr("z", player.getZ());

                // Only finite, in-bounds coordinates are used; missing ones default to the
                // player's current position.
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                        && bounds(target, new Vec3(x, y, z))) {
                    Vec3 safe = new Vec3(x, y, z);

                    // Loads the chunk so physicalSafe can test the spot.
                    target.getChunk(BlockPos.containing(safe));

                    // If the origin fails physicalSafe, the top of its column is tried; if that
                    // fails too, the origin is used anyway.
                    if (!physicalSafe(target, player, safe)) {
                        Vec3 column = new Vec3(
                                x,
                                target.getHeight(
                                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                        (int) Math.floor(x),
                                        (int) Math.floor(z)),
                                z);

                        if (physicalSafe(target, player, column)) {
                            safe = column;
                        }
                    }

                    player.teleportTo(
                            target,
                            safe.x,
                            safe.y,
                            safe.z,
                            Set.of(),
                            player.getYRot(),
                            player.getXRot(),
                            false);
                }
            }
        } else if (actor instanceof Mob mob) {
            // Mob flags come from the receipt and default to false.
            mob.setNoAi(receipt.getBooleanOr("noAi", false));
            mob.setNoGravity(receipt.getBooleanOr("noGravity", false));
            mob.noPhysics = receipt.getBooleanOr("noPhysics", false);
        }

        // Fall distance is clamped to the range 0 to 1024 before the receipt is removed.
        actor.fallDistance = Math.max(0.0D, Math.min(1024.0D, receipt.getDoubleOr("fall", 0.0D)));
        actor.getPersistentData().remove(RECEIPT);
    }

    @SubscribeEvent
    public static void join(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            recover(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout ends every transit and door tied to the player through leave, so recover is
            // needed only when that did not run.
            leave(player);
        }
    }

    @SubscribeEvent
    public static void load(EntityJoinLevelEvent event) {
        // Only mobs loaded from disk on the server are recovered here; players are recovered on
        // login.
        if (!event.getLevel().isClientSide()
                && event.loadedFromDisk()
                && event.getEntity() instanceof Mob mob) {
            recover(mob);
        }
    }

    /**
     * On shutdown, returns this server's transits first, then closes its doors and charging casts,
     * then clears prompts and echoes.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Transit transit : List.copyOf(TRANSITS.values())) {
            if (transit.level.getServer() == event.getServer()) {
                finish(transit, false);
            }
        }

        for (ServerPlayer player : List.copyOf(GATES.keySet())) {
            if (player.level().getServer() == event.getServer()) {
                leave(player);
            }
        }

        for (ServerPlayer player : List.copyOf(OPENING.keySet())) {
            if (player.level().getServer() == event.getServer()) {
                cancelPreparation(player);
            }
        }

        INPUT.keySet().removeIf(player -> player.level().getServer() == event.getServer());
        ECHOES.removeIf(echo -> echo.level.getServer() == event.getServer());
        // Re-entry marks are cleared for every server, not only the stopping one.
        REENTRY.clear();
    }
}
