/*
 * Drives the scribe powers end to end on a live server and asserts each observable outcome. `run`
 * lays a stone floor, spawns fake players (`Probe`) and native mobs, and then walks through
 * scenarios: observing, replaying, cancelling, timeouts, per-pattern replay, player observation,
 * logout, expiry, dimension change, death and body study. Each scenario uses `ready` to install a
 * character and ability, `cast` to send the cast action, and `advance` to step the game clock
 * while ticking that player's powers. `check` counts every assertion and throws on the first
 * failure. The shared static counter is reset at the start of each `run`, and the `finally` block
 * restores the blocks, game time, entities and players.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.ScribeArchive;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ScribeSmoke {
	/**
	 * Shared across every `check` call. `run` resets it to zero, and its final value is both
	 * returned and written into the report.
	 */
	private static int checks;

	/**
	 * The counter is incremented before the condition is tested, so a failing check is counted
	 * too. Failure throws an `IllegalStateException` whose message is `"scribe_fixture_"` plus the
	 * label, which aborts `run`, but its `finally` cleanup still executes.
	 */
	private static void check(boolean ok, String label) {
		checks++;
		if (!ok) {
			throw new IllegalStateException("scribe_fixture_" + label);
		}
	}

	/**
	 * A fake player with a caller-chosen UUID, made vulnerable and put in survival mode so that
	 * damage, healing and absorption behave as for a real player. Reusing a UUID, as `reload`
	 * does, yields a second instance bound to the same archive file.
	 */
	private static final class Probe extends FakePlayer {
		Probe(ServerLevel level, UUID id) {
			super(level, new GameProfile(id, "LotmScribe"));
			// The fake player must be damageable through the real server damage path.
			setPermanentlyInvulnerable(false);
			setGameMode(GameType.SURVIVAL);
			// The connection is marked client-loaded during construction, before the probe is
			// added to any level.
			connection.markClientLoaded();
		}

		/**
		 * Keeps the return value of the inherited teleport. Only when it succeeds does `snapTo`
		 * additionally set position and rotation to exactly the requested values; a failed
		 * teleport returns false with no snap. The nether transfer and the return to the overworld
		 * both go through here.
		 */
		@Override
		public boolean teleportTo(
			ServerLevel level,
			double x,
			double y,
			double z,
			Set<Relative> relatives,
			float yaw,
			float pitch,
			boolean camera
		) {
			boolean ok = super.teleportTo(level, x, y, z, relatives, yaw, pitch, camera);
			if (ok) {
				snapTo(x, y, z, yaw, pitch);
			}
			return ok;
		}
	}

	/**
	 * Builds a fresh `CharacterState` for the sequence that owns the ability. It starts from
	 * `newState` serialized to JSON, then sets `sequenceId`, sets epoch to 10 minus the sequence
	 * level, fills spirituality to 100, and lists the pathway's ranks from 9 down to that level.
	 * Example: a level-6 sequence on pathway P gets epoch 4 and history `P_9, P_8, P_7, P_6`.
	 */
	private static CharacterState character(String ability) {
		Catalog.Sequence sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(ability).sequenceId());
		JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
		j.addProperty("sequenceId", sequence.id());
		j.addProperty("epoch", 10 - sequence.level());
		j.addProperty("spirituality", 100);
		JsonArray history = new JsonArray();
		for (int rank = 9; rank >= sequence.level(); rank--) {
			history.add(sequence.pathwayId() + "_" + rank);
		}
		j.add("history", history);
		return CharacterState.fromJson(j.toString());
	}

	/**
	 * Each call replaces the saved state with a new one, so spirituality returns to 100 and slot
	 * (0, 0) is rebound to the given ability. That is why payment comparisons are only made after
	 * the last `ready` of a scenario. A refused bind fails the check labelled with the ability id.
	 */
	private static void ready(ServerPlayer p, String id) {
		CharacterState s = character(id);
		check(s.bind(0, 0, id).allowed(), "bind_" + id);
		PlayerService.save(p, s);
	}

	/**
	 * Sends the same `LotmNetwork.Action` record the network layer carries, here with action
	 * `"cast"`, an empty string and 0, through `PlayerService.action`.
	 */
	private static void cast(ServerPlayer p) {
		PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
	}

	/**
	 * Reads the page count from the JSON `snapshot` rather than from the archive file, so it
	 * reflects whatever `ScribePowers` currently exposes for that player.
	 */
	private static int pages(ServerPlayer p) {
		return ScribePowers.snapshot(p).getAsJsonArray("pages").size();
	}

	/**
	 * Per tick, the game time is raised by one and then `ExpansionPowers.tick` runs for this one
	 * player only. Other players' powers do not advance, which is why the scenario with two
	 * casters uses its own loop.
	 */
	private static void advance(ServerLevelData clock, ServerPlayer p, int ticks) {
		for (int i = 0; i < ticks; i++) {
			clock.setGameTime(clock.getGameTime() + 1L);
			ExpansionPowers.tick(p);
		}
	}

	/**
	 * Builds a new `ScribeArchive` on each call for `lotm/scribe/<uuid>.json` under the world
	 * root, so each `read` reflects what is on disk for that player.
	 */
	private static ScribeArchive archive(MinecraftServer server, UUID id) {
		return new ScribeArchive(server.getWorldPath(LevelResource.ROOT).resolve("lotm/scribe/" + id + ".json"));
	}

	/**
	 * Returns the number of checks passed. Any failed check or missing entity throws instead, and
	 * the world is put back by `finally` either way.
	 */
	public static int run(MinecraftServer server) throws Exception {
		// Fixture-only: refuses to run unless the lotm.smoke system property is set.
		if (!Boolean.getBoolean("lotm.smoke")) {
			throw new IllegalStateException("fixture_only");
		}
		checks = 0;
		ServerLevel level = server.overworld();
		ServerLevelData clock = (ServerLevelData) level.getLevelData();
		// Saved so the `finally` block can restore the clock after all the tick advancing and
		// manual jumps below.
		long original = level.getGameTime();
		// Fixed, distant coordinates at height 288. Every entity in the scenarios is placed
		// relative to this point.
		BlockPos base = new BlockPos(5968, 288, 5968);
		Probe p = new Probe(level, UUID.randomUUID());
		Probe q = new Probe(level, UUID.randomUUID());
		// Every player added here is discarded in `finally`. That includes the replaced `p` and
		// the `dead` probe, which is why new probes are appended rather than swapped in.
		ArrayList<ServerPlayer> players = new ArrayList<>(List.of(p, q));
		ArrayList<Entity> entities = new ArrayList<>();
		// Insertion-ordered record of each floor block's original state, replayed in `finally` to
		// undo the stone floor.
		LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, base)) {
			// Grants every use-permission request for the duration. The same all-allowing lambda
			// is installed again in `finally`.
			WorldService.setUsePermission((player, pos) -> true);
			// Covers x from -2 to 20 and z from -2 to 12 one block below base, which is 23 × 15 =
			// 345 stone blocks. This spans `p` at x 0, `q` at x +12 and `dead` at x +18.
			for (int x = -2; x <= 20; x++) {
				for (int z = -2; z <= 12; z++) {
					BlockPos at = base.offset(x, -1, z);
					blocks.put(at, level.getBlockState(at));
					level.setBlock(at, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
				}
			}
			p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
			// Twelve blocks east of `p`, so each probe stands on its own part of the floor.
			q.snapTo(p.getX() + 12, p.getY(), p.getZ(), 0, 0);
			level.addNewPlayer(p);
			level.addNewPlayer(q);

			// A native Blaze with AI disabled serves as the observed source.
			Blaze blaze = EntityTypes.BLAZE.create(level, EntitySpawnReason.EVENT);
			check(blaze != null, "native_blaze");
			blaze.setNoAi(true);
			blaze.snapTo(p.getX(), p.getY(), p.getZ() + 4, 0, 0);
			level.addFreshEntity(blaze);
			entities.add(blaze);
			loaded.ensureVisible();
			ready(p, "door_6_registrar_capacidade");
			// Aiming at the blaze's eyes before casting selects it as the observed source.
			p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
			p.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 3));
			cast(p);
			// Right after the cast the player must already be observing and must have paid, so
			// spirituality is below the 100 that `ready` set.
			check(ScribePowers.busy(p.getUUID()) && PlayerService.state(p).spirituality() < 100, "real_hotbar_cost_and_observation");
			// The fireball is spawned only after 11 ticks, and one further tick must then complete
			// the record and end the busy state.
			advance(clock, p, 11);
			// The fireball's owner is the blaze and it moves in +z, so the page's source must be
			// the blaze's UUID.
			SmallFireball fireball = new SmallFireball(level, blaze, new Vec3(0, 0, 1));
			fireball.setPos(blaze.getEyePosition());
			level.addFreshEntity(fireball);
			entities.add(fireball);
			advance(clock, p, 1);
			check(pages(p) == 1 && !ScribePowers.busy(p.getUUID()), "native_projectile_join_records_observed_blaze");
			check(archive(server, p.getUUID()).read().pages().getFirst().source().equals(blaze.getUUID()), "source_provenance_persisted");
			// The 3 diamonds in slot 4 and the living blaze confirm that recording neither copies
			// inventory nor removes the source.
			check(p.getInventory().getItem(4).getCount() == 3 && blaze.isAlive(), "no_inventory_copy_or_source_removal");

			// A real enemy makes replay an actual damaging action.
			blaze.snapTo(base.getX() - 1, p.getY(), base.getZ() + 8, 0, 0);
			Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
			check(enemy != null, "native_enemy");
			enemy.setNoAi(true);
			enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
			enemy.setHealth(100);
			enemy.snapTo(p.getX(), p.getY(), p.getZ() + 6, 0, 0);
			level.addFreshEntity(enemy);
			entities.add(enemy);
			loaded.ensureVisible();
			ready(p, "door_6_reproduzir_registro");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
			float before = enemy.getHealth();
			cast(p);
			// Turning to yaw 180 and pitch -40 after the cast still yields damage below, so the
			// target must be fixed when the cast happens.
			p.setYRot(180);
			p.setXRot(-40);
			advance(clock, p, 20);
			// After 20 ticks the page is already gone but the enemy is untouched. Twelve more
			// ticks are needed before the missile lands.
			check(enemy.getHealth() == before && pages(p) == 0, "page_committed_before_missile_impact");
			advance(clock, p, 12);
			check(enemy.getHealth() < before && pages(p) == 0, "replay_real_damage_and_one_consumed_page");
			// Force a fresh disk read: the consumed page must not come back.
			check(new ScribeArchive(server.getWorldPath(LevelResource.ROOT).resolve("lotm/scribe/" + p.getUUID() + ".json")).read().pages().isEmpty(), "disk_reopen_cannot_resurrect_consumed_page");
			// A non-null result from `prepare` is a refusal: with no page left, replay must be
			// rejected.
			check(ScribePowers.prepare(p, "door_6_reproduzir_registro") != null, "empty_replay_rejected_before_charge");

			// An explicit cancel keeps the payment and ignores a later projectile.
			ready(p, "door_6_registrar_capacidade");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
			cast(p);
			// Captured after the cast, so it already includes the cost. After cancelling,
			// spirituality must stay at this value with no refund.
			double paid = PlayerService.state(p).spirituality();
			ExpansionPowers.cancel(p);
			advance(clock, p, 12);
			SmallFireball cancelled = new SmallFireball(level, blaze, new Vec3(0, 0, 1));
			cancelled.setPos(blaze.getEyePosition());
			level.addFreshEntity(cancelled);
			entities.add(cancelled);
			advance(clock, p, 1);
			check(pages(p) == 0 && PlayerService.state(p).spirituality() == paid, "cancel_preserves_payment_without_late_capture");
			// Walking preserves observation.
			ready(p, "door_6_registrar_capacidade");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
			cast(p);
			// A one-block step during observation must not end it. The probe is moved back to base
			// afterwards for the next scenario.
			p.snapTo(p.getX() + 1, p.getY(), p.getZ(), 0, 0);
			advance(clock, p, 1);
			check(ScribePowers.busy(p.getUUID()), "walking_preserves_observation");
			ExpansionPowers.cancel(p);
			check(!ScribePowers.busy(p.getUUID()) && pages(p) == 0, "explicit_cancel_still_prevents_late_record");
			p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);

			// Without any projectile the observation times out and records nothing.
			ready(p, "door_6_registrar_capacidade");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
			cast(p);
			// Enough ticks with no projectile for the observation to end on its own with no page.
			advance(clock, p, 161);
			check(!ScribePowers.busy(p.getUUID()) && pages(p) == 0, "timeout_does_not_invent_record");

			// Seed one page per pattern and replay each exactly once.
			ScribeNotebook old = archive(server, q.getUUID()).read();
			// `commit` takes the previously read notebook and the new one. Each seeded page is
			// valid for 24,000 ticks, and every `add` must be accepted.
			ScribeNotebook six = old.copy();
			for (ScribeNotebook.Pattern pattern : ScribeNotebook.Pattern.values()) {
				check(six.add(new ScribeNotebook.Page(UUID.randomUUID(), pattern, "door_8_r2_fagulha_precisa", blaze.getUUID(), "minecraft:overworld", clock.getGameTime(), clock.getGameTime() + 24_000L), clock.getGameTime()), "seed_finite_" + pattern);
			}
			archive(server, q.getUUID()).commit(old, six);
			ready(q, "door_6_reproduzir_registro");
			// Six iterations, one per seeded page. After iteration i, 5 − i pages must remain. The
			// pattern replayed each time is whichever page the snapshot marks as selected.
			for (int i = 0; i < 6; i++) {
				String pattern = ScribePowers.snapshot(q).getAsJsonArray("pages").asList().stream()
					.map(JsonElement::getAsJsonObject).filter(entry -> entry.get("selected").getAsBoolean())
					.findFirst().orElseThrow().get("pattern").getAsString();
				// Rebinding before each replay refills spirituality. Health 5 leaves room for mend
				// to show a gain, and clearing effects makes any absorption from ward new.
				ready(q, "door_6_reproduzir_registro");
				q.snapTo(base.getX() + 12.5, base.getY(), base.getZ() + 0.5, 0, 0);
				q.removeAllEffects();
				q.setHealth(5);
				enemy.snapTo(q.getX(), q.getY(), q.getZ() + 6, 0, 0);
				enemy.setHealth(100);
				// Both damage timers are cleared so that each replay's hit can reduce health
				// instead of being absorbed by the cooldown from the previous hit.
				enemy.setInvulnerableTime(0);
				enemy.damageCooldownTime = 0;
				loaded.ensureVisible();
				// Mend aims upward, step looks level, every other pattern aims at the enemy.
				if (pattern.equals("mend")) {
					q.setXRot(-80);
				} else if (!pattern.equals("step")) {
					q.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
				} else {
					q.setXRot(0);
				}
				Vec3 start = q.position();
				float hp = q.getHealth();
				cast(q);
				check(ScribePowers.busy(q.getUUID()), "adapter_prepared_" + pattern);
				advance(clock, q, 20);
				// Missile patterns still show untouched enemy health after 20 ticks, with the page
				// already spent, and need 12 more ticks to land.
				if (Set.of("fire", "frost", "shock").contains(pattern)) {
					check(enemy.getHealth() == 100, "matrix_spent_before_contact_" + pattern);
					advance(clock, q, 12);
				}
				check(pages(q) == 5 - i, "single_charge_" + pattern);
				boolean effectSeen = switch (pattern) {
					case "fire", "frost", "shock" -> enemy.getHealth() < 100;
					case "mend" -> q.getHealth() > hp;
					case "ward" -> q.hasEffect(MobEffects.ABSORPTION);
					// A squared distance above 15 means the probe moved more than about 3.87
					// blocks.
					case "step" -> q.position().distanceToSqr(start) > 15;
					default -> false;
				};
				check(effectSeen, "real_effect_" + pattern);
				// The clock jumps 200 ticks between replays without ticking any powers.
				clock.setGameTime(clock.getGameTime() + 200);
			}
			clock.setGameTime(clock.getGameTime() + 500);
			q.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0, 0);
			enemy.snapTo(p.getX(), p.getY(), p.getZ() + 10.0, 0, 0);
			enemy.setHealth(100);
			enemy.setInvulnerableTime(0);
			enemy.damageCooldownTime = 0;
			loaded.ensureVisible();

			// Observe another player casting a real ability and record its confirmed hit.
			ready(q, "red_priest_7_bola_de_fogo_comprimida");
			ready(p, "door_6_registrar_capacidade");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, q.getEyePosition());
			cast(p);
			advance(clock, p, 11);
			q.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
			cast(q);
			for (int i = 0; i < 50; i++) {
				clock.setGameTime(clock.getGameTime() + 1L);
				ExpansionPowers.tick(q);
				ExpansionPowers.tick(p);
			}
			check(pages(p) == 1 && enemy.getHealth() < 100, "actual_player_windup_and_confirmed_hit_recorded");
			ready(p, "door_6_r2_transcricao_cooperativa");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, q.getEyePosition());
			// With `q` as the only other player, the cooperative variant must refuse in `prepare`,
			// before any cost is charged.
			check(ScribePowers.prepare(p, "door_6_r2_transcricao_cooperativa") != null, "cooperative_variant_requires_teammate_before_cost");
			check(archive(server, p.getUUID()).read().pages().getFirst().ability().equals("red_priest_7_bola_de_fogo_comprimida"), "exact_player_ability_provenance");

			// Logout aborts a running observation; a fresh player instance still
			// reads the existing page from the archive.
			ready(p, "door_6_registrar_capacidade");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, q.getEyePosition());
			cast(p);
			// A logout event is built directly for `p`. It must stop the observation and leave the
			// one recorded page intact.
			PlayerService.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
			check(!ScribePowers.busy(p.getUUID()) && pages(p) == 1, "logout_cancels_observation_preserves_pages");
			// A second probe with `p`'s UUID that is never added to the level. Its page count must
			// come from the archive on disk.
			Probe reload = new Probe(level, p.getUUID());
			PlayerService.save(reload, character("door_6_registrar_capacidade"));
			check(pages(reload) == 1, "fresh_player_instance_reads_authoritative_archive");
			// Drops `p`'s in-memory scribe state, so the expiry check below must rely on the
			// archive.
			ScribePowers.clear(p.getUUID());

			// One tick past the 24,000-tick lifetime the page expires, and the deletion
			// is persisted before replay can be prepared.
			clock.setGameTime(clock.getGameTime() + 24_000L + 1L);
			// `prepare` must refuse, and by that time the expired page must already be gone from
			// the file.
			check(ScribePowers.prepare(reload, "door_6_reproduzir_registro") != null
				&& archive(server, p.getUUID()).read().pages().isEmpty(), "unloaded_expiry_persisted_before_replay");

			// A real dimension change must terminate the observation; the fixture
			// then returns to the overworld.
			q.snapTo(base.getX() + 12.5, base.getY(), base.getZ() + 0.5, 0, 0);
			ready(q, "door_6_registrar_capacidade");
			q.lookAt(EntityAnchorArgument.Anchor.EYES, blaze.getEyePosition());
			cast(q);
			check(ScribePowers.busy(q.getUUID()), "dimension_fixture_started");
			ServerLevel nether = server.getLevel(Level.NETHER);
			// Goes through the overridden `teleportTo`, placing `q` at (0, 288, 0) in the nether.
			// A single tick afterwards must end the observation.
			check(nether != null && q.teleportTo(nether, 0, 288, 0, Set.of(), 0, 0, false), "native_dimension_transfer");
			ExpansionPowers.tick(q);
			check(!ScribePowers.busy(q.getUUID()), "dimension_change_aborts_transient_capture");
			q.teleportTo(level, base.getX() + 12.5, base.getY(), base.getZ() + 0.5, Set.of(), 0, 0, false);
			loaded.ensureVisible();

			// A confirmed native death clears the whole book through PlayerService.
			Probe dead = new Probe(level, UUID.randomUUID());
			players.add(dead);
			dead.snapTo(base.getX() + 18.5, base.getY(), base.getZ() + 0.5, 0, 0);
			ScribeNotebook empty = archive(server, dead.getUUID()).read();
			ScribeNotebook deathBook = empty.copy();
			// One fire page is seeded directly into the new probe's archive before it joins the
			// level.
			deathBook.add(new ScribeNotebook.Page(UUID.randomUUID(), ScribeNotebook.Pattern.FIRE, "door_8_r2_fagulha_precisa", blaze.getUUID(), "minecraft:overworld", clock.getGameTime(), clock.getGameTime() + 24_000L), clock.getGameTime());
			archive(server, dead.getUUID()).commit(empty, deathBook);
			ready(dead, "door_6_reproduzir_registro");
			level.addNewPlayer(dead);
			entities.add(dead);
			loaded.ensureVisible();
			check(pages(dead) == 1, "death_fixture_has_live_page");
			// Damage of 1000 through the server damage path, which works because `Probe` turned
			// off permanent invulnerability.
			check(dead.hurtServer(level, level.damageSources().generic(), 1000), "native_player_death");
			check(!dead.isAlive(), "damage_reached_zero_health");
			// The death event is posted on the event bus explicitly. `finishDeaths` is then driven
			// by a post-tick event whose time check always answers true.
			NeoForge.EVENT_BUS.post(new LivingDeathEvent(dead, level.damageSources().generic()));
			PlayerService.finishDeaths(new ServerTickEvent.Post(() -> true, server));
			check(archive(server, dead.getUUID()).read().pages().isEmpty(), "confirmed_death_clears_authoritative_book");
			level.removePlayerImmediately(dead, Entity.RemovalReason.DISCARDED);

			// Study an ordinary armored mob through the hotbar while walking, then
			// replay the recorded guard.
			p = new Probe(level, UUID.randomUUID());
			players.add(p);
			p.snapTo(base.getX() + 8.5, base.getY(), base.getZ() + 0.5, 0, 0);
			level.addNewPlayer(p);
			ready(p, "door_6_registrar_capacidade");
			enemy.snapTo(p.getX(), p.getY(), p.getZ() + 4.0);
			// Armor 2 on the enemy leads the study to record a WARD page, as the later check
			// requires.
			enemy.getAttribute(Attributes.ARMOR).setBaseValue(2);
			enemy.removeAllEffects();
			p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
			loaded.ensureVisible();
			// The native look ray with range 24 must select the zombie before the study is
			// prepared.
			check(ExpansionPowers.looked(p, 24, false) == enemy, "body_study_native_ray_selects_ordinary_enemy");
			String bodyRefusal = ExpansionPowers.prepare(p, "door_6_registrar_capacidade");
			check(bodyRefusal == null, "common_body_prepares_" + bodyRefusal);
			cast(p);
			check(ScribePowers.busy(p.getUUID()), "body_study_begins_through_hotbar");
			advance(clock, p, 10);
			// Ten ticks are not enough, so the probe must still be busy with no page. Moving one
			// block and ten more ticks complete the study.
			check(ScribePowers.busy(p.getUUID()) && pages(p) == 0, "body_study_waits_for_full_preparation_busy_" + ScribePowers.busy(p.getUUID()) + "_pages_" + pages(p));
			p.snapTo(p.getX() + 1.0, p.getY(), p.getZ());
			advance(clock, p, 10);
			ScribeNotebook.Page body = archive(server, p.getUUID()).read().pages().getFirst();
			check(!ScribePowers.busy(p.getUUID()) && pages(p) == 1 && body.pattern() == ScribeNotebook.Pattern.WARD && body.source().equals(enemy.getUUID()), "walking_study_of_ordinary_armored_mob_records_one_guard");
			ready(p, "door_6_reproduzir_registro");
			p.removeAllEffects();
			cast(p);
			advance(clock, p, 20);
			check(p.hasEffect(MobEffects.ABSORPTION) && pages(p) == 0, "physical_guard_replays_once_as_actual_absorption");

			Cow cow = EntityTypes.COW.create(level, EntitySpawnReason.EVENT);
			check(cow != null, "native ordinary animal");
			cow.setNoAi(true);
			// Placed 4 blocks east and 2 south of `p`. Looking at it must select the cow, and
			// studying it must record a STEP page.
			cow.snapTo(p.getX() + 4.0, p.getY(), p.getZ() + 2.0);
			level.addFreshEntity(cow);
			entities.add(cow);
			loaded.ensureVisible();
			ready(p, "door_6_registrar_capacidade");
			p.lookAt(EntityAnchorArgument.Anchor.EYES, cow.getEyePosition());
			check(ExpansionPowers.looked(p, 24, false) == cow, "body_study_native_ray_selects_animal");
			cast(p);
			advance(clock, p, 20);
			check(pages(p) == 1 && archive(server, p.getUUID()).read().pages().getFirst().pattern() == ScribeNotebook.Pattern.STEP, "ordinary_animal_records_physical_step_without_elemental_magic");
			ready(p, "door_6_reproduzir_registro");
			p.setYRot(0);
			p.setXRot(0);
			Vec3 bodyStart = p.position();
			cast(p);
			advance(clock, p, 20);
			// A squared distance above 15.9 means roughly four blocks of movement, with the single
			// page consumed.
			check(p.position().distanceToSqr(bodyStart) > 15.9 && pages(p) == 0, "physical_step_replays_safe_four_block_movement_once");

			JsonObject report = new JsonObject();
			report.addProperty("status", "PASS");
			report.addProperty("checks", checks);
			report.addProperty("nativeBlazeCapture", true);
			report.addProperty("nativeCommonCreatureStudy", true);
			report.addProperty("nativePlayerManifestation", true);
			report.addProperty("nativeDeathAndDimension", true);
			report.addProperty("hotbarPlaybackAdapters", 6);
			report.addProperty("inventoryCopied", false);
			report.addProperty("clientOpened", false);
			report.addProperty("connectedMultiplayer", false);
			// Resolved against the working directory; the parent folders are created before the
			// report is written.
			Path out = Path.of("../../build-reports/0108/scribe-server.json");
			Files.createDirectories(out.getParent());
			Files.writeString(out, report.toString());
			return checks;
		} finally {
			// Reinstalls the all-allowing permission and restores the saved game time, whether or
			// not a check failed.
			WorldService.setUsePermission((player, pos) -> true);
			clock.setGameTime(original);
			// Entities already removed (such as `dead`, removed earlier) are skipped, and the rest
			// are discarded.
			for (Entity e : entities) {
				if (!e.isRemoved()) {
					e.discard();
				}
			}
			// Restores every recorded floor block to its captured state, in the order they were
			// replaced.
			for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
				level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_ALL);
			}
			// For each probe, clears its powers and feedback, then removes it from whatever level
			// it is currently in via `who.level()`.
			for (ServerPlayer who : players) {
				ExpansionPowers.clear(who.getUUID());
				SkillFeedback.clear(who);
				who.level().removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
			}
		}
	}
}
