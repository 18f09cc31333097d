/*
 * Runs a server-side fixture that drives each enemy kind through its encounter cycle by setting
 * the game time by hand and calling EnemyEncounters.tick one tick at a time. It clears a box of
 * blocks and adds a survival fake player. It then checks warning, release, recovery, damage,
 * cover, save and reload, drops, player validity, habitat, death journal entries and site
 * selection for every kind. It also round-trips the ecology cooldown codec and probes two
 * expansion creatures. A JSON report follows. Blocks, biomes, clock, difficulty, permission hooks,
 * entities and the player are put back in finally blocks, so each step relies on state captured
 * before it.
 */
package br.com.dalnoren.world.enemy;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;
import br.com.dalnoren.world.expansion.ExpansionCreatures;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class EnemySmoke {
	/**
	 * Counts check calls for the current run; run resets it to zero, reports it and returns it.
	 */
	private static int checks;

	/**
	 * The counter rises before the test, so a failing check is counted too; a failure aborts the
	 * whole run with a message prefixed "Enemy: ".
	 */
	private static void check(boolean ok, String msg) {
		checks++;
		if (!ok) throw new IllegalStateException("Enemy: " + msg);
	}

	public static int run(MinecraftServer server) throws Exception {
		// Gated on the JVM system property lotm.smoke being true, because the run overwrites
		// blocks, biomes, clock, difficulty and permission hooks of the live overworld.
		if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
		checks = 0;
		ServerLevel level = server.overworld();
		ServerLevelData clock = (ServerLevelData) level.getLevelData();
		// The original game time is restored in the outer finally; now starts 100 ticks ahead and
		// is advanced by hand, so each tick call sees a known time.
		long original = level.getGameTime();
		long now = original + 100L;
		BlockPos at = new BlockPos(5728, 280, 5728);
		// Insertion order is kept so the finally writes block states back in the order they were
		// captured.
		LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
		ArrayList<VeilEnemy> actors = new ArrayList<>();
		ArrayList<Mob> creatures = new ArrayList<>();
		ArrayList<Map<String, Object>> evidence = new ArrayList<>();
		// The fake player is put in survival, made vulnerable and marked as loaded, so the
		// encounter code can target and damage it.
		FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmEnemyFixture"));
		p.setGameMode(GameType.SURVIVAL);
		p.setPermanentlyInvulnerable(false);
		p.connection.markClientLoaded();
		Difficulty prior = level.getDifficulty();
		// The prior difficulty is captured first and restored in the outer finally.
		server.setDifficulty(Difficulty.NORMAL, true);
		try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, at)) {
			// The box spans x -3..17, z -9..9 and y -1..4 around at: 21 × 19 × 6 = 2394 positions,
			// with a stone floor at y -1 and air above.
			for (int x = -3; x <= 17; x++)
				for (int z = -9; z <= 9; z++)
					for (int y = -1; y <= 4; y++) {
						BlockPos pos = at.offset(x, y, z);
						level.getChunk(pos);
						// Only block states are saved, so any block entity in the box stops the
						// run before that position is overwritten.
						check(level.getBlockEntity(pos) == null, "fixture preserves containers");
						saved.put(pos, level.getBlockState(pos));
						// Flag 2 sends the change to clients without notifying neighbouring
						// blocks.
						level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
					}
			loaded.ensureVisible();
			level.addNewPlayer(p);
			// Use permission is granted to everyone; the outer finally resets it to true even
			// after a failed check.
			WorldService.setUsePermission((player, pos) -> true);
			for (EnemyKind k : EnemyKind.values()) {
				VeilEnemy a = ((EntityType<VeilEnemy>) EnemyContent.ENEMIES.get(k.id).get()).create(level, EntitySpawnReason.EVENT);
				actors.add(a);
				a.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
				check(level.addFreshEntity(a), "actual registration " + k.id);
				check(a instanceof Enemy, "ordinary PvE skills recognize enemy " + k.id);
				check(a.getMaxHealth() == k.health && a.getArmorValue() == k.armor, "combat attributes " + k.id);
				p.snapTo(a.getX() + 4.0, a.getY(), a.getZ(), 90, 0);
				p.setHealth(p.getMaxHealth());
				p.setInvulnerableTime(0);
				p.damageCooldownTime = 0;
				CompoundTag t = a.getPersistentData();
				// The check after the tick expects that setting lotm_enemy_next to the current
				// time lets the next tick open a warning (phase 1).
				t.putLong("lotm_enemy_next", now);
				clock.setGameTime(++now);
				EnemyEncounters.tick(level, a);
				check(a.phase() == 1, "warning begins " + k.id);
				check(a.getTarget() == p, "native target " + k.id);
				long started = now;
				float health = p.getHealth();
				double sanity = OccultService.state(p).sanity;
				// Both branches move the player to x+4. Only kinds other than the guardian also
				// shift 4 blocks along z, so those kinds see the player step out of line.
				p.snapTo(k == EnemyKind.RELIQUARY_GUARDIAN ? a.getX() + 4.0 : a.getX() + 4.0, a.getY(), k == EnemyKind.RELIQUARY_GUARDIAN ? a.getZ() : a.getZ() + 4.0, 0, 0);
				// Ticks 1 to warning-1 after the start must stay in phase 1 with health unchanged.
				// For VEIL_HOUND (warning 28) that is 27 ticks, and tick 28 must reach phase 2.
				for (int n = 1; n < k.warning; n++) {
					clock.setGameTime(now = started + n);
					EnemyEncounters.tick(level, a);
					check(a.phase() == 1 && p.getHealth() == health, "full warning is safe " + k.id);
				}
				clock.setGameTime(now = started + k.warning);
				EnemyEncounters.tick(level, a);
				check(a.phase() == 2, "exact release " + k.id);
				// Up to 24 more ticks are allowed for the released attack to end. Because the
				// player moved, phase 3 must arrive with no loss of health or sanity.
				for (int n = 0; n < 24 && a.phase() != 3; n++) {
					clock.setGameTime(++now);
					EnemyEncounters.tick(level, a);
				}
				check(a.phase() == 3 && p.getHealth() == health, "actual sidestep or gap avoids hit " + k.id);
				check(OccultService.state(p).sanity == sanity, "miss does not take sanity " + k.id);
				long recovery = now;
				// For recovery 48 (VEIL_HOUND), ticks 1 to 47 must hold phase 3 with no damage,
				// and tick 48 must return to phase 0.
				for (int n = 1; n < k.recovery; n++) {
					clock.setGameTime(now = recovery + n);
					EnemyEncounters.tick(level, a);
					check(a.phase() == 3 && p.getHealth() == health, "punishable recovery " + k.id);
				}
				clock.setGameTime(now = recovery + k.recovery);
				EnemyEncounters.tick(level, a);
				check(a.phase() == 0, "recovery completes " + k.id);
				// The second cycle puts the player back on the announced line. The guardian starts
				// with the player at z+4, and the player is moved to x+4 once the warning has
				// begun. Real damage is then expected within 22 ticks.
				a.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
				p.snapTo(a.getX() + 4.0, a.getY(), a.getZ(), 90, 0);
				if (k == EnemyKind.RELIQUARY_GUARDIAN) p.snapTo(a.getX(), a.getY(), a.getZ() + 4.0, 0, 0);
				a.setTarget(p);
				t.putLong("lotm_enemy_next", now);
				clock.setGameTime(++now);
				EnemyEncounters.tick(level, a);
				check(a.phase() == 1, "second warning " + k.id);
				if (k == EnemyKind.RELIQUARY_GUARDIAN) p.snapTo(a.getX() + 4.0, a.getY(), a.getZ(), 0, 0);
				clock.setGameTime(now += k.warning);
				EnemyEncounters.tick(level, a);
				// Invulnerability and the damage cooldown are cleared just before release, so the
				// hit can land.
				p.setInvulnerableTime(0);
				p.damageCooldownTime = 0;
				for (int n = 0; n < 22 && a.phase() != 3; n++) {
					clock.setGameTime(++now);
					EnemyEncounters.tick(level, a);
				}
				check(p.getHealth() < health, "actual damage in announced volume " + k.id);
				float after = p.getHealth();
				// Five further ticks, with the cooldowns cleared on each, must leave health at its
				// post-hit value, showing that a single attack hits only once.
				for (int n = 0; n < 5; n++) {
					p.setInvulnerableTime(0);
					p.damageCooldownTime = 0;
					clock.setGameTime(++now);
					EnemyEncounters.tick(level, a);
				}
				check(p.getHealth() == after, "no repeated contact damage " + k.id);
				// Only the mirror wraith is expected to cost sanity, exactly 3.0, charged once.
				if (k == EnemyKind.MIRROR_WRAITH) check(OccultService.state(p).sanity == sanity - 3.0, "one confirmed sanity cost");
				t.putLong("lotm_enemy_next", now);
				// Forcing phase 0 and making the next action due starts a fresh warning, so the
				// save below captures an entity mid-warning.
				a.phase(0, now);
				p.snapTo(a.getX() + 4.0, a.getY(), a.getZ(), 0, 0);
				clock.setGameTime(++now);
				EnemyEncounters.tick(level, a);
				check(a.phase() == 1, "save in active warning " + k.id);
				// The entity is written through a registry-aware value output, then read into a
				// new instance of the same type created with LOAD, which imitates an unload and
				// reload.
				TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
				check(a.save(out), "native save " + k.id);
				ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult());
				UUID id = a.getUUID();
				a.discard();
				VeilEnemy restored = ((EntityType<VeilEnemy>) EnemyContent.ENEMIES.get(k.id).get()).create(level, EntitySpawnReason.LOAD);
				restored.load(input);
				actors.add(restored);
				check(level.addFreshEntity(restored), "native rejoin " + k.id);
				// After reload the entity must keep its UUID and kind but come back in phase 0
				// with no target, so a warning in progress is dropped, not resumed.
				check(restored.phase() == 0 && restored.getUUID().equals(id) && restored.kind == k && restored.getTarget() == null, "reload cancels unobserved hit " + k.id);
				restored.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
				p.snapTo(restored.getX() + 4.0, restored.getY(), restored.getZ(), 90, 0);
				p.setHealth(p.getMaxHealth());
				p.setInvulnerableTime(0);
				p.damageCooldownTime = 0;
				restored.getPersistentData().putLong("lotm_enemy_next", now);
				clock.setGameTime(++now);
				EnemyEncounters.tick(level, restored);
				check(restored.phase() == 1, "cover warning " + k.id);
				// A stone wall at x+2, z -3..3, y 0..3 is raised between the enemy and the player
				// at x+4. One tick later the attack must end in phase 3 with full health, and then
				// the wall is removed.
				for (int y = 0; y < 4; y++) for (int z = -3; z <= 3; z++) level.setBlock(at.offset(2, y, z), Blocks.STONE.defaultBlockState(), 2);
				clock.setGameTime(++now);
				EnemyEncounters.tick(level, restored);
				check(restored.phase() == 3 && p.getHealth() == p.getMaxHealth(), "cover cancels hit " + k.id);
				for (int y = 0; y < 4; y++) for (int z = -3; z <= 3; z++) level.setBlock(at.offset(2, y, z), Blocks.AIR.defaultBlockState(), 2);
				ArrayList<ItemEntity> drops = new ArrayList<>();
				// The drops handler receives an empty list and must add a penny, with at most two
				// items in total. A second event for the same entity must add nothing.
				LivingDropsEvent event = new LivingDropsEvent(restored, level.damageSources().playerAttack(p), drops, false);
				EnemyEncounters.drops(event);
				check(drops.stream().anyMatch(drop -> drop.getItem().is(BrokerContent.PENNY.get())), "useful physical currency " + k.id);
				int count = drops.size();
				ArrayList<ItemEntity> repeated = new ArrayList<>();
				EnemyEncounters.drops(new LivingDropsEvent(restored, level.damageSources().playerAttack(p), repeated, false));
				check(repeated.isEmpty(), "repeated event cannot mint " + k.id);
				check(count <= 2, "bounded one material " + k.id);
				p.setGameMode(GameType.CREATIVE);
				// Creative mode and denied use permission each make the player invalid; both are
				// switched back right after their check.
				check(!EnemyEncounters.valid(p, restored), "creative is ignored " + k.id);
				p.setGameMode(GameType.SURVIVAL);
				WorldService.setUsePermission((player, pos) -> false);
				check(!EnemyEncounters.valid(p, restored), "protected player is ignored " + k.id);
				WorldService.setUsePermission((player, pos) -> true);
				// After floorMod, 14000 falls at night and 6000 by day, and minecraft:the_void is
				// in no kind's biome list.
				check(k.habitat(k.biomes.getFirst(), 14000L) && !k.habitat(k.biomes.getFirst(), 6000L) && !k.habitat("minecraft:the_void", 14000L), "biome and clock policy " + k.id);
				restored.setInvulnerableTime(0);
				restored.damageCooldownTime = 0;
				// The 999-point player hit goes through the normal damage path. The death that
				// follows must record a kill for this kind in the player's exploration journal.
				check(restored.hurtServer(level, level.damageSources().playerAttack(p), 999.0F) && !restored.isAlive(), "actual lethal player hit " + k.id);
				check(ExplorationJournal.state(p).entries().stream().anyMatch(entry -> entry.id().equals("lotm:" + k.id) && entry.kills() > 0), "real death records field note " + k.id);
				// A second specimen dies without the drops handler having been called on it first.
				// The penny from its death must show up in the journal's drop notes.
				VeilEnemy fresh = ((EntityType<VeilEnemy>) EnemyContent.ENEMIES.get(k.id).get()).create(level, EntitySpawnReason.EVENT);
				actors.add(fresh);
				fresh.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
				check(level.addFreshEntity(fresh), "unclaimed native loot specimen " + k.id);
				check(fresh.hurtServer(level, level.damageSources().playerAttack(p), 999.0F) && !fresh.isAlive(), "native unclaimed death " + k.id);
				check(ExplorationJournal.state(p).entries().stream().anyMatch(entry -> entry.id().equals("lotm:" + k.id) && entry.drops().contains("lotm:penny")), "final custom loot enters discovered notes " + k.id);
				fresh.discard();
				evidence.add(Map.of("id", k.id, "hp", k.health, "warningTicks", k.warning, "recoveryTicks", k.recovery, "nativeDamage", true, "sidestep", true, "cover", true, "nativeNbt", true, "nativeDeathNote", true));
				restored.discard();
			}
			// The overworld clock's total ticks are saved here and restored in the inner finally
			// after the site checks.
			var worldClock = server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
			long priorClock = server.clockManager().getInstance(worldClock).totalTicks();
			LevelChunk chunk = level.getChunkAt(at);
			// Section copies keep the chunk's original biomes, because fillBiomesFromNoise
			// overwrites them for each kind.
			LevelChunkSection[] sections = Arrays.stream(chunk.getSections()).map(LevelChunkSection::copy).toArray(LevelChunkSection[]::new);
			BlockPos siteAt = at.offset(6, 0, 6);
			try {
				for (EnemyKind k : EnemyKind.values()) {
					// The whole chunk takes each kind's first habitat biome. site must accept a
					// stone floor at night, and reject daytime, an oak-plank floor and denied
					// placement permission.
					Holder.Reference<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(k.biomes.getFirst())));
					chunk.fillBiomesFromNoise((x, y, z) -> biome);
					server.clockManager().setTotalTicks(worldClock, 14000L);
					check(EnemyEncounters.site(level, siteAt, k), "native habitat at night " + k.id);
					server.clockManager().setTotalTicks(worldClock, 6000L);
					check(!EnemyEncounters.site(level, siteAt, k), "native daytime rejected " + k.id);
					server.clockManager().setTotalTicks(worldClock, 14000L);
					level.setBlock(siteAt.below(), Blocks.OAK_PLANKS.defaultBlockState(), 2);
					check(!EnemyEncounters.site(level, siteAt, k), "artificial floor rejected " + k.id);
					level.setBlock(siteAt.below(), Blocks.STONE.defaultBlockState(), 2);
					WorldService.setPlacementPermission((placer, pos) -> false);
					check(!EnemyEncounters.site(level, siteAt, k), "generation permission rejected " + k.id);
					WorldService.setPlacementPermission((placer, pos) -> true);
				}
			} finally {
				// Put back the chunk's original biomes from the copied sections
				int minSection = Math.floorDiv(level.getMinY(), 16);
				// floorDiv(y, 4) minus minSection selects the copied section, clamped to the
				// array. For example, a min Y of -64 gives minSection -4, so y -16 maps to section
				// 0. The low two bits of each coordinate select the cell within it.
				chunk.fillBiomesFromNoise((x, y, z) -> sections[Math.clamp(Math.floorDiv(y, 4) - minSection, 0, sections.length - 1)].getNoiseBiome(x & 3, y & 3, z & 3));
				server.clockManager().setTotalTicks(worldClock, priorClock);
				WorldService.setPlacementPermission((placer, pos) -> true);
			}
			EnemyEncounters.State state = EnemyEncounters.State.get(level);
			// A key of 9999 with a cooldown 1200 ticks ahead is encoded to JSON and parsed back;
			// the maps must be equal. The key is then removed so the stored state is left
			// unchanged.
			state.next.put(9999L, now + 1200L);
			var encoded = EnemyEncounters.State.TYPE.codec().encodeStart(JsonOps.INSTANCE, state).getOrThrow();
			EnemyEncounters.State round = EnemyEncounters.State.TYPE.codec().parse(JsonOps.INSTANCE, encoded).getOrThrow();
			check(round.next.equals(state.next), "ecology cooldown codec");
			state.next.remove(9999L);
			// With its spawn 100 ticks in the past, its next action due and the player 5 blocks
			// away, one tick must move the ancient wraith while its phase stays IDLE.
			EntityType<? extends Mob> type = (EntityType<? extends Mob>) ExpansionCreatureContent.SPECIES.get("ancient_wraith").get();
			Mob old = type.create(level, EntitySpawnReason.EVENT);
			creatures.add(old);
			old.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
			ExpansionCreatures.configure(old, level, at, null, "");
			level.addFreshEntity(old);
			p.snapTo(old.getX() + 5.0, old.getY(), old.getZ(), 90, 0);
			old.getPersistentData().putLong("lotm_spawn", now - 100L);
			old.getPersistentData().putLong("lotm_next", now);
			var before = old.position();
			clock.setGameTime(++now);
			ExpansionCreatures.tick(level, old);
			check(old.position().distanceToSqr(before) > 0.0 && old.getPersistentData().getStringOr("lotm_phase", "").equals("IDLE"), "existing pulse approaches before casting instead of missing forever");
			old.discard();
			// Once the ray creature reaches TELEGRAPH, moving the player 3 blocks sideways must
			// turn its yaw by less than 0.01.
			var ray = ((EntityType<Mob>) ExpansionCreatureContent.SPECIES.get("fauna_paragon_5").get()).create(level, EntitySpawnReason.EVENT);
			creatures.add(ray);
			ray.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
			ExpansionCreatures.configure(ray, level, at, null, "");
			level.addFreshEntity(ray);
			p.snapTo(ray.getX() + 3.0, ray.getY(), ray.getZ(), 0, 0);
			ray.getPersistentData().putLong("lotm_spawn", now - 100L);
			ray.getPersistentData().putLong("lotm_next", now);
			clock.setGameTime(++now);
			ExpansionCreatures.tick(level, ray);
			check(ray.getPersistentData().getStringOr("lotm_phase", "").equals("TELEGRAPH"), "existing ray warning");
			float yaw = ray.getYRot();
			p.snapTo(ray.getX() + 3.0, ray.getY(), ray.getZ() + 3.0, 0, 0);
			clock.setGameTime(++now);
			ExpansionCreatures.tick(level, ray);
			check(Math.abs(ray.getYRot() - yaw) < 0.01, "ray body retains the advertised direction when player sidesteps");
			ray.discard();
			Path report = Path.of("../../build-reports/0140/enemy-server.json");
			Files.createDirectories(report.getParent());
			// The report holds the pass flag, the check count, the per-kind evidence maps, and
			// false for connectedClient and naturalIncidenceValidated.
			Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(java.util.Map.of("passed", true, "checks", checks, "enemies", evidence, "connectedClient", false, "naturalIncidenceValidated", false)));
			return checks;
		} finally {
			// Runs even after a failed check: entities are discarded and the player removed, then
			// block states, game time, difficulty and use permission are restored.
			for (VeilEnemy a : actors) if (a != null) a.discard();
			for (Mob m : creatures) if (m != null) m.discard();
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
			for (java.util.Map.Entry<BlockPos, BlockState> e : saved.entrySet()) level.setBlock(e.getKey(), e.getValue(), 2);
			clock.setGameTime(original);
			server.setDifficulty(prior, true);
			WorldService.setUsePermission((player, pos) -> true);
		}
	}

	private EnemySmoke() {
	}
}
