/*
 * Runs three timed combat abilities for a player on the server: a steel stance that reduces
 * physical damage and adds knockback resistance and attack damage, an armament on the held item
 * that boosts, knocks back or throws, and a flame form that shrinks the player into a flying body
 * with five fragment entities. Each player's timers live in a State in STATES. cast starts or
 * toggles an ability, tick (called from outside each server tick) charges upkeep, moves fragments
 * and ends expired abilities, and the subscribed handlers change damage, size and item use while a
 * State exists. Every change is pushed through IronBloodedSync, and the client-side maps fed by
 * clientForm and clientThrow let the same size and use handlers answer on the client. register
 * must run once before any handler fires.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.presentation.IronBloodedAnimation;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IronBloodedKnight {
	/**
	 * Fixed modifier ids let modifier() remove the old modifier before adding a new one, and let
	 * endSteel and clear remove them by id.
	 */
	public static final Identifier STABILITY = Identifier.fromNamespaceAndPath("lotm",
			"ironblood_stability");
	public static final Identifier IMPACT = Identifier.fromNamespaceAndPath("lotm", "ironblood_impact");
	/**
	 * Persistent-data key holding the flight abilities from before the flame form, so recover()
	 * can restore them after the State is gone, for example at login.
	 */
	private static final String RECOVERY = "lotm_ironblood_flight";
	/**
	 * Damage types in this tag never count as physical, so defend never reduces them.
	 */
	private static final TagKey<DamageType> BYPASS = TagKey.create(Registries.DAMAGE_TYPE,
			Identifier.fromNamespaceAndPath("lotm", "ironblood_bypass"));
	/**
	 * restoreFlight only puts back the saved speed while the current speed still equals this
	 * value, so a speed set by something else is kept.
	 */
	private static final float FLIGHT_SPEED = 0.07F;
	/**
	 * Weak keys on the player object; an entry stays only while some timer or wind-down is
	 * running, or until clear removes it.
	 */
	private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
	/**
	 * Game-time deadline until which the next fall damage is cancelled once; set 600 ticks after
	 * flames end or flight is recovered.
	 */
	private static final Map<ServerPlayer, Long> LANDING = new WeakHashMap<>();
	/**
	 * Keyed by the damage container so each damage instance is reduced by defend at most once,
	 * even if the handler sees it again.
	 */
	private static final Map<DamageContainer, Boolean> DEFENDED = new WeakHashMap<>();
	/**
	 * Marks containers that weapon already boosted, so a hit is never boosted twice and defend can
	 * recognise a mode 1 hit.
	 */
	private static final Map<DamageContainer, Boolean> BOOSTED = new WeakHashMap<>();
	/**
	 * Client-side UUID sets capped at 512 entries; once full, an enable request removes the UUID
	 * instead of adding it.
	 */
	private static final Map<UUID, Boolean> CLIENT_FORMS = new HashMap<>();
	private static final Map<UUID, Boolean> CLIENT_THROW = new HashMap<>();
	/**
	 * A fire block placed by a mob or lightning, with an expiry on overworld game time; only these
	 * fires can be absorbed.
	 */
	private record Fire(ServerLevel level, BlockPos pos, long until) {
	}
	/**
	 * Capped at 512 entries by externalFire, which drops the oldest when full.
	 */
	private static final List<Fire> EXTERNAL_FIRE = new ArrayList<>();

	/**
	 * Per-player timers; a start or until field of 0 means that ability is off, and an end field
	 * is a wind-down deadline used only for the stage and phase sent to clients.
	 */
	static final class State {
		/**
		 * Captured at creation; valid() compares both with the live values, so a new epoch or
		 * another dimension invalidates the State.
		 */
		final long epoch;
		final String dimension;
		/**
		 * Set to the tick after casting so steelStage starts at stage 1; steelEnd is 30 ticks past
		 * the end, and steelPaid is the last upkeep tick.
		 */
		long steelStart;
		long steelEnd;
		long steelPaid;
		/**
		 * Absolute expiry tick, 400 ticks after casting.
		 */
		long armedUntil;
		/**
		 * flameUntil is 240 ticks after casting, flameEnd 20 ticks after ending, and flamePaid the
		 * last upkeep tick.
		 */
		long flameUntil;
		long flameStart;
		long flameEnd;
		long flamePaid;
		/**
		 * melee blocks another boosted hit for 12 ticks; throwReady blocks another throw for 8
		 * ticks.
		 */
		long melee;
		long throwReady;
		/**
		 * The exact stack instance and hotbar slot held at casting; handIntact compares by
		 * identity, so swapping or moving the item ends the armament.
		 */
		ItemStack hand;
		int slot;
		/**
		 * Clamped to 0..2 at casting: mode 0 gives stronger knockback, mode 1 weakens armor, mode
		 * 2 throws instead of boosting melee.
		 */
		int mode;
		/**
		 * Fires absorbed during the current flame form; absorb stops at 5.
		 */
		int absorbed;
		/**
		 * Flight abilities saved at flame start, restored by endFlames.
		 */
		boolean mayfly;
		boolean flying;
		float flySpeed;
		/**
		 * lastSafe is the last tick position where the human box fits; lastMotion is the previous
		 * tick position, checked against the current one by ArcaneGeometry.allowed.
		 */
		Vec3 lastSafe;
		Vec3 lastMotion;
		/**
		 * Human box saved before the form shrinks the player, so endFlames can test where the
		 * full-size body will fit.
		 */
		double humanWidth;
		double humanHeight;
		/**
		 * Set by attack() and used by weapon() only within the same tick, so a boost needs a real
		 * swing at that target.
		 */
		UUID attackTarget;
		long attackAt;
		/**
		 * hits collects damage keys for oneHealthPool and is pruned each tick to the current tick.
		 */
		final List<IronBloodedFragment> fragments = new ArrayList<>();
		final Set<Hit> hits = new HashSet<>();

		State(final ServerPlayer p) {
			this.epoch = PlayerService.state(p).epoch();
			this.dimension = p.level().dimension().identifier().toString();
			this.lastSafe = p.position();
			this.lastMotion = p.position();
		}
	}

	/**
	 * Damage with the same type, attacker, direct entity and tick counts as one hit for the shared
	 * health pool.
	 */
	private record Hit(DamageType type, UUID attacker, UUID direct, long tick) {
	}

	public static void register() {
		NeoForge.EVENT_BUS.register(IronBloodedKnight.class);
	}

	/**
	 * Only running timers count; a wind-down left after an ability ends does not.
	 */
	public static boolean active(final ServerPlayer p) {
		final State s = STATES.get(p);
		return s != null && (s.steelStart > 0L || s.armedUntil > 0L || s.flameUntil > 0L);
	}

	public static boolean fragmented(final ServerPlayer p) {
		final State s = STATES.get(p);
		return s != null && s.flameUntil > 0L;
	}

	/**
	 * Returns whether the requested state differs from the membership before the call, for example
	 * true when a new UUID is enabled.
	 */
	public static boolean clientForm(final UUID uuid, final boolean enabled) {
		final boolean before = CLIENT_FORMS.containsKey(uuid);
		if (enabled && CLIENT_FORMS.size() < 512)
			CLIENT_FORMS.put(uuid, true);
		else
			CLIENT_FORMS.remove(uuid);
		return before != enabled;
	}

	public static void clientThrow(final UUID uuid, final boolean enabled) {
		if (enabled && CLIENT_THROW.size() < 512)
			CLIENT_THROW.put(uuid, true);
		else
			CLIENT_THROW.remove(uuid);
	}

	public static void resetClient() {
		CLIENT_FORMS.clear();
		CLIENT_THROW.clear();
	}

	/**
	 * Conditions for keeping an existing State; checked every tick and in the handlers, and any
	 * failure leads to clear.
	 */
	private static boolean valid(final ServerPlayer p, final State s) {
		return p.isAlive() && s.epoch == PlayerService.state(p).epoch()
				&& s.dimension.equals(p.level().dimension().identifier().toString())
				&& IronBloodedAbilities.acquired(PlayerService.state(p)) && RevampSupport.usable(p)
				&& p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
	}

	/**
	 * Stricter than valid(): starting or using an ability is also refused while channeling, busy,
	 * or blocked by law or transfer rules for this id.
	 */
	private static boolean allowed(final ServerPlayer p, final String id) {
		return IronBloodedAbilities.acquired(PlayerService.state(p)) && RevampSupport.usable(p)
				&& !PlayerService.channeling(p) && !RevampRuntime.busy(p) && !RevampLaw.blocks(p, id)
				&& !RevampTransfers.blocked(p, id)
				&& p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
	}

	private static void say(final ServerPlayer p, final String key) {
		p.sendSystemMessage(Component.translatable("lotm.ironblood." + key));
	}

	/**
	 * The 1.0E-7 tolerance lets a balance that rounds just under the cost still pay; the character
	 * is saved only after a successful spend.
	 */
	private static boolean pay(final ServerPlayer p, final double amount) {
		final CharacterState character = PlayerService.state(p);
		if (character.spirituality() + 1.0E-7 < amount || !character.spendSpirituality(amount).allowed()) {
			say(p, "empty");
			return false;
		}
		PlayerService.save(p, character);
		return true;
	}

	/**
	 * Extends the cooldown from the current tick; skipped when the ability is no longer acquired.
	 */
	private static void cooldown(final ServerPlayer p, final String id) {
		if (!IronBloodedAbilities.acquired(PlayerService.state(p)))
			return;
		final CharacterState character = PlayerService.state(p);
		character.extendCooldown(id, RevampSupport.now(p) + IronBloodedAbilities.get(id).cooldownTicks());
		PlayerService.save(p, character);
	}

	/**
	 * Recasting an active steel, flame or armament ends it with no checks or cost, and shift with
	 * armament opens the mode menu. Only after these toggles come the permission, cooldown and
	 * item checks. Returns false only for an unknown id.
	 */
	public static boolean cast(final ServerPlayer p, final String id) {
		if (IronBloodedAbilities.get(id) == null)
			return false;
		State s = STATES.get(p);
		if (s != null && id.equals("red_priest_4_galvanization") && s.steelStart > 0L) {
			endSteel(p, s);
			sync(p, s);
			return true;
		}
		if (s != null && id.equals("red_priest_4_fragmented_flames") && s.flameUntil > 0L) {
			endFlames(p, s);
			sync(p, s);
			return true;
		}
		if (id.equals("red_priest_4_absolute_armament") && p.isShiftKeyDown()) {
			modes(p);
			return true;
		}
		if (s != null && id.equals("red_priest_4_absolute_armament") && s.armedUntil > 0L) {
			endArmament(p, s);
			sync(p, s);
			return true;
		}
		// While in flame form every other ability is refused; only recasting the flames, handled
		// above, can end it.
		if (!allowed(p, id) || s != null && s.flameUntil > 0L) {
			say(p, "blocked");
			return true;
		}
		final CharacterState character = PlayerService.state(p);
		if (character.cooldownRemaining(id, RevampSupport.now(p)) > 0L) {
			say(p, "cooldown");
			return true;
		}
		// A stale State is cleared, which restores modifiers and flight, before a new one is
		// built.
		if (s != null && !valid(p, s)) {
			clear(p);
			s = null;
		}
		if (id.equals("red_priest_4_absolute_armament") && p.getMainHandItem().isEmpty()) {
			say(p, "item_required");
			return true;
		}
		// Flames are refused while riding, gliding, or while another power form still has time
		// left.
		if (id.equals("red_priest_4_fragmented_flames") && (p.isPassenger() || p.isFallFlying()
				|| PowerForms.remaining(p.getUUID()) > 0L)) {
			say(p, "blocked");
			return true;
		}
		final ArrayList<IronBloodedFragment> fragments = new ArrayList<>();
		if (id.equals("red_priest_4_fragmented_flames")) {
			// Needs 60 spirituality up front, apart from the cost that pay() charges below.
			if (character.spirituality() < 60.0) {
				say(p, "empty");
				return true;
			}
			// All five fragments are spawned before payment; if any spawn fails, the ones already
			// added are discarded so none stay in the world.
			for (int i = 0; i < 5; i++) {
				final IronBloodedFragment fragment = new IronBloodedFragment(p);
				if (!p.level().addFreshEntity(fragment)) {
					fragments.forEach(Entity::discard);
					say(p, "blocked");
					return true;
				}
				fragments.add(fragment);
			}
		}
		// A refused payment also discards the spawned fragments.
		if (!pay(p, IronBloodedAbilities.get(id).cost())) {
			fragments.forEach(Entity::discard);
			return true;
		}
		if (s == null) {
			s = new State(p);
			STATES.put(p, s);
		}
		// steelPaid is set to now, so the first 7-point upkeep comes 20 ticks later in tick().
		if (id.equals("red_priest_4_galvanization")) {
			s.steelStart = RevampSupport.now(p) + 1L;
			s.steelEnd = 0L;
			s.steelPaid = RevampSupport.now(p);
			modifier(p, Attributes.KNOCKBACK_RESISTANCE, STABILITY, 0.90D);
			modifier(p, Attributes.ATTACK_DAMAGE, IMPACT, 6.0D);
			sound(p, SoundEvents.IRON_GOLEM_REPAIR, 1.0F, 0.55F);
			say(p, "steel_on");
		} else if (id.equals("red_priest_4_absolute_armament")) {
			s.hand = p.getMainHandItem();
			s.slot = p.getInventory().getSelectedSlot();
			// The stored mode is clamped, so a bad saved value falls back into 0..2.
			s.mode = Math.clamp(p.getPersistentData().getIntOr("lotm_ironblood_mode", 0), 0, 2);
			s.armedUntil = RevampSupport.now(p) + 400L;
			s.melee = 0L;
			say(p, "armament_on");
			sound(p, SoundEvents.ANVIL_USE, 0.65F, 1.30F);
		} else {
			// Entering the flame form ends steel and armament, which starts their cooldowns.
			endSteel(p, s);
			endArmament(p, s);
			s.fragments.addAll(fragments);
			s.hits.clear();
			s.flameStart = RevampSupport.now(p);
			s.flameUntil = RevampSupport.now(p) + 240L;
			s.flameEnd = 0L;
			s.flamePaid = RevampSupport.now(p);
			s.absorbed = 0;
			s.lastSafe = p.position();
			s.lastMotion = p.position();
			s.humanWidth = p.getBbWidth();
			// The height is at least 1.8 times the scale, so a crouching 1.5 box at scale 1 is
			// saved as 1.8.
			s.humanHeight = Math.max(p.getBbHeight(), 1.8D * p.getScale());
			final Abilities abilities = p.getAbilities();
			s.mayfly = abilities.mayfly;
			s.flying = abilities.flying;
			s.flySpeed = abilities.getFlyingSpeed();
			// The same values go into persistent data so they can be restored even if the State is
			// lost.
			final CompoundTag tag = new CompoundTag();
			tag.putBoolean("mayfly", s.mayfly);
			tag.putBoolean("flying", s.flying);
			tag.putFloat("speed", s.flySpeed);
			p.getPersistentData().put(RECOVERY, tag);
			// Forces flight at the slow form speed; refreshDimensions then applies the small box
			// from size().
			abilities.mayfly = true;
			abilities.flying = true;
			abilities.setFlyingSpeed(FLIGHT_SPEED);
			p.onUpdateAbilities();
			p.stopUsingItem();
			p.refreshDimensions();
			p.resetFallDistance();
			say(p, "flames_on");
			sound(p, SoundEvents.FIRECHARGE_USE, 1.0F, 0.65F);
		}
		sync(p, s);
		PlayerService.sync(p, "");
		return true;
	}

	public static boolean secondary(final ServerPlayer p, final String id) {
		if (!id.equals("red_priest_4_absolute_armament"))
			return false;
		modes(p);
		return true;
	}

	/**
	 * Builds choices mode0 to mode2; the callback reads the digit after the four-letter prefix, so
	 * "mode2" gives 2. The choice is saved for later casts and applied to a live State at once.
	 */
	private static void modes(final ServerPlayer p) {
		if (!allowed(p, "red_priest_4_absolute_armament")) {
			say(p, "blocked");
			return;
		}
		final ArrayList<InteractionMenus.Choice> choices = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			choices.add(new InteractionMenus.Choice("mode" + i, "lotm.ironblood.mode." + i,
					"lotm.ironblood.mode." + i + ".help", true));
		InteractionMenus.open(p, "lotm.ironblood.modes", "lotm.ironblood.modes.help", choices, id -> {
			if (!IronBloodedAbilities.acquired(PlayerService.state(p)))
				return;
			final int mode = Integer.parseInt(id.substring(4));
			p.getPersistentData().putInt("lotm_ironblood_mode", mode);
			final State s = STATES.get(p);
			if (s != null) {
				s.mode = mode;
				sync(p, s);
			}
		});
	}

	/**
	 * Removing first keeps repeated calls from stacking; an amount of 0 only removes.
	 */
	private static void modifier(final ServerPlayer p, final Holder<Attribute> type,
			final Identifier id, final double amount) {
		final AttributeInstance instance = p.getAttribute(type);
		if (instance == null)
			return;
		instance.removeModifier(id);
		if (amount != 0.0D)
			instance.addTransientModifier(
					new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
	}

	/**
	 * No-op when steel is off, so clear and flame start can call it freely; starts a 30-tick
	 * wind-down and the cooldown.
	 */
	private static void endSteel(final ServerPlayer p, final State s) {
		if (s.steelStart == 0L)
			return;
		s.steelStart = 0L;
		s.steelEnd = RevampSupport.now(p) + 30L;
		modifier(p, Attributes.KNOCKBACK_RESISTANCE, STABILITY, 0.0D);
		modifier(p, Attributes.ATTACK_DAMAGE, IMPACT, 0.0D);
		cooldown(p, "red_priest_4_galvanization");
	}

	/**
	 * No-op when the armament is off; drops the held-stack reference and starts the cooldown.
	 */
	private static void endArmament(final ServerPlayer p, final State s) {
		if (s.armedUntil == 0L)
			return;
		s.armedUntil = 0L;
		s.hand = null;
		cooldown(p, "red_priest_4_absolute_armament");
	}

	/**
	 * A position fits when its chunk is loaded, the player may use it, it is inside the world
	 * border, and a human box with feet at that point collides with nothing.
	 */
	private static boolean humanFits(final ServerPlayer p, final State s, final Vec3 at) {
		return p.level().hasChunkAt(BlockPos.containing(at))
				&& WorldService.mayUse(p, BlockPos.containing(at))
				&& p.level().getWorldBorder().isWithinBounds(BlockPos.containing(at)) && p.level().noCollision(
						p, new AABB(at.x - s.humanWidth / 2.0D, at.y, at.z - s.humanWidth / 2.0D,
								at.x + s.humanWidth / 2.0D, at.y + s.humanHeight, at.z + s.humanWidth / 2.0D));
	}

	/**
	 * Spectators always keep flight and creative players always keep mayfly; otherwise the saved
	 * flags are used.
	 */
	private static void restoreFlight(final ServerPlayer p, final boolean mayfly, final boolean flying,
			final float speed) {
		final Abilities abilities = p.getAbilities();
		if (p.isSpectator()) { abilities.mayfly = true; abilities.flying = true; }
		else { abilities.mayfly = p.isCreative() || mayfly; abilities.flying = flying; }
		if (Math.abs(abilities.getFlyingSpeed() - FLIGHT_SPEED) < 0.0001)
			abilities.setFlyingSpeed(speed);
		p.onUpdateAbilities();
	}

	/**
	 * Discards the fragments and, if the full human box does not fit where the player stands,
	 * looks for an exit. It checks up to 100 offsets, y 0..3 outward over x and z -2..2, and takes
	 * the first one that fits with a clear line to it. Otherwise it uses lastSafe if that fits,
	 * else the player stays put. Then it restores flight and gives 600 ticks of fall grace.
	 */
	private static void endFlames(final ServerPlayer p, final State s) {
		if (s.flameUntil == 0L)
			return;
		s.flameUntil = 0L;
		s.flameEnd = RevampSupport.now(p) + 20L;
		s.fragments.forEach(Entity::discard);
		s.fragments.clear();
		s.hits.clear();
		if (p.isAlive() && s.dimension.equals(p.level().dimension().identifier().toString())
				&& !humanFits(p, s, p.position())) {
			Vec3 exit = null;
			for (int y = 0; y <= 3 && exit == null; y++)
				for (int x = -2; x <= 2 && exit == null; x++)
					for (int z = -2; z <= 2 && exit == null; z++) {
						final Vec3 at = p.position().add(x, y, z);
						if (humanFits(p, s, at)
								&& ArcaneGeometry.line(p, p.position().add(0.0D, 0.15D, 0.0D),
										at.add(0.0D, 0.15D, 0.0D)))
							exit = at;
					}
			if (exit == null && humanFits(p, s, s.lastSafe))
				exit = s.lastSafe;
			if (exit != null)
				p.teleportTo(p.level(), exit.x, exit.y, exit.z, Set.of(), p.getYRot(), p.getXRot(), false);
		}
		restoreFlight(p, s.mayfly, s.flying, s.flySpeed);
		p.getPersistentData().remove(RECOVERY);
		p.refreshDimensions();
		p.resetFallDistance();
		LANDING.put(p, RevampSupport.now(p) + 600L);
		cooldown(p, "red_priest_4_fragmented_flames");
		sound(p, SoundEvents.FIRE_EXTINGUISH, 0.8F, 1.25F);
	}

	/**
	 * Modifiers and recovery run even with no State, so a leftover RECOVERY tag or modifier from
	 * an earlier session is undone; sync(p, null) tells clients everything is off.
	 */
	public static void clear(final ServerPlayer p) {
		final State s = STATES.get(p);
		if (s != null) {
			endFlames(p, s);
			endSteel(p, s);
			endArmament(p, s);
		}
		STATES.remove(p);
		modifier(p, Attributes.KNOCKBACK_RESISTANCE, STABILITY, 0.0D);
		modifier(p, Attributes.ATTACK_DAMAGE, IMPACT, 0.0D);
		recover(p);
		sync(p, null);
	}

	/**
	 * Acts only when the tag exists; missing fields default to no flight and speed 0.05.
	 */
	private static void recover(final ServerPlayer p) {
		if (p.getPersistentData().contains(RECOVERY)) {
			final CompoundTag tag = p.getPersistentData().getCompoundOrEmpty(RECOVERY);
			restoreFlight(p, tag.getBooleanOr("mayfly", false), tag.getBooleanOr("flying", false),
					tag.getFloatOr("speed", 0.05F));
			p.getPersistentData().remove(RECOVERY);
			p.refreshDimensions();
			if (p.isAlive())
				LANDING.put(p, RevampSupport.now(p) + 600L);
		}
	}

	/**
	 * Identity check: an equal but different stack, or another selected slot, counts as broken.
	 */
	private static boolean handIntact(final ServerPlayer p, final State s) {
		return s.hand != null && !s.hand.isEmpty() && p.getInventory().getSelectedSlot() == s.slot
				&& p.getMainHandItem() == s.hand;
	}

	/**
	 * Must be called once per server tick for each player. Landing grace expires first, then
	 * movement and validity can clear the State, and only then do upkeep, expiry and fragment
	 * layout run.
	 */
	public static void tick(final ServerPlayer p) {
		final Long landing = LANDING.get(p);
		// Grace ends at its deadline or once the player is on the ground outside the form.
		if (landing != null && (landing <= RevampSupport.now(p) || p.onGround() && !fragmented(p)))
			LANDING.remove(p);
		final State s = STATES.get(p);
		if (s == null)
			return;
		final long n = RevampSupport.now(p);
		// Movement from last tick's position that ArcaneGeometry refuses sends the player back to
		// lastSafe, if loaded, and ends everything.
		if (s.flameUntil > 0L && !ArcaneGeometry.allowed(p, s.lastMotion, p.position())) {
			if (p.level().hasChunkAt(BlockPos.containing(s.lastSafe)))
				p.teleportTo(p.level(), s.lastSafe.x, s.lastSafe.y, s.lastSafe.z, Set.of(), p.getYRot(),
						p.getXRot(), false);
			clear(p);
			return;
		}
		if (!valid(p, s)) {
			clear(p);
			return;
		}
		// Steel costs 7 every 20 ticks; a failed payment ends it.
		if (s.steelStart > 0L && n - s.steelPaid >= 20L) {
			s.steelPaid = n;
			if (!pay(p, 7.0D))
				endSteel(p, s);
		}
		if (s.armedUntil > 0L && (n >= s.armedUntil || !handIntact(p, s)))
			endArmament(p, s);
		if (s.flameUntil > 0L) {
			// The form ends at its deadline, in water or rain, when mounted, or while a seal
			// deadline lies ahead.
			if (n >= s.flameUntil || p.isInWaterOrRain() || p.isPassenger() || p.getPersistentData()
					.getLongOr("lotm_sealed_until", 0L) > n) {
				endFlames(p, s);
				say(p, "flames_off");
			} else if (n - s.flamePaid >= 20L) {
				s.flamePaid = n;
				if (!pay(p, 4.0D))
					endFlames(p, s);
			}
			// Rechecked because the ending above sets flameUntil to 0.
			if (s.flameUntil > 0L) {
				p.clearFire();
				p.resetFallDistance();
				if (!p.getAbilities().flying || !p.getAbilities().mayfly) {
					p.getAbilities().flying = true;
					p.getAbilities().mayfly = true;
					p.onUpdateAbilities();
				}
				final Vec3 motion = p.getDeltaMovement();
				// Speed is capped at 1.2 blocks per tick; 1.44 is 1.2 squared.
				if (motion.lengthSqr() > 1.44D) {
					p.setDeltaMovement(motion.normalize().scale(1.2D));
					p.syncVelocity = true;
				}
				if (humanFits(p, s, p.position()))
					s.lastSafe = p.position();
				s.lastMotion = p.position();
				// Tries fire absorption every 10 ticks.
				if (n % 10L == 0L)
					absorb(p, s);
			}
			if (s.flameUntil > 0L) {
				s.hits.removeIf(hit -> hit.tick < n);
				final List<IronBloodedAnimation.Flame> formation = IronBloodedAnimation.formation(p.tickCount,
						1.0F);
				// progress goes from 0.05 on the first tick to 1.0 at tick 20, so fragments spread
				// out from the player. Offsets turn with the body yaw and sit 0.22 lower. The
				// formation needs at least as many entries as there are fragments.
				final float progress = flamePhase(p, s) / 20.0F;
				for (int i = 0; i < s.fragments.size(); i++) {
					final IronBloodedAnimation.Flame f = formation.get(i);
					final Vec3 at = new Vec3(-f.x() * progress, f.y() * progress, f.z() * progress)
							.yRot((float) Math.toRadians(180.0F - p.yBodyRot)).add(p.position());
					s.fragments.get(i).setPos(at.add(0.0D, -0.22D, 0.0D));
				}
			}
		}
		// Periodic sync every 5 ticks keeps the client stage and phase counters moving.
		if (n % 5L == 0L)
			sync(p, s);
		// The State is dropped only when no ability runs and both wind-downs have passed.
		if (s.steelStart == 0L && s.steelEnd <= n && s.armedUntil == 0L && s.flameUntil == 0L && s.flameEnd <= n) {
			STATES.remove(p);
			sync(p, null);
		}
	}

	/**
	 * While active, the stage rises one step every 12 ticks up to 5, so 30 ticks in gives 30/12 +
	 * 1 = 3. After the end it falls: 30 ticks left gives 35/6 = 5, and 1 tick left gives 1.
	 */
	private static int steelStage(final ServerPlayer p, final State s) {
		if (s == null)
			return 0;
		if (s.steelStart > 0L)
			return Math.clamp((int) ((RevampSupport.now(p) - s.steelStart) / 12L) + 1, 1, 5);
		return s.steelEnd > RevampSupport.now(p)
				? Math.clamp((int) ((s.steelEnd - RevampSupport.now(p) + 5L) / 6L), 1, 5)
				: 0;
	}

	/**
	 * Counts 1 to 20 while the form is active, then counts the remaining wind-down ticks from 20
	 * down to 0.
	 */
	private static int flamePhase(final ServerPlayer p, final State s) {
		if (s == null)
			return 0;
		if (s.flameUntil > 0L)
			return Math.clamp((int) (RevampSupport.now(p) - s.flameStart) + 1, 1, 20);
		return Math.clamp((int) (s.flameEnd - RevampSupport.now(p)), 0, 20);
	}

	/**
	 * Remaining time is the later of the flame and armament deadlines minus now, clamped to
	 * 0..400; a null State sends zeros and false flags.
	 */
	private static void sync(final ServerPlayer p, final State s) {
		IronBloodedSync.send(p,
				new IronBloodedSync.State(p.getId(), p.getUUID(), steelStage(p, s),
						s != null && s.steelStart > 0L, flamePhase(p, s),
						s != null && s.flameUntil > 0L, s != null && s.armedUntil > 0L,
						s == null ? 0 : s.mode, s == null ? 0
								: Math.clamp(Math.max(s.flameUntil, s.armedUntil) - RevampSupport.now(p), 0, 400)));
	}

	/**
	 * An enemy is a living, non-spectator, non-friendly entity where the player may act, and one
	 * that is hostile, a harmable player, or a mob targeting this player.
	 */
	public static boolean enemy(final ServerPlayer p, final LivingEntity e) {
		return e != p && e.isAlive() && !e.isSpectator() && !RevampSupport.friendly(p, e)
				&& WorldService.mayUse(p, e.blockPosition())
				&& (e instanceof Enemy || e instanceof ServerPlayer q && p.canHarmPlayer(q)
						|| e instanceof Mob m && m.getTarget() == p);
	}

	/**
	 * Fragmented players get a box 0.55 wider on each side and 0.45 taller, so the tiny form is
	 * easier to hit.
	 */
	public static AABB targetBox(final Entity e) {
		return e instanceof ServerPlayer p && fragmented(p)
				? e.getBoundingBox().inflate(0.55D, 0.45D, 0.55D)
				: e.getBoundingBox();
	}

	/**
	 * With several fragments one attack can arrive more than once in a tick; every repeat of the
	 * same key is cancelled so the player takes it once.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void oneHealthPool(final LivingIncomingDamageEvent e) {
		if (!(e.getEntity() instanceof ServerPlayer p) || !fragmented(p))
			return;
		final State s = STATES.get(p);
		final DamageSource source = e.getSource();
		final Hit key = new Hit(source.type(), source.getEntity() == null ? null : source.getEntity().getUUID(),
				source.getDirectEntity() == null ? null : source.getDirectEntity().getUUID(), RevampSupport.now(p));
		if (!s.hits.add(key))
			e.setCanceled(true);
	}

	/**
	 * Only melee, projectile, falling-block, stalagmite and wall hits count, and only while no
	 * ability damage is being dealt, and never fire or bypassing types.
	 */
	public static boolean physical(final DamageSource source) {
		return PowerDamage.ability().isEmpty()
				&& !source.is(BYPASS)
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.is(DamageTypeTags.BYPASSES_ARMOR)
				&& !source.is(DamageTypeTags.IS_FIRE) && (source.is(DamageTypes.PLAYER_ATTACK)
						|| source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)
						|| source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypes.FALLING_BLOCK)
						|| source.is(DamageTypes.FALLING_ANVIL) || source.is(DamageTypes.STALAGMITE)
						|| source.is(DamageTypes.FLY_INTO_WALL));
	}

	/**
	 * Checks in order: fall grace, which works without a State; fire immunity in flame form; then
	 * physical reduction. Attackers ranked below 4 are not reduced, and a mode 1 boosted hit from
	 * an armed player passes unreduced outside flame form. For 20 damage: 2 in flame form, 5 with
	 * steel.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void defend(final LivingDamageEvent.Pre e) {
		if (!(e.getEntity() instanceof ServerPlayer p) || e.getNewDamage() <= 0.0F
				|| DEFENDED.containsKey(e.getContainer()))
			return;
		if (e.getSource().is(DamageTypes.FALL)
				&& LANDING.getOrDefault(p, 0L).longValue() > RevampSupport.now(p)) {
			DEFENDED.put(e.getContainer(), true);
			LANDING.remove(p);
			e.setNewDamage(0.0F);
			return;
		}
		final State s = STATES.get(p);
		if (s == null || !valid(p, s))
			return;
		if (s.flameUntil > 0L && e.getSource().is(DamageTypeTags.IS_FIRE)
				&& !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			DEFENDED.put(e.getContainer(), true);
			e.setNewDamage(0.0F);
			return;
		}
		if (!physical(e.getSource()))
			return;
		if (e.getSource().getEntity() instanceof LivingEntity attacker && RevampLaw.rank(attacker) < 4)
			return;
		if (s.flameUntil == 0L && e.getSource().getEntity() instanceof ServerPlayer attackerPlayer) {
			final State weapon = STATES.get(attackerPlayer);
			if (BOOSTED.containsKey(e.getContainer()) && weapon != null && weapon.mode == 1)
				return;
		}
		if (s.flameUntil > 0L || s.steelStart > 0L) {
			DEFENDED.put(e.getContainer(), true);
			e.setNewDamage(e.getNewDamage() * (s.flameUntil > 0L ? 0.10F : 0.25F));
			if (s.steelStart > 0L) {
				sound(p, SoundEvents.ANVIL_LAND, 0.25F, 1.55F);
				p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1.0D,
						p.getZ(), 8, 0.25D, 0.5D, 0.25D, 0.12D);
			}
		}
	}

	/**
	 * Boosts only a player's own melee swing, recorded by attack() at this target in this same
	 * tick, with armament mode 0 or 1. A second boosted hit within 12 ticks is cancelled. The
	 * amount is raised to at least 26, or 20 in mode 1, where armor reduction is cut to 40%.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void weapon(final LivingIncomingDamageEvent e) {
		if (!(e.getSource().getEntity() instanceof ServerPlayer p)
				|| !(e.getSource().is(DamageTypes.PLAYER_ATTACK) && e.getSource().getDirectEntity() == p
						&& PowerDamage.ability().isEmpty())
				|| BOOSTED.containsKey(e.getContainer()))
			return;
		final State s = STATES.get(p);
		if (s == null || s.armedUntil <= RevampSupport.now(p) || !valid(p, s) || !handIntact(p, s)
				|| !enemy(p, e.getEntity()) || s.mode == 2 || s.attackAt != RevampSupport.now(p)
				|| !e.getEntity().getUUID().equals(s.attackTarget))
			return;
		// Clearing the target makes each recorded swing boost at most one damage event.
		s.attackTarget = null;
		if (s.melee > RevampSupport.now(p)) {
			e.setCanceled(true);
			return;
		}
		s.melee = RevampSupport.now(p) + 12L;
		BOOSTED.put(e.getContainer(), true);
		e.setAmount(Math.max(e.getAmount(), s.mode == 1 ? 20.0F : 26.0F));
		if (s.mode == 1)
			e.addReductionModifier(DamageContainer.Reduction.ARMOR,
					(container, reduction) -> reduction * 0.40F);
	}

	/**
	 * Lowest priority so an attack cancelled by another handler records nothing; a hit on a
	 * fragment is credited to its owner.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void attack(final AttackEntityEvent e) {
		if (!(e.getEntity() instanceof ServerPlayer p) || e.isCanceled())
			return;
		final State s = STATES.get(p);
		if (s == null)
			return;
		s.attackTarget = null;
		Entity target = e.getTarget();
		if (target instanceof IronBloodedFragment fragment)
			target = fragment.owner();
		if (target instanceof LivingEntity living && s.armedUntil > RevampSupport.now(p) && s.mode != 2
				&& valid(p, s) && handIntact(p, s) && enemy(p, living)
				&& p.getAttackStrengthScale(0.0F) >= 0.75) {
			s.attackTarget = living.getUUID();
			s.attackAt = RevampSupport.now(p);
		}
	}

	/**
	 * Adds extra knockback after a melee hit that dealt health damage while steel or armament is
	 * on: 1.2 in armament mode 0, otherwise 0.6, pushing away from the player.
	 */
	@SubscribeEvent
	public static void struck(final LivingDamageEvent.Post e) {
		if (e.getHealthDamage() <= 0.0F || !(e.getSource().getEntity() instanceof ServerPlayer p)
				|| !(e.getSource().is(DamageTypes.PLAYER_ATTACK) && PowerDamage.ability().isEmpty()))
			return;
		final State s = STATES.get(p);
		if (s == null || !valid(p, s) || !enemy(p, e.getEntity()) || s.steelStart == 0L
				&& s.armedUntil == 0L)
			return;
		final LivingEntity target = e.getEntity();
		final Vec3 v = target.position().subtract(p.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		target.knockback(s.armedUntil > 0L && s.mode == 0 ? 1.2D : 0.6D, -v.x, -v.z, e.getSource(),
				e.getHealthDamage());
		target.syncVelocity = true;
		trail(p, target.getBoundingBox().getCenter());
	}

	/**
	 * On the client the answer comes from CLIENT_THROW so both sides cancel the same uses. On the
	 * server, holding the armament in mode 2 always consumes the use, even when a throw is refused
	 * for cooldown or checks. The projectile is spawned before the stack shrinks, and discarded if
	 * the State broke meanwhile.
	 */
	private static boolean throwHeld(final PlayerInteractEvent event) {
		if (event.getHand() != InteractionHand.MAIN_HAND)
			return false;
		if (event.getLevel().isClientSide())
			return CLIENT_THROW.containsKey(event.getEntity().getUUID());
		if (!(event.getEntity() instanceof ServerPlayer p))
			return false;
		final State s = STATES.get(p);
		if (s == null || s.armedUntil <= RevampSupport.now(p) || s.mode != 2 || !handIntact(p, s))
			return false;
		if (!valid(p, s) || !allowed(p, "red_priest_4_absolute_armament"))
			return true;
		if (RevampSupport.now(p) < s.throwReady)
			return true;
		final IronBloodedProjectile projectile = new IronBloodedProjectile(p, s.hand);
		if (!ArcaneGeometry.allowed(p, p.getEyePosition(), projectile.position())
				|| !p.level().addFreshEntity(projectile))
			return true;
		if (!valid(p, s) || !handIntact(p, s)) { projectile.discard(); return true; }
		s.throwReady = RevampSupport.now(p) + 8L;
		s.hand.shrink(1);
		// Throwing the last item ends the armament.
		if (s.hand.isEmpty())
			endArmament(p, s);
		p.containerMenu.broadcastChanges();
		sound(p, SoundEvents.TRIDENT_THROW.value(), 1.0F, 0.70F);
		sync(p, s);
		return true;
	}

	/**
	 * The three use handlers share throwHeld, so right-clicking air, a block or an entity all
	 * throw.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void useItem(final PlayerInteractEvent.RightClickItem event) {
		if (throwHeld(event)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void useBlock(final PlayerInteractEvent.RightClickBlock event) {
		if (throwHeld(event)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void useEntity(final PlayerInteractEvent.EntityInteract event) {
		if (throwHeld(event)) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	/**
	 * Block hits are nudged 0.08 outward along the face. The entity hit, or a fragment's owner,
	 * takes 34; other enemies within 4 blocks with a clear line take 24 * (1 - 0.6 * d / 4): 24 at
	 * d 0, 16.8 at d 2, 9.6 at d 4. They are also pushed away with 0.2 lift.
	 */
	static void impact(final ServerPlayer p, final HitResult hit) {
		final Vec3 at = hit instanceof BlockHitResult b
				? hit.getLocation().add(Vec3.atLowerCornerOf(b.getDirection().getUnitVec3i()).scale(0.08D))
				: hit.getLocation();
		if (!WorldService.mayUse(p, BlockPos.containing(at)))
			return;
		LivingEntity primary = null;
		if (hit instanceof EntityHitResult direct) {
			if (direct.getEntity() instanceof LivingEntity living)
				primary = living;
			else if (direct.getEntity() instanceof IronBloodedFragment fragment)
				primary = fragment.owner();
		}
		if (primary != null && enemy(p, primary))
			PowerDamage.hurt(p, "red_priest_4_absolute_armament", primary, 34.0F);
		for (final LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
				new AABB(at, at).inflate(4.0D), candidate -> enemy(p, candidate)))
			if (e != primary && e.position().distanceToSqr(at) <= 16.0D && ArcaneGeometry.line(p,
					at.add(0.0D, 0.12D, 0.0D), e.getBoundingBox().getCenter())) {
				PowerDamage.hurt(p, "red_priest_4_absolute_armament", e,
						(float) (24.0D * (1.0D - 0.6D * e.position().distanceTo(at) / 4.0D)));
				final Vec3 v = e.position().subtract(at).normalize();
				e.setDeltaMovement(e.getDeltaMovement().add(v.scale(0.9D)).add(0.0D, 0.20D, 0.0D));
				e.syncVelocity = true;
			}
		p.level().sendParticles(
				ColorParticleOption.create(ParticleTypes.FLASH, -20374),
				at.x, at.y, at.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 35, 0.10D, 0.10D, 0.10D, 0.35D);
		sound(p, SoundEvents.GENERIC_EXPLODE.value(), 1.5F, 0.60F);
	}

	/**
	 * Small particle marker used on boosted hits.
	 */
	public static void trail(final ServerPlayer p, final Vec3 at) {
		p.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 2, 0.08D, 0.08D, 0.08D,
				0.01D);
		p.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.06D, 0.06D, 0.06D,
				0.03D);
	}

	private static void sound(final ServerPlayer p, final SoundEvent sound, final float volume,
			final float pitch) {
		p.level().playSound(null, p.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	/**
	 * Fire counts as external only when placed by a mob, lightning, or a projectile owned by a
	 * mob.
	 */
	@SubscribeEvent
	public static void firePlaced(final BlockEvent.EntityPlaceEvent e) {
		if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel level)
				|| !e.getPlacedBlock().is(Blocks.FIRE))
			return;
		Entity source = e.getEntity();
		if (source instanceof Projectile projectile)
			source = projectile.getOwner();
		if (source instanceof Mob || source instanceof LightningBolt)
			externalFire(level, e.getPos());
	}

	/**
	 * Replaces any entry at the same position, drops expired ones, and keeps at most 512; each
	 * fire lives 1200 ticks.
	 */
	static void externalFire(final ServerLevel level, final BlockPos pos) {
		EXTERNAL_FIRE.removeIf(f -> f.level == level && f.pos.equals(pos)
				|| f.until < level.getServer().overworld().getGameTime());
		if (EXTERNAL_FIRE.size() >= 512)
			EXTERNAL_FIRE.removeFirst();
		EXTERNAL_FIRE.add(
				new Fire(level, pos.immutable(), level.getServer().overworld().getGameTime() + 1200L));
	}

	/**
	 * Absorbs at most one fire per call, within about 1.41 blocks of its centre and never beyond 5
	 * per form. The entry leaves the list even if removing the block fails; a removal heals 1.
	 */
	private static void absorb(final ServerPlayer p, final State s) {
		if (s.absorbed >= 5)
			return;
		for (final Iterator<Fire> it = EXTERNAL_FIRE.iterator(); it.hasNext();) {
			final Fire fire = it.next();
			if (fire.level != p.level())
				continue;
			if (fire.until < RevampSupport.now(p)) { it.remove(); continue; }
			if (Vec3.atCenterOf(fire.pos).distanceToSqr(p.position()) > 2.0D)
				continue;
			if (!p.level().getBlockState(fire.pos).is(Blocks.FIRE) || !WorldService.mayUse(p, fire.pos)
					|| !ArcaneGeometry.mayRemove(p, fire.pos))
				continue;
			it.remove();
			if (p.level().removeBlock(fire.pos, false)) {
				s.absorbed++;
				p.heal(1.0F);
				say(p, "absorbed");
			}
			return;
		}
	}

	/**
	 * On the client there is no State, so the form is read from CLIENT_FORMS; the form box is 0.32
	 * by 0.40 with eyes at 0.22.
	 */
	@SubscribeEvent
	public static void size(final EntityEvent.Size e) {
		final boolean form = e.getEntity().level().isClientSide()
				? CLIENT_FORMS.containsKey(e.getEntity().getUUID())
				: e.getEntity() instanceof ServerPlayer p && fragmented(p);
		if (form)
			e.setNewSize(EntityDimensions.scalable(0.32F, 0.40F).withEyeHeight(0.22F));
	}

	/**
	 * Runs after every player tick, apart from tick(), so an invalid State is cleared even when
	 * tick() has not run.
	 */
	@SubscribeEvent
	public static void invalid(final PlayerTickEvent.Post e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			final State s = STATES.get(p);
			if (s != null && !valid(p, s))
				clear(p);
		}
	}

	/**
	 * Clearing at login restores flight saved in RECOVERY from a previous session.
	 */
	@SubscribeEvent
	public static void login(final PlayerEvent.PlayerLoggedInEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			clear(p);
	}

	/**
	 * LANDING is removed too, so no fall grace carries over.
	 */
	@SubscribeEvent
	public static void logout(final PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			clear(p);
			LANDING.remove(p);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void death(final LivingDeathEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			clear(p);
			LANDING.remove(p);
		}
	}

	@SubscribeEvent
	public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			clear(p);
	}

	@SubscribeEvent
	public static void mode(final PlayerEvent.PlayerChangeGameModeEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			clear(p);
	}

	/**
	 * Opening any container ends every ability.
	 */
	@SubscribeEvent
	public static void container(final PlayerContainerEvent.Open e) {
		if (e.getEntity() instanceof ServerPlayer p)
			clear(p);
	}

	/**
	 * When another player starts tracking p, p's State is sent again.
	 */
	@SubscribeEvent
	public static void track(final PlayerEvent.StartTracking e) {
		if (e.getEntity() instanceof ServerPlayer observer
				&& e.getTarget() instanceof ServerPlayer p) {
			final State s = STATES.get(p);
			if (s != null)
				sync(p, s);
		}
	}

	/**
	 * Clears only players on the stopping server, then the shared damage, fire and landing maps.
	 */
	@SubscribeEvent
	public static void stopped(final ServerStoppingEvent e) {
		for (final ServerPlayer p : List.copyOf(STATES.keySet()))
			if (p.level().getServer() == e.getServer())
				clear(p);
		EXTERNAL_FIRE.removeIf(f -> f.level.getServer() == e.getServer());
		DEFENDED.clear();
		BOOSTED.clear();
		LANDING.clear();
	}

	/**
	 * Static-only class; never instantiated.
	 */
	private IronBloodedKnight() {
	}
}
