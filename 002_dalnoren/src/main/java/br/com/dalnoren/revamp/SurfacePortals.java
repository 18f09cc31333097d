/*
 * Lets a player open a one-use pair of apertures through a wall. cast() arms the player for 600
 * ticks. The next main-hand right click on a block goes to place(), which uses plan() to step
 * through the wall, charges spirituality, starts an 80-tick cooldown and stores a Pair in OPEN for
 * 600 ticks. Each server tick drops pairs that are no longer intact and moves the first player
 * touching either aperture to the other one, which consumes the pair. broadcast() sends each
 * viewer up to 8 nearby passages, and the client hands them to receiver. Both maps use weak player
 * keys and are also cleared on logout and server stop.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerMovement;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Passagem temporária através de uma parede; só jogadores atravessam, em qualquer sentido, uma vez. */
public final class SurfacePortals {
	public static final String ID = "revamp_door_passagem";
	/**
	 * Maps each player to the tick after which arming lapses.
	 */
	private static final Map<ServerPlayer, Long> ARMED = new WeakHashMap<>();
	/**
	 * Holds at most one open passage per owner.
	 */
	private static final Map<ServerPlayer, Pair> OPEN = new WeakHashMap<>();
	/**
	 * Client-side sink for received views. It does nothing until receiver(...) sets it.
	 */
	private static Consumer<List<View>> receiver = views -> {};

	public static void receiver(Consumer<List<View>> value) { receiver = value; }

	/**
	 * Gives the maximum wall depth in blocks: sequence 9 gives 8, 6 gives 32, and any value other
	 * than 6 to 9 gives 64.
	 */
	public static int range(int sequence) { return switch (sequence) {
		case 9 -> 8; case 8 -> 16; case 7 -> 24; case 6 -> 32; default -> 64;
	}; }

	/**
	 * Spirituality price: distance 3 costs 8 + 2·ceil(0.375) = 10, and distance 9 costs 8 + 2·2 =
	 * 12.
	 */
	public static double cost(double distance) { return 8D + 2D * Math.ceil(distance / 8D); }

	public static void register(IEventBus bus) {
		NeoForge.EVENT_BUS.register(SurfacePortals.class);
		bus.addListener(SurfacePortals::network);
	}

	private static void say(ServerPlayer player, String key) {
		player.sendSystemMessage(Component.translatable("lotm.interactive.portal." + key));
	}

	/**
	 * Returns false only for another skill id. When a passage is already open, casting closes it
	 * instead of arming again.
	 */
	public static boolean cast(ServerPlayer player, String id) {
		if (!id.equals(ID)) return false;
		if (OPEN.containsKey(player)) {
			clear(player);
			return true;
		}
		if (!ArcaneGeometry.canCast(player, ID)
				|| PlayerService.state(player).cooldownRemaining(ID, RevampSupport.now(player)) > 0L) {
			say(player, "unavailable");
			return true;
		}
		ARMED.put(player, RevampSupport.now(player) + 600L);
		say(player, "place");
		return true;
	}

	/** Avança pela parede a partir da face clicada até achar a primeira saída segura dentro do alcance. */
	static Plan plan(ServerPlayer player, BlockPos clicked, Direction face) {
		// With no clicked face there is no plan.
		if (face == null) return null;
		ServerLevel level = player.level();
		// forward digs into the wall. vertical is the direction of the opening's second block: UP
		// for side faces, SOUTH for floors and ceilings.
		Direction forward = face.getOpposite();
		Direction vertical = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
		BlockPos base = clicked.immutable();
		// A side click more than 0.8 above the feet shifts down a block. With the player at y 64
		// and a click at y 65, the opening spans 64 and 65.
		if (face.getAxis() != Direction.Axis.Y && base.getY() > player.getY() + 0.8D) {
			base = base.below();
		}
		// Center of the 1x2 opening, pushed 0.501 off the block face so it sits just outside the
		// wall.
		Vec3 center = Vec3.atCenterOf(base)
				.add(face.getUnitVec3().scale(0.501D))
				.add(vertical.getUnitVec3().scale(0.5D));
		// 64 is 8 squared, so the opening must be within 8 blocks of the eyes.
		if (player.getEyePosition().distanceToSqr(center) > 64D) return null;
		ArrayList<BlockPos> wall = new ArrayList<>();
		// Each depth adds its two blocks to the wall, and any unloaded, non-ordinary or unusable
		// block aborts the whole plan. Otherwise it returns the first depth where both ends clear
		// safe() and the teleport checks, so a 3-thick wall gives distance 3.
		for (int depth = 1; depth <= range(RevampLaw.rank(player)); depth++) {
			BlockPos at = base.relative(forward, depth - 1);
			for (int h = 0; h < 2; h++) {
				BlockPos b = at.relative(vertical, h);
				if (!level.hasChunkAt(b)
						|| !DoorPassages.ordinary(level, b)
						|| !WorldService.mayUse(player, b)) return null;
				wall.add(b);
			}
			Aperture out = new Aperture(Vec3.atCenterOf(at)
					.add(forward.getUnitVec3().scale(0.501D))
					.add(vertical.getUnitVec3().scale(0.5D)), forward);
			Aperture in = new Aperture(center, face);
			// The list is copied because the wall keeps growing in later iterations.
			Plan candidate = new Plan(in, out, List.copyOf(wall), depth);
			if (safe(player, player, out)
					&& safe(player, player, in)
					&& !RevampLaw.teleportBlocked(player, out.center)
					&& !RevampLaw.teleportBlocked(player, in.center)) return candidate;
		}
		return null;
	}

	/**
	 * Gives the feet position for arrival: half the width (or half the height for floor or ceiling
	 * normals) plus 0.12 out from the plane, then half the height down. A 0.6 by 1.8 player at a
	 * side aperture lands 0.42 out and 0.9 below center.
	 */
	static Vec3 arrival(Player entity, Aperture aperture) {
		double offset = aperture.normal.getAxis() == Direction.Axis.Y
				? entity.getBbHeight() / 2D + 0.12D : entity.getBbWidth() / 2D + 0.12D;
		return aperture.center.add(aperture.normal.getUnitVec3().scale(offset))
				.add(0D, -entity.getBbHeight() / 2D, 0D);
	}

	/**
	 * Moves the entity's current box to its arrival position. The box must be inside the border,
	 * collision-free and fluid-free, with every covered block loaded and usable by the owner and
	 * by the entity too if it is a ServerPlayer.
	 */
	private static boolean safe(ServerPlayer owner, Player entity, Aperture aperture) {
		Vec3 feet = arrival(entity, aperture);
		AABB box = entity.getBoundingBox().move(feet.subtract(entity.position()));
		ServerLevel level = owner.level();
		if (!level.getWorldBorder().isWithinBounds(box)
				|| !level.noCollision(entity, box)) return false;
		for (BlockPos b : BlockPos.betweenClosed(
				BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			if (!level.hasChunkAt(b)
					|| !WorldService.mayUse(owner, b)
					|| entity instanceof ServerPlayer guest && !WorldService.mayUse(guest, b)
					|| !level.getFluidState(b).isEmpty()) return false;
		}
		return true;
	}

	/**
	 * Repeats the cast checks because the click comes later. Any false result makes click() report
	 * "unsafe".
	 */
	static boolean place(ServerPlayer player, BlockPos pos, Direction face) {
		if (!ArcaneGeometry.canCast(player, ID)
				|| OPEN.containsKey(player)
				|| PlayerService.state(player).cooldownRemaining(ID, RevampSupport.now(player)) > 0L) return false;
		Plan plan = plan(player, pos, face);
		if (plan == null) return false;
		CharacterState c = PlayerService.state(player);
		double price = cost(plan.distance);
		// Short-circuits: if spirituality is below the price, spendSpirituality is never called.
		if (c.spirituality() < price || !c.spendSpirituality(price).allowed()) return false;
		c.extendCooldown(ID, RevampSupport.now(player) + 80L);
		PlayerService.save(player, c);
		OPEN.put(player, new Pair(player, RevampRuntime.Context.capture(player), plan,
				UUID.randomUUID(), RevampSupport.now(player) + 600L));
		ARMED.remove(player);
		broadcast(player.level());
		SkillFeedback.success(player, ID, plan.entry.center);
		say(player, "open");
		return true;
	}

	@SubscribeEvent
	public static void click(PlayerInteractEvent.RightClickBlock event) {
		// Only a main-hand click by a server player whose arming has not lapsed is handled.
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| event.getHand() != InteractionHand.MAIN_HAND
				|| !ARMED.containsKey(player)
				|| ARMED.get(player) < RevampSupport.now(player)) return;
		// Cancelling stops the block's or item's normal use for this click.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (!place(player, event.getPos(), event.getFace())) say(player, "unsafe");
	}

	/**
	 * A pair lasts only while its context is valid, the skill is still acquired, its time has not
	 * run out, transfers do not block it, every wall block stays ordinary and usable, and both
	 * apertures stay safe.
	 */
	private static boolean intact(Pair pair) {
		ServerPlayer player = pair.owner;
		if (!pair.context.valid(player)
				|| !RevampModules.acquired(PlayerService.state(player), ID)
				|| RevampSupport.now(player) >= pair.until
				|| RevampTransfers.blocked(player, ID)) return false;
		for (BlockPos b : pair.plan.wall) {
			if (!player.level().hasChunkAt(b)
					|| !DoorPassages.ordinary(player.level(), b)
					|| !WorldService.mayUse(player, b)) return false;
		}
		return safe(player, player, pair.plan.entry) && safe(player, player, pair.plan.exit);
	}

	/**
	 * Counts three kinds of intent: velocity into the plane, standing on an upward-facing
	 * aperture, or the last client input pointing inward. With yaw 0 and only forward held, intent
	 * is (0,0,1), which gives -1 against a NORTH normal. Jump gives -1 against DOWN.
	 */
	private static boolean entering(Player player, Aperture aperture) {
		if (player.getDeltaMovement().dot(aperture.normal.getUnitVec3()) < -0.005D) return true;
		if (aperture.normal == Direction.UP && player.onGround()) return true;
		if (!(player instanceof ServerPlayer server)) return false;
		Input keys = server.getLastClientInput();
		double forward = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
		double side = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0);
		double yaw = Math.toRadians(player.getYRot());
		Vec3 intent = new Vec3(-Math.sin(yaw) * forward + Math.cos(yaw) * side,
				keys.jump() ? 1D : 0D,
				Math.cos(yaw) * forward + Math.sin(yaw) * side);
		return intent.dot(aperture.normal.getUnitVec3()) < -0.05D;
	}

	/**
	 * For a 0.6 by 1.8 player at a side aperture, the box center must lie 0 to 0.46 out, at most
	 * 0.20 sideways (0.46 - 0.3 + 0.04) and at most 0.13 vertically (0.96 - 0.9 + 0.07), and the
	 * player must be entering.
	 */
	static boolean touching(Player player, Aperture aperture) {
		Vec3 relative = player.getBoundingBox().getCenter().subtract(aperture.center);
		double facing = relative.dot(aperture.normal.getUnitVec3());
		double depth = aperture.normal.getAxis() == Direction.Axis.Y
				? player.getBbHeight() / 2D : player.getBbWidth() / 2D;
		return facing >= 0D
				&& facing <= depth + 0.16D
				&& Math.abs(relative.dot(aperture.right())) <= 0.46D - player.getBbWidth() / 2D + 0.04D
				&& Math.abs(relative.dot(aperture.up())) <= (aperture.normal.getAxis() == Direction.Axis.Y
						? 0.96D - player.getBbWidth() / 2D
						: 0.96D - player.getBbHeight() / 2D) + 0.07D
				&& entering(player, aperture);
	}

	/**
	 * backwards sends a player from the exit to the entry. A true result from RevampLaw.attempt
	 * stops the crossing. Velocity is restored after the move and flagged for sync, and removing
	 * the pair makes the passage single-use.
	 */
	static boolean cross(ServerPlayer owner, ServerPlayer actor, boolean backwards) {
		Pair pair = OPEN.get(owner);
		if (pair == null
				|| !intact(pair)
				|| actor.level() != owner.level()
				|| !RevampSupport.usable(actor)
				|| actor.isPassenger()
				|| actor.isVehicle()) return false;
		Aperture from = backwards ? pair.plan.exit : pair.plan.entry;
		Aperture to = backwards ? pair.plan.entry : pair.plan.exit;
		if (!touching(actor, from)
				|| !safe(owner, actor, to)
				|| RevampLaw.attempt(actor, ID)
				|| RevampLaw.teleportBlocked(actor, to.center)) return false;
		Vec3 velocity = actor.getDeltaMovement();
		if (!PowerMovement.move(actor, arrival(actor, to))) return false;
		actor.setDeltaMovement(velocity);
		actor.syncVelocity = true;
		OPEN.remove(owner);
		broadcast(owner.level());
		say(actor, "crossed");
		return true;
	}

	public static void clear(ServerPlayer player) {
		ARMED.remove(player);
		if (OPEN.remove(player) != null) broadcast(player.level());
	}

	public static boolean active(ServerPlayer player) { return OPEN.containsKey(player); }

	public static void tickServer(MinecraftServer server) {
		// Iterates over a copy because clear() and cross() remove entries from OPEN.
		for (Pair pair : List.copyOf(OPEN.values())) {
			ServerPlayer player = pair.owner;
			// Skips pairs that belong to another server instance.
			if (player.level().getServer() != server) continue;
			if (!intact(pair)) {
				clear(player);
				continue;
			}
			for (ServerPlayer actor : player.level().players()) {
				// Forward is tried before backward. The loop stops after one crossing because the
				// pair is gone.
				if (cross(player, actor, false) || cross(player, actor, true)) break;
			}
		}
		// Every 20 overworld ticks, views are resent so players walking into range get updates.
		if (server.overworld().getGameTime() % 20L == 0L) {
			for (ServerLevel level : server.getAllLevels()) broadcast(level);
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) { tickServer(event.getServer()); }

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clear(player);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Only entries whose player is on the stopped server are removed.
		OPEN.keySet().removeIf(player -> player.level().getServer() == event.getServer());
		ARMED.keySet().removeIf(player -> player.level().getServer() == event.getServer());
	}

	/**
	 * For each viewer, takes the passages in the same level whose entry or exit lies within 96
	 * blocks (9216 is 96 squared), orders them by nearest entry and keeps 8, the most Data
	 * accepts. An empty list is still sent.
	 */
	private static void broadcast(ServerLevel level) {
		for (ServerPlayer viewer : level.players()) {
			List<View> views = OPEN.values().stream()
					.filter(pair -> pair.owner.level() == level && (viewer.position()
							.distanceToSqr(pair.plan.entry.center) < 9216D
							|| viewer.position().distanceToSqr(pair.plan.exit.center) < 9216D))
					.sorted(Comparator.comparingDouble(pair -> viewer.position()
							.distanceToSqr(pair.plan.entry.center)))
					.limit(8L)
					.map(pair -> new View(pair.id, pair.plan.entry, pair.plan.exit))
					.toList();
			PacketDistributor.sendToPlayer(viewer, new Data(views));
		}
	}

	private static void network(RegisterPayloadHandlersEvent event) {
		// "interactive3.1" is the protocol version given to this registrar.
		event.registrar("interactive3.1").playToClient(Data.TYPE, Data.CODEC,
				(Data data, IPayloadContext context) -> receiver.accept(data.views));
	}

	private SurfacePortals() {}

	/**
	 * right() and up() are the in-plane axes touching() measures against.
	 */
	public record Aperture(Vec3 center, Direction normal) {
		public Vec3 right() { return normal.getAxis() == Direction.Axis.X ? new Vec3(0D, 0D, 1D) : new Vec3(1D, 0D, 0D); }
		public Vec3 up() { return normal.getAxis() == Direction.Axis.Y ? new Vec3(0D, 0D, 1D) : new Vec3(0D, 1D, 0D); }
	}
	public record View(UUID id, Aperture entry, Aperture exit) {}
	record Plan(Aperture entry, Aperture exit, List<BlockPos> wall, double distance) {}
	private record Pair(ServerPlayer owner, RevampRuntime.Context context, Plan plan, UUID id, long until) {}

	public record Data(List<View> views) implements CustomPacketPayload {
		/**
		 * The compact constructor copies the list and rejects more than 8 views, for both outgoing
		 * and decoded data.
		 */
		public Data { views = List.copyOf(views); if (views.size() > 8) throw new IllegalArgumentException("portal_views"); }
		public static final Type<Data> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("lotm", "surface_portals"));
		/**
		 * Rejects non-finite coordinates, |x| or |z| above 3.0e7, and direction indexes past
		 * Direction.values().
		 */
		private static Aperture read(RegistryFriendlyByteBuf buf) {
			Vec3 pos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
			int face = buf.readUnsignedByte();
			if (!Double.isFinite(pos.lengthSqr()) || Math.abs(pos.x) > 3.0e7D || Math.abs(pos.z) > 3.0e7D
					|| face >= Direction.values().length) throw new IllegalArgumentException("portal_surface");
			return new Aperture(pos, Direction.values()[face]);
		}
		private static void write(RegistryFriendlyByteBuf buf, Aperture aperture) {
			buf.writeDouble(aperture.center.x); buf.writeDouble(aperture.center.y); buf.writeDouble(aperture.center.z);
			buf.writeByte(aperture.normal.ordinal());
		}
		public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = new StreamCodec<>() {
			@Override
			public Data decode(RegistryFriendlyByteBuf buf) {
				// The count is checked before any view is read.
				int size = buf.readUnsignedByte();
				if (size > 8) throw new IllegalArgumentException("portal_views");
				ArrayList<View> rows = new ArrayList<>();
				for (int i = 0; i < size; i++) rows.add(new View(buf.readUUID(), read(buf), read(buf)));
				return new Data(rows);
			}
			@Override
			public void encode(RegistryFriendlyByteBuf buf, Data data) {
				// A single byte is enough because the constructor caps the list at 8.
				buf.writeByte(data.views.size());
				for (View view : data.views) {
					buf.writeUUID(view.id); write(buf, view.entry); write(buf, view.exit);
				}
			}
		};
		@Override
		public Type<Data> type() { return TYPE; }
	}
}
