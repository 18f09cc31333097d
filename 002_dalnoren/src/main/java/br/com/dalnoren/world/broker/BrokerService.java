/*
 * Keeps one persistent broker NPC per overworld settlement, spawning and later replacing them near
 * villages and completed landmarks. Every 200 game ticks the tick handler looks around each live
 * player, works out a settlement key and an anchor position, and calls ensure. ensure reads the
 * saved State map for that key and either returns the live broker, starts a replacement delay for
 * a missing one, or searches for a free spot and spawns a new broker. State is stored as JSON in
 * the level's data storage and is shared by all these calls. A command reports the player's
 * contract status.
 */
package br.com.dalnoren.world.broker;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.ChunkedJsonCodec;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.CityQuarter;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;

import com.google.gson.Gson;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class BrokerService {
	/**
	 * Saved per settlement: the broker's home block, the spawned entity's UUID as text,
	 * missingSince (-1 while the broker is present, otherwise the game time it was first found
	 * absent) and the tick from which a replacement may spawn.
	 */
	public static final class Record {
		public int x, y, z;
		public String actor = "";
		public long missingSince = -1L;
		public long nextReplacement;
		public BlockPos pos() { return new BlockPos(x, y, z); }
	}

	public static final class State extends SavedData {
		private static final Gson JSON = new Gson();
		public Map<String, Record> settlements = new LinkedHashMap<>();

		public static final SavedDataType<State> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm", "brokers"), State::new, ChunkedJsonCodec.STORAGE.xmap(State::read, JSON::toJson));
		/**
		 * Gson can yield null, or leave settlements null when the field is absent, so both cases
		 * become an empty map for callers.
		 */
		private static State read(String json) {
			State result = JSON.fromJson(json, State.class);
			if (result == null) return new State();
			if (result.settlements == null) result.settlements = new LinkedHashMap<>();
			return result;
		}
		public static State get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(TYPE); }
	}

	/**
	 * 36 is 6 squared, so the player must be within six blocks, in the same level and with line of
	 * sight, and WorldService must permit use at both positions.
	 */
	public static boolean canAccess(ServerPlayer player, BrokerEntity broker) {
		return player.isAlive() && !player.isSpectator() && broker.isAlive()
				&& player.level() == broker.level() && player.distanceToSqr(broker) <= 36.0D
				&& player.hasLineOfSight(broker)
				&& WorldService.mayUse(player, broker.blockPosition())
				&& WorldService.mayUse(player, player.blockPosition());
	}

	/**
	 * Needs at least two live villagers in an 80-block box. Returns the nearest remembered home
	 * that is in this dimension, loaded, still a bed and within 80 blocks straight-line distance,
	 * or empty.
	 */
	public static Optional<BlockPos> villageAnchor(ServerLevel level, BlockPos nearby) {
		List<Villager> villagers = level.getEntitiesOfClass(Villager.class, new AABB(nearby).inflate(80),
				v -> v.isAlive() && v.getType() == EntityTypes.VILLAGER);
		if (villagers.size() < 2) return Optional.empty();
		return villagers.stream()
				.map(v -> v.getBrain().getMemory(MemoryModuleType.HOME))
				.flatMap(Optional::stream)
				.filter(home -> home.dimension() == level.dimension()
						&& level.hasChunkAt(home.pos())
						&& level.getBlockState(home.pos()).getBlock() instanceof BedBlock)
				.map(home -> home.pos().immutable())
				.filter(pos -> pos.distSqr(nearby) < 80D * 80D)
				.min(Comparator.comparingDouble(pos -> pos.distSqr(nearby)));
	}

	/**
	 * Requires a two-block air column free of fluid, standing on a sturdy top face that is not
	 * magma, a lit campfire, cactus or wither rose. The entity box is widened 0.1 sideways and
	 * raised one block so it covers both blocks of the column.
	 */
	public static boolean safe(ServerLevel level, BlockPos pos) {
		return WorldService.mayGenerate(level, pos) && WorldService.mayGenerate(level, pos.above())
				&& WorldService.mayGenerate(level, pos.below())
				&& level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()
				&& level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
				&& !level.getBlockState(pos.below()).is(Blocks.MAGMA_BLOCK)
				&& !CampfireBlock.isLitCampfire(level.getBlockState(pos.below()))
				&& !level.getBlockState(pos.below()).is(Blocks.CACTUS)
				&& !level.getBlockState(pos.below()).is(Blocks.WITHER_ROSE)
				&& level.getFluidState(pos).isEmpty() && level.getFluidState(pos.above()).isEmpty()
				&& level.getEntitiesOfClass(LivingEntity.class,
						new AABB(pos).inflate(0.1D, 0.0D, 0.1D).expandTowards(0.0D, 1.0D, 0.0D),
						LivingEntity::isAlive).isEmpty();
	}

	public static BrokerEntity ensure(ServerLevel level, String key, BlockPos anchor) {
		return ensure(level, key, anchor, at -> true);
	}

	public static BrokerEntity ensure(ServerLevel level, String key, BlockPos anchor, Predicate<BlockPos> allowedSpot) {
		// Null means nothing was done now. The tick handler ignores the result and simply tries
		// again on a later pass.
		if (level.dimension() != Level.OVERWORLD || !level.getGameRules().get(GameRules.SPAWN_MOBS) || !level.hasChunkAt(anchor)) return null;
		State state = State.get(level);
		Record record = state.settlements.get(key);
		long now = level.getGameTime();
		if (record == null) {
			// A new settlement is refused once 4096 are recorded, or when an existing home lies
			// within 96 blocks of the anchor.
			if (state.settlements.size() >= 4096
					|| state.settlements.values().stream().anyMatch(r -> r.pos().distSqr(anchor) < 96D * 96D))
				return null;
		} else {
			Entity current = null;
			// An actor string that is not a valid UUID makes fromString throw, and the broker is
			// then treated as missing.
			try { current = level.getEntity(UUID.fromString(record.actor)); }
			catch (IllegalArgumentException ignored) {}
			if (current instanceof BrokerEntity broker && broker.isAlive()) {
				if (record.missingSince >= 0) {
					record.missingSince = -1L;
					state.setDirty();
				}
				return broker;
			}
			// Absence is only counted while the home spot is loaded and entity-ticking, so a
			// broker in an unloaded chunk is not declared missing.
			if (!level.hasChunkAt(record.pos()) || !level.isPositionEntityTicking(record.pos())) return null;
			if (record.missingSince < 0) {
				record.missingSince = now;
				// The first miss only starts the clock. A replacement waits 48000 ticks, two
				// in-game days.
				record.nextReplacement = now + 48000L;
				state.setDirty();
				return null;
			}
			if (now < record.nextReplacement) return null;
		}
		// No spawn happens if any live broker is within 96 blocks, or if 64 brokers are already
		// loaded in this level.
		if (!level.getEntitiesOfClass(BrokerEntity.class, new AABB(anchor).inflate(96.0D), LivingEntity::isAlive).isEmpty()) return null;
		int loaded = 0;
		for (Entity e : level.getAllEntities())
			if (e instanceof BrokerEntity && e.isAlive()) loaded++;
		if (loaded >= 64) return null;

		BlockPos spot = null;
		// Rings of radius 3, 6 and so on up to 18, with 16 directions each π/8 apart and 13
		// vertical offsets, give at most 1248 candidates. For example, radius 3 and step 4 give
		// angle π/2 and offset (0, dy, 3).
		for (int radius = 3; radius <= 18 && spot == null; radius += 3)
			for (int step = 0; step < 16 && spot == null; step++) {
				double angle = step * Math.PI / 8D;
				// vertical offsets are tried as 0, +1, -1, +2, -2, ...
				for (int dy = 0; dy <= 12; dy++) {
					BlockPos candidate = anchor.offset(
							(int) Math.round(Math.cos(angle) * radius),
							dy == 0 ? 0 : dy % 2 == 1 ? (dy + 1) / 2 : -dy / 2,
							(int) Math.round(Math.sin(angle) * radius));
					if (safe(level, candidate) && allowedSpot.test(candidate)) {
						spot = candidate;
						// The break leaves only the dy loop. The outer loops stop through their
						// spot == null conditions.
						break;
					}
				}
			}
		if (spot == null) return null;

		BrokerEntity npc = BrokerContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
		if (npc == null) return null;
		npc.snapTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, 0.0F, 0.0F);
		npc.configureHome(spot);
		npc.setPersistenceRequired();
		// Tags the entity with its settlement key and packed home position so they persist with
		// the entity.
		npc.getPersistentData().putString("lotm_broker_settlement", key);
		npc.getPersistentData().putLong("lotm_broker_home", spot.asLong());
		// The record is written only after the entity is really added, so a failed spawn leaves
		// the saved state unchanged.
		if (!level.noCollision(npc) || !level.addFreshEntity(npc)) return null;
		if (record == null) record = new Record();
		record.x = spot.getX(); record.y = spot.getY(); record.z = spot.getZ();
		record.actor = npc.getUUID().toString();
		record.missingSince = -1L;
		state.settlements.put(key, record);
		state.setDirty();
		return npc;
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		// Runs once every 200 ticks, about ten seconds, and only when mob spawning is on.
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD
				|| level.getGameTime() % 200L != 0L || !level.getGameRules().get(GameRules.SPAWN_MOBS)) return;
		// attempted stops a key shared by nearby players from being tried twice in one pass. The
		// budget allows at most four ensure calls per pass.
		Set<String> attempted = new HashSet<>();
		int budget = 4;
		for (ServerPlayer player : level.players()) {
			if (!player.isAlive() || player.isSpectator()) continue;
			Optional<BlockPos> village = villageAnchor(level, player.blockPosition());
			// A bed within 16 blocks of a landmark belongs to its city, whose broker the landmark
			// branch below records.
			if (village.isPresent() && MonumentalStructures.completedNear(level, village.get(), 16).isEmpty()) {
				BlockPos anchor = village.get();
				String key = "village:" + anchor.asLong();
				// Reuses any recorded village key whose home is within 96 blocks. This way a
				// village whose nearest bed changes keeps one record instead of gaining a second.
				key = State.get(level).settlements.entrySet().stream()
						.filter(e -> e.getKey().startsWith("village:") && e.getValue().pos().distSqr(anchor) < 96D * 96D)
						.map(Map.Entry::getKey).findFirst().orElse(key);
				if (attempted.add(key)) {
					ensure(level, key, anchor);
					if (--budget <= 0) return;
				}
			}
			for (MonumentalStructures.CompletedLandmark site : MonumentalStructures.completedNear(level, player.blockPosition(), 96)) {
				if (!MonumentalStructures.supportsSettlement(site.id())) continue;
				String key = "landmark:" + site.key();
				if (!attempted.add(key)) continue;
				ExpansionState.Contact contact = ExpansionState.get(level).contacts.get(site.key());
				BlockPos anchor;
				// A recorded expansion contact position takes precedence over the catalog's NPC
				// offset from the landmark origin.
				if (contact != null) anchor = new BlockPos(contact.x, contact.y, contact.z);
				else {
					var definition = MonumentalStructureCatalog.definition(site.id());
					if (definition == null) continue;
					var at = definition.npc();
					anchor = site.origin().offset(at.get(0), at.get(1), at.get(2));
				}
				// Anchors more than 112 blocks from the player are skipped.
				if (anchor.distSqr(player.blockPosition()) > 112D * 112D) continue;
				// Only the first spawn in a fantasy_town is restricted to spots reachable on its
				// street graph. Once a record exists, replacements use the unrestricted overload.
				if ("fantasy_town".equals(site.id()) && !State.get(level).settlements.containsKey(key)) {
					var graph = CityQuarter.streets(level, anchor, site.bounds());
					ensure(level, key, anchor, pos -> CityQuarter.reachable(graph, pos));
				} else ensure(level, key, anchor);
				if (--budget <= 0) return;
			}
		}
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Registers /lotm contracts, which sends the calling player their contract status. It
		// fails if the command source is not a player.
		event.getDispatcher().register(Commands.literal("lotm")
				.then(Commands.literal("contracts").executes(context -> {
					ServerPlayer player = context.getSource().getPlayerOrException();
					player.sendSystemMessage(L10n.component(BrokerQuests.status(player)));
					return 1;
				})));
	}

	private BrokerService() {}
}
