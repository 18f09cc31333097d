/*
 * A server-side smoke fixture that checks aimed powers keep the target chosen at cast time. run
 * clears a stone-floored corridor high above the overworld and adds a fake survival player with an
 * AI-less skeleton eight blocks ahead. For each projectile, explosive, chain or beam definition,
 * and then for a set of named scenarios, it gives the power through acquire, aims, casts, turns
 * the camera away, and advances time through step before checking damage. Every assertion goes
 * through check, which counts into static state that run resets. A JSON report is written on
 * success, and the finally block restores permission, powers, entities, blocks and game time.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.presentation.ProjectileStyles;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SeerWorldReading;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class AimSmoke {
	/**
	 * Counts every assertion, the failing one included, because check increments before testing;
	 * run resets it and returns it.
	 */
	private static int checks;
	/**
	 * Ids of the definitions whose turned-camera cast did damage, copied into the report as
	 * turnedCameraCasts.
	 */
	private static final java.util.List<String> CASTS = new ArrayList<>();

	/**
	 * A failure throws, which ends run early, but its finally block still restores the world.
	 */
	private static void check(boolean ok, String why) {
		checks++;
		if (!ok) {
			throw new IllegalStateException("Aim fixture: " + why);
		}
	}

	private static void aim(ServerPlayer p, Vec3 at) {
		p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
	}

	/**
	 * Yaw 180 faces toward negative z and pitch -40 looks upward, so the camera points away from
	 * the enemy placed at positive z.
	 */
	private static void turn(ServerPlayer p) {
		p.setYRot(180f);
		p.setXRot(-40f);
	}

	/**
	 * Each power system is cleared first, so no channel or projectile from an earlier case carries
	 * over. The new state sits at the ability's sequence with epoch 10 minus level and one history
	 * entry per level from 9 down. A level-8 ability gives epoch 2 and history pathway_9,
	 * pathway_8. The inventory is emptied last, so materials must be added after this call.
	 */
	private static void acquire(ServerPlayer p, String id) {
		ExpansionPowers.clear(p.getUUID());
		FoolAbilities.clear(p.getUUID());
		SunPowers.clear(p.getUUID());
		var sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId());
		var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
		json.addProperty("sequenceId", sequence.id());
		json.addProperty("epoch", 10 - sequence.level());
		json.addProperty("spirituality", 100);
		var history = new JsonArray();
		for (var n = 9; n >= sequence.level(); n--) {
			history.add(sequence.pathwayId() + "_" + n);
		}
		json.add("history", history);
		var state = CharacterState.fromJson(json.toString());
		check(state.bind(0, 0, id).allowed(), "bind " + id);
		PlayerService.save(p, state);
		p.getInventory().clearContent();
	}

	/**
	 * The cast goes through the same PlayerService.action entry as a network Action, and the
	 * player must be channeling straight away.
	 */
	private static void cast(ServerPlayer p, String id) {
		PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
		check(PlayerService.channeling(p),
				"real accepted channel " + id);
	}

	/**
	 * Game time moves one tick per loop, and only these three tick methods run, always in this
	 * order.
	 */
	private static void step(ServerLevelData clock, ServerPlayer p, int ticks) {
		for (var n = 0; n < ticks; n++) {
			clock.setGameTime(clock.getGameTime() + 1);
			FoolAbilities.tick(p);
			ExpansionPowers.tick(p);
			SunPowers.tick(p);
		}
	}

	public static int run(MinecraftServer server) throws Exception {
		// Refuses to run unless the lotm.smoke system property is true, before any block or entity
		// is touched.
		if (!Boolean.getBoolean("lotm.smoke")) {
			throw new IllegalStateException("isolated fixture only");
		}
		checks = 0;
		CASTS.clear();
		var level = server.overworld();
		// The corridor spans base-(4,1,4) to base+(4,3,30), 9 by 5 by 35 cells. Cells below base.y
		// become the stone floor and the rest become air.
		var base = new BlockPos(2528, 280, 2528);
		var blocks = new LinkedHashMap<BlockPos, BlockState>();
		var actors = new ArrayList<Entity>();
		var clock = (ServerLevelData) level.getLevelData();
		// Kept so finally can put game time back after all the 500-tick jumps.
		var previous = level.getGameTime();
		var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmAim"));
		p.setPermanentlyInvulnerable(false);
		p.setGameMode(GameType.SURVIVAL);
		p.connection.markClientLoaded();
		try (var area = new SmokeLoadedArea(level, base)) {
			for (var cell : BlockPos.betweenClosed(base.offset(-4, -1, -4), base.offset(4, 3, 30))) {
				var at = cell.immutable();
				// Only states are saved for restoring, so a cell with a block entity would lose
				// its contents; the check stops before touching one.
				check(level.getBlockEntity(at) == null, "fixture avoids containers");
				blocks.put(at, level.getBlockState(at));
				// Flag 2 sends the change to clients without neighbour updates, here and when
				// restoring.
				level.setBlock(at, (at.getY() < base.getY() ? Blocks.STONE : Blocks.AIR)
						.defaultBlockState(), 2);
			}
			p.snapTo(Vec3.atBottomCenterOf(base));
			level.addNewPlayer(p);
			// With no AI and 200 max health the skeleton stays put and survives, so any health
			// below 200 shows a hit.
			var enemy = EntityTypes.SKELETON.create(level, EntitySpawnReason.EVENT);
			enemy.setNoAi(true);
			enemy.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
					.setBaseValue(200);
			enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
			level.addFreshEntity(enemy);
			actors.add(enemy);
			area.ensureVisible();
			// Each aimed power is cast, then the camera turns away; the launch must
			// still reach the target aimed at cast time.
			var kinds = Set.of(PowerDefinitions.Mechanic.PROJECTILE,
					PowerDefinitions.Mechanic.EXPLOSIVE_PROJECTILE,
					PowerDefinitions.Mechanic.CHAIN,
					PowerDefinitions.Mechanic.BEAM);
			// Each case jumps game time 500 ticks, moves both actors back to their places and
			// resets health, hurt timers and effects, so only the current cast can lower health.
			for (var d : PowerDefinitions.all().values()) {
				if (kinds.contains(d.mechanic())) {
					acquire(p, d.id());
					for (var m : d.materials()) {
						p.getInventory().add(new ItemStack(LotmMod.item(m.id()), m.count()));
					}
					// An unrelated item sits in the off hand during the cast.
					p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SNOWBALL));
					clock.setGameTime(clock.getGameTime() + 500);
					p.snapTo(Vec3.atBottomCenterOf(base));
					enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
					enemy.setHealth(200f);
					enemy.setInvulnerableTime(0);
					enemy.damageCooldownTime = 0;
					enemy.removeAllEffects();
					aim(p, enemy.getEyePosition());
					cast(p, d.id());
					turn(p);
					// Nudge the target before simulation; the locked launch must still hit.
					enemy.snapTo(enemy.position().add(0.25D, 0, 0));
					area.ensureVisible();
					step(clock, p, 100);
					check(enemy.getHealth() < 200f,
							"locked launch after turn and target step " + d.id());
					CASTS.add(d.id());
					// Beams are exempt; every other aimed mechanic needs its own ProjectileStyles
					// entry.
					if (d.mechanic() != PowerDefinitions.Mechanic.BEAM) {
						check(ProjectileStyles.all().containsKey(d.id()),
								"explicit silhouette " + d.id());
					}
				}
			}
			// A wall placed after release intercepts the shot at the selected enemy.
			var bolt = "abyss_8_centelha_profana";
			acquire(p, bolt);
			clock.setGameTime(clock.getGameTime() + 500);
			enemy.setHealth(200f);
			enemy.setInvulnerableTime(0);
			enemy.damageCooldownTime = 0;
			enemy.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 8)));
			aim(p, enemy.getEyePosition());
			cast(p, bolt);
			turn(p);
			for (var y = 0; y < 3; y++) {
				level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(), 2);
			}
			step(clock, p, 70);
			check(enemy.getHealth() == 200f, "new wall intercepts selected target shot");
			for (var y = 0; y < 3; y++) {
				level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(), 2);
			}
			// A protected cell on the flight path blocks the released shot.
			acquire(p, bolt);
			clock.setGameTime(clock.getGameTime() + 500);
			aim(p, enemy.getEyePosition());
			cast(p, bolt);
			turn(p);
			// Denies use at every position with z = base+4, the same plane the wall used.
			WorldService.setUsePermission((who, pos) -> pos.getZ() != base.getZ() + 4);
			step(clock, p, 70);
			check(enemy.getHealth() == 200f, "protected flight cell blocks shot");
			WorldService.setUsePermission((who, pos) -> true);
			// Released flight is authoritative after launch: a later caster step must
			// not cancel the shot for not currently seeing the original target segment.
			acquire(p, bolt);
			clock.setGameTime(clock.getGameTime() + 500);
			p.snapTo(Vec3.atBottomCenterOf(base));
			enemy.setHealth(200f);
			enemy.setInvulnerableTime(0);
			enemy.damageCooldownTime = 0;
			aim(p, enemy.getEyePosition());
			cast(p, bolt);
			step(clock, p, 10);
			p.snapTo(Vec3.atBottomCenterOf(base.offset(4, 0, 0)));
			turn(p);
			for (var y = 0; y < 3; y++) {
				level.setBlock(base.offset(2, y, 4), Blocks.STONE.defaultBlockState(), 2);
			}
			step(clock, p, 25);
			check(enemy.getHealth() < 200f,
					"released missile is independent of caster current sight line");
			for (var y = 0; y < 3; y++) {
				level.setBlock(base.offset(2, y, 4), Blocks.AIR.defaultBlockState(), 2);
			}
			p.snapTo(Vec3.atBottomCenterOf(base));
			enemy.setHealth(200f);
			enemy.setInvulnerableTime(0);
			enemy.damageCooldownTime = 0;
			// A physical friendly receives no damage and acts as a valid barrier.
			var friend = EntityTypes.VILLAGER.create(level,
					EntitySpawnReason.EVENT);
			friend.setNoAi(true);
			friend.snapTo(Vec3.atBottomCenterOf(base.offset(0, 0, 4)));
			level.addFreshEntity(friend);
			actors.add(friend);
			area.ensureVisible();
			acquire(p, bolt);
			clock.setGameTime(clock.getGameTime() + 500);
			aim(p, enemy.getEyePosition());
			cast(p, bolt);
			turn(p);
			step(clock, p, 70);
			check(friend.getHealth() == friend.getMaxHealth()
					&& enemy.getHealth() == 200f, "friendly body intercepts without friendly damage");
			friend.discard();
			// Aiming at empty space yields no prepared creature target.
			acquire(p, bolt);
			clock.setGameTime(clock.getGameTime() + 500);
			aim(p, p.getEyePosition().add(5D, 0D, 20D));
			check(ExpansionPowers.prepare(p, bolt) == null, "free aim accepts no creature");
			// Spirit vision and world divination keep the creature aimed at cast
			// time after the camera turns away.
			acquire(p, "fool_9_visao_espiritual");
			clock.setGameTime(clock.getGameTime() + 500);
			aim(p, enemy.getEyePosition());
			cast(p, "fool_9_visao_espiritual");
			turn(p);
			step(clock, p, 50);
			check(!FoolAbilities.isChanneling(p.getUUID())
					&& SkillFeedback.lastForSmoke(p) != null
					&& SkillFeedback.lastForSmoke(p).phase()
						.equals("complete")
					&& SkillFeedback.lastForSmoke(p).abilityId()
						.equals("fool_9_visao_espiritual"),
					"vision reads initial creature after camera rotation");
			// The focus is captured while aiming and then checked after the turn. It must name the
			// enemy, validate must return null, and read must report a creature.
			aim(p, enemy.getEyePosition());
			var focus = SeerWorldReading.capture(p,
					"fool_9_adivinhacao_ritual");
			turn(p);
			check(focus.entity().equals(enemy.getUUID())
					&& SeerWorldReading.validate(p,
						"fool_9_adivinhacao_ritual", focus) == null
					&& SeerWorldReading.read(p,
						"fool_9_adivinhacao_ritual", focus)
						.kind().equals("creature"),
					"world divination retains selected creature");
			// The bottle is spent at launch and damages the selected enemy only on impact.
			acquire(p, "moon_9_frasco_irritante");
			clock.setGameTime(clock.getGameTime() + 500);
			// The bottle and mushroom come after acquire, which empties the inventory. After 10
			// ticks the bottle must be gone and the enemy unhurt, and after 30 more it must be
			// hurt.
			p.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
			p.getInventory().add(new ItemStack(Items.RED_MUSHROOM));
			enemy.setHealth(200f);
			enemy.setInvulnerableTime(0);
			enemy.damageCooldownTime = 0;
			aim(p, enemy.getEyePosition());
			cast(p, "moon_9_frasco_irritante");
			turn(p);
			step(clock, p, 10);
			check(enemy.getHealth() == 200f
					&& p.getInventory().countItem(Items.GLASS_BOTTLE) == 0,
					"bottle is spent on launch before actual impact");
			step(clock, p, 30);
			check(enemy.getHealth() < 200f,
					"bottle projectile reaches initially selected enemy");
			// The solar flame keeps flying to its target after the camera turns away.
			acquire(p, "sun_8_r2_chama_clara");
			clock.setGameTime(clock.getGameTime() + 500);
			enemy.setHealth(200f);
			enemy.setInvulnerableTime(0);
			enemy.damageCooldownTime = 0;
			aim(p, enemy.getEyePosition());
			cast(p, "sun_8_r2_chama_clara");
			turn(p);
			step(clock, p, 80);
			check(enemy.getHealth() < 200f,
					"solar flame flies without continuous aim");
			// The shared bolt helper launches a travelling missile that respects
			// protected cells along its path.
			acquire(p, bolt);
			// A one-element array lets the lambda count hits, since a local int could not be
			// changed inside it.
			var hits = new int[]{0};
			aim(p, enemy.getEyePosition());
			var captured = CastAim.capture(p, 16D);
			// launch must report a launch with the aim captured at range 16; after that, any cell
			// at z+4 is denied.
			check(SpellBolts.launch(p, bolt, captured, 16D, 1.25D,
					e -> hits[0]++), "bounded shared missile launches");
			turn(p);
			WorldService.setUsePermission((who, pos) -> pos.getZ() != base.getZ() + 4);
			step(clock, p, 50);
			check(hits[0] == 0, "shared missile respects protected travel cells");
			WorldService.setUsePermission((who, pos) -> true);
			// Every projectile style yields a small, bounded set of sample points,
			// both in full and reduced form.
			for (var style : ProjectileStyles.all().entrySet()) {
				for (var reduced : new boolean[]{false, true}) {
					var points = ProjectileStyles.samples(style.getKey(),
							new ActionVisual.Point(0, 0, 0), new ActionVisual.Point(0, 2, 0),
							12L, reduced);
					check(points.size() <= (reduced ? 3 : 11) && points.size() > 1,
							"bounded vertical silhouette " + style.getValue());
					for (var at : points) {
						check(at.distanceSquared(new ActionVisual.Point(0, 2, 0)) < 4D,
								"finite local projectile head");
					}
				}
			}
			// Resolved from the working directory, and written only once every check above has
			// passed.
			var report = Path.of("../../build-reports/0210/aim-server.json");
			Files.createDirectories(report.getParent());
			Files.writeString(report, new GsonBuilder().setPrettyPrinting().create()
					.toJson(Map.of(
							"status", "PASS",
							"checks", checks,
							"turnedCameraCasts", CASTS,
							"explicitStyles", ProjectileStyles.all().size(),
							"sharedBoltProtection", true,
							"clientOpened", false)));
			return checks;
		} finally {
			// The permissive predicate comes back first, so a failure between the two denial
			// scenarios cannot leave cells protected.
			WorldService.setUsePermission((who, pos) -> true);
			ExpansionPowers.clear(p.getUUID());
			FoolAbilities.clear(p.getUUID());
			SunPowers.clear(p.getUUID());
			for (var actor : actors) {
				actor.discard();
			}
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
			// Saved states go back in their insertion order, and game time returns to its value
			// from before the run.
			for (var row : blocks.entrySet()) {
				level.setBlock(row.getKey(), row.getValue(), 2);
			}
			clock.setGameTime(previous);
		}
	}

	private AimSmoke() {
	}
}
