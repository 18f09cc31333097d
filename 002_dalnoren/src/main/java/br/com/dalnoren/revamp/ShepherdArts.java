/*
 * Server-side logic for two hanged-man abilities: one gathers the echoes of ranked mobs a player
 * kills and captures them as souls, and the other casts the retained techniques of the active
 * soul. A kill is recorded by `died` and checked one tick later in `confirmDeaths`, which writes
 * an ECHO record to the per-server archive. Every 20 ticks `tick` spawns armor-stand bodies for
 * nearby echoes and removes stale ones. `cast`, `secondary` and menu `action` requests only queue
 * a timed `Prep`. When its end tick arrives, `tick` calls `finish`, which checks everything again
 * before it changes the archive. Runtime data lives in static maps keyed by player with weak keys,
 * and a per-menu nonce ties each UI request to the window it came from.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.mixin.DisplayAccess;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.math.Transformation;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Every member is static. The private constructor at the end keeps the class from being
 * instantiated.
 */
public final class ShepherdArts {
	/**
	 * Persistent-data flag put on every display and armor stand this class spawns, so `loaded` can
	 * discard any of them that come back from a saved chunk.
	 */
	private static final String VISUAL = "lotm_shepherd_echo";
	/**
	 * Server-side UUIDs of live echo bodies, which `projection` reads on the server. An id is
	 * added just before the body joins the level and removed again if joining fails or when the
	 * `Echo` is removed.
	 */
	private static final Set<UUID> LIVE_ECHOES = new HashSet<>();
	/**
	 * Client-side counterpart of LIVE_ECHOES, filled only by `visualShape` and emptied by
	 * `resetVisuals`.
	 */
	private static final Set<UUID> CLIENT_ECHOES = new HashSet<>();
	/**
	 * Keyed by mob UUID, so a second death event for the same mob overwrites the first before it
	 * is confirmed. `confirmDeaths` drains it one tick later.
	 */
	private static final Map<UUID, LivingDeathEvent> DEATHS = new HashMap<>();
	/**
	 * Next tick at which the storage error may be told to a player again, which limits that
	 * message to once per 100 ticks.
	 */
	private static final Map<ServerPlayer, Long> NOTICES = new WeakHashMap<>();
	/**
	 * Weak keys let an entry disappear once its player object is no longer referenced. Logout and
	 * server stop still clear entries explicitly through `clear`.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
	private static final Map<ServerPlayer, Window> WINDOWS = new WeakHashMap<>();

	/**
	 * One open menu session. Requests must carry its nonce, and it expires 1200 ticks after
	 * opening unless an accepted action pushes that back. lastAction starts at -100 so the first
	 * action always passes the 3-tick throttle.
	 */
	private static final class Window {
		final String nonce = UUID.randomUUID().toString();
		final RevampRuntime.Context context;
		long until;
		long lastAction = -100L;

		Window(ServerPlayer player) {
			context = RevampRuntime.Context.capture(player);
			until = RevampSupport.now(player) + 1200L;
		}
	}

	/**
	 * A pending action waiting for its windup. kind is "capture", "swap" or "retain", and any
	 * other kind is handled as a technique cast. receipt is the soul record seen at the start:
	 * `finish` compares it by equality with the archive's current record and aborts if they
	 * differ. health is the floor, and any drop below it cancels.
	 */
	private record Prep(
			String kind,
			UUID source,
			ShepherdArchive.Soul receipt,
			long until,
			float health,
			ShepherdTechniques.Plan technique
	) {
	}

	/**
	 * Entities that show one stored echo. mask and ring may be null when their display failed to
	 * spawn, so only body is always present.
	 */
	private record Echo(UUID source, ArmorStand body, Display.ItemDisplay mask, Display.ItemDisplay ring) {
		/**
		 * Unregisters the body from LIVE_ECHOES and PowerForms before discarding it, so neither
		 * still refers to a dead entity.
		 */
		void remove() {
			LIVE_ECHOES.remove(body.getUUID());
			PowerForms.clear(body.getUUID());
			body.discard();
			if (mask != null)
				mask.discard();
			if (ring != null)
				ring.discard();
		}
	}

	/**
	 * Per-player runtime data. active mirrors the archive owner's active soul. release and
	 * releaseUntil hold a two-step release confirmation. scan is the next tick for the echo scan,
	 * and mantle is a short-lived mask display over the player.
	 */
	private static final class State {
		final RevampRuntime.Context context;
		Prep prep;
		UUID active;
		UUID release;
		long releaseUntil;
		long scan;
		Display.ItemDisplay mantle;
		long mantleUntil;
		ShepherdArchive.Mode requestedMode = ShepherdArchive.Mode.TECHNIQUES;
		/**
		 * Insertion-ordered map from soul source UUID to its spawned echo. It holds at most one
		 * entry per source.
		 */
		final Map<UUID, Echo> echoes = new LinkedHashMap<>();

		State(ServerPlayer player) {
			context = RevampRuntime.Context.capture(player);
		}
	}

	/**
	 * The two ability ids this class answers to. `cast`, `secondary` and `describe` ignore any
	 * other id.
	 */
	public static Set<String> ids() {
		return Set.of("revamp_hanged_man_pastoreio", "revamp_hanged_man_manifestar");
	}

	public static void register() {
		NeoForge.EVENT_BUS.register(ShepherdArts.class);
		NeoForge.EVENT_BUS.register(ShepherdTechniques.class);
	}

	private static void say(ServerPlayer player, String key, Object... values) {
		player.sendSystemMessage(Component.translatable("lotm.shepherd." + key, values));
	}

	/**
	 * Throttled storage warning. A first failure at tick 500 sends it and sets the next allowed
	 * tick to 600, so failures at ticks 501 to 599 stay silent. With no entry, Long.MIN_VALUE lets
	 * the first call through.
	 */
	private static void storage(ServerPlayer player) {
		if (RevampSupport.now(player) >= NOTICES.getOrDefault(player, Long.MIN_VALUE)) {
			NOTICES.put(player, RevampSupport.now(player) + 100L);
			RevampSupport.tell(player, "storage");
		}
	}

	private static ShepherdArchive archive(ServerPlayer player) {
		return ShepherdArchive.get(player.level().getServer());
	}

	/**
	 * Only checks that the gathering module is acquired. Whether it can be used right now is
	 * decided by `permitted`.
	 */
	public static boolean enabled(ServerPlayer player) {
		return RevampModules.acquired(PlayerService.state(player), "revamp_hanged_man_pastoreio");
	}

	/**
	 * Use requires all of these: the player is usable, sanity is above zero, no refuge is closed,
	 * the module is acquired, the player is not asleep or riding, neither law nor transfers block
	 * the id, and any "lotm_spell_silence_until" tick has passed. A missing silence value reads as
	 * 0, which never blocks.
	 */
	private static boolean permitted(ServerPlayer player, String id) {
		return RevampSupport.usable(player)
				&& OccultService.state(player).sanity > 0.0
				&& !BodyRefuge.closed(player)
				&& RevampModules.acquired(PlayerService.state(player), id)
				&& !player.isSleeping()
				&& !player.isPassenger()
				&& !RevampLaw.blocks(player, id)
				&& !RevampTransfers.blocked(player, id)
				&& player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(player);
	}

	/**
	 * Returns the player's State and creates it if needed. If the stored one was captured under a
	 * context that no longer matches, `clear` removes it (with its echo bodies) and a fresh one is
	 * seeded with the archive owner's active soul. Any archive IOException propagates to the
	 * caller.
	 */
	private static State state(ServerPlayer player) throws IOException {
		State state = STATES.get(player);
		if (state != null && !state.context.valid(player)) {
			clear(player);
			state = null;
		}
		if (state == null) {
			state = new State(player);
			state.active = archive(player).owner(player.getUUID()).active;
			STATES.put(player, state);
		}
		return state;
	}

	/**
	 * Soul capacity grows with acting percent: 100 or more gives 7, 60 to 99 gives 6, 25 to 59
	 * gives 5, and anything lower gives 4. For example, 60 gives 6 and 24 gives 4.
	 */
	public static int capacity(ServerPlayer player) {
		int acting = PlayerService.state(player).actingPercent();
		return acting >= 100 ? 7 : acting >= 60 ? 6 : acting >= 25 ? 5 : 4;
	}

	/**
	 * True only while a Prep is waiting. Every entry point that starts a new Prep or opens the
	 * menu refuses while this holds.
	 */
	public static boolean busy(ServerPlayer player) {
		State state = STATES.get(player);
		return state != null && state.prep != null;
	}

	/**
	 * True while a Prep waits, while the mantle display exists, or while the techniques side
	 * reports a sustained effect. The && on the mantle check binds before the ||.
	 */
	public static boolean sustained(ServerPlayer player) {
		State state = STATES.get(player);
		return busy(player) || state != null && state.mantle != null || ShepherdTechniques.sustained(player);
	}

	/**
	 * Returns the archive record only when it is still a SOUL owned by this player. Otherwise,
	 * including for an unknown source, it returns null.
	 */
	private static ShepherdArchive.Soul owned(ServerPlayer player, UUID source) throws IOException {
		ShepherdArchive.Soul soul = archive(player).find(source);
		return soul != null
				&& soul.status() == ShepherdArchive.Status.SOUL
				&& soul.owner().equals(player.getUUID())
				? soul
				: null;
	}

	/**
	 * Requires that the source is the cached active soul, that the State context is still valid,
	 * that the module is acquired, and that the archive still lists it as an owned soul. An
	 * archive failure counts as not active.
	 */
	public static boolean active(ServerPlayer player, UUID source) {
		State state = STATES.get(player);
		if (state == null || source == null || !source.equals(state.active) || !state.context.valid(player) || !enabled(player))
			return false;
		try {
			return owned(player, source) != null;
		} catch (IOException invalid) {
			return false;
		}
	}

	/**
	 * The menu cursor wins when it still points at an owned soul. Otherwise the first owned soul
	 * is used, and null means the player owns no souls.
	 */
	private static ShepherdArchive.Soul selected(ServerPlayer player) throws IOException {
		ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
		ShepherdArchive.Soul cursor = owned(player, owner.cursor);
		if (cursor != null)
			return cursor;
		List<ShepherdArchive.Soul> souls = archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL);
		return souls.isEmpty() ? null : souls.getFirst();
	}

	private static ShepherdArchive.Soul current(ServerPlayer player) throws IOException {
		return owned(player, state(player).active);
	}

	/**
	 * Uses the owner's chosen technique when it is among this soul's candidates, and otherwise
	 * falls back to the soul's first retained technique. A null soul gives null.
	 */
	private static WildBeyonderSpellbook.Spell technique(ServerPlayer player, ShepherdArchive.Soul soul) throws IOException {
		if (soul == null)
			return null;
		ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
		return WildBeyonderSpellbook.get(soul.candidates().contains(owner.technique)
				? owner.technique
				: soul.retained().getFirst());
	}

	/**
	 * Scales the spell's cost, as a share of its sequence's spirituality, onto the caster's
	 * maximum, rounded to two decimals. For example, cost 7 against a sequence maximum of 300 is
	 * 0.0233, and times a player maximum of 100 that gives 2.33.
	 */
	public static double cost(ServerPlayer player, WildBeyonderSpellbook.Spell spell) {
		return Math.round(spell.cost() / WildBeyonderSpellbook.maxSpirituality(spell.sequence())
				* PlayerService.state(player).maxSpirituality() * 100.0) / 100.0;
	}

	/**
	 * Strain added per technique cast: 0.25 for a hanged-man soul, 0.5 for a neighbouring path,
	 * 1.5 for any other path.
	 */
	private static double pressure(ShepherdArchive.Soul soul) {
		return soul.path().equals("hanged_man") ? 0.25 : BeyonderActors.nearPath("hanged_man", soul.path()) ? 0.5 : 1.5;
	}

	/**
	 * An echo can be captured only while it is unexpired, owned by this player, in the player's
	 * dimension, within 8 blocks (64 squared), in a loaded chunk, and visible from the eyes to a
	 * point 0.6 above it.
	 */
	private static boolean echoNear(ServerPlayer player, ShepherdArchive.Soul soul) {
		return soul != null
				&& soul.status() == ShepherdArchive.Status.ECHO
				&& soul.owner().equals(player.getUUID())
				&& soul.echoUntil() > RevampSupport.now(player)
				&& soul.dimension().equals(player.level().dimension().identifier().toString())
				&& player.distanceToSqr(new Vec3(soul.x(), soul.y(), soul.z())) <= 64.0
				&& player.level().hasChunkAt(BlockPos.containing(soul.x(), soul.y(), soul.z()))
				&& ArcaneGeometry.line(player, player.getEyePosition(), new Vec3(soul.x(), soul.y() + 0.6, soul.z()));
	}

	/**
	 * The echo body the player looks at within 8 blocks takes priority. Otherwise the reachable
	 * echo with the latest defeated tick is chosen, and null means none qualifies.
	 */
	private static ShepherdArchive.Soul echo(ServerPlayer player) throws IOException {
		State state = state(player);
		LivingEntity looked = RevampSupport.looked(player, 8.0);
		if (looked != null)
			for (Echo entry : state.echoes.values())
				if (entry.body == looked) {
					ShepherdArchive.Soul soul = archive(player).find(entry.source);
					if (echoNear(player, soul))
						return soul;
				}
		return archive(player).owned(player.getUUID(), ShepherdArchive.Status.ECHO).stream()
				.filter(entry -> echoNear(player, entry))
				.max(Comparator.comparingLong(ShepherdArchive.Soul::defeated))
				.orElse(null);
	}

	/**
	 * Excludes mobs that are not real ranked Beyonders: contact NPCs, invulnerable mobs, tagged
	 * projections, summons, owned, training or service mobs, dream bodies, thread-bound or
	 * funeral-echo mobs, and controlled wild Beyonders.
	 */
	private static boolean validSource(Mob mob) {
		return BeyonderActors.ranked(mob)
				&& !(mob instanceof ExpansionOrganizations.ContactNpc)
				&& !mob.isPermanentlyInvulnerable()
				&& Collections.disjoint(mob.entityTags(), Set.of(
						"lotm_skill_projection",
						"lotm_summoned",
						"lotm_owned",
						"lotm_training",
						"lotm_service_npc"))
				&& !mob.getPersistentData().getBooleanOr("lotm_dream_avatar", false)
				&& !mob.getPersistentData().getBooleanOr("lotm_dream_body", false)
				&& !mob.getPersistentData().contains("lotm_revamp_threads_prior")
				&& !mob.getPersistentData().contains("lotm_funeral_echo")
				&& !WildBeyonderPowers.controlled(mob);
	}

	/**
	 * Only records player kills of ranked mobs. The checks wait for `confirmDeaths`, because a
	 * later handler may still cancel the event or the mob may survive.
	 */
	@SubscribeEvent
	public static void died(LivingDeathEvent event) {
		if (event.getSource().getEntity() instanceof ServerPlayer
				&& event.getEntity() instanceof Mob mob
				&& BeyonderActors.ranked(mob))
			DEATHS.put(mob.getUUID(), event);
	}

	@SubscribeEvent
	public static void confirmed(ServerTickEvent.Post event) {
		confirmDeaths(event.getServer());
	}

	/**
	 * Called after each server tick. Events from other servers stay queued. Each event for this
	 * server is removed before its checks run, so it is looked at exactly once whether it succeeds
	 * or not.
	 */
	static void confirmDeaths(MinecraftServer server) {
		Iterator<LivingDeathEvent> events = DEATHS.values().iterator();
		while (events.hasNext()) {
			LivingDeathEvent event = events.next();
			if (event.getEntity().level().getServer() != server)
				continue;
			events.remove();
			// A kill yields an echo only if the death stood, the killer has the module, the mob is
			// a valid source not already seen, it lies within 16 blocks (256 squared), the killer
			// may use that position, and the killer can see the mob.
			if (event.isCanceled()
					|| event.getEntity().isAlive()
					|| !(event.getEntity() instanceof Mob source)
					|| !(event.getSource().getEntity() instanceof ServerPlayer player)
					|| !enabled(player)
					|| !validSource(source)
					|| source.getPersistentData().getBooleanOr("lotm_grazing_death_seen", false)
					|| player.distanceToSqr(source) > 256.0
					|| !WorldService.mayUse(player, source.blockPosition())
					|| !player.hasLineOfSight(source))
				continue;
			try {
				// Up to 10 distinct spell ids from the mob's pathway and sequence that the
				// techniques side accepts. With none, no echo is recorded.
				List<String> spells = WildBeyonderSpellbook
						.spells(BeyonderActors.pathway(source), BeyonderActors.sequence(source))
						.stream()
						.filter(ShepherdTechniques::compatible)
						.map(WildBeyonderSpellbook.Spell::id)
						.distinct()
						.limit(10L)
						.toList();
				if (spells.isEmpty())
					continue;
				// Control characters are stripped from the display name. A blank result becomes
				// "Beyonder", and anything longer is cut to 128 characters.
				String name = source.getDisplayName().getString().replaceAll("\\p{Cntrl}", "");
				if (name.isBlank())
					name = "Beyonder";
				if (name.length() > 128)
					name = name.substring(0, 128);
				// The physique snapshot uses 0 attack damage when the mob lacks that attribute. A
				// null result records nothing and leaves the mob unflagged.
				ShepherdArchive.Soul soul = archive(player).echo(
						source.getUUID(),
						player.getUUID(),
						name,
						BeyonderActors.pathway(source),
						BeyonderActors.sequence(source),
						player.level().dimension().identifier().toString(),
						source.getX(),
						source.getY(),
						source.getZ(),
						RevampSupport.now(player),
						spells,
						new ShepherdArchive.Physique(
								source.getMaxHealth(),
								source.getAttribute(Attributes.ATTACK_DAMAGE) == null
										? 0.0
										: source.getAttributeValue(Attributes.ATTACK_DAMAGE),
								source.getArmorValue(),
								source.getAttributeValue(Attributes.MOVEMENT_SPEED),
								WildBeyonderSpellbook.maxSpirituality(BeyonderActors.sequence(source))));
				if (soul != null) {
					// Flagging the mob stops the same corpse from producing a second echo.
					// Resetting scan to 0 makes the next tick spawn the echo body at once.
					source.getPersistentData().putBoolean("lotm_grazing_death_seen", true);
					say(player, "echo", Component.literal(soul.name()),
							L10n.component(Catalog.INSTANCE.pathway(soul.path()).name()), soul.rank());
					state(player).scan = 0L;
				}
			} catch (IOException | IllegalArgumentException invalid) {
				storage(player);
			}
		}
	}

	/**
	 * Returns false only for ids that belong to other handlers. Every outcome for its own two ids,
	 * including refusals, returns true so the caller treats the key press as handled.
	 */
	public static boolean cast(ServerPlayer player, String id) {
		if (!ids().contains(id))
			return false;
		try {
			State state = state(player);
			if (!permitted(player, id) || PlayerService.channeling(player)) {
				RevampSupport.tell(player, "unavailable");
				return true;
			}
			// Gathering: sneaking opens the menu. Otherwise it needs a reachable echo (and opens
			// the menu when there is none), free soul capacity and no module cooldown, then queues
			// a 60-tick capture.
			if (id.equals("revamp_hanged_man_pastoreio")) {
				if (player.isShiftKeyDown()) {
					open(player);
					return true;
				}
				ShepherdArchive.Soul found = echo(player);
				if (found == null) {
					open(player);
					return true;
				}
				if (archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL).size() >= capacity(player)) {
					say(player, "full", capacity(player));
					return true;
				}
				if (PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0L) {
					RevampSupport.tell(player, "denied", "COOLDOWN");
					return true;
				}
				state.prep = new Prep("capture", found.source(), found, RevampSupport.now(player) + 60L, player.getHealth(), null);
				SkillFeedback.begin(player, id, 60);
				return true;
			}
			// Manifesting: sneaking opens the menu, and a soul borrowed in physique mode cannot
			// cast techniques.
			if (player.isShiftKeyDown()) {
				open(player);
				return true;
			}
			if (archive(player).owner(player.getUUID()).mode == ShepherdArchive.Mode.PHYSIQUE) {
				say(player, "physique_blocks");
				return true;
			}
			ShepherdArchive.Soul soul = current(player);
			WildBeyonderSpellbook.Spell spell = technique(player, soul);
			// The chosen technique must still be retained, because the fallback in `technique`
			// does not check that for the owner's own choice. A null spell means there is no
			// active soul.
			if (spell == null || !soul.retained().contains(spell.id())) {
				say(player, "retain");
				return true;
			}
			ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
			// Three cooldowns all block a cast: the archive's global lockout, the per-spell
			// archive cooldown and the module's own cooldown.
			if (owner.globalUntil > RevampSupport.now(player)
					|| owner.cooldowns.getOrDefault(spell.id(), 0L) > RevampSupport.now(player)
					|| PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0L) {
				RevampSupport.tell(player, "denied", "COOLDOWN");
				return true;
			}
			// A null plan means the spell's conditions are not met right now. The player then gets
			// the failed-conditions message and the full technique readout.
			ShepherdTechniques.Plan plan = ShepherdTechniques.prepare(player, spell);
			if (plan == null) {
				say(player, "conditions");
				inspectTechnique(player, soul, spell);
				return true;
			}
			// The windup length comes from the spell. The mantle and the cast visual start now,
			// aimed 2 blocks along the plan's direction.
			state.prep = new Prep("technique", soul.source(), soul, RevampSupport.now(player) + spell.windup(), player.getHealth(), plan);
			SkillFeedback.begin(player, id, spell.windup());
			mantle(player, state, soul);
			SkillActions.start(player, spell.id(), profile(spell), "cast", player.getEyePosition(),
					player.getEyePosition().add(plan.aim().scale(2.0)), spell.windup());
			return true;
		} catch (IOException bad) {
			storage(player);
			return true;
		}
	}

	/**
	 * Every open replaces the old window with one holding a new nonce, so requests from an older
	 * menu are refused.
	 */
	public static void open(ServerPlayer player) {
		if (!permitted(player, "revamp_hanged_man_pastoreio") || busy(player) || PlayerService.channeling(player))
			return;
		try {
			WINDOWS.put(player, new Window(player));
			sendWindow(player);
		} catch (IOException bad) {
			WINDOWS.remove(player);
			storage(player);
		}
	}

	/**
	 * Builds the menu JSON for the current window, and does nothing if none is open. Displayed
	 * damage is capped at 9 and heal at 6, and tick values are turned into seconds by dividing by
	 * 20.
	 */
	private static void sendWindow(ServerPlayer player) throws IOException {
		Window window = WINDOWS.get(player);
		if (window == null)
			return;
		JsonObject out = new JsonObject();
		out.addProperty("nonce", window.nonce);
		out.addProperty("capacity", capacity(player));
		out.addProperty("switchCost", RevampModules.referenceCost(5, 2.0));
		ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
		ShepherdArchive.Soul selected = selected(player);
		out.addProperty("selected", selected == null ? "" : selected.source().toString());
		out.addProperty("mode", owner.mode.name());
		// The release confirmation is sent only as the armed source id. Its 100-tick expiry is not
		// included.
		out.addProperty("releaseConfirm", state(player).release == null
				? ""
				: state(player).release.toString());
		JsonArray rows = new JsonArray();
		for (ShepherdArchive.Soul soul : archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL)) {
			JsonObject row = new JsonObject();
			row.addProperty("source", soul.source().toString());
			row.addProperty("name", soul.name());
			row.addProperty("path", soul.path());
			row.addProperty("rank", soul.rank());
			row.addProperty("active", soul.source().equals(owner.active));
			if (soul.physique() != null)
				row.add("physique", new Gson().toJsonTree(soul.physique()));
			JsonArray techniques = new JsonArray();
			for (String candidateId : soul.candidates()) {
				WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(candidateId);
				if (spell == null)
					continue;
				JsonObject item = new JsonObject();
				item.addProperty("id", candidateId);
				item.addProperty("name", spell.name());
				item.addProperty("description", Catalog.INSTANCE.ability(candidateId).description());
				item.addProperty("retained", soul.retained().contains(candidateId));
				item.addProperty("selected", soul.source().equals(owner.active)
						&& owner.technique.equals(candidateId));
				item.addProperty("cost", cost(player, spell));
				item.addProperty("cooldown", spell.cooldown() / 20.0);
				// Remaining time is the later of the global and per-spell cooldowns. For example,
				// global until 1000, spell until 1100 and now 1040 give 60 ticks, shown as 3.0
				// seconds.
				item.addProperty("remaining", Math.max(0L, Math.max(owner.globalUntil,
						owner.cooldowns.getOrDefault(candidateId, 0L)) - RevampSupport.now(player)) / 20.0);
				item.addProperty("damage", Math.min(9.0, spell.damage()));
				item.addProperty("heal", Math.min(6.0, spell.heal()));
				item.addProperty("range", spell.range());
				item.addProperty("form", spell.form().name().toLowerCase(Locale.ROOT));
				item.addProperty("condition", ShepherdTechniques.conditionKey(spell));
				techniques.add(item);
			}
			row.add("techniques", techniques);
			rows.add(row);
		}
		out.add("rows", rows);
		ShepherdNetwork.send(player, out.toString());
	}

	/**
	 * Tells the client to close and forgets the window, so any later request with the old nonce is
	 * dropped.
	 */
	private static void closeWindow(ServerPlayer player) {
		WINDOWS.remove(player);
		ShepherdNetwork.send(player, "{\"close\":true}");
	}

	static String windowNonce(ServerPlayer player) {
		Window window = WINDOWS.get(player);
		return window == null ? "" : window.nonce;
	}

	/**
	 * Checks run in order: nonce match, plain close, then session validity, where any failure
	 * closes the window. Next comes a 3-tick throttle, after which the action is applied and the
	 * expiry is pushed 1200 ticks ahead.
	 */
	public static void action(ServerPlayer player, ShepherdNetwork.Action request) {
		Window window = WINDOWS.get(player);
		if (window == null || !window.nonce.equals(request.nonce()))
			return;
		// A client-side close only forgets the window and needs no close message back.
		if (request.action().equals("close")) {
			WINDOWS.remove(player);
			return;
		}
		if (!window.context.valid(player)
				|| window.until < RevampSupport.now(player)
				|| !permitted(player, "revamp_hanged_man_pastoreio")
				|| busy(player)
				|| PlayerService.channeling(player)) {
			closeWindow(player);
			return;
		}
		// Throttle example: with lastAction 200, a request at 202 is ignored and one at 203 is
		// accepted. Ignored requests do not extend the window.
		if (RevampSupport.now(player) - window.lastAction < 3L)
			return;
		window.lastAction = RevampSupport.now(player);
		window.until = RevampSupport.now(player) + 1200L;
		try {
			State state = state(player);
			// Resting needs no soul id. It deactivates the current soul and drops both technique
			// and physique effects.
			if (request.action().equals("rest")) {
				archive(player).deactivate(player.getUUID());
				state.active = null;
				ShepherdTechniques.clear(player);
				ShepherdPhysique.clear(player);
				closeWindow(player);
				say(player, "rested");
				return;
			}
			// An unparseable id or a soul the player does not own ends the request silently.
			UUID source;
			try {
				source = UUID.fromString(request.source());
			} catch (IllegalArgumentException invalid) {
				return;
			}
			ShepherdArchive.Soul soul = owned(player, source);
			if (soul == null)
				return;
			switch (request.action()) {
				case "select" -> {
					archive(player).cursor(player.getUUID(), source);
					state.release = null;
					sendWindow(player);
				}
				// Borrowing a soul in technique or physique mode costs a 60-tick windup. Physique
				// needs a recorded physique, and asking for what is already active just closes the
				// menu.
				case "techniques", "physique" -> {
					ShepherdArchive.Mode mode = request.action().equals("physique")
							? ShepherdArchive.Mode.PHYSIQUE
							: ShepherdArchive.Mode.TECHNIQUES;
					if (mode == ShepherdArchive.Mode.PHYSIQUE && soul.physique() == null)
						return;
					ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
					if (source.equals(state.active) && owner.mode == mode) {
						closeWindow(player);
						return;
					}
					state.requestedMode = mode;
					state.prep = new Prep("swap", source, soul, RevampSupport.now(player) + 60L, player.getHealth(), null);
					closeWindow(player);
					SkillFeedback.begin(player, "revamp_hanged_man_pastoreio", 60);
				}
				// A technique can be picked only on the active soul, in technique mode, and only
				// from its retained set.
				case "technique" -> {
					if (!source.equals(state.active)
							|| archive(player).owner(player.getUUID()).mode != ShepherdArchive.Mode.TECHNIQUES
							|| !soul.retained().contains(request.technique()))
						return;
					archive(player).technique(player.getUUID(), request.technique());
					sendWindow(player);
				}
				// Retention toggles need a candidate of the active soul and keep 1 to 3 retained:
				// removing the last one or adding a fourth is refused.
				case "retain" -> {
					if (!source.equals(state.active) || !soul.candidates().contains(request.technique()))
						return;
					boolean remove = soul.retained().contains(request.technique());
					if (remove && soul.retained().size() == 1 || !remove && soul.retained().size() >= 3) {
						say(player, "loadout_full");
						sendWindow(player);
						return;
					}
					WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(request.technique());
					state.prep = new Prep("retain", source, soul, RevampSupport.now(player) + 60L,
							player.getHealth(), new ShepherdTechniques.Plan(spell, Vec3.ZERO,
							null, null, null, ItemStack.EMPTY, null));
					closeWindow(player);
					SkillFeedback.begin(player, "revamp_hanged_man_manifestar", 60);
				}
				// Release takes two clicks. The first arms the source for 100 ticks, and a second
				// click on the same source inside that span releases it and clears its effects if
				// it was active.
				case "release" -> {
					if (source.equals(state.release) && state.releaseUntil > RevampSupport.now(player)) {
						archive(player).release(soul);
						if (source.equals(state.active)) {
							state.active = null;
							ShepherdTechniques.clear(player);
							ShepherdPhysique.clear(player);
						}
						state.release = null;
						say(player, "released", Component.literal(soul.name()));
						sendWindow(player);
					} else {
						state.release = source;
						state.releaseUntil = RevampSupport.now(player) + 100L;
						sendWindow(player);
					}
				}
				default -> {
				}
			}
		} catch (IOException bad) {
			closeWindow(player);
			storage(player);
		}
	}

	/**
	 * Maps spell forms to cast visuals: SHOT and BEAM to projectile, HEAL and CLEANSE to heal,
	 * GUARD, BUFF, STANCE and TRAP to ward, and every other form to impact.
	 */
	private static ActionVisual.Profile profile(WildBeyonderSpellbook.Spell spell) {
		return switch (spell.form()) {
			case SHOT, BEAM -> ActionVisual.Profile.PROJECTILE;
			case HEAL, CLEANSE -> ActionVisual.Profile.HEAL;
			case GUARD, BUFF, STANCE, TRAP -> ActionVisual.Profile.WARD;
			default -> ActionVisual.Profile.IMPACT;
		};
	}

	/**
	 * The secondary key. For gathering it cycles the selected soul, or with sneak does the
	 * two-step release. For manifesting it cycles the active soul's technique, or with sneak
	 * queues a retain toggle.
	 */
	public static void secondary(ServerPlayer player, String id) {
		if (!ids().contains(id) || busy(player) || !permitted(player, id))
			return;
		try {
			State state = state(player);
			List<ShepherdArchive.Soul> souls = archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL);
			if (souls.isEmpty()) {
				say(player, "empty");
				return;
			}
			if (id.equals("revamp_hanged_man_pastoreio")) {
				ShepherdArchive.Soul selected = selected(player);
				if (player.isShiftKeyDown()) {
					if (state.release != null && state.release.equals(selected.source())
							&& state.releaseUntil > RevampSupport.now(player)) {
						archive(player).release(selected);
						if (selected.source().equals(state.active)) {
							ShepherdTechniques.clear(player);
							ShepherdPhysique.clear(player);
							state.active = null;
						}
						state.release = null;
						say(player, "released", Component.literal(selected.name()));
					} else {
						state.release = selected.source();
						state.releaseUntil = RevampSupport.now(player) + 100L;
						say(player, "release_confirm", Component.literal(selected.name()));
					}
					return;
				}
				// Cycling wraps around. With 3 souls and the selection at index 2, (2 + 1) % 3
				// gives 0, so it returns to the first.
				int at = souls.indexOf(selected);
				ShepherdArchive.Soul next = souls.get((at + 1) % souls.size());
				archive(player).cursor(player.getUUID(), next.source());
				inspect(player, next);
				return;
			}
			ShepherdArchive.Soul soul = current(player);
			if (soul == null) {
				say(player, "empty");
				return;
			}
			WildBeyonderSpellbook.Spell spell = technique(player, soul);
			if (player.isShiftKeyDown()) {
				boolean removing = soul.retained().contains(spell.id());
				// Sneak toggles refuse removing the only retained technique and adding once
				// exactly 3 are retained. Otherwise a 60-tick retain Prep is queued.
				if (removing && soul.retained().size() == 1 || !removing && soul.retained().size() == 3) {
					say(player, "loadout_full");
					return;
				}
				state.prep = new Prep("retain", soul.source(), soul, RevampSupport.now(player) + 60L,
						player.getHealth(), new ShepherdTechniques.Plan(spell, Vec3.ZERO,
						null, null, null, ItemStack.EMPTY, null));
				SkillFeedback.begin(player, "revamp_hanged_man_manifestar", 60);
				return;
			}
			// Advances to the next candidate of the soul and wraps to the first after the last.
			int index = soul.candidates().indexOf(spell.id());
			String next = soul.candidates().get((index + 1) % soul.candidates().size());
			archive(player).technique(player.getUUID(), next);
			inspectTechnique(player, soul, WildBeyonderSpellbook.get(next));
		} catch (IOException bad) {
			storage(player);
		}
	}

	/**
	 * Prints the soul's name, pathway, rank and stored count against capacity, then one line per
	 * retained technique.
	 */
	private static void inspect(ServerPlayer player, ShepherdArchive.Soul soul) throws IOException {
		if (soul == null) {
			say(player, "empty");
			return;
		}
		say(player, "soul", Component.literal(soul.name()),
				L10n.component(Catalog.INSTANCE.pathway(soul.path()).name()), soul.rank(),
				archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL).size(), capacity(player));
		for (String id : soul.retained())
			say(player, "retained", L10n.component(WildBeyonderSpellbook.get(id).name()));
	}

	/**
	 * Arguments follow the "lotm.shepherd.technique" message: cost to two decimals, cooldown in
	 * seconds and the pressure this soul adds when cast.
	 */
	private static void inspectTechnique(ServerPlayer player, ShepherdArchive.Soul soul, WildBeyonderSpellbook.Spell spell) {
		say(player, "technique",
				L10n.component(spell.name()),
				L10n.component(Catalog.INSTANCE.pathway(soul.path()).name()),
				spell.sequence(),
				String.format(Locale.ROOT, "%.2f", cost(player, spell)),
				spell.cooldown() / 20.0,
				spell.damage(),
				spell.heal(),
				spell.range(),
				Component.translatable("lotm.shepherd.form." + spell.form().name().toLowerCase(Locale.ROOT)),
				Component.translatable(soul.retained().contains(spell.id()) ? "gui.yes" : "gui.no"),
				spell.condition(),
				pressure(soul));
	}

	/**
	 * Runs when the windup ends. Prep is cleared first, so `busy` is false and every early return
	 * leaves no pending action. A changed archive record or lower health aborts with the "changed"
	 * message.
	 */
	private static void finish(ServerPlayer player, State state) throws IOException {
		Prep prep = state.prep;
		state.prep = null;
		CastingFocus.clear(player);
		ShepherdArchive.Soul soul = archive(player).find(prep.source);
		if (!prep.receipt.equals(soul) || player.getHealth() < prep.health) {
			say(player, "changed");
			return;
		}
		// Capture checks permission, reach and capacity again, then checks that the spirituality
		// can be paid before charging it. A null capture from the archive ends silently. On
		// success the soul becomes active, earlier effects are dropped and the echo body is
		// removed.
		if (prep.kind.equals("capture")) {
			if (!permitted(player, "revamp_hanged_man_pastoreio")
					|| !echoNear(player, soul)
					|| archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL).size() >= capacity(player))
				return;
			if (!OccultService.canPay(player, RevampModules.get("revamp_hanged_man_pastoreio").cost())) {
				RevampSupport.tell(player, "denied", "INSUFFICIENT_SPIRITUALITY");
				return;
			}
			if (!ArcaneGeometry.charge(player, "revamp_hanged_man_pastoreio",
					RevampModules.get("revamp_hanged_man_pastoreio").cost()))
				return;
			ShepherdArchive.Soul captured = archive(player).capture(soul, capacity(player), RevampSupport.now(player));
			if (captured == null)
				return;
			archive(player).activate(player.getUUID(), captured);
			ShepherdTechniques.clear(player);
			ShepherdPhysique.clear(player);
			state.active = captured.source();
			removeEcho(state, captured.source());
			mantle(player, state, captured);
			say(player, "captured", Component.literal(captured.name()), captured.retained().size());
		} else if (prep.kind.equals("swap")) {
			if (!permitted(player, "revamp_hanged_man_pastoreio") || owned(player, soul.source()) == null)
				return;
			// The swap cost is the same reference cost the menu shows as switchCost.
			double cost = RevampModules.referenceCost(5, 2.0);
			if (!RevampSupport.spend(player, cost)) {
				RevampSupport.tell(player, "denied", "INSUFFICIENT_SPIRITUALITY");
				return;
			}
			archive(player).activate(player.getUUID(), soul, state.requestedMode);
			ShepherdTechniques.clear(player);
			ShepherdPhysique.clear(player);
			state.active = soul.source();
			if (state.requestedMode == ShepherdArchive.Mode.PHYSIQUE)
				ShepherdPhysique.apply(player, soul.physique());
			mantle(player, state, soul);
			inspect(player, soul);
		} else if (prep.kind.equals("retain")) {
			if (!permitted(player, "revamp_hanged_man_manifestar") || !soul.source().equals(state.active))
				return;
			ShepherdArchive.Soul next = archive(player).retain(soul, prep.technique.spell().id());
			if (next == null)
				return;
			ShepherdTechniques.clear(player);
			inspectTechnique(player, next, prep.technique.spell());
		} else {
			if (!permitted(player, "revamp_hanged_man_manifestar") || !active(player, soul.source())
					|| !ShepherdTechniques.stillValid(player, prep.technique))
				return;
			WildBeyonderSpellbook.Spell spell = prep.technique.spell();
			if (!OccultService.canPay(player, cost(player, spell))) {
				RevampSupport.tell(player, "denied", "LOSS_OF_CONTROL");
				return;
			}
			if (!archive(player).use(player.getUUID(), soul, spell.id(), RevampSupport.now(player), spell.cooldown())) {
				RevampSupport.tell(player, "denied", "COOLDOWN");
				return;
			}
			if (!ArcaneGeometry.charge(player, "revamp_hanged_man_manifestar", cost(player, spell)))
				return;
			OccultState occult = OccultService.state(player);
			occult.strain(pressure(soul), RevampSupport.now(player));
			OccultService.save(player, occult);
			ShepherdTechniques.execute(player, soul, prep.technique);
		}
		// Capture and swap report success under the gathering id, and retain and technique under
		// the manifesting id.
		SkillFeedback.success(player, prep.kind.equals("capture") || prep.kind.equals("swap")
				? "revamp_hanged_man_pastoreio"
				: "revamp_hanged_man_manifestar", player.position());
		OccultService.sync(player, false, "");
	}

	/**
	 * Spawns a stick item display whose model is replaced by the named "lotm" model, tagged with
	 * VISUAL. It returns null if creation fails or the level refuses it.
	 */
	private static Display.ItemDisplay visual(ServerPlayer player, String model, Vec3 at) {
		Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(player.level(), EntitySpawnReason.EVENT);
		if (display == null)
			return null;
		display.setPos(at);
		ItemStack item = new ItemStack(Items.STICK);
		item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", model));
		display.getSlot(0).set(item);
		display.getPersistentData().putBoolean(VISUAL, true);
		if (!player.level().addFreshEntity(display)) {
			display.discard();
			return null;
		}
		return display;
	}

	/**
	 * Replaces any current mask display with a new one 0.45 above the eyes that lasts 70 ticks.
	 * `tick` moves it and removes it.
	 */
	private static void mantle(ServerPlayer player, State state, ShepherdArchive.Soul ignored) {
		if (state.mantle != null)
			state.mantle.discard();
		state.mantle = visual(player, "shepherd_mask", player.getEyePosition().add(0.0, 0.45, 0.0));
		state.mantleUntil = RevampSupport.now(player) + 70L;
	}

	/**
	 * Drops the echo from the map and removes its entities. An unknown source does nothing.
	 */
	private static void removeEcho(State state, UUID source) {
		Echo echo = state.echoes.remove(source);
		if (echo != null)
			echo.remove();
	}

	/**
	 * Runs every 20 ticks in three passes: drop bodies whose echo is gone, expired, in another
	 * dimension or more than 16 blocks away, then release expired echoes in the archive, then
	 * spawn bodies for up to 3 of the most recently defeated echoes within 16 blocks.
	 */
	private static void echoes(ServerPlayer player, State state) throws IOException {
		// Iterates a copy because `removeEcho` changes the map during the loop.
		for (Echo echo : List.copyOf(state.echoes.values())) {
			ShepherdArchive.Soul soul = archive(player).find(echo.source);
			if (soul == null
					|| soul.status() != ShepherdArchive.Status.ECHO
					|| soul.echoUntil() <= RevampSupport.now(player)
					|| !soul.dimension().equals(player.level().dimension().identifier().toString())
					|| player.distanceToSqr(echo.body) > 256.0)
				removeEcho(state, echo.source);
		}
		for (ShepherdArchive.Soul soul : archive(player).owned(player.getUUID(), ShepherdArchive.Status.ECHO))
			if (soul.echoUntil() <= RevampSupport.now(player))
				archive(player).release(soul);
		List<ShepherdArchive.Soul> near = archive(player).owned(player.getUUID(), ShepherdArchive.Status.ECHO).stream()
				.filter(soul -> soul.echoUntil() > RevampSupport.now(player)
						&& soul.dimension().equals(player.level().dimension().identifier().toString())
						&& player.distanceToSqr(new Vec3(soul.x(), soul.y(), soul.z())) <= 256.0)
				.sorted(Comparator.comparingLong(ShepherdArchive.Soul::defeated).reversed())
				.limit(3L)
				.toList();
		for (ShepherdArchive.Soul soul : near) {
			// Skips echoes that already have a body, lie in unloaded chunks or sit where the
			// player may not use the world.
			if (state.echoes.containsKey(soul.source())
					|| !player.level().hasChunkAt(BlockPos.containing(soul.x(), soul.y(), soul.z()))
					|| !WorldService.mayUse(player, BlockPos.containing(soul.x(), soul.y(), soul.z())))
				continue;
			// The body is an invulnerable, gravity-free armor stand named after the soul. It is
			// registered as a live echo before it is added and unregistered again if the level
			// refuses it.
			ArmorStand body = EntityTypes.ARMOR_STAND.create(player.level(), EntitySpawnReason.EVENT);
			if (body == null)
				continue;
			body.setPos(soul.x(), soul.y(), soul.z());
			body.setPermanentlyInvulnerable(true);
			body.setNoGravity(true);
			body.setCustomName(Component.literal(soul.name()));
			body.setCustomNameVisible(true);
			body.getPersistentData().putBoolean(VISUAL, true);
			LIVE_ECHOES.add(body.getUUID());
			if (!player.level().addFreshEntity(body)) {
				LIVE_ECHOES.remove(body.getUUID());
				body.discard();
				continue;
			}
			// The echo form lasts 40 ticks, and `tick` renews it every tick while the mask exists.
			PowerForms.set(body, "shepherd_echo", RevampSupport.now(player) + 40L);
			PowerForms.refresh(player.level());
			state.echoes.put(soul.source(), new Echo(soul.source(), body,
					visual(player, "shepherd_mask", body.position().add(0.0, 1.0, 0.0)),
					visual(player, "shepherd_ring", body.position().add(0.0, 0.1, 0.0))));
		}
	}

	/**
	 * Order each tick: drop all data if the module is lost, settle a pending Prep, run the 20-tick
	 * scan, animate echoes and the mantle, then tick techniques. An archive failure cancels the
	 * Prep and warns.
	 */
	public static void tick(ServerPlayer player) {
		if (!enabled(player)) {
			if (STATES.containsKey(player))
				clear(player);
			return;
		}
		try {
			State state = state(player);
			if (!state.context.valid(player)) {
				clear(player);
				return;
			}
			// A pending action is cancelled when permission for its ability lapses or health drops
			// below the start value. Otherwise `finish` runs once the end tick is reached.
			if (state.prep != null) {
				String required = state.prep.kind.equals("capture") || state.prep.kind.equals("swap")
						? "revamp_hanged_man_pastoreio"
						: "revamp_hanged_man_manifestar";
				if (!permitted(player, required) || player.getHealth() < state.prep.health) {
					cancel(player);
					return;
				}
				if (RevampSupport.now(player) >= state.prep.until)
					finish(player, state);
			}
			// The scan also keeps physique in step: it is applied while the active soul is
			// borrowed in physique mode and permitted, and cleared otherwise.
			if (RevampSupport.now(player) >= state.scan) {
				state.scan = RevampSupport.now(player) + 20L;
				echoes(player, state);
				ShepherdArchive.Soul active = current(player);
				ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
				if (active != null
						&& owner.mode == ShepherdArchive.Mode.PHYSIQUE
						&& active.physique() != null
						&& permitted(player, "revamp_hanged_man_pastoreio"))
					ShepherdPhysique.apply(player, active.physique());
				else
					ShepherdPhysique.clear(player);
			}
			// The mask turns 2 degrees per tick and its scale swings between 0.69 and 0.81, a
			// cycle of about 42 ticks (2π / 0.15).
			for (Echo echo : state.echoes.values())
				if (echo.mask != null) {
					PowerForms.set(echo.body, "shepherd_echo", RevampSupport.now(player) + 40L);
					echo.mask.setYRot(RevampSupport.now(player) * 2L);
					((DisplayAccess) echo.mask).lotm$transform(new Transformation(null, null,
							new Vector3f((float) (0.75 + 0.06 * Math.sin(RevampSupport.now(player) * 0.15))), null));
				}
			// The mantle follows 0.45 above the eyes, facing against the player's yaw, until
			// mantleUntil.
			if (state.mantle != null) {
				if (RevampSupport.now(player) >= state.mantleUntil) {
					state.mantle.discard();
					state.mantle = null;
				} else {
					state.mantle.setPos(player.getEyePosition().add(0.0, 0.45, 0.0));
					state.mantle.setYRot(-player.getYRot());
				}
			}
			ShepherdTechniques.tick(player);
		} catch (IOException invalid) {
			cancel(player);
			storage(player);
		}
	}

	/**
	 * Tells whether an echo body can be harmed at a given rank: the body's soul must still be an
	 * ECHO with a rank at least the given value. The first matching body decides the answer, and
	 * an archive failure means no.
	 */
	public static boolean harmful(LivingEntity entity, int rank) {
		for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
			for (Echo echo : entry.getValue().echoes.values())
				if (echo.body == entity) {
					try {
						ShepherdArchive.Soul soul = archive(entry.getKey()).find(echo.source);
						return soul != null && soul.status() == ShepherdArchive.Status.ECHO && rank <= soul.rank();
					} catch (IOException invalid) {
						return false;
					}
				}
		return false;
	}

	/**
	 * Purifying needs the body's owner to be the player, a friend or an enemy, and the player must
	 * have a current sequence whose level passes `harmful`.
	 */
	public static boolean mayPurify(ServerPlayer player, LivingEntity entity) {
		for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
			for (Echo echo : entry.getValue().echoes.values())
				if (echo.body == entity)
					return (entry.getKey() == player || RevampSupport.friendly(player, entry.getKey())
							|| MartialPowers.enemy(player, entry.getKey()))
							&& PlayerService.state(player).currentSequence() != null
							&& harmful(entity, PlayerService.state(player).currentSequence().level());
		return false;
	}

	/**
	 * Releases the echo's archive record, removes its body and tells the owner. It loops over
	 * copies because `removeEcho` changes the live map.
	 */
	public static void purge(LivingEntity entity, int rank) {
		for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet()))
			for (Echo echo : List.copyOf(entry.getValue().echoes.values()))
				if (echo.body == entity && harmful(entity, rank)) {
					try {
						archive(entry.getKey()).release(archive(entry.getKey()).find(echo.source));
						removeEcho(entry.getValue(), echo.source);
						say(entry.getKey(), "purified");
					} catch (IOException invalid) {
						RevampSupport.tell(entry.getKey(), "storage");
					}
				}
	}

	/**
	 * Any player hit on an echo body is cancelled. It purges at rank 5 only for the owner or an
	 * enemy within 4 blocks (16 squared), with world use rights and a clear line to the body's
	 * eyes.
	 */
	@SubscribeEvent
	public static void attack(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		for (Map.Entry<ServerPlayer, State> owner : List.copyOf(STATES.entrySet()))
			for (Echo echo : List.copyOf(owner.getValue().echoes.values()))
				if (event.getTarget() == echo.body) {
					event.setCanceled(true);
					if (player.distanceToSqr(echo.body) <= 16.0
							&& WorldService.mayUse(player, echo.body.blockPosition())
							&& ArcaneGeometry.line(player, player.getEyePosition(), echo.body.getEyePosition())
							&& (player == owner.getKey() || MartialPowers.enemy(player, owner.getKey())))
						purge(echo.body, 5);
				}
	}

	@SubscribeEvent
	public static void hurt(LivingDamageEvent.Post event) {
		// Any health loss while an action is pending cancels it. Damage that is fully absorbed
		// does not.
		if (event.getHealthDamage() > 0.0F && event.getEntity() instanceof ServerPlayer player && busy(player))
			cancel(player);
	}

	/**
	 * Cancels a pending action with the "changed" feedback. Technique effects and the mantle are
	 * cleared even when nothing was pending.
	 */
	public static void cancel(ServerPlayer player) {
		State state = STATES.get(player);
		if (state != null && state.prep != null) {
			String skill = state.prep.kind.equals("capture") || state.prep.kind.equals("swap")
					? "revamp_hanged_man_pastoreio"
					: "revamp_hanged_man_manifestar";
			state.prep = null;
			CastingFocus.clear(player);
			SkillFeedback.cancel(player, skill, "lotm.shepherd.changed");
		}
		ShepherdTechniques.clear(player);
		if (state != null && state.mantle != null) {
			state.mantle.discard();
			state.mantle = null;
		}
	}

	/**
	 * Removes every runtime trace for the player: pending action, effects, menu window, State and
	 * spawned echo bodies. The archive itself is left untouched.
	 */
	public static void clear(ServerPlayer player) {
		cancel(player);
		ShepherdPhysique.clear(player);
		WINDOWS.remove(player);
		State state = STATES.remove(player);
		if (state != null)
			state.echoes.values().forEach(Echo::remove);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player);
	}

	@SubscribeEvent
	public static void loaded(EntityJoinLevelEvent event) {
		// Only entities loaded from disk are affected. Their runtime records did not survive, so
		// they are cancelled and discarded instead of lingering.
		if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) {
			event.setCanceled(true);
			event.getEntity().discard();
		}
	}

	/**
	 * Clears players and queued deaths that belong to the stopping server only, then lets the
	 * archive handle the same stop.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		for (ServerPlayer player : List.copyOf(STATES.keySet()))
			if (player.level().getServer() == event.getServer())
				clear(player);
		DEATHS.values().removeIf(value -> value.getEntity().level().getServer() == event.getServer());
		ShepherdArchive.stopped(event.getServer());
	}

	/**
	 * Only the manifesting ability gets details, built from its current technique. Without an
	 * active soul or technique, or on an archive failure, `out` is left unchanged.
	 */
	public static void describe(ServerPlayer player, String id, JsonObject out) {
		if (!ids().contains(id))
			return;
		try {
			if (id.equals("revamp_hanged_man_pastoreio"))
				return;
			ShepherdArchive.Soul soul = current(player);
			WildBeyonderSpellbook.Spell spell = technique(player, soul);
			if (spell == null)
				return;
			ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
			out.addProperty("name", spell.name());
			out.addProperty("cost", cost(player, spell));
			out.addProperty("range", spell.range());
			out.addProperty("cooldownTicks", spell.cooldown());
			out.addProperty("cooldownRemainingTicks", Math.max(0L, Math.max(owner.globalUntil,
					owner.cooldowns.getOrDefault(spell.id(), 0L)) - RevampSupport.now(player)));
			JsonArray details = new JsonArray();
			details.add("lotm.shepherd.form." + spell.form().name().toLowerCase(Locale.ROOT));
			details.add(Catalog.INSTANCE.ability(spell.id()).description());
			details.add(RevampModules.get("revamp_hanged_man_manifestar").description());
			out.add("shepherdDetails", details);
		} catch (IOException ignored) {
		}
	}

	public static void snapshot(ServerPlayer player, JsonObject out) {
		if (!enabled(player))
			return;
		try {
			JsonArray rows = new JsonArray();
			ShepherdArchive.Owner owner = archive(player).owner(player.getUUID());
			for (ShepherdArchive.Soul soul : archive(player).owned(player.getUUID(), ShepherdArchive.Status.SOUL)) {
				JsonObject item = new JsonObject();
				item.addProperty("source", soul.source().toString());
				item.addProperty("name", soul.name());
				item.addProperty("pathway", soul.path());
				item.addProperty("sequence", soul.rank());
				item.addProperty("active", soul.source().equals(owner.active));
				// A null owner mode is reported as TECHNIQUES.
				item.addProperty("mode", owner.mode == null
						? ShepherdArchive.Mode.TECHNIQUES.name()
						: owner.mode.name());
				if (soul.physique() != null)
					item.add("physique", new Gson().toJsonTree(soul.physique()));
				item.add("retained", new Gson().toJsonTree(soul.retained()));
				rows.add(item);
			}
			JsonObject page = new JsonObject();
			page.add("souls", rows);
			page.addProperty("capacity", capacity(player));
			out.add("shepherd", page);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Server and client keep separate echo id sets, so the side of the entity's level decides
	 * which one is read.
	 */
	public static boolean projection(Entity entity) {
		return entity.level().isClientSide() ? CLIENT_ECHOES.contains(entity.getUUID()) : LIVE_ECHOES.contains(entity.getUUID());
	}

	/**
	 * On the client, the shape "shepherd_echo" marks the entity as an echo and any other shape
	 * unmarks it. Server calls change nothing.
	 */
	public static void visualShape(LivingEntity entity, String shape) {
		if (entity.level().isClientSide()) {
			if (shape.equals("shepherd_echo"))
				CLIENT_ECHOES.add(entity.getUUID());
			else
				CLIENT_ECHOES.remove(entity.getUUID());
		}
	}

	public static void resetVisuals() {
		CLIENT_ECHOES.clear();
	}

	private ShepherdArts() {
	}
}
