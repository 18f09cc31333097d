/*
 * Keeps the mobs a player has captured as marionettes: a persistent archive (InfectedArchive)
 * holds each body's owner, group, order, anchor point and granted powers, and this class decides
 * which loaded bodies get live AI. tick(p) resolves the player's rows, tags each mob in NBT and
 * admits bodies into the shared ACTIVE map up to per-player and server-wide budgets. Every other
 * body is put to sleep with AI off. ACTIVE links count only if refreshed within two ticks, so
 * commander() and active() rely on tick(p) running every tick. Commands change the archive or swap
 * positions with a body, and the event handlers confine what bound mobs may target, damage, grief
 * or hit.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class BizarroMarionettes {
	/**
	 * Ties a body to the owner who last admitted it, with the tick of that refresh; active()
	 * treats a link more than two ticks old as stale.
	 */
	private record Link(ServerPlayer owner, Mob body, long tick) {
	}

	/**
	 * NBT key holding the mob's no-AI flag from before capture, so released() can restore it.
	 */
	private static final String PRIOR = "lotm_theatre_prior_ai";
	/**
	 * NBT key holding the owner's UUID string; the event handlers treat its presence as "this mob
	 * is bound".
	 */
	private static final String BOUND = "lotm_theatre_owner";
	/**
	 * Keyed by body UUID and shared by all players, so the server-wide AI budget in tick() counts
	 * other owners' fresh entries here.
	 */
	private static final Map<UUID, Link> ACTIVE = new HashMap<>();
	/**
	 * Armed emergency swap per player; weak keys keep these maps from holding on to player
	 * objects.
	 */
	private static final Map<ServerPlayer, Emergency> EMERGENCY = new WeakHashMap<>();
	/**
	 * In-memory end tick of the emergency cooldown; swap() also reads the copy kept in the
	 * player's persistent data and uses the later of the two.
	 */
	private static final Map<ServerPlayer, Long> EMERGENCY_CD = new WeakHashMap<>();
	/**
	 * Casts spent by each player in the current tick; permitCast() clears it when the tick
	 * changes.
	 */
	private static final Map<ServerPlayer, Integer> CASTS = new WeakHashMap<>();
	/**
	 * Starts at Long.MIN_VALUE so the first permitCast() always resets the counters.
	 */
	private static long castTick = Long.MIN_VALUE;
	private static int globalCasts;
	/**
	 * Defaults equal the fallbacks in register(), which overwrites them from the config file.
	 */
	private static int maximum = 100, aiBudget = 12, globalAI = 48, castBudget = 2, globalCastBudget = 8;

	public static void register() {
		var path = FMLPaths.CONFIGDIR.get().resolve("lotm-bizarro.properties");
		var config = new Properties();
		try {
			if (Files.isRegularFile(path)) {
				try (var in = Files.newInputStream(path)) {
					config.load(in);
				}
			}
			// Each setting is clamped to its range; for example maximumMarionettes=20 becomes 50,
			// and text that is not a number becomes the fallback.
			maximum = limit(config, "maximumMarionettes", 100, 50, 100);
			aiBudget = limit(config, "activeAIperPlayer", 12, 1, 50);
			globalAI = limit(config, "activeAIserver", 48, 1, 200);
			castBudget = limit(config, "castsPerPlayerPerTick", 2, 1, 4);
			globalCastBudget = limit(config, "castsPerServerPerTick", 8, 1, 32);
			// The file is written only when absent, and it then holds the clamped values that
			// limit() wrote back; CREATE_NEW throws if the file appeared meanwhile, which the
			// IOException handler absorbs.
			if (!Files.exists(path)) {
				Files.createDirectories(path.getParent());
				try (var out = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
					config.store(out,
							"LOTM Bizarro: persistent roster is independent from loaded active simulation; no forced chunks.");
				}
			}
		} catch (IOException e) {
			// On an I/O failure, any setting already assigned keeps its parsed value and the rest
			// keep their defaults.
			System.getLogger("lotm.bizarro").log(System.Logger.Level.WARNING, "Using bounded Bizarro defaults", e);
		}
		// Registers this class's static @SubscribeEvent handlers; the power subsystem is
		// registered right after.
		NeoForge.EVENT_BUS.register(BizarroMarionettes.class);
		BizarroPowers.register();
	}

	/**
	 * A missing key yields the empty string, which fails parsing and leaves the fallback; the
	 * clamped result is stored back so a newly written file shows the values actually used.
	 */
	private static int limit(Properties p, String key, int fallback, int low, int high) {
		int v = fallback;
		try {
			v = Integer.parseInt(p.getProperty(key, ""));
		} catch (NumberFormatException ignored) {
		}
		v = Math.clamp(v, low, high);
		p.setProperty(key, Integer.toString(v));
		return v;
	}

	/**
	 * Integer division halves the acting percent: at 61 percent the cap is 50 + 30 = 80, then
	 * limited by maximum (50..100). Players without the ability get 3.
	 */
	public static int capacity(ServerPlayer p) {
		return BizarroAbilities.acquired(PlayerService.state(p))
				? Math.min(maximum, 50 + PlayerService.state(p).actingPercent() / 2)
				: 3;
	}

	static boolean demigod(ServerPlayer p) {
		return BizarroAbilities.acquired(PlayerService.state(p));
	}

	/**
	 * Every marionette action passes through this gate: ability acquired, player present in its
	 * level, no law or transfer block on the skill, no spell silence still running, and not
	 * sustaining a body refuge or phasing through a door.
	 */
	static boolean permitted(ServerPlayer p, String skill) {
		return demigod(p) && !p.isRemoved() && p.level().players().contains(p) && RevampSupport.usable(p)
				&& !p.isPassenger() && !p.isSleeping()
				&& !RevampLaw.blocks(p, skill) && !RevampTransfers.blocked(p, skill)
				&& p.getPersistentData().getLongOr("lotm_spell_silence_until", 0) <= RevampSupport.now(p)
				&& !BodyRefuge.sustained(p) && !TravellerDoors.phasing(p);
	}

	static void say(ServerPlayer p, String key, Object... args) {
		p.sendSystemMessage(Component.translatable("lotm.bizarro." + key, args));
	}

	// Limits the look range to the part of the ray that lies in loaded chunks.
	static LivingEntity lookedLoaded(ServerPlayer p, double range) {
		// Walks the look ray in quarter-block steps and keeps the farthest distance still in a
		// loaded chunk, stopping at the first unloaded one; for example an unloaded chunk at 40.25
		// gives safe 40 and a lookup range of 39.75. Less than one loaded block returns null.
		double safe = 0;
		Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
		for (double d = 0; d <= range; d += .25)
			if (!p.level().hasChunkAt(BlockPos.containing(eye.add(look.scale(d))))) {
				break;
			} else {
				safe = d;
			}
		return safe < 1 ? null : RevampSupport.looked(p, Math.max(0, safe - .25));
	}

	/**
	 * Returns false only for ids outside the Bizarro set, so other handlers can take them; every
	 * other path consumes the request and returns true, reporting failure by message.
	 */
	public static boolean cast(ServerPlayer p, String id) {
		if (!BizarroAbilities.ids().contains(id))
			return false;
		if (!permitted(p, id)) {
			say(p, "unavailable");
			return true;
		}
		// Sneaking opens the control screen instead of casting, whatever the id.
		if (p.isShiftKeyDown()) {
			InfectedControl.open(p);
			return true;
		}
		if (id.equals("fool_4_marionette_theatre")) {
			return InfectedControl.cast(p, id);
		}
		// Interchange reaches 1000 blocks; the other skills only 150.
		LivingEntity t = lookedLoaded(p, id.equals("fool_4_marionette_interchange") ? 1000 : 150);
		if (t != null && owned(p, t)) {
			// Spirit worms on an owned body records it as the selected body for the screen; any
			// other skill id tries a position swap with it.
			if (id.equals("fool_4_spirit_worms")) {
				p.getPersistentData().putString("lotm_bizarro_selected", t.getUUID().toString());
				InfectedControl.open(p);
			} else if (!swap(p, t.getUUID(), false, false))
				say(p, "failed");
			return true;
		}
		say(p, "unavailable");
		return true;
	}

	/**
	 * A storage error counts as "not owned", so every caller refuses rather than acting on unknown
	 * data.
	 */
	public static boolean owned(ServerPlayer p, LivingEntity body) {
		try {
			var r = InfectedArchive.get(p.level().getServer()).find(body.getUUID());
			return r != null && !r.dead() && r.owner().equals(p.getUUID());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Requires the stored Link to point at this very entity object, not just the same UUID, so a
	 * reloaded copy has no commander until tick() relinks it.
	 */
	public static ServerPlayer commander(LivingEntity body) {
		var l = ACTIVE.get(body.getUUID());
		return l != null && l.body == body && active(l.owner, body) ? l.owner : null;
	}

	/**
	 * Distance is limited to 150 blocks (150² = 22500 squared) unless the owner is directly
	 * controlling the body.
	 */
	public static boolean active(ServerPlayer p, LivingEntity body) {
		var l = ACTIVE.get(body.getUUID());
		return l != null && l.owner == p && body.isAlive() && !body.isRemoved() && body.level() == p.level()
				&& RevampSupport.now(p) - l.tick <= 2 && permitted(p, "fool_4_marionette_theatre")
				&& (InfectedControl.controller(body) == p || p.distanceToSqr(body) <= 150 * 150)
				&& WorldService.mayUse(p, body.blockPosition());
	}

	/**
	 * Both demigod status and current ownership are rechecked before the archived grant list is
	 * consulted.
	 */
	public static boolean granted(ServerPlayer p, LivingEntity body, String power) {
		if (!demigod(p) || !owned(p, body))
			return false;
		try {
			var m = InfectedArchive.get(p.level().getServer()).marionette(body.getUUID());
			return m != null && m.grants().contains(power);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Yields null for dead rows, rows recorded in another dimension, and bodies whose entity is
	 * not loaded or alive.
	 */
	static LivingEntity resolve(ServerPlayer p, InfectedArchive.Infection row) {
		if (row == null || row.dead() || !row.dimension().equals(p.level().dimension().identifier().toString()))
			return null;
		var e = p.level().getEntity(row.body());
		return e instanceof LivingEntity l && l.isAlive() && !l.isRemoved() ? l : null;
	}

	/**
	 * Non-demigods only capture through the named skill; the first capture stores initial metadata
	 * at the body's current position, then the mob is tagged and put to sleep.
	 */
	static void captured(ServerPlayer p, LivingEntity body, InfectedArchive.Infection row) throws IOException {
		if (body instanceof Mob mob && (demigod(p) || row.skill().equals("revamp_fool_marionete"))) {
			var a = InfectedArchive.get(p.level().getServer());
			if (a.marionette(row.body()) == null) {
				a.marionette(row, InfectedArchive.Marionette.initial(body.getType().getDescriptionId(),
						body.getX(), body.getY(), body.getZ()));
			}
			mob.getPersistentData().putBoolean("lotm_theatre_corrupted_capture", BeyonderActors.corrupted(mob));
			mark(p, mob);
			sleep(mob);
		}
	}

	/**
	 * PRIOR is written only once, because tick() calls this every tick after sleep() has forced
	 * no-AI; overwriting would lose the original flag. An existing body-refuge flag takes
	 * precedence over the mob's live state.
	 */
	private static void mark(ServerPlayer p, Mob body) {
		var n = body.getPersistentData();
		if (!n.contains(PRIOR))
			n.putBoolean(PRIOR, n.contains("lotm_body_prior_ai") ? n.getBooleanOr("lotm_body_prior_ai", false)
					: body.isNoAi());
		n.putString(BOUND, p.getUUID().toString());
	}

	/**
	 * changed is computed before setNoAi so the target, navigation and transient power cleanup run
	 * only when the mob was live or held power state, not on every tick it stays asleep.
	 */
	private static void sleep(Mob body) {
		var changed = ACTIVE.remove(body.getUUID()) != null || !body.isNoAi() || body.getTarget() != null
				|| body.getPersistentData().contains("lotm_wild_power_cast")
				|| body.getPersistentData().contains("lotm_wild_power_shot")
				|| body.getPersistentData().contains("lotm_wild_power_trap")
				|| body.getPersistentData().contains("lotm_wild_power_dash");
		body.setNoAi(true);
		if (changed) {
			body.setTarget(null);
			body.getNavigation().stop();
			WildBeyonderPowers.resetTransient(body);
		}
	}

	/**
	 * Restores the pre-capture AI flag when one was recorded and removes the tags, so event
	 * handlers stop treating the mob as bound.
	 */
	static void released(LivingEntity body) {
		if (body instanceof Mob m) {
			ACTIVE.remove(body.getUUID());
			var n = m.getPersistentData();
			if (n.contains(PRIOR))
				m.setNoAi(n.getBooleanOr(PRIOR, false));
			n.remove(PRIOR);
			n.remove(BOUND);
			n.remove("lotm_theatre_corrupted_capture");
			m.setTarget(null);
			m.getNavigation().stop();
		}
	}

	/**
	 * Iterates over a copy because sleep() removes entries from ACTIVE, which would break
	 * iteration over the live map.
	 */
	public static void clear(ServerPlayer p) {
		for (var l : List.copyOf(ACTIVE.values()))
			if (l.owner == p)
				sleep(l.body);
		EMERGENCY.remove(p);
		BizarroPowers.clear(p);
	}

	/**
	 * Puts all linked bodies to sleep and resets every static, so a later server start in the same
	 * process begins with empty maps and fresh cast counters.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppingEvent event) {
		for (var link : List.copyOf(ACTIVE.values()))
			sleep(link.body);
		ACTIVE.clear();
		EMERGENCY.clear();
		EMERGENCY_CD.clear();
		CASTS.clear();
		castTick = Long.MIN_VALUE;
		globalCasts = 0;
	}

	/**
	 * Runs once per player tick in a fixed order: drop non-demigods, load non-parasite rows, check
	 * permission, settle worm loss, cap spirituality, apply strain, then hand out AI slots and
	 * sleep the rest.
	 */
	public static void tick(ServerPlayer p) {
		if (!demigod(p)) {
			clear(p);
			return;
		}
		try {
			var a = InfectedArchive.get(p.level().getServer());
			var rows = a.owned(p.getUUID()).stream().filter(r -> !PersistentBodies.parasite(r)).toList();
			if (!permitted(p, "fool_4_marionette_theatre")) {
				clear(p);
				return;
			}
			// loss() rereads the pending count itself; the value passed here only decides whether
			// to call it.
			int loss = a.pendingWormLoss(p.getUUID());
			if (loss > 0) {
				loss(p, loss);
			}
			int worms = a.distributed(p.getUUID());
			var c = PlayerService.state(p);
			// Each distributed worm keeps two points of spirituality reserved.
			double cap = Math.max(0, c.maxSpirituality() - worms * 2.0 - c.pactReserved());
			// Excess above the cap is drained at most 200 per tick: with max 300, 10 worms and 40
			// pact reserve the cap is 240, so 500 spirituality drops to 300 now and 240 next tick.
			if (c.spirituality() > cap) {
				c.spendSpirituality(Math.min(200, c.spirituality() - cap));
				PlayerService.save(p, c);
			}
			// Every 200 ticks past 25 worms, strain grows by 0.12 per extra worm; 30 worms add
			// 0.6.
			if (worms > 25 && RevampSupport.now(p) % 200 == 0) {
				var mind = OccultService.state(p);
				mind.strain((worms - 25) * .12, RevampSupport.now(p));
				OccultService.save(p, mind);
				say(p, "strain");
			}
			// active counts bodies admitted this tick; chosen holds every UUID that must not be
			// slept by the sweep below.
			int active = 0;
			var chosen = new HashSet<UUID>();
			// Lower group numbers claim AI slots first; bodies without metadata sort as group 3.
			var sorted = rows.stream().sorted(Comparator.comparingInt(r -> {
				var m = a.marionette(r.body());
				return m == null ? 3 : m.group();
			})).toList();
			for (var row : sorted) {
				var e = resolve(p, row);
				if (!(e instanceof Mob mob)) {
					continue;
				}
				if (a.marionette(row.body()) == null) {
					captured(p, mob, row);
				}
				var meta = a.marionette(row.body());
				mark(p, mob);
				boolean remote = InfectedControl.controller(mob) == p;
				// Recomputed for each row, since ACTIVE gains this player's entries as the loop
				// runs; only other owners' fresh, living links count.
				long foreign = ACTIVE.values().stream().filter(l -> l.owner != p && l.body.isAlive()
						&& !l.body.isRemoved() && RevampSupport.now(p) - l.tick <= 2).count();
				boolean safe = (remote || p.distanceToSqr(mob) <= 150 * 150)
						&& WorldService.mayUse(p, mob.blockPosition()) && mob.level().hasChunkAt(mob.blockPosition());
				// A body that fails the safety test is slept unless remotely controlled, in which
				// case it stays in chosen without a link. Remote bodies skip the reserve and
				// budget checks but still take a slot; with aiBudget 12 the thirteenth local body
				// sleeps.
				if (!safe || !remote && (meta.order().equals("reserve") || active >= aiBudget || foreign + active >= globalAI)) {
					if (!remote) sleep(mob);
					else chosen.add(mob.getUUID());
					continue;
				}
				chosen.add(mob.getUUID());
				ACTIVE.put(mob.getUUID(), new Link(p, mob, RevampSupport.now(p)));
				active++;
				if (!remote) {
					// Ranked beyonder mobs keep their recorded no-AI flag and are steered by
					// controlledTick; every other mob gets its AI back.
					mob.setNoAi(BeyonderActors.ranked(mob)
							&& mob.getPersistentData().getBooleanOr(PRIOR, false));
					// slot is the zero-based index among admitted bodies; total is the number of
					// rows, used for spacing.
					autonomous(p, mob, meta, active - 1, sorted.size());
				}
			}
			// Any link of this player not chosen this tick is slept, covering bodies that left
			// range, became reserve or left the archive.
			for (var l : List.copyOf(ACTIVE.values())) {
				if (l.owner == p && !chosen.contains(l.body.getUUID()))
					sleep(l.body);
			}
		} catch (IOException e) {
			// A storage failure sleeps all of this player's bodies rather than running them on
			// stale orders.
			clear(p);
			say(p, "storage");
		}
	}

	/**
	 * The stored target wins if the mob may attack it within 150 blocks; under "defend" the
	 * owner's last attacker is used if within 12 blocks (144 = 12²) of the defend anchor.
	 */
	private static LivingEntity target(ServerPlayer p, Mob body, InfectedArchive.Marionette meta) {
		var e = meta.target() == null ? null : p.level().getEntity(meta.target());
		if (e instanceof LivingEntity l && InfectedControl.mayAttack(p, body, l)
				&& body.distanceToSqr(l) <= 150 * 150) {
			return l;
		}
		if (meta.order().equals("defend")) {
				var attacker = p.getLastHurtByMob();
				if (attacker != null && InfectedControl.mayAttack(p, body, attacker)
						&& attacker.position().distanceToSqr(new Vec3(meta.x(), meta.y(), meta.z())) <= 144) {
					return attacker;
				}
			}
		return null;
	}

	/**
	 * Combat orders pick a foe; every 20 ticks a ranked mob tries its native spells, then any mob
	 * tries its granted powers, each loop stopping at the first successful cast. Movement is
	 * recomputed every 5 ticks.
	 */
	private static void autonomous(ServerPlayer p, Mob mob, InfectedArchive.Marionette meta, int slot, int total) {
		var combat = Set.of("attack", "surround", "defend").contains(meta.order());
		var foe = combat ? target(p, mob, meta) : null;
		mob.setTarget(foe);
		if (BeyonderActors.ranked(mob)) {
			WildBeyonderPowers.controlledTick(mob, p);
			if (foe != null && RevampSupport.now(p) % 20 == 0) {
				for (WildBeyonderSpellbook.Spell spell : WildBeyonderPowers.spells(
						BeyonderActors.pathway(mob), BeyonderActors.sequence(mob))) {
					if (invokeNative(p, mob, spell.id(), foe)) {
						break;
					}
				}
			}
		}
		if (foe != null && RevampSupport.now(p) % 20 == 0) {
			for (var id : meta.grants()) {
				if (invoke(p, mob, id, foe)) {
					break;
				}
			}
		}
		if (RevampSupport.now(p) % 5 != 0)
			return;
		// Spreads slots around a circle of max(4, min(total, aiBudget)) positions; slot 2 of 6
		// with budget 12 sits at 2π·2/6, i.e. 120°.
		double a = Math.PI * 2 * slot / Math.max(4, Math.min(total, aiBudget));
		Vec3 goal = switch (meta.order()) {
			case "attack" -> foe == null ? null : foe.position();
			case "surround" -> foe == null ? null
					: foe.position().add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
			case "defend" -> foe != null ? foe.position()
					: new Vec3(meta.x(), meta.y(), meta.z()).add(Math.cos(a) * 2, 0, Math.sin(a) * 2);
			// Rows of four, 2.2 blocks apart on world axes: x offsets run -3.3, -1.1, 1.1, 3.3;
			// slot 5 gives x -1.1 and z 3 + 1·2.2 = 5.2.
			case "formation" -> p.position().add((slot % 4 - 1.5) * 2.2, 0, 3 + slot / 4 * 2.2);
			// Covers "follow", "retreat" and any other order: a radius-3 ring around the owner.
			default -> p.position().add(Math.cos(a) * 3, 0, Math.sin(a) * 3);
		};
		if (goal == null) {
			mob.getNavigation().stop();
			return;
		}
		// Within one block (squared distance below 1) the mob stops instead of repathing.
		if (mob.distanceToSqr(goal) < 1) {
			mob.getNavigation().stop();
			return;
		}
		var target = BlockPos.containing(goal);
		// The goal block must be loaded, usable by the owner and inside the world border.
		if (!p.level().hasChunkAt(target) || !WorldService.mayUse(p, target)
				|| !p.level().getWorldBorder().isWithinBounds(target)) {
			mob.getNavigation().stop();
			return;
		}
		var path = mob.getNavigation().createPath(goal.x, goal.y, goal.z, 1);
		if (path == null) {
			mob.getNavigation().stop();
			return;
		}
		// Every node of the path must stay in loaded, usable terrain.
		for (int i = 0; i < path.getNodeCount(); i++) {
			var node = path.getNode(i).asBlockPos();
			if (!p.level().hasChunkAt(node) || !WorldService.mayUse(p, node)) {
				mob.getNavigation().stop();
				return;
			}
		}
		// A ranked mob with AI off is pushed by controlledNavigate at its own speed scale;
		// otherwise vanilla navigation follows the checked path. Retreat moves faster in both
		// cases.
		if (BeyonderActors.ranked(mob) && mob.isNoAi())
			WildBeyonderPowers.controlledNavigate(mob, p, goal, meta.order().equals("retreat") ? .22 : .16);
		else mob.getNavigation().moveTo(path, meta.order().equals("retreat") ? 1.25 : 1);
	}

	/**
	 * Counters reset lazily when the tick changes; the per-player and server-wide caps are both
	 * checked, so with castBudget 2 a player's third cast in one tick is refused.
	 */
	private static boolean permitCast(ServerPlayer p) {
		if (castTick != RevampSupport.now(p)) {
			castTick = RevampSupport.now(p);
			globalCasts = 0;
			CASTS.clear();
		}
		return CASTS.getOrDefault(p, 0) < castBudget && globalCasts < globalCastBudget;
	}

	/**
	 * Called only after a successful cast, so failed attempts do not consume budget.
	 */
	private static void usedCast(ServerPlayer p) {
		CASTS.merge(p, 1, Integer::sum);
		globalCasts++;
	}

	/**
	 * Native beyonder spells need a live link and cast budget but no archived grant.
	 */
	public static boolean invokeNative(ServerPlayer p, Mob body, String power, LivingEntity target) {
		if (!active(p, body) || !permitCast(p)) return false;
		boolean ok = WildBeyonderPowers.controlledCast(body, p, power, target);
		if (ok) usedCast(p);
		return ok;
	}

	/**
	 * Granted powers additionally need the power in the body's archived grant list.
	 */
	static boolean invoke(ServerPlayer p, Mob body, String power, LivingEntity target) {
		if (!active(p, body) || !granted(p, body, power) || !permitCast(p))
			return false;
		boolean ok = BizarroPowers.cast(p, body, power, target);
		if (ok) usedCast(p);
		return ok;
	}

	/**
	 * Returns false only for unknown actions. flags is the group number 0..3 for order and group,
	 * and a 0/1 switch for swap and emergency.
	 */
	public static boolean command(ServerPlayer p, String action, String argument, int flags) {
		if (!Set.of("group", "order", "grant", "recall", "invoke", "swap", "emergency").contains(action))
			return false;
		if (!permitted(p, "fool_4_marionette_theatre") || flags < 0 || flags > 3) {
			say(p, "unavailable");
			return true;
		}
		try {
			var a = InfectedArchive.get(p.level().getServer());
			if (action.equals("order")) {
				if (!Set.of("follow", "attack", "defend", "surround", "retreat", "formation").contains(argument))
					return true;
				// Attack and surround need a looked-at target within 150 blocks that the owner may
				// attack; other orders store no target.
				var t = Set.of("attack", "surround").contains(argument) ? lookedLoaded(p, 150) : null;
				if (Set.of("attack", "surround").contains(argument)
						&& (t == null || !InfectedControl.mayAttack(p, p, t))) {
					say(p, "failed");
					return true;
				}
				var at = p.position();
				// The order applies to every marionette in group flags, with the owner's position
				// saved as the defend anchor.
				a.order(p.getUUID(), flags, argument, t == null ? null : t.getUUID(), at.x, at.y, at.z);
				// Ticking at once applies the new order now, and the thread particles then mark
				// each loaded body of that group.
				tick(p);
				for (var r : a.owned(p.getUUID())) {
					var m = a.marionette(r.body());
					var e = resolve(p, r);
					if (m != null && m.group() == flags && e != null) {
						thread(p, p.getEyePosition(), e.getEyePosition(), false);
					}
				}
				say(p, "ordered");
				return true;
			}
			// An empty argument disarms the emergency swap.
			if (action.equals("emergency") && argument.isEmpty()) {
				EMERGENCY.remove(p);
				say(p, "emergency_off");
				return true;
			}
			// Argument format is "uuid|power"; limit -1 keeps a trailing empty part. A malformed
			// UUID throws IllegalArgumentException, which the handler below ignores.
			var parts = argument.split("\\|", -1);
			var row = a.find(UUID.fromString(parts[0]));
			if (row == null || row.dead() || row.player() || !row.owner().equals(p.getUUID()))
				return true;
			var e = resolve(p, row);
			var meta = a.marionette(row.body());
			// Metadata may be created on the spot when the body is loaded but was never captured
			// through tick().
			if (meta == null && e != null) {
				captured(p, e, row);
				meta = a.marionette(row.body());
			}
			if (meta == null)
				return true;
			switch (action) {
				case "group" -> {
					a.marionette(row, new InfectedArchive.Marionette(flags, meta.order(), meta.target(), meta.x(),
							meta.y(), meta.z(), meta.grants(), meta.species()));
					say(p, "group");
				}
				case "grant", "recall" -> {
					if (parts.length != 2 || !(e instanceof Mob mob) || p.distanceToSqr(mob) > 150 * 150
							|| !WorldService.mayUse(p, mob.blockPosition()))
						return true;
					var power = BizarroPowers.get(parts[1]);
					if (power == null)
						return true;
					var grants = new ArrayList<>(meta.grants());
					if (action.equals("grant")) {
					// Distributed, lost and new worms share a pool of 50: 40 distributed + 5 lost
					// + a 6-worm power = 51, so the grant is refused.
					if (grants.contains(power.id()) || a.distributed(p.getUUID()) + a.lostWorms(p.getUUID()) + power.worms() > 50)
						{
							say(p, "full");
							return true;
						}
						// Costs 8 spirituality per worm; the grant list changes only after payment
						// succeeds.
						if (!pay(p, 8 * power.worms())) return true;
						grants.add(power.id());
					} else if (!grants.remove(power.id())) {
						return true;
					}
					a.marionette(row, new InfectedArchive.Marionette(meta.group(), meta.order(), meta.target(), meta.x(),
							meta.y(), meta.z(), grants, meta.species()));
					BizarroPowers.transfer(p, mob, action.equals("recall"));
					say(p, action.equals("grant") ? "granted" : "recalled");
				}
				case "invoke" -> {
					if (parts.length != 2 || !(e instanceof Mob mob))
						return true;
					var target = lookedLoaded(p, 150);
					// Granted powers report failure; native host skills fail silently.
					if (meta.grants().contains(parts[1])) {
						if (!invoke(p, mob, parts[1], target))
							say(p, "failed");
					} else if (InfectedControl.hostSkills(mob).contains(parts[1])) {
						invokeNative(p, mob, parts[1], target);
					}
				}
				case "swap" -> {
					if (flags > 1 || !swap(p, row.body(), flags == 1, false))
						say(p, "failed");
				}
				case "emergency" -> {
					// Arms only for a loaded body within 1000 blocks; the dimension and epoch
					// saved here let emergency() reject it after either changes.
					if (flags > 1 || e == null || p.distanceToSqr(e) > 1000 * 1000)
						return true;
					EMERGENCY.put(p, new Emergency(row.body(), flags == 1,
							p.level().dimension().identifier().toString(), PlayerService.state(p).epoch()));
					say(p, "emergency_set");
				}
				default -> {
				}
			}
		} catch (IllegalArgumentException ignored) {
		} catch (IOException e) {
			say(p, "storage");
		}
		return true;
	}

	/**
	 * Checks the balance first so a shortfall is reported, then returns whatever the spend call
	 * returns.
	 */
	private static boolean pay(ServerPlayer p, double amount) {
		if (PlayerService.state(p).spirituality() < amount) {
			say(p, "failed");
			return false;
		}
		return RevampSupport.spend(p, amount);
	}

	/**
	 * Validates everything before paying: permissions, mounts, control and channeling, both
	 * cooldowns, the body, both landing spots, both teleport events and every carried item.
	 * Payment comes last, and a refused player teleport refunds it.
	 */
	public static boolean swap(ServerPlayer p, UUID bodyId, boolean objects, boolean emergency) {
		if (!permitted(p, "fool_4_marionette_interchange") || p.isPassenger() || p.isVehicle()
				|| InfectedControl.controlling(p) || PlayerService.channeling(p))
			return false;
		// The persistent-data copy covers the case where the weak in-memory entry is gone.
		long emergencyReady = Math.max(EMERGENCY_CD.getOrDefault(p, 0L),
				p.getPersistentData().getLongOr("lotm_bizarro_emergency_cd", 0L));
		if (PlayerService.state(p).cooldownRemaining("fool_4_marionette_interchange", RevampSupport.now(p)) > 0
				|| emergency && RevampSupport.now(p) < emergencyReady)
			return false;
		try {
			var row = InfectedArchive.get(p.level().getServer()).find(bodyId);
			if (row == null || row.dead() || row.player() || !row.owner().equals(p.getUUID()))
				return false;
			var body = resolve(p, row);
			if (!(body instanceof Mob mob) || body.isPassenger() || body.isVehicle() || body.isSleeping()
					|| InfectedControl.controller(body) != null || p.distanceToSqr(body) > 1000 * 1000)
				return false;
			var first = p.position();
			var second = body.position();
			if (first.distanceToSqr(second) < 1 || !landing(p, p, second, body) || !landing(p, body, first, p)
					|| !teleportAllowed(p, second) || !teleportAllowed(body, first))
				return false;
			var moving = new LinkedHashMap<ItemEntity, Vec3>();
			if (objects) {
				// Gathers at most 8 items near either spot that the player owns and nobody else
				// may pick up; one item failing its landing check aborts the whole swap.
				for (var origin : List.of(first, second)) {
					for (var item : p.level().getEntitiesOfClass(ItemEntity.class,
							new AABB(origin.add(-1, -.25, -1), origin.add(1, 2, 1)),
							i -> i.isAlive() && i.getOwner() == p
									&& (i.getTarget() == null || i.getTarget().equals(p.getUUID())))) {
						if (moving.size() >= 8)
							break;
						// Each item moves by the same displacement as the entity at its origin,
						// keeping its offset.
						var target = item.position().add(origin == first ? second.subtract(first) : first.subtract(second));
						// Items carrying container contents are left behind.
						if (!item.getItem().getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).equals(ItemContainerContents.EMPTY))
							continue;
						if (!itemLanding(p, item, target) || !teleportAllowed(item, target))
							return false;
						moving.put(item, target);
					}
				}
			}
			double cost = emergency ? 45 : 25;
			// Permission is checked again just before paying, since checks above may have posted
			// events.
			if (!permitted(p, "fool_4_marionette_interchange") || !pay(p, cost))
				return false;
			if (!p.teleportTo(p.level(), second.x, second.y, second.z, Set.of(), p.getYRot(), p.getXRot(), false)) {
				var refund = PlayerService.state(p);
				refund.regenerate(cost);
				PlayerService.save(p, refund);
				return false;
			}
			// The body moves only after the player's teleport succeeded; momentum and fall
			// distance are cleared on both.
			body.snapTo(first.x, first.y, first.z, body.getYRot(), body.getXRot());
			body.setDeltaMovement(Vec3.ZERO);
			body.fallDistance = 0;
			mob.getNavigation().stop();
			p.setDeltaMovement(Vec3.ZERO);
			p.fallDistance = 0;
			for (var item : moving.entrySet())
				item.getKey().snapTo(item.getValue());
			var c = PlayerService.state(p);
			// Normal swaps cool down 100 ticks, emergency swaps 1200.
			c.extendCooldown("fool_4_marionette_interchange", RevampSupport.now(p) + (emergency ? 1200 : 100));
			PlayerService.save(p, c);
			if (emergency) {
				EMERGENCY.remove(p);
				EMERGENCY_CD.put(p, RevampSupport.now(p) + 1200);
				p.getPersistentData().putLong("lotm_bizarro_emergency_cd", RevampSupport.now(p) + 1200);
			}
			thread(p, first.add(0, 1, 0), second.add(0, 1, 0), false);
			p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, .7f,
					1.5f);
			say(p, "swapped");
			return true;
		} catch (IOException e) {
			say(p, "storage");
			return false;
		}
	}

	/**
	 * Posts the NeoForge teleport event and refuses if it was cancelled or a listener moved the
	 * target by more than 0.001 blocks (1e-6 squared).
	 */
	private static boolean teleportAllowed(Entity body, Vec3 target) {
		var event = new EntityTeleportEvent(body, (ServerLevel) body.level(), target.x, target.y, target.z);
		NeoForge.EVENT_BUS.post(event);
		return !event.isCanceled() && event.getTarget().distanceToSqr(target) < 1.0E-6;
	}

	/**
	 * The moved bounding box must pass loadedAllowed, stand on a sturdy top face, hit no block
	 * collisions and overlap no living or vehicle entity other than the partner and owner.
	 */
	static boolean landing(ServerPlayer owner, Entity body, Vec3 target, Entity partner) {
		AABB box = body.getBoundingBox().move(target.subtract(body.position()));
		if (!loadedAllowed(owner, box))
			return false;
		BlockPos footing = BlockPos.containing(target).below();
		if (!owner.level().getBlockState(footing).isFaceSturdy(owner.level(), footing, Direction.UP))
			return false;
		for (var shape : owner.level().getBlockCollisions(body, box))
			if (!shape.isEmpty())
				return false;
		return owner.level().getEntities(body, box, e -> e != partner && e != owner && e.isAlive()
				&& (e instanceof LivingEntity || e instanceof VehicleEntity))
				.isEmpty();
	}

	/**
	 * Items need only loaded, allowed terrain and no collision; they skip the footing and entity
	 * checks.
	 */
	private static boolean itemLanding(ServerPlayer p, ItemEntity item, Vec3 target) {
		return loadedAllowed(p, item.getBoundingBox().move(target.subtract(item.position())))
				&& p.level().noCollision(item, item.getBoundingBox().move(target.subtract(item.position())));
	}

	/**
	 * Every block the box touches must be loaded, inside the border and height limits, usable by
	 * the player, free of fluid and not one of the listed hazard blocks.
	 */
	private static boolean loadedAllowed(ServerPlayer p, AABB box) {
		if (box.minY < p.level().getMinY() || box.maxY > p.level().getMaxY())
			return false;
		for (var pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
				BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			if (!p.level().hasChunkAt(pos) || !p.level().getWorldBorder().isWithinBounds(pos)
					|| !WorldService.mayUse(p, pos) || !p.level().getFluidState(pos).isEmpty())
				return false;
			var block = p.level().getBlockState(pos);
			if (block.is(Blocks.FIRE) || block.is(Blocks.SOUL_FIRE) || block.is(Blocks.CACTUS)
					|| block.is(Blocks.POWDER_SNOW) || block.is(Blocks.MAGMA_BLOCK))
				return false;
		}
		return true;
	}

	/**
	 * Lowest priority so the damage seen is final. It fires only for a hit that would kill through
	 * health plus absorption, from another living attacker, not bypassing invulnerability; in PvP
	 * both players must be able to harm each other.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void emergency(LivingDamageEvent.Pre e) {
		if (!(e.getEntity() instanceof ServerPlayer p) || e.getNewDamage() <= 0
				|| e.getNewDamage() < p.getHealth() + p.getAbsorptionAmount() || !p.isAlive()
				|| e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return;
		if (!(e.getSource().getEntity() instanceof LivingEntity attacker) || attacker == p
				|| !EMERGENCY.containsKey(p))
			return;
		var prepared = EMERGENCY.get(p);
		if (!prepared.dimension.equals(p.level().dimension().identifier().toString())
				|| prepared.epoch != PlayerService.state(p).epoch() || (attacker instanceof ServerPlayer q
						&& (!p.canHarmPlayer(q) || !q.canHarmPlayer(p))))
			return;
		var body = p.level().getEntity(prepared.body);
		// Kept before the swap because the event's damage is zeroed afterwards; the body, now at
		// the player's old spot, takes the same amount from the same source.
		float blocked = e.getNewDamage();
		if (!swap(p, prepared.body, prepared.objects, true))
			return;
		e.setNewDamage(0);
		if (body instanceof LivingEntity l && l.isAlive() && WorldService.mayUse(p, l.blockPosition()))
			l.hurtServer(p.level(), e.getSource(), blocked);
	}

	/**
	 * A bound mob without a commander, or aiming at a forbidden target, gets no target; otherwise
	 * its target is replaced by the one computed from its orders.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void target(LivingChangeTargetEvent e) {
		if (!(e.getEntity() instanceof Mob mob) || !mob.getPersistentData().contains(BOUND))
			return;
		var p = commander(mob);
		var next = e.getNewAboutToBeSetTarget();
		if (p == null || next != null && !InfectedControl.mayAttack(p, mob, next)) {
			e.setNewAboutToBeSetTarget(null);
			return;
		}
		try {
			var meta = InfectedArchive.get(p.level().getServer()).marionette(mob.getUUID());
			if (meta != null)
				e.setNewAboutToBeSetTarget(target(p, mob, meta));
		} catch (IOException ignored) {
			e.setNewAboutToBeSetTarget(null);
		}
	}

	/**
	 * Highest priority: damage from a bound entity is cancelled unless its commander or remote
	 * controller may attack the victim.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void damage(LivingIncomingDamageEvent e) {
		var source = e.getSource().getEntity();
		if (!(source instanceof LivingEntity body) || !body.getPersistentData().contains(BOUND))
			return;
		var p = commander(body);
		if (p == null)
			p = InfectedControl.controller(body);
		if (p == null || !InfectedControl.mayAttack(p, body, e.getEntity()))
			e.setCanceled(true);
	}

	/**
	 * Bound mobs never grief.
	 */
	@SubscribeEvent
	public static void grief(EntityMobGriefingEvent e) {
		if (e.getEntity().getPersistentData().contains(BOUND))
			e.setCanGrief(false);
	}

	/**
	 * A bound mob's projectile is cancelled and removed if no owner is found or the impact point
	 * is not usable by that owner.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void impact(ProjectileImpactEvent e) {
		if (!(e.getProjectile().getOwner() instanceof Mob body) || !body.getPersistentData().contains(BOUND))
			return;
		var p = commander(body);
		if (p == null)
			p = InfectedControl.controller(body);
		var pos = BlockPos.containing(e.getRayTraceResult().getLocation());
		if (p == null || !WorldService.mayUse(p, pos)) {
			e.setCanceled(true);
			e.getProjectile().discard();
		}
	}

	/**
	 * A bound mob entering a level is slept, with its archived dimension updated; a dead or
	 * missing row releases it instead. Storage failure sleeps it.
	 */
	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent e) {
		if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof Mob body)
				|| !body.getPersistentData().contains(BOUND))
			return;
		try {
			var row = InfectedArchive.get(level.getServer()).find(body.getUUID());
			if (row != null && !row.dead()) {
				if (!row.dimension().equals(level.dimension().identifier().toString()))
					InfectedArchive.get(level.getServer()).relocate(row, level.dimension().identifier().toString());
				sleep(body);
			} else {
				released(body);
			}
		} catch (IOException ignored) {
			sleep(body);
		}
	}

	/**
	 * Sleeping on leave also drops the ACTIVE link.
	 */
	@SubscribeEvent
	public static void leaving(EntityLeaveLevelEvent e) {
		if (e.getEntity() instanceof Mob mob && mob.getPersistentData().contains(BOUND))
			sleep(mob);
	}

	/**
	 * Rereads the pending count; strain is 4 per lost worm capped at 100, so 30 lost worms give
	 * 100. The loss is acknowledged only after the strain is saved.
	 */
	static void loss(ServerPlayer p, int ignored) {
		if (p == null)
			return;
		try {
			var a = InfectedArchive.get(p.level().getServer());
			int loss = a.pendingWormLoss(p.getUUID());
			if (loss <= 0)
				return;
			var state = OccultService.state(p);
			state.strain(Math.min(100, loss * 4.0), RevampSupport.now(p));
			OccultService.save(p, state);
			a.acknowledgeWormLoss(p.getUUID());
			say(p, "worms_lost", loss);
		} catch (IOException e) {
			say(p, "storage");
		}
	}

	/**
	 * Draws n+1 dust points, 21 for worms and 13 otherwise, skipping unloaded chunks, plus enchant
	 * bursts at both ends.
	 */
	static void thread(ServerPlayer p, Vec3 from, Vec3 to, boolean worm) {
		int n = worm ? 20 : 12;
		for (int i = 0; i <= n; i++) {
			var at = from.lerp(to, i / (double) n);
			if (p.level().hasChunkAt(BlockPos.containing(at)))
				p.level().sendParticles(new DustParticleOptions(worm ? 0xceedd9 : 0xc6b6d9, worm ? .7f : .45f), at.x,
						at.y, at.z, 1, 0, 0, 0, 0);
		}
		for (var at : List.of(from, to))
			p.level().sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 8, .3, .5, .3, .1);
	}

	/**
	 * Fills the screen's JSON: owner totals, then enriches any existing "bodies" rows by their
	 * "id", then lists every grantable power.
	 */
	public static void snapshot(ServerPlayer p, JsonObject out) {
		out.addProperty("bizarro", demigod(p));
		if (!demigod(p))
			return;
		out.addProperty("activeBudget", aiBudget);
		out.addProperty("ownerSp", PlayerService.state(p).spirituality());
		out.addProperty("selected", p.getPersistentData().getStringOr("lotm_bizarro_selected", ""));
		var emergency = EMERGENCY.get(p);
		out.addProperty("emergency", emergency == null ? "" : emergency.body.toString());
		try {
			var a = InfectedArchive.get(p.level().getServer());
			int worms = a.distributed(p.getUUID()), lost = a.lostWorms(p.getUUID());
			// Available worms are 50 minus distributed and lost, floored at 0.
			out.addProperty("wormsAvailable", Math.max(0, 50 - worms - lost));
			out.addProperty("wormsDistributed", worms);
			out.addProperty("wormsLost", lost);
			out.addProperty("wormReserve", worms * 2);
			// Without a "bodies" array the loop runs over an empty one.
			for (JsonElement element : out.has("bodies") ? out.getAsJsonArray("bodies") : new JsonArray()) {
				var row = element.getAsJsonObject();
				var r = a.find(UUID.fromString(row.get("id").getAsString()));
				var m = a.marionette(r.body());
				var e = resolve(p, r);
				row.addProperty("species", m == null ? e == null ? "?" : e.getType().getDescriptionId() : m.species());
				row.addProperty("group", m == null ? 3 : m.group());
				row.addProperty("distance", e == null ? -1f : p.distanceTo(e));
				// Status precedence: unloaded or other dimension, then remote control, active
				// link, out of 150-block range, and reserve.
				row.addProperty("status", e == null
						? r.dimension().equals(p.level().dimension().identifier().toString()) ? "unloaded" : "dimension"
						: InfectedControl.controller(e) == p ? "remote" : active(p, e) ? "active"
								: p.distanceToSqr(e) > 150 * 150 ? "range" : "reserve");
				row.addProperty("swappable", e instanceof Mob && p.distanceToSqr(e) <= 1000 * 1000);
				var grants = new JsonArray();
				if (m != null)
					m.grants().forEach(grants::add);
				row.add("grants", grants);
				var skills = new JsonArray();
				if (e != null)
					for (var id : InfectedControl.hostSkills(e)) {
						var s = new JsonObject();
						s.addProperty("id", id);
						var def = BizarroPowers.get(id);
						var native_ = Catalog.INSTANCE.ability(id);
						// Bizarro powers use a translation key; native abilities use the catalog
						// name, falling back to the raw id.
						s.addProperty("name", def != null ? "lotm.bizarro.power." + id
								: native_ == null ? id : native_.name());
						s.addProperty("granted", def != null);
						s.addProperty("cost", def != null ? def.cost() : native_ == null ? 0 : native_.cost());
						s.addProperty("cooldown",
								def != null ? def.cooldown() : native_ == null ? 0 : native_.cooldownTicks());
						skills.add(s);
					}
				row.add("skills", skills);
			}
		} catch (IOException e) {
			say(p, "storage");
		}
		// The grantable catalog is added even after a storage error.
		var catalog = new JsonArray();
		for (var power : BizarroPowers.definitions()) {
			var row = new JsonObject();
			row.addProperty("id", power.id());
			row.addProperty("name", "lotm.bizarro.power." + power.id());
			row.addProperty("cost", power.cost());
			row.addProperty("worms", power.worms());
			row.addProperty("cooldown", power.cooldown());
			catalog.add(row);
		}
		out.add("grantable", catalog);
	}

	/**
	 * Static-only holder.
	 */
	private BizarroMarionettes() {
	}

	/**
	 * An armed emergency swap: target body, whether to carry items, and the dimension and epoch
	 * when it was armed.
	 */
	private record Emergency(UUID body, boolean objects, String dimension, long epoch) {
	}
}
