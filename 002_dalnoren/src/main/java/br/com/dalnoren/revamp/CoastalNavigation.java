/*
 * Keeps per-player coastal reading and route state and drives it from casts, ticks and damage
 * events. Casting the reading records the look direction, and 20 ticks later tick runs read. read
 * ray-casts for fluid within 12 blocks, picks the nearest visible floor as an exit, and reports
 * flow, exit and recent nearby damage. Casting navigation either marks the current spot or turns
 * the selected note into a route for 600 ticks. A route ends early if the rain state differs from
 * the one captured at the start. Routes can be handed to up to four consenting nearby players, who
 * hold them in a separate map that tick prunes.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Coastal navigation route reading, sharing, and weather-bounded reach. */
public final class CoastalNavigation {
	private static final class State {
		final RevampRuntime.Context context;
		/**
		 * Tick at which a pending reading fires; 0 means no reading is pending, which busy and
		 * cancel rely on.
		 */
		long reading;
		/**
		 * Expiry tick shared by the reading overlay (160 ticks) and the route (600 ticks);
		 * whichever was set last wins.
		 */
		long until;
		long observed;
		/** Last damage seen nearby: the hurt entity's name and the tick, shown on a later reading. */
		long impactAt;
		String impact = "";
		Vec3 aim;
		Vec3 exit;
		Vec3 water;
		CoastalNotes.Point route;
		/**
		 * Rain state captured when the reading or route began; tick drops the route once the
		 * level's rain state differs.
		 */
		boolean rain;

		State(ServerPlayer p) {
			context = RevampRuntime.Context.capture(p);
		}
	}

	/**
	 * Weak keys let an entry disappear once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

	/** A route shared by another player. */
	private record Shared(UUID owner, CoastalNotes.Point point, long until, boolean rain) {}

	private static final Map<ServerPlayer, Shared> SHARED = new WeakHashMap<>();

	public static void register() {
		NeoForge.EVENT_BUS.register(CoastalNavigation.class);
	}

	/**
	 * Creates state on demand; state whose captured context no longer validates is discarded
	 * through clear, which also drops any shared route.
	 */
	private static State state(ServerPlayer p) {
		State s = STATES.get(p);
		if (s != null && !s.context.valid(p)) {
			clear(p);
			s = null;
		}
		if (s == null) {
			s = new State(p);
			STATES.put(p, s);
		}
		return s;
	}

	private static void say(ServerPlayer p, String key, Object... args) {
		p.sendSystemMessage(Component.translatable("lotm.coast." + key, args));
	}

	public static boolean busy(ServerPlayer p) {
		return STATES.containsKey(p) && STATES.get(p).reading > 0;
	}

	public static boolean sustained(ServerPlayer p) {
		return busy(p);
	}

	/**
	 * Returns false only for ids this class does not own; refused or silently ignored casts of its
	 * own ids still return true.
	 */
	public static boolean cast(ServerPlayer p, String id) {
		if (!id.equals("revamp_tirano_leitura") && !id.equals("revamp_tirano_navegacao"))
			return false;
		if (!ArcaneGeometry.canCast(p, id)) {
			RevampSupport.tell(p, "unavailable");
			return true;
		}
		State s = state(p);
		if (id.equals("revamp_tirano_leitura")) {
			// A running cooldown ignores the cast without a message.
			if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0)
				return true;
			s.aim = p.getLookAngle();
			// The reading resolves 20 ticks later inside tick, unless cancel or a lost permission
			// clears it first.
			s.reading = RevampSupport.now(p) + 20;
			CastingFocus.begin(p, 20, .35);
			SkillFeedback.begin(p, id, 20);
			return true;
		}
		CoastalNotes notes = CoastalNotes.read(p);
		if (!notes.valid) {
			say(p, "invalid");
			return true;
		}
		// Crouching stores the current block as a mark instead of starting a route.
		if (p.isShiftKeyDown()) {
			notes.mark(p);
			say(p, "mark", notes.marks.size(), p.getBlockX(), p.getBlockY(), p.getBlockZ());
			return true;
		}
		CoastalNotes.Point chosen = notes.chosen();
		// A mark made in another dimension cannot be followed, so it is reported as unknown.
		if (chosen == null || !chosen.dimension().equals(p.level().dimension().identifier().toString())) {
			say(p, "unknown");
			return true;
		}
		if (!ArcaneGeometry.charge(p, "revamp_tirano_navegacao", 0)) return true;
		s.route = chosen;
		s.rain = p.level().isRaining();
		s.until = RevampSupport.now(p) + 600;
		sayRoute(p, chosen);
		OccultService.sync(p, false, "");
		return true;
	}

	private static void sayRoute(ServerPlayer p, CoastalNotes.Point route) {
		double distance = Math.sqrt(p.blockPosition().distSqr(route.pos()));
		// The last argument is the distance divided by 4.3, rounded up: 100 blocks gives 23.26,
		// shown as 24.
		say(p, "route", route.x(), route.y(), route.z(), (int) Math.ceil(distance), (int) Math.ceil(distance / 4.3));
	}

	/** Cycles notes on one key; crouched, shares the active route with up to four nearby consenting players. */
	public static void secondary(ServerPlayer p, String id) {
		if (!id.equals("revamp_tirano_navegacao"))
			return;
		CoastalNotes n = CoastalNotes.read(p);
		if (!n.valid)
			return;
		if (!p.isShiftKeyDown()) {
			if (!n.marks.isEmpty()) {
				// Wraps around: with three marks, index 2 goes back to 0; the message shows it
				// 1-based.
				n.selected = (n.selected + 1) % n.marks.size();
				n.save(p);
				CoastalNotes.Point v = n.chosen();
				say(p, "selected", n.selected + 1, v.x(), v.y(), v.z());
			} else {
				say(p, "unknown");
			}
			return;
		}
		State s = state(p);
		// Sharing needs the caster's own unexpired route under the same rain state it was started
		// with.
		if (s.route == null || s.until < RevampSupport.now(p) || s.rain != p.level().isRaining()) {
			say(p, "unknown");
			return;
		}
		// The limit applies after filtering, so it keeps the first four qualifying players in the
		// level's list order.
		List<ServerPlayer> allies = p.level().players().stream()
				.filter(q -> q != p
						&& RevampSupport.visible(p, q, 16)
						&& MentalPowers.consent(p, q))
				.limit(4)
				.toList();
		if (allies.isEmpty()) {
			say(p, "consent");
			return;
		}
		// Charged only after at least one ally qualifies, so a share with nobody costs nothing.
		if (!ArcaneGeometry.charge(p, "revamp_tirano_navegacao", RevampModules.referenceCost(7, 2))) return;
		for (ServerPlayer ally : allies) {
			// Each ally gets a fresh 600 ticks from now rather than the owner's remaining time,
			// replacing any route shared earlier.
			SHARED.put(ally, new Shared(p.getUUID(), s.route, RevampSupport.now(p) + 600, s.rain));
			sayRoute(ally, s.route);
			OccultService.sync(ally, false, "");
		}
		say(p, "shared", allies.size());
	}

	private static void read(ServerPlayer p, State s) {
		// If the charge fails, the previous water and exit results stay untouched.
		if (!ArcaneGeometry.charge(p, "revamp_tirano_leitura", 0)) return;
		BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), p.getEyePosition().add(s.aim.scale(12)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
		// Cleared before the new search so that earlier results cannot survive a reading that
		// finds nothing.
		s.water = null;
		s.exit = null;
		if (hit.getType() == HitResult.Type.BLOCK && ArcaneGeometry.allowed(p, p.getEyePosition(), hit.getLocation())
				&& !p.level().getFluidState(hit.getBlockPos()).isEmpty())
			s.water = hit.getLocation();
		// 144 is 12 squared, so any floor 12 or more blocks from the feet is never picked as an
		// exit.
		double best = 144;
		// Scans 13 × 13 × 5 = 845 positions around the player.
		for (int x = -6; x <= 6; x++)
			for (int z = -6; z <= 6; z++)
				for (int y = -2; y <= 2; y++) {
					BlockPos b = p.blockPosition().offset(x, y, z);
					if (ArcaneGeometry.floor(p, b)) {
						Vec3 at = Vec3.atBottomCenterOf(b.above());
						double d = p.position().distanceToSqr(at);
						// The strict comparison keeps the first candidate found among equally
						// distant ones.
						if (d < best && ArcaneGeometry.line(p, p.getEyePosition(), at.add(0, .4, 0))) {
							best = d;
							s.exit = at;
						}
					}
				}
		SkillFeedback.success(p, "revamp_tirano_leitura", p.position());
		s.observed = RevampSupport.now(p);
		// The exit particles in tick are drawn for 160 ticks after a reading.
		s.until = RevampSupport.now(p) + 160;
		s.rain = p.level().isRaining();
		if (s.water != null) {
			FluidState fluid = p.level().getFluidState(BlockPos.containing(s.water));
			Vec3 flow = fluid.getFlow(p.level(), BlockPos.containing(s.water));
			say(p, "water", String.format(Locale.ROOT, "%.2f", flow.x),
					String.format(Locale.ROOT, "%.2f", flow.z));
		} else
			say(p, "no_water");
		if (s.exit != null)
			say(p, "exit", (int) s.exit.x, (int) s.exit.y, (int) s.exit.z);
		// The recorded impact is reported only if it happened within the last 120 ticks.
		if (!s.impact.isEmpty() && RevampSupport.now(p) - s.impactAt <= 120)
			say(p, "impact", s.impact);
		OccultService.sync(p, false, "");
	}

	public static void tick(ServerPlayer p) {
		// Uses the map directly rather than state, so ticking never creates state for a player.
		State s = STATES.get(p);
		if (s != null && !s.context.valid(p)) {
			clear(p);
			return;
		}
		// Every 40 ticks, a trail point is added for any usable player with navigation, whether or
		// not they have state.
		if (RevampModules.acquired(PlayerService.state(p), "revamp_tirano_navegacao")
				&& RevampSupport.usable(p) && RevampSupport.now(p) % 40 == 0)
			CoastalNotes.read(p).walk(p);
		if (s != null) {
			if (s.reading > 0) {
				if (!permitted(p, "revamp_tirano_leitura")) {
					cancel(p);
					return;
				}
				// reading is reset before read runs, so the reading resolves exactly once.
				if (RevampSupport.now(p) >= s.reading) {
					s.reading = 0;
					CastingFocus.clear(p);
					read(p, s);
				}
			}
			// A change in rain ends the reading overlay and the route together.
			if (s.until > RevampSupport.now(p) && s.rain != p.level().isRaining()) {
				s.until = 0;
				s.route = null;
				say(p, "weather");
				OccultService.sync(p, false, "");
			}
			if (RevampSupport.now(p) % 10 == 0 && s.until > RevampSupport.now(p)) {
				if (s.exit != null && ArcaneGeometry.line(p, p.getEyePosition(), s.exit.add(0, .4, 0)))
					ArcaneGeometry.particles(p, s.exit.add(0, .1, 0), s.exit.add(0, .5, 0), 0x80B4CD);
				if (s.route != null) {
					Vec3 goal = Vec3.atCenterOf(s.route.pos());
					Vec3 dir = goal.subtract(p.position()).normalize();
					// Marks points 2, 4 and 6 blocks along the straight line toward the route
					// target, each drawn only if the eye can see it.
					for (int i = 2; i <= 6; i += 2) {
						Vec3 dot = p.position().add(dir.scale(i));
						if (ArcaneGeometry.line(p, p.getEyePosition(), dot))
							ArcaneGeometry.particles(p, dot, dot.add(0, .15, 0), 0x739DAA);
					}
				}
			}
		}
		Shared shared = SHARED.get(p);
		if (shared != null) {
			ServerPlayer owner = p.level().getServer().getPlayerList().getPlayer(shared.owner);
			// A shared route is dropped on expiry, a rain change, the owner being offline or in
			// another level, or the owner losing consent.
			if (shared.until < RevampSupport.now(p) || shared.rain != p.level().isRaining()
					|| owner == null || owner.level() != p.level()
					|| !MentalPowers.consent(owner, p))
				SHARED.remove(p);
		}
	}

	private static boolean permitted(ServerPlayer p, String id) {
		return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id)
				&& !RevampLaw.blocks(p, id)
				&& !RevampTransfers.blocked(p, id)
				&& p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
	}

	/** Records damage seen by players who know the reading, and interrupts a hurt player's reading. */
	@SubscribeEvent
	public static void damage(LivingDamageEvent.Post e) {
		// Events that did not reduce health are ignored.
		if (e.getHealthDamage() <= 0)
			return;
		for (var pair : STATES.entrySet()) {
			ServerPlayer p = pair.getKey();
			LivingEntity target = e.getEntity();
			if (RevampModules.acquired(PlayerService.state(p), "revamp_tirano_leitura")
					&& RevampSupport.visible(p, target, 12)
					&& ArcaneGeometry.line(p, p.getEyePosition(), target.getEyePosition())) {
				pair.getValue().impactAt = RevampSupport.now(p);
				// The display name is cut to at most 60 characters.
				pair.getValue().impact = target.getDisplayName().getString().substring(0,
						Math.min(60, target.getDisplayName().getString().length()));
			}
		}
		// A hurt player loses any pending reading.
		if (e.getEntity() instanceof ServerPlayer p)
			cancel(p);
	}

	public static void snapshot(ServerPlayer p, JsonObject out) {
		JsonObject o = new JsonObject();
		State s = STATES.get(p);
		o.addProperty("reading", s != null && s.reading > 0 ? s.reading - RevampSupport.now(p) : 0);
		o.addProperty("preparing", s != null && s.reading > 0);
		// The player's own live route takes priority over one shared with them.
		CoastalNotes.Point active = s != null && s.until > RevampSupport.now(p) ? s.route : null;
		Shared shared = SHARED.get(p);
		if (active == null && shared != null && shared.until > RevampSupport.now(p))
			active = shared.point;
		if (active != null) {
			o.addProperty("x", active.x());
			o.addProperty("z", active.z());
			o.addProperty("ticks", Math.max(0,
					s != null && s.route == active ? s.until - RevampSupport.now(p) : shared.until - RevampSupport.now(p)));
		}
		CoastalNotes n = CoastalNotes.read(p);
		o.addProperty("marks", n.marks.size());
		o.addProperty("trail", n.trail.size());
		o.addProperty("valid", n.valid);
		out.add("coast", o);
	}

	/** Interrupts a pending reading. */
	public static void cancel(ServerPlayer p) {
		State s = STATES.get(p);
		if (s != null && s.reading > 0) {
			s.reading = 0;
			CastingFocus.clear(p);
		}
	}

	/**
	 * Also called by state and tick when the captured context stops validating.
	 */
	public static void clear(ServerPlayer p) {
		cancel(p);
		STATES.remove(p);
		SHARED.remove(p);
	}

	private CoastalNavigation() {}
}
