/*
 * Runs the server side of a secret-space system: owners open a room whose gate sits on a wall in
 * the normal world and leads into a private slot of the lotm:secret_spaces dimension, while other
 * entities are carried in and out under a saved return record called a receipt. A receipt is
 * written before every move into the dimension and removed once the entity is back, so the
 * once-a-tick loop, the login, respawn and join hooks, and the death-drop handler can always send
 * a stranded entity home. Room records live in SecretSpacesData. Gate displays, chosen modes,
 * re-entry delays and pending recoveries live only in static maps, which startup and shutdown
 * reset. High-priority event handlers cancel teleports, dimension travel and block edits that
 * would cross a room or concealment boundary.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Secrets’ server authority, travel, cargo, dimension, abilities and events. */
public final class SecretsSorcerer {

    /**
     * Key of the dimension that holds every room slot; most checks below compare a level's
     * dimension against it.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION, Identifier.fromNamespaceAndPath("lotm", "secret_spaces"));
    /**
     * Persistent-data key under which an entity's receipt is kept as JSON; having this tag is also
     * used on its own as the sign that an entity is away from home.
     */
    static final String RECEIPT = "lotm_secret_return";
    private static final Gson JSON = new Gson();

    /**
     * Chunk-ticket type registered under the lotm namespace; ticket() uses it to keep chunks
     * loaded around gates, rooms and landing points.
     */
    private static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, "lotm");
    private static final DeferredHolder<TicketType, TicketType> TICKET =
            TICKETS.register("secret_spaces", () -> new TicketType(60, 14));
    /**
     * UUIDs being moved by transfer() right now; the teleport and travel handlers skip these so
     * the mod's own moves are not cancelled.
     */
    static final Set<UUID> TRANSFERRING = new HashSet<>();
    /**
     * Entities queued for a recovery attempt on the next tick, filled by login, respawn and
     * joining from disk; an entry stays until its receipt is gone or recovery succeeds.
     */
    private static final Set<UUID> RECOVERY = new HashSet<>();
    private static final Map<UUID, List<Display.ItemDisplay>> GATES = new HashMap<>();
    /**
     * Game time before which an entity may not be auto-entered or auto-returned by walking into a
     * gate, so arriving at one end does not bounce it straight back.
     */
    private static final Map<UUID, Long> REENTRY = new HashMap<>();
    /**
     * Per-player mode picked in the menu, "room" or "area"; players with no entry are treated as
     * "room".
     */
    private static final Map<UUID, String> MODES = new HashMap<>();
    /**
     * Last game time tick() ran for; starting at Long.MIN_VALUE means the first call always runs.
     */
    private static long lastTick = Long.MIN_VALUE;

    public static void register(IEventBus bus) {
        TICKETS.register(bus);
        bus.addListener(SecretsNetwork::register);
        NeoForge.EVENT_BUS.register(SecretsSorcerer.class);
        NeoForge.EVENT_BUS.register(SecretConcealment.class);
        NeoForge.EVENT_BUS.register(InfiniteDoors.class);
    }

    /**
     * Every timestamp in this class (cooldowns, re-entry delays, exile deadlines) is overworld
     * game time, so they all share one clock whatever dimension the player is in.
     */
    public static long now(MinecraftServer s) { return s.overworld().getGameTime(); }
    static void tell(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.secrets." + key, args));
    }
    public static boolean busy(ServerPlayer p) { return SecretExile.channeling(p); }
    public static boolean active(ServerPlayer p) {
        return InfiniteDoors.active(p) || SecretConcealment.active(p)
                || SecretExile.owned(p) || room(p) != null && room(p).open;
    }

    /**
     * Because && binds tighter than ||, each line of the condition is its own reason to refuse.
     * Channeling blocks everything except exile while exile itself is channeling, a stored receipt
     * blocks everything except infinite doors, and a silence timestamp later than now blocks all
     * abilities. Spectating another camera, riding or being ridden also refuse.
     */
    static boolean usable(ServerPlayer p, String id) {
        CharacterState s = PlayerService.state(p);
        if (!SecretsAbilities.acquired(s) || !RevampSupport.usable(p)
                || PlayerService.channeling(p)
                && (!id.equals("door_4_dimensional_exile") || !SecretExile.channeling(p))
                || p.getCamera() != p || p.isPassenger() || p.isVehicle()
                || p.getPersistentData().contains(RECEIPT)
                && !id.equals("door_4_infinite_doors")
                || RevampLaw.blocks(p, id) || RevampTransfers.blocked(p, id)
                || p.getPersistentData().getLongOr(
                        "lotm_spell_silence_until", 0)
                > now(p.level().getServer())) return false;
        return true;
    }
    /**
     * The 1e-7 slack lets a balance that floating-point arithmetic left at 39.9999999 still pay a
     * cost of 40. The actual deduction is left to RevampSupport.spend.
     */
    static boolean pay(ServerPlayer p, double sp) {
        return PlayerService.state(p).spirituality() + 1e-7 >= sp
                && RevampSupport.spend(p, sp);
    }
    /**
     * Cooldowns are stored as absolute end times on the character state and saved right away, so
     * they last through relogs.
     */
    static void cooldown(ServerPlayer p, String id, int ticks) {
        CharacterState s = PlayerService.state(p);
        s.extendCooldown(id, now(p.level().getServer()) + ticks);
        PlayerService.save(p, s);
    }
    /**
     * Rooms are keyed by the owner's UUID string, so each player has at most one room.
     */
    static SecretSpacesData.Room room(ServerPlayer p) {
        return SecretSpacesData.get(p.level().getServer()).rooms.get(p.getUUID().toString());
    }

    /**
     * Returns true for every known ability id, even when the cast is refused, so the caller treats
     * the id as handled. Checks run in a fixed order: an active infinite-doors effect is ended
     * before any usability check, and sneaking with concealment opens the menu. Only after that
     * are usability and cooldown checked, and the cast is sent to the ability or to the selected
     * concealment mode.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (SecretsAbilities.get(id) == null) return false;
        if (id.equals("door_4_infinite_doors") && InfiniteDoors.active(p)) {
            InfiniteDoors.end(p);
            return true;
        }
        if (id.equals("door_4_space_concealment") && p.isShiftKeyDown()) {
            menu(p);
            return true;
        }
        if (!usable(p, id) || PlayerService.state(p).cooldownRemaining(
                id, now(p.level().getServer())) > 0) {
            tell(p, "unavailable");
            return true;
        }
        if (id.equals("door_4_infinite_doors")) InfiniteDoors.begin(p);
        else if (id.equals("door_4_dimensional_exile")) SecretExile.begin(p);
        else if (MODES.getOrDefault(p.getUUID(), "room").equals("area"))
            SecretConcealment.prepare(p);
        else createRoom(p);
        return true;
    }
    /**
     * Secondary use exists only for space concealment, where it always opens the mode menu.
     */
    public static boolean secondary(ServerPlayer p, String id) {
        if (!id.equals("door_4_space_concealment")) return false;
        menu(p);
        return true;
    }

    private static InteractionMenus.Choice choice(String id, String detail, boolean enabled) {
        return new InteractionMenus.Choice(id,
                "lotm.secrets.menu." + id, detail, enabled);
    }
    /**
     * Players without the ability may still open the menu while they hold a receipt, which lets a
     * guest reach the exit entry from inside someone's room.
     */
    public static void menu(ServerPlayer p) {
        if (!SecretsAbilities.acquired(PlayerService.state(p))
                && !p.getPersistentData().contains(RECEIPT)) return;
        InteractionMenus.open(p, "lotm.secrets.menu",
                "lotm.secrets.menu.help", List.of(
                choice("room", "lotm.secrets.room.help", true),
                choice("area", "lotm.secrets.area.help", true),
                choice("manage", "lotm.secrets.manage.help", true)), id -> {
                    if (id.equals("manage")) manage(p);
                    else {
                        // The chosen mode only changes what the next primary cast does; the
                        // "manage" option opens the management menu instead of being stored.
                        MODES.put(p.getUUID(), id);
                        tell(p, "selected", Component.translatable("lotm.secrets.menu." + id));
                    }
                });
    }

    /**
     * Builds rows based on the current state: exit when a return is allowed now, end and exit
     * while area concealment runs, and room info, entry, closing and guest rows when the player
     * owns a room. Each row is enabled based on its own conditions.
     */
    public static void manage(ServerPlayer p) {
        SecretSpacesData.Room r = room(p);
        java.util.ArrayList<InteractionMenus.Choice> rows = new java.util.ArrayList<>();
        if (voluntaryReturn(p)) rows.add(choice("exit", "lotm.secrets.exit.help", true));
        if (SecretConcealment.active(p)) {
            rows.add(choice("end", "lotm.secrets.area.manage", true));
            rows.add(choice("exit", "lotm.secrets.exit.help", true));
        }
        if (r != null) {
            String detail = r.name + " | " + r.dimension + " "
                    + BlockPos.containing(r.origin()).toShortString() + " | "
                    + Component.translatable(r.open ? "lotm.secrets.open"
                    : "lotm.secrets.closed").getString()
                    + " | " + Component.translatable("lotm.secrets.storage_rule").getString();
            rows.add(new InteractionMenus.Choice("info", r.name, detail, true));
            // Entry is enabled only for an open room whose gate is in the player's current
            // dimension and within 6 blocks (distance squared below 36).
            rows.add(choice("enter", detail, r.open
                    && p.level().dimension().identifier().toString().equals(r.dimension)
                    && p.distanceToSqr(r.origin()) < 36));
            if (!SecretConcealment.active(p))
                rows.add(choice("end", "lotm.secrets.end.help", r.open));
            rows.add(choice("guests", "lotm.secrets.guests.help", true));
        }
        InteractionMenus.open(p, "lotm.secrets.manage",
                "lotm.secrets.storage_rule", rows, id -> {
                    switch (id) {
                        case "exit" -> {
                            // Tries to go home by receipt first; if no return is allowed or
                            // recovery finds no landing spot, it falls back to leaving area
                            // concealment.
                            if (!voluntaryReturn(p) || !recover(p, false))
                                SecretConcealment.exit(p);
                        }
                        case "end" -> {
                            closeRoom(p); SecretConcealment.end(p);
                        }
                        // The room and distance are checked again because the player may have
                        // moved, or the room closed, between opening the menu and clicking.
                        case "enter" -> { if (r != null && r.open
                                    && p.distanceToSqr(r.origin()) < 36) enter(p, r); }
                        case "guests" -> guests(p);
                        // Any other id, including the info row, simply reopens the menu.
                        default -> manage(p);
                    }
                });
    }
    /**
     * Exile receipts allow a return only once their until time has passed; room and cargo receipts
     * allow one at any time.
     */
    private static boolean voluntaryReturn(ServerPlayer p) {
        SecretSpacesData.Return r = receipt(p);
        return r != null && (!r.kind.equals("exile")
                || r.until <= now(p.level().getServer()));
    }
    /**
     * Lists every other online player with a check mark or plus sign depending on whether they are
     * already a guest; row ids are UUID strings.
     */
    private static void guests(ServerPlayer p) {
        SecretSpacesData.Room r = room(p);
        if (r == null) return;
        java.util.ArrayList<InteractionMenus.Choice> rows = new java.util.ArrayList<>();
        for (ServerPlayer q : p.level().getServer().getPlayerList().getPlayers()) {
            if (q == p) continue;
            boolean on = r.guests.contains(q.getUUID().toString());
            rows.add(new InteractionMenus.Choice(q.getUUID().toString(),
                    (on ? "✓ " : "+ ") + q.getScoreboardName(),
                    "lotm.secrets.guests.help", true));
        }
        InteractionMenus.open(p, "lotm.secrets.menu.guests",
                "lotm.secrets.guests.help", rows, id -> {
                    // The callback is ignored if the owner lost the ability or their room record
                    // is no longer the same object, so a stale menu cannot edit a replaced room.
                    if (!SecretsAbilities.acquired(PlayerService.state(p))
                            || room(p) != r) return;
                    // Clicking toggles the player: remove() reports whether they were present, and
                    // adding is allowed only below 16 guests. The menu then reopens to show the
                    // new marks.
                    if (!r.guests.remove(id) && r.guests.size() < 16) r.guests.add(id);
                    SecretSpacesData.get(p.level().getServer()).setDirty();
                    guests(p);
                });
    }

    /**
     * Places the entrance on the wall the player is looking at within 12 blocks. The spirituality
     * cost of 40 is charged only after every placement check passes, and an already open room
     * shows the manage menu instead of charging again.
     */
    static boolean createRoom(ServerPlayer p) {
        if (!usable(p, "door_4_space_concealment")) return false;
        if (p.level().dimension().equals(DIMENSION)
                || SecretConcealment.active(p)) return false;
        MinecraftServer server = p.level().getServer();
        ServerLevel realm = server.getLevel(DIMENSION);
        if (realm == null) { tell(p, "missing_dimension"); return false; }
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(),
                p.getEyePosition().add(p.getLookAngle().scale(12)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Only side faces count as walls; a hit on a top or bottom face, or a spot the world
        // protection denies, is refused.
        if (hit.getType() != HitResult.Type.BLOCK
                || hit.getDirection().getAxis() == Direction.Axis.Y
                || !WorldService.mayUse(p, hit.getBlockPos())) { tell(p, "wall"); return false; }
        // The gate stands in the block in front of the hit face at the player's foot height; for
        // example, looking at the east face of a block at x=10 puts the gate at x=11.5 on the
        // player's Y.
        Vec3 at = Vec3.atBottomCenterOf(hit.getBlockPos()
                .relative(hit.getDirection()));
        at = new Vec3(at.x, p.getBlockY(), at.z);
        if (!safe(p.level(), p, at) || !WorldService.mayUse(p, BlockPos.containing(at))) {
            tell(p, "unsafe"); return false;
        }
        SecretSpacesData data = SecretSpacesData.get(server);
        SecretSpacesData.Room r = room(p);
        if (r != null && r.open) { manage(p); return false; }
        if (!pay(p, 40.0)) {
            tell(p, "energy");
            return false;
        }
        // The first cast creates the record and allocates a slot; later casts reuse the same slot,
        // so the built interior and anything stored in it remain.
        if (r == null) {
            r = new SecretSpacesData.Room();
            r.owner = p.getUUID().toString();
            r.slot = data.allocate();
            r.name = Component.translatable("lotm.secrets.room_name",
                    p.getScoreboardName()).getString();
            data.rooms.put(r.owner, r);
        }
        r.dimension = p.level().dimension().identifier().toString();
        // The yaw comes from the face direction so the gate display and touching() face out of the
        // wall.
        r.x = at.x; r.y = at.y; r.z = at.z; r.yaw = hit.getDirection().toYRot();
        ticket(realm, r.center());
        // The shell is built only once per record; reopening moves just the outer gate.
        if (!r.built) {
            buildRoom(realm, r.center());
            r.built = true;
        }
        r.open = true;
        data.setDirty();
        cooldown(p, "door_4_space_concealment", 20);
        SecretVisuals.burst(p.level(), at);
        gates(server, r);
        tell(p, "room_open");
        return true;
    }
    /**
     * Builds a hollow 15x15x10 shell whose floor is one block below the center. It has a
     * blackstone floor, a tinted glass ceiling and black glass walls, with crying obsidian on
     * corner columns and on the wall rows at heights 1 and 8. Sea lanterns sit in the ceiling
     * where x²+z² is a multiple of 11 (the middle, 0, qualifies) and in the walls at height 5
     * where x+z is a multiple of 4. Lanterns are chosen last and override obsidian; for example,
     * the corner x=7, z=-7 at height 5 gives 0 and becomes a lantern.
     */
    static void buildRoom(ServerLevel l, Vec3 center) {
        BlockPos base = BlockPos.containing(center).below();
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) for (int y = 0; y <= 9; y++) {
            boolean rim = Math.abs(x) == 7 || Math.abs(z) == 7;
            if (y != 0 && y != 9 && !rim) continue;
            Block b = y == 0 ? Blocks.POLISHED_BLACKSTONE
                    : y == 9 ? Blocks.TINTED_GLASS
                    : Blocks.STAINED_GLASS.pick(DyeColor.BLACK);
            if (rim && (Math.abs(x) == 7 && Math.abs(z) == 7 || y == 1 || y == 8))
                b = Blocks.CRYING_OBSIDIAN;
            if ((y == 9 && (x * x + z * z) % 11 == 0)
                    || (rim && y == 5 && (x + z) % 4 == 0)) b = Blocks.SEA_LANTERN;
            // UPDATE_CLIENTS sends each change to clients without triggering neighbour updates
            // while the shell is written.
            l.setBlock(base.offset(x, y, z), b.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    /**
     * Adds a ticket with radius 2 around the chunk containing the point and then loads that chunk
     * at once, so the checks and teleports that follow see real blocks.
     */
    static void ticket(ServerLevel l, Vec3 at) {
        ChunkPos cp = ChunkPos.containing(BlockPos.containing(at));
        l.getChunkSource().addTicketWithRadius(TICKET.get(), cp, 2);
        l.getChunkAt(BlockPos.containing(at));
    }
    /**
     * Finds a level by its dimension id string with a linear search; returns null for an unknown
     * or unloaded dimension.
     */
    static ServerLevel level(MinecraftServer s, String id) {
        for (ServerLevel l : s.getAllLevels()) if (l.dimension().identifier().toString().equals(id)) return l;
        return null;
    }
    /**
     * A spot is safe when the entity's own bounding box, moved there, is inside the world border,
     * fits between one block above the minimum height and five below the maximum, touches no
     * blocks, and would collide within 0.08 below, meaning it stands on something.
     */
    static boolean safe(ServerLevel l, Entity e, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        if (!l.getWorldBorder().isWithinBounds(pos)
                || pos.getY() < l.getMinY() + 1
                || pos.getY() > l.getMaxY() - 5) return false;
        AABB box = e.getBoundingBox().move(at.subtract(e.position()));
        if (!l.getWorldBorder().isWithinBounds(box)
                || !l.noCollision(null, box)
                || l.noCollision(null, box.move(0, -0.08, 0))) return false;
        // Scans from just under the feet to the top of the box and rejects any fluid or the listed
        // blocks that burn, hurt or trap.
        for (BlockPos b : BlockPos.betweenClosed(BlockPos.containing(
                box.minX, box.minY - .1, box.minZ), BlockPos.containing(
                box.maxX, box.maxY, box.maxZ))) {
            BlockState state = l.getBlockState(b);
            if (!l.getFluidState(b).isEmpty() || state.is(Blocks.FIRE)
                    || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.CAMPFIRE)
                    || state.is(Blocks.SOUL_CAMPFIRE)) return false;
        }
        return true;
    }
    /**
     * Searches outward in square rings of radius 0 to 12 around the origin. On each ring the
     * height offsets are tried in the order 0, +1, -1 and so on, reaching +6 but only -4. That is
     * at most 625 columns times 11 heights, or 6,875 candidates, before it gives up with null.
     * Candidates are block-centered, so radius 0 can still succeed when the raw origin failed.
     */
    static Vec3 safeNear(ServerLevel l, Entity e, Vec3 origin) {
        ticket(l, origin);
        if (safe(l, e, origin)) return origin;
        for (int radius = 0; radius <= 12; radius++) {
            for (int y : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, 6}) {
                for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    Vec3 at = Vec3.atBottomCenterOf(BlockPos.containing(origin).offset(x, y, z));
                    if (safe(l, e, at)) return at;
                }
            }
        }
        return null;
    }
    /**
     * Moves an entity while its UUID is in TRANSFERRING, so this class's own teleport and travel
     * cancellation skips it. The finally block clears the mark even if the move throws.
     */
    static Entity transfer(Entity actor, ServerLevel l, Vec3 at) {
        ticket(l, at);
        TRANSFERRING.add(actor.getUUID());
        try {
            Entity result;
            // Players are moved in place and reported by a boolean, while other entities may be
            // replaced by a new instance when changing dimension. The returned entity, or null on
            // failure, is what callers must use afterwards.
            if (actor instanceof ServerPlayer p) {
                result = p.teleportTo(l, at.x, at.y, at.z, java.util.Set.of(),
                        p.getYRot(), p.getXRot(), false) ? (Entity)p : null;
            } else {
                result = actor.teleport(new TeleportTransition(l, at, Vec3.ZERO,
                        actor.getYRot(), actor.getXRot(), TeleportTransition.DO_NOTHING));
            }
            if (result != null) {
                // Clearing fall distance and motion stops the arrival from turning momentum or a
                // fall into damage.
                result.fallDistance = 0;
                result.setDeltaMovement(Vec3.ZERO);
            }
            return result;
        } finally {
            TRANSFERRING.remove(actor.getUUID());
        }
    }
    /**
     * Captures the entity's current dimension, position and facing as the point to return to. The
     * until value is the exile deadline and is 0 for rooms.
     */
    static SecretSpacesData.Return receipt(Entity e, String owner,
                                           String kind, int slot, long until) {
        SecretSpacesData.Return r = new SecretSpacesData.Return();
        r.actor = e.getUUID().toString();
        r.owner = owner;
        r.kind = kind;
        r.slot = slot;
        r.dimension = e.level().dimension().identifier().toString();
        r.x = e.getX(); r.y = e.getY(); r.z = e.getZ();
        r.yaw = e.getYRot(); r.pitch = e.getXRot();
        r.until = until;
        return r;
    }
    /**
     * The receipt is written twice, to the entity's persistent data and to the saved-data map
     * keyed by actor UUID, so either copy can restore it.
     */
    static void saveReceipt(Entity e, SecretSpacesData.Return r) {
        e.getPersistentData().putString(RECEIPT, JSON.toJson(r));
        SecretSpacesData d = SecretSpacesData.get(((ServerLevel)e.level()).getServer());
        d.returns.put(r.actor, r);
        d.setDirty();
    }
    /**
     * The saved-data copy is read first; otherwise the entity's own JSON tag is parsed, and a
     * missing or malformed tag gives no receipt.
     */
    static SecretSpacesData.Return receipt(Entity e) {
        SecretSpacesData d = SecretSpacesData.get(((ServerLevel)e.level()).getServer());
        SecretSpacesData.Return r = d.returns.get(e.getUUID().toString());
        if (r != null) return r;
        try { return JSON.fromJson(e.getPersistentData().getStringOr(RECEIPT, ""),
                SecretSpacesData.Return.class); }
        catch (RuntimeException invalid) { return null; }
    }
    /**
     * Entry requires an open room, ownership or guest status, no existing receipt, a living
     * unmounted player, the gate's dimension, being within 6 blocks of the gate and world
     * permission there.
     */
    static boolean enter(ServerPlayer p, SecretSpacesData.Room r) {
        if (!r.open || !(r.owner.equals(p.getUUID().toString())
                || r.guests.contains(p.getUUID().toString()))
                || p.getPersistentData().contains(RECEIPT) || !p.isAlive()
                || p.isPassenger() || p.isVehicle()
                || !p.level().dimension().identifier().toString().equals(r.dimension)
                || p.distanceToSqr(r.origin()) > 36
                || !WorldService.mayUse(p, BlockPos.containing(r.origin()))) return false;
        ServerLevel realm = p.level().getServer().getLevel(DIMENSION);
        if (realm == null) return false;
        // The landing spot is searched from 4 blocks on the negative-Z side of the center, the
        // same side as the exit gate at -5.8.
        Vec3 at = safeNear(realm, p, r.center().add(0, 0, -4));
        if (at == null) return false;
        if (!BlackKnightShadows.passage(p, r.origin())) return false;
        // The receipt is saved before moving, so a player who ends up in the dimension always has
        // a way home; it is removed again if the transfer fails.
        SecretSpacesData.Return back = receipt(p, r.owner, "room", r.slot, 0);
        saveReceipt(p, back);
        if (transfer(p, realm, at) == null) { forget(p); return false; }
        // Twenty ticks of re-entry delay stop the player from touching the exit gate on arrival
        // and being returned at once.
        REENTRY.put(p.getUUID(), now(realm.getServer()) + 20);
        return true;
    }
    static void forget(Entity e) {
        e.getPersistentData().remove(RECEIPT);
        SecretSpacesData d = SecretSpacesData.get(((ServerLevel)e.level()).getServer());
        d.returns.remove(e.getUUID().toString());
        d.setDirty();
    }
    /**
     * Returns an entity to its receipt's origin, falling back in order: beside the owner (2 blocks
     * east) when requested and the owner stands in that dimension, the receipt origin, near
     * overworld spawn, and finally the surface above spawn. With no spot found it returns false
     * and keeps the receipt for later; players are told to wait only on ticks divisible by 100.
     */
    public static boolean recover(Entity actor, boolean besideOwner) {
        SecretSpacesData.Return r = receipt(actor);
        if (r == null) return false;
        MinecraftServer server = ((ServerLevel)actor.level()).getServer();
        ServerLevel dst = level(server, r.dimension);
        if (dst == null) dst = server.overworld();
        Vec3 at = null;
        ServerPlayer owner = server.getPlayerList().getPlayer(UUID.fromString(r.owner));
        if (besideOwner && owner != null && owner.isAlive() && owner.level() == dst
                && !owner.level().dimension().equals(DIMENSION))
            at = safeNear(dst, actor, owner.position().add(2, 0, 0));
        if (at == null) at = safeNear(dst, actor, r.origin());
        if (at == null) {
            dst = server.overworld();
            BlockPos spawn = dst.getRespawnData().pos();
            ticket(dst, Vec3.atBottomCenterOf(spawn));
            at = safeNear(dst, actor, Vec3.atBottomCenterOf(spawn));
            if (at == null) {
                BlockPos top = dst.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
                at = safeNear(dst, actor, Vec3.atBottomCenterOf(top));
            }
        }
        if (at == null) {
            if (actor instanceof ServerPlayer p && now(server) % 100 == 0)
                tell(p, "return_wait");
            return false;
        }
        ServerLevel source = (ServerLevel)actor.level();
        Entity moved = transfer(actor, dst, at);
        if (moved == null) return false;
        // When an exiled entity leaves the dimension, everyone else still in its slot is sent out
        // after it and the exile state is cleaned up.
        if (r.kind.equals("exile") && source.dimension().equals(DIMENSION)) {
            evacuate(server, r); SecretExile.cleanup(moved.getUUID());
        }
        // The receipt is removed from the moved entity because the move may have produced a new
        // instance.
        forget(moved);
        REENTRY.put(moved.getUUID(), now(server) + 30);
        SecretVisuals.burst(dst, at);
        return true;
    }
    /**
     * Looks in a 26x18x26 box around the parent's slot center for entities other than the parent
     * itself and display entities. Projectiles are discarded, and entities that already have a
     * receipt are left to their own. Every other entity gets a copy of the parent's receipt marked
     * cargo and is sent to the parent's return point. The JSON round trip makes a separate copy,
     * so changing the actor does not change the parent's receipt.
     */
    static void evacuate(MinecraftServer server, SecretSpacesData.Return parent) {
        ServerLevel source = server.getLevel(DIMENSION);
        if (source == null) return;
        Vec3 center = SecretSpacesData.centerOf(parent.slot);
        ticket(source, center);
        for (Entity extra : source.getEntities((Entity)null, new AABB(
                center.add(-13, -6, -13), center.add(13, 12, 13)), e -> !e.getUUID()
                        .toString().equals(parent.actor) && !e.getPersistentData()
                        .getBooleanOr("lotm_secret_visual", false))) {
            if (extra instanceof net.minecraft.world.entity.projectile.Projectile) { extra.discard(); continue; }
            if (receipt(extra) != null) continue;
            SecretSpacesData.Return back = JSON.fromJson(JSON.toJson(parent), SecretSpacesData.Return.class);
            back.actor = extra.getUUID().toString();
            back.kind = "cargo";
            saveReceipt(extra, back);
            // If this recovery finds no spot, the cargo receipt remains and tick() retries it
            // every 20 ticks.
            recover(extra, false);
        }
    }
    /**
     * Closes the room and removes its gates, then returns every entity holding a room receipt for
     * this owner. The list is copied first because recover() removes entries from the map being
     * walked.
     */
    public static void closeRoom(ServerPlayer p) {
        SecretSpacesData.Room r = room(p);
        if (r == null) return;
        r.open = false; SecretSpacesData.get(p.level().getServer()).setDirty();
        removeGates(p.getUUID());
        for (SecretSpacesData.Return back : List.copyOf(SecretSpacesData.get(p.level().getServer()).returns.values()))
            if (back.owner.equals(r.owner) && back.kind.equals("room")) {
                Entity e = find(p.level().getServer(), back.actor);
                if (e != null) recover(e, false);
            }
    }
    /**
     * Searches every loaded level for the UUID; the id string must be a valid UUID, or
     * UUID.fromString throws.
     */
    static Entity find(MinecraftServer s, String id) {
        UUID uuid = UUID.fromString(id);
        for (ServerLevel l : s.getAllLevels()) {
            Entity e = l.getEntity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Forgets the owner's gate list and removes its display entities.
     */
    private static void removeGates(UUID id) {
        List<Display.ItemDisplay> g = GATES.remove(id);
        if (g != null) SecretVisuals.remove(g);
    }
    /**
     * Spawns gate displays once per owner; the map entry blocks duplicates until removeGates
     * clears it. The outer gate appears only for an open room, the inner exit gate sits 5.8 blocks
     * toward negative Z from the center, and three smaller door displays line the opposite wall.
     */
    private static void gates(MinecraftServer s, SecretSpacesData.Room r) {
        UUID id = UUID.fromString(r.owner);
        if (GATES.containsKey(id)) return;
        ServerLevel source = level(s, r.dimension), realm = s.getLevel(DIMENSION);
        if (source == null || realm == null) return;
        java.util.ArrayList<Display.ItemDisplay> list = new java.util.ArrayList<>();
        if (r.open) {
            ticket(source, r.origin());
            Display.ItemDisplay d = SecretVisuals.create(source,
                    "gate", r.origin().add(0, 1.3, 0), 1f, 1f, 1f);
            if (d != null) { d.setYRot(r.yaw); list.add(d); }
        }
        ticket(realm, r.center());
        Display.ItemDisplay exit = SecretVisuals.create(realm,
                "gate", r.center().add(0, 1.3, -5.8), 1f, 1f, 1f);
        if (exit != null) list.add(exit);
        // The list goes into the map before the doors are added, but it is the same list, so the
        // door displays are still included and removed with the gates.
        GATES.put(id, list);
        for (int i = 0; i < 3; i++) {
            Display.ItemDisplay d = SecretVisuals.create(realm,
                    "door_" + i, r.center().add((i - 1) * 4, 3.4 + (i % 2), 5.7),
                    .35f, .45f, .35f);
            if (d != null) { d.setYRot((i - 1) * 18); list.add(d); }
        }
    }
    /**
     * Tests whether a player stands inside a thin doorway-shaped box at the point. The box is 0.45
     * each way along the facing direction from the yaw, 0.85 each way sideways and 1.2 up or down.
     * For yaw 0 the facing vector is (0,0,1) and the sideways one (1,0,0).
     */
    private static boolean touching(ServerPlayer p, Vec3 at, float yaw) {
        double a = Math.toRadians(yaw);
        Vec3 n = new Vec3(-Math.sin(a), 0, Math.cos(a));
        Vec3 d = p.position().subtract(at);
        return Math.abs(d.dot(n)) < .45 && Math.abs(d.dot(new Vec3(n.z, 0, -n.x))) < .85
                && Math.abs(d.y) < 1.2;
    }
    /**
     * Runs the whole system once per game time; a repeat call within the same tick returns early.
     * Each tick it retries queued recoveries, advances the sub-abilities, and charges and
     * maintains open rooms. It also runs walk-in entries, supervises every receipt holder and
     * sends state to clients every 10 ticks.
     */
    public static void tick(MinecraftServer s) {
        long t = now(s);
        if (lastTick == t) return;
        lastTick = t;
        SecretSpacesData data = SecretSpacesData.get(s);
        ServerLevel realm = s.getLevel(DIMENSION);
        for (UUID id : List.copyOf(RECOVERY)) {
            Entity actor = find(s, id.toString());
            // The entry is dropped when the entity has no receipt left or recovery works; an
            // entity not found yet stays queued.
            if (actor != null && (receipt(actor) == null || recover(actor, false)))
                RECOVERY.remove(id);
        }
        SecretExile.tick(s); SecretConcealment.tick(s); InfiniteDoors.tick(s);
        for (SecretSpacesData.Room r : data.rooms.values()) {
            if (!r.open) continue;
            ServerPlayer owner = find(s, r.owner) instanceof ServerPlayer q ? q : null;
            // Every 20 ticks an open room costs its owner 2 spirituality; an absent, dead or no
            // longer qualified owner, or one who cannot pay, closes it. Occupants are then
            // returned by the receipt loop below, which sees the closed room.
            if (r.open && t % 20 == 0 && (owner == null || !owner.isAlive()
                    || !SecretsAbilities.acquired(PlayerService.state(owner))
                    || !pay(owner, 2.0))) {
                r.open = false; data.setDirty();
                removeGates(UUID.fromString(r.owner));
            }
            if (r.open) {
                gates(s, r);
                ServerLevel l = level(s, r.dimension);
                if (l != null) {
                    if (t % 20 == 0) ticket(l, r.origin());
                    // Any player, owner or guest, who walks into the outer gate after their
                    // re-entry delay is entered; enter() does the permission checks. The list is
                    // copied because entering removes the player from this level.
                    for (ServerPlayer p : List.copyOf(l.players()))
                        if (REENTRY.getOrDefault(p.getUUID(), 0L) <= t
                                && touching(p, r.origin(), r.yaw)) enter(p, r);
                    if (t % 4 == 0) SecretVisuals.stars(l, r.origin(), t);
                }
            }
            if (realm != null && t % 12 == 0)
                for (int i = 0; i < 4; i++)
                    SecretVisuals.stars(realm, r.center()
                            .add(i % 2 == 0 ? -5 : 5, 3 + i % 2, i < 2 ? -5 : 5), t + i * 17);
        }
        for (SecretSpacesData.Return r : List.copyOf(data.returns.values())) {
            Entity e = find(s, r.actor);
            // When the actor is not loaded, the slot's chunks are re-ticketed every 20 ticks so
            // the slot stays loaded.
            if (e == null) {
                if (realm != null && t % 20 == 0)
                    ticket(realm, SecretSpacesData.centerOf(r.slot));
                continue;
            }
            // A holder found outside the dimension is already home, so the leftover receipt is
            // just removed.
            if (!e.level().dimension().equals(DIMENSION)) { forget(e); continue; }
            if (t % 20 == 0 && realm != null) ticket(realm, e.position());
            if (r.kind.equals("cargo")) { if (t % 20 == 0) recover(e, false); continue; }
            if (r.kind.equals("room")) {
                SecretSpacesData.Room room = data.rooms.get(r.owner);
                if (room == null || !room.open) { recover(e, false); continue; }
                // Touching the inner exit gate, which faces yaw 0, returns a room occupant once
                // the re-entry delay has passed.
                if (e instanceof ServerPlayer p && REENTRY.getOrDefault(p.getUUID(), 0L) <= t
                        && touching(p, room.center().add(0, 0, -5.8), 0)
                        && recover(p, false)) continue;
            }
            // Anyone below Y 90, such as a player who fell through the floor, is moved back to the
            // slot center; the delay before this is left to the caller.
            if (e.getY() < 90) {
                Vec3 at = SecretSpacesData.centerOf(r.slot);
                transfer(e, (ServerLevel)e.level(), at);
            }
        }
        if (t % 10 == 0) SecretsNetwork.broadcast(s);
    }
    /**
     * Inside the dimension, finds the first room whose 15x15 column holds the position within Y 96
     * to 105. It reports the shell and the exit strip (up to 1 block from the center line, 5 or
     * more blocks toward negative Z) as protected. A position in no room's column counts as
     * protected, so nothing can be placed between rooms. Outside the dimension nothing is
     * protected here.
     */
    static boolean protectedBlock(ServerLevel l, BlockPos pos) {
        if (!l.dimension().equals(DIMENSION)) return false;
        SecretSpacesData d = SecretSpacesData.get(l.getServer());
        for (SecretSpacesData.Room r : d.rooms.values()) {
            BlockPos c = BlockPos.containing(r.center());
            int dx = Math.abs(pos.getX() - c.getX()), dz = Math.abs(pos.getZ() - c.getZ());
            if (dx > 7 || dz > 7 || pos.getY() < 96 || pos.getY() > 105) continue;
            return dx == 7 || dz == 7 || pos.getY() == 96 || pos.getY() == 105
                    || dx <= 1 && pos.getZ() <= c.getZ() - 5;
        }
        return true;
    }
    /**
     * Outside the dimension, editing is refused only when concealment separates the player from
     * the block. Inside, the player needs a room receipt, the block must not be protected, and it
     * must lie in the 13x13 interior of the receipt's slot, from the center's Y up to 7 blocks
     * above.
     */
    static boolean mayEdit(ServerPlayer p, BlockPos pos) {
        if (!p.level().dimension().equals(DIMENSION))
            return !SecretConcealment.separated(p.level(), p.position(), Vec3.atCenterOf(pos));
        SecretSpacesData.Return r = receipt(p);
        if (r == null || !r.kind.equals("room")) return false;
        if (protectedBlock(p.level(), pos)) return false;
        BlockPos c = BlockPos.containing(SecretSpacesData.centerOf(r.slot));
        return Math.abs(pos.getX() - c.getX()) <= 6
                && Math.abs(pos.getZ() - c.getZ()) <= 6
                && pos.getY() >= c.getY() && pos.getY() < c.getY() + 8;
    }
    /**
     * Same shell rule as protectedBlock, but the room is found with roomAt and any position
     * outside a built room is allowed. Outside the dimension only concealment boundary blocks are
     * refused.
     */
    public static boolean denyMutation(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel l)) return false;
        if (!l.dimension().equals(DIMENSION)) return SecretConcealment.boundaryBlock(l, pos);
        SecretSpacesData.Room r = SecretSpacesData.get(l.getServer()).roomAt(pos);
        if (r == null || !r.built) return false;
        BlockPos c = BlockPos.containing(r.center());
        int x = Math.abs(pos.getX() - c.getX()), z = Math.abs(pos.getZ() - c.getZ());
        if (x > 7 || z > 7 || pos.getY() < 96 || pos.getY() > 105) return false;
        return x == 7 || z == 7 || pos.getY() == 96 || pos.getY() == 105
                || x <= 1 && pos.getZ() <= c.getZ() - 5;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // The exit command returns by receipt for room receipts, or for any receipt whose until
        // time has passed; otherwise it tries to leave area concealment. It reports 1 for success
        // and 0 for failure.
        e.getDispatcher().register(Commands.literal("lotm_secret_exit")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    SecretSpacesData.Return r = receipt(p);
                    if (r != null && (r.kind.equals("room") || r.until
                            <= now(p.level().getServer()))) return recover(p, false) ? 1 : 0;
                    return SecretConcealment.exit(p) ? 1 : 0;
                }));
    }
    @SubscribeEvent public static void serverTick(ServerTickEvent.Post e) { tick(e.getServer()); }
    /**
     * Gate displays and queued recoveries are in memory only, so on start every room is marked
     * closed and the tick clock is reset; rooms must be cast open again.
     */
    @SubscribeEvent
    public static void startup(ServerStartedEvent e) {
        lastTick = Long.MIN_VALUE;
        RECOVERY.clear();
        SecretSpacesData d = SecretSpacesData.get(e.getServer());
        for (SecretSpacesData.Room r : d.rooms.values()) r.open = false;
        d.setDirty();
    }
    /**
     * Before shutdown, every loaded receipt holder is sent home. All players are cleared, and gate
     * displays are removed so none are saved in the world.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) {
        for (SecretSpacesData.Return r : List.copyOf(SecretSpacesData.get(e.getServer()).returns.values())) {
            Entity actor = find(e.getServer(), r.actor);
            if (actor != null) recover(actor, false);
        }
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) clear(p);
        GATES.values().forEach(SecretVisuals::remove);
        GATES.clear();
        lastTick = Long.MIN_VALUE;
    }
    public static void cancel(ServerPlayer p) { SecretExile.cancel(p); }
    /**
     * Ends every ability state the player might hold, closes their room, which also returns its
     * occupants, and forgets their menu mode.
     */
    public static void clear(ServerPlayer p) {
        cancel(p); InfiniteDoors.end(p); SecretConcealment.end(p); closeRoom(p);
        MODES.remove(p.getUUID());
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The player is sent home before clear(), so a logged-out player is not saved inside the
        // dimension when a spot exists.
        if (e.getEntity() instanceof ServerPlayer p) {
            recover(p, false);
            clear(p);
        }
    }
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            RECOVERY.add(p.getUUID());
    }
    /**
     * Copies the receipt tag from the old body to the respawned player; drops() keeps player
     * receipts for this, and respawn() then queues the return.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Player original = e.getOriginal();
        String raw = original.getPersistentData().getStringOr(RECEIPT, "");
        if (!raw.isEmpty()) p.getPersistentData().putString(RECEIPT, raw);
    }
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            RECOVERY.add(p.getUUID());
    }
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Display entities marked as visuals and loaded from disk are cancelled and discarded,
        // since gates() spawns new ones. Receipt holders loaded from disk are queued for recovery.
        if (e.getLevel().isClientSide()) return;
        if (e.loadedFromDisk() && e.getEntity().getPersistentData()
                .getBooleanOr("lotm_secret_visual", false)) {
            e.setCanceled(true); e.getEntity().discard(); return;
        }
        if (e.loadedFromDisk() && e.getEntity().getPersistentData().contains(RECEIPT))
            RECOVERY.add(e.getEntity().getUUID());
    }
    /**
     * Cancels outside teleports in four cases. A room occupant may not teleport within the
     * dimension to a target outside its slot's 13x13x8 interior. An exiled entity still under its
     * deadline may not teleport when it is not living or its rank is 4 or more. Nothing may
     * teleport into the dimension from outside, and a teleport within one level may not cross a
     * concealment separation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teleport(EntityTeleportEvent e) {
        if (TRANSFERRING.contains(e.getEntity().getUUID())) return;
        Entity actor = e.getEntity();
        if (actor.level().isClientSide()) return;
        SecretSpacesData.Return r = receipt(actor);
        boolean contained = r != null && r.kind.equals("exile")
                && r.until > now(((ServerLevel)actor.level()).getServer());
        boolean privateRoom = e.getTargetLevel().dimension().equals(DIMENSION)
                && actor.level().dimension().equals(DIMENSION) && r != null
                && r.kind.equals("room") && !new AABB(
                        SecretSpacesData.centerOf(r.slot).add(-6.5, 0, -6.5),
                        SecretSpacesData.centerOf(r.slot).add(6.5, 8, 6.5))
                        .contains(e.getTarget());
        if (privateRoom || contained && (!(actor instanceof LivingEntity l)
                        || RevampLaw.rank(l) >= 4)
                || e.getTargetLevel().dimension().equals(DIMENSION)
                        && !actor.level().dimension().equals(DIMENSION)
                || actor.level() == e.getTargetLevel()
                        && SecretConcealment.separated((ServerLevel)actor.level(),
                                actor.position(), e.getTarget()))
            e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent e) {
        if (TRANSFERRING.contains(e.getEntity().getUUID())) return;
        Entity actor = e.getEntity();
        if (actor.level().isClientSide()) return;
        SecretSpacesData.Return r = receipt(actor);
        // Travel into the dimension from elsewhere is refused, and so is any travel by an exiled
        // entity under the same deadline and rank rule as teleports.
        if (e.getDimension().equals(DIMENSION)
                && !actor.level().dimension().equals(DIMENSION)
                || r != null && r.kind.equals("exile")
                        && r.until > now(((ServerLevel)actor.level()).getServer())
                        && (!(actor instanceof LivingEntity l)
                                || RevampLaw.rank(l) >= 4)) e.setCanceled(true);
    }
    @SubscribeEvent
    public static void despawn(MobDespawnEvent e) {
        // Receipt holders are never despawned, so they cannot vanish while away from home.
        if (e.getEntity().getPersistentData().contains(RECEIPT))
            e.setResult(MobDespawnEvent.Result.DENY);
    }
    /**
     * Runs last and only for drops no earlier handler cancelled. Drops are moved to the dead
     * entity's return point, or to the overworld spawn when no safe spot is found there. Each drop
     * is removed from the event only if its replacement spawned, so a failed spawn leaves the
     * original drop in place.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (e.isCanceled() || !(e.getEntity().level() instanceof ServerLevel source)) return;
        SecretSpacesData.Return back = receipt(e.getEntity());
        if (back == null) return;
        ServerLevel dst = level(source.getServer(), back.dimension);
        if (dst == null) dst = source.getServer().overworld();
        Vec3 at = safeNear(dst, e.getEntity(), back.origin());
        if (at == null) {
            dst = source.getServer().overworld();
            at = Vec3.atBottomCenterOf(dst.getRespawnData().pos());
        }
        ticket(dst, at);
        for (var drop : List.copyOf(e.getDrops())) {
            ItemEntity item = new ItemEntity(dst, at.x, at.y + .2, at.z, drop.getItem());
            item.setDefaultPickUpDelay();
            if (dst.addFreshEntity(item)) {
                e.getDrops().remove(drop);
                drop.setItem(ItemStack.EMPTY);
                drop.discard();
            }
        }
        // An exiled entity's death also sends out everything else in its slot.
        if (back.kind.equals("exile")) evacuate(source.getServer(), back);
        // Non-player receipts are removed here; player receipts are kept so clone() can pass them
        // to the new body.
        if (!(e.getEntity() instanceof ServerPlayer)) forget(e.getEntity());
        SecretExile.cleanup(e.getEntity().getUUID());
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BreakBlockEvent e) {
        // Players may break only blocks mayEdit allows.
        if (e.getPlayer() instanceof ServerPlayer p && !mayEdit(p, e.getPos()))
            e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent e) {
        // Player placement follows mayEdit; placement by other entities is refused only on
        // protected blocks.
        if (e.getEntity() instanceof ServerPlayer p && !mayEdit(p, e.getPos()))
            e.setCanceled(true);
        else if (e.getLevel() instanceof ServerLevel l && protectedBlock(l, e.getPos()))
            e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Refusing the edit also makes the click fail, so nothing in a protected room block or
        // across a concealment boundary can be used.
        if (!mayEdit(p, e.getPos())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        right(e, p);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rightItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p) right(e, p);
    }
    private static void right(PlayerInteractEvent e, ServerPlayer p) {}
    private SecretsSorcerer() {}
}
