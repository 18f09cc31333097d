/*
 * Builds a temporary arena in the overworld for testing Fool-pathway skills on a server, and
 * undoes it when closed. The constructor saves and clears a block region, lays a stone floor and
 * adds a fake-player probe. Per-case helpers then reset the probe (ready), bind and cast
 * abilities, advance time by hand (ticks) and spawn inert targets (enemy). Every assertion goes
 * through check, whose running count is written by report. The blocks map, the actors list and the
 * saved game time are what close replays, so anything a test spawns must be added to actors to be
 * removed.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class FoolSkillSmokeSupport implements AutoCloseable {
	final ServerLevel level;
	final ServerLevelData clock;
	/**
	 * Game time at construction; close writes it back after ready and ticks have moved the clock
	 * forward.
	 */
	final long original;
	final BlockPos base;
	final Vec3 origin;
	final Probe p;
	final SmokeLoadedArea area;

	/**
	 * Fake player used as the test subject, in survival and able to take damage so skill effects
	 * on it can be measured.
	 */
	static final class Probe extends FakePlayer {
		Probe(ServerLevel level, String name, UUID id) {
			super(level, new GameProfile(id, name));
			setGameMode(GameType.SURVIVAL);
			setPermanentlyInvulnerable(false);
			connection.markClientLoaded();
		}

		@Override
		public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yaw, float pitch, boolean camera) {
			// After a successful teleport the probe is snapped to the destination and marked
			// client-loaded again, since no client exists to confirm the move.
			boolean ok = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
			if (ok) {
				snapTo(x, y, z, yaw, pitch);
				hasChangedDimension();
				connection.markClientLoaded();
			}
			return ok;
		}
	}

	/**
	 * Original state of every overwritten cell, in capture order; close and the constructor's
	 * failure path write these back with flag 2, which updates clients without neighbour updates.
	 */
	final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
	final List<Entity> actors = new ArrayList<>();
	final JsonArray migrations = new JsonArray();
	int checks;

	FoolSkillSmokeSupport(MinecraftServer server, int coordinate, String name, UUID id) {
		// Runs only when the JVM has -Dlotm.smoke=true, because construction rewrites world
		// blocks.
		if (!Boolean.getBoolean("lotm.smoke")) {
			throw new IllegalStateException("isolated fixture only");
		}
		level = server.overworld();
		clock = (ServerLevelData) level.getLevelData();
		original = clock.getGameTime();
		base = new BlockPos(coordinate, 288, coordinate);
		origin = Vec3.atBottomCenterOf(base);
		area = new SmokeLoadedArea(level, base);
		try {
			WorldService.setUsePermission((who, at) -> true);
			// The box spans base-relative x -8..8, y -1..4 and z -8..16, which is 17 by 6 by 25 =
			// 2550 cells: stone on the bottom layer (y 287) and air above it.
			for (BlockPos cell : BlockPos.betweenClosed(base.offset(-8, -1, -8), base.offset(8, 4, 16))) {
				BlockPos at = cell.immutable();
				// A block entity aborts the build, since only block states are saved and its
				// contents could not be put back.
				check(level.getBlockEntity(at) == null, "fixture preserves existing containers");
				blocks.put(at, level.getBlockState(at));
				level.setBlock(at, (at.getY() == base.getY() - 1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
			}
			p = new Probe(level, name, id);
			p.snapTo(origin);
			p.setOnGround(true);
			level.addNewPlayer(p);
			area.ensureVisible();
		} catch (RuntimeException e) {
			// Restores the cells captured so far before rethrowing; later cells were never
			// touched.
			blocks.forEach((at, state) -> level.setBlock(at, state, 2));
			area.close();
			throw e;
		}
	}

	void check(boolean ok, String why) {
		checks++;
		if (!ok) {
			throw new IllegalStateException("current_fool_fixture: " + why);
		}
	}

	/**
	 * With a tolerance of 0.001, 4.0005 against 4.0 passes and 4.002 fails.
	 */
	void near(double actual, double expected, String why) {
		check(Math.abs(actual - expected) < .001, why + " actual=" + actual + " expected=" + expected);
	}

	/**
	 * Resets the probe for one case: skill runtime, divination, feedback, effects and inventory
	 * are cleared, the pose goes back to origin, and a fresh fool state at the rank is saved, with
	 * a non-empty legacy ID bound to slot 0. The clock then jumps 1000 ticks past any time stamped
	 * by the previous case.
	 */
	void ready(int rank, String legacy) {
		RevampRuntime.clear(p);
		Divination.clear(p);
		FoolAbilities.clear(p.getUUID());
		ClownAbilities.clear(p.getUUID());
		MagicianAbilities.clear(p.getUUID());
		SkillFeedback.clear(p);
		OccultService.save(p, new OccultState());
		p.removeAllEffects();
		p.getInventory().clearContent();
		p.setShiftKeyDown(false);
		p.setDeltaMovement(Vec3.ZERO);
		p.snapTo(origin);
		p.setYRot(0);
		p.setXRot(0);
		p.setOnGround(true);
		CharacterState c = CharacterState.adminSequence("fool", rank);
		if (!legacy.isEmpty()) {
			check(c.bind(0, 0, legacy).allowed(), "bind active " + legacy);
		}
		PlayerService.save(p, c);
		p.setHealth(p.getMaxHealth());
		fresh(p);
		clock.setGameTime(clock.getGameTime() + 1000L);
	}

	void bind(String id) {
		CharacterState c = PlayerService.state(p);
		check(c.bind(0, 0, id).allowed(), "bind " + id);
		PlayerService.save(p, c);
	}

	void cast() {
		PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
	}

	/**
	 * Each step advances the clock and tickCount by one and runs only the skill and divination
	 * tickers, not a full entity tick.
	 */
	void ticks(int n) {
		for (int i = 0; i < n; i++) {
			clock.setGameTime(clock.getGameTime() + 1L);
			p.tickCount++;
			RevampRuntime.tick(p);
			Divination.tick(p);
		}
	}

	void release() {
		PlayerService.action(p, new LotmNetwork.Action("revamp_release", "", 0));
	}

	void aux() {
		PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
	}

	void aim(Vec3 at) {
		p.lookAt(EntityAnchorArgument.Anchor.EYES, at);
	}

	double sp() {
		return PlayerService.state(p).spirituality();
	}

	/**
	 * Clears hurt invulnerability so the next hit is not swallowed by the damage cooldown.
	 */
	static void fresh(LivingEntity e) {
		e.setInvulnerableTime(0);
		e.damageCooldownTime = 0;
	}

	/**
	 * Spawns an AI-less husk z blocks along +Z from origin, with 200 health and no armour so
	 * damage reads directly, and tracks it in actors for removal.
	 */
	Mob enemy(double z) {
		Husk e = (Husk) EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
		check(e != null, "native hostile");
		e.setNoAi(true);
		e.snapTo(origin.add(0, 0, z));
		e.setOnGround(true);
		e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
		e.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
		e.setHealth(200f);
		level.addFreshEntity(e);
		actors.add(e);
		area.ensureVisible();
		return e;
	}

	/**
	 * Each old ID gets a fresh rank state so earlier bindings do not carry over. The old ID must
	 * map to the expected canonical ID, which must be acquired and dispatched. Passive modules
	 * must refuse binding; active ones must bind and store the canonical ID.
	 */
	void aliases(int rank, Map<String, String> expected) {
		for (Map.Entry<String, String> entry : expected.entrySet()) {
			CharacterState c = CharacterState.adminSequence("fool", rank);
			String canonical = RevampModules.canonical(c, entry.getKey());
			check(canonical.equals(entry.getValue()), "exact canonical migration " + entry.getKey());
			RevampModules.Definition module = RevampModules.get(canonical);
			check(module != null && RevampModules.acquired(c, canonical) && c.availableAbilityIds().contains(canonical), "current ability acquired " + canonical);
			boolean passive = module.design().kind().equals("passiva");
			check(c.bind(0, 0, entry.getKey()).allowed() != passive, "active/passive binding rule " + entry.getKey());
			if (!passive) {
				check(c.bindings().getFirst().equals(canonical), "actual binding stores current ID " + canonical);
			}
			check(PlayerService.IMPLEMENTED.contains(canonical), "current dispatcher registered " + canonical);
			JsonObject row = new JsonObject();
			row.addProperty("oldId", entry.getKey());
			row.addProperty("replacement", canonical);
			row.addProperty("passive", passive);
			migrations.add(row);
		}
	}

	void report(String name, Set<String> dependencies, String scope) throws Exception {
		JsonObject r = new JsonObject();
		// PASS is written unconditionally because a failed check has already thrown before report
		// is reached.
		r.addProperty("status", "PASS");
		r.addProperty("checks", checks);
		r.add("migrations", migrations);
		r.add("requiredNativeSuites", new Gson().toJsonTree(dependencies));
		r.addProperty("scope", scope);
		r.addProperty("clientOpened", false);
		r.addProperty("connectedMultiplayer", false);
		Path out = Path.of("build-reports/0796/" + name + ".json");
		Files.createDirectories(out.getParent());
		Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(r));
	}

	@Override
	public void close() {
		WorldService.setUsePermission((who, at) -> true);
		RevampRuntime.clear(p);
		Divination.clear(p);
		FoolAbilities.clear(p.getUUID());
		ClownAbilities.clear(p.getUUID());
		MagicianAbilities.clear(p.getUUID());
		SkillFeedback.clear(p);
		level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		for (Entity e : actors) {
			if (!e.isRemoved()) {
				// Extra players tracked in actors are removed through the level's player path
				// instead of by discard.
				if (e instanceof ServerPlayer other) {
					level.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
				} else {
					e.discard();
				}
			}
		}
		// Blocks are restored only after every entity is gone; then the clock returns to its
		// starting value and the loaded area is closed.
		blocks.forEach((at, state) -> level.setBlock(at, state, 2));
		clock.setGameTime(original);
		area.close();
	}
}
