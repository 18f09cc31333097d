/*
 * Runs a live-server smoke test of native acting progression, and only when the lotm.smoke system
 * property is set. For every ExpansionProgression plan it saves a fixture character onto a fake
 * player and awards that plan's advancements. It then checks that initialization resets progress
 * earned too early, that acting rises from 0 to 25 to 100 percent, that a reload keeps the state
 * and that a copied attachment is refused. Next it fires real vanilla criteria triggers against
 * chosen objectives, checks the snapshot, and reloads the saved advancement file into a new
 * player. Every require call bumps the static counter that run returns. The finally block undoes
 * the world, entity, player and temp-file changes.
 */
package br.com.dalnoren.progression;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Isolated smoke test for native acting progression; runs only when the lotm.smoke system property is set. */
public final class ExpansionProgressionSmoke {
	/**
	 * Shared static counter of require calls. run resets it to zero on entry and returns it when
	 * every check passes.
	 */
	private static int checks;
	private ExpansionProgressionSmoke() {}
	/**
	 * The counter is bumped before the test, so a failing check is counted too. The exception
	 * aborts run and goes straight to its finally cleanup.
	 */
	private static void require(boolean ok, String why) {
		checks++;
		if (!ok) throw new IllegalStateException("Expanded progression smoke: " + why);
	}
	/**
	 * Fake player whose advancements are backed by a PlayerAdvancements writing to a chosen file.
	 * A later instance with the same UUID and file can therefore reload the saved progress.
	 */
	private static final class EvidencePlayer extends FakePlayer {
		private PlayerAdvancements evidence;
		EvidencePlayer(ServerLevel level, UUID id, Path file) {
			super(level, new GameProfile(id, "LotmNativeAct"));
			MinecraftServer s = level.getServer();
			evidence = new PlayerAdvancements(s.getFixerUpper(), s.getPlayerList(), s.getAdvancements(), file, this);
			setGameMode(GameType.SURVIVAL);
			connection.markClientLoaded();
		}
		@Override public PlayerAdvancements getAdvancements() {
			// The field is assigned only after the superclass constructor returns, so any call
			// made during that constructor still sees null and falls back to the inherited
			// advancements.
			return evidence == null ? super.getAdvancements() : evidence;
		}
	}
	/**
	 * Awards every criterion of the advancement, so it completes whether its requirements need all
	 * criteria or only one of them.
	 */
	private static void award(ServerPlayer p, String id) {
		AdvancementHolder h = p.level().getServer().getAdvancements().get(Identifier.parse(id));
		require(h != null, "fixture advancement exists " + id);
		for (String c : h.value().criteria().keySet())
			p.getAdvancements().award(h, c);
	}
	/**
	 * Builds a state at the given sequence from the newState JSON. History lists the pathway's
	 * entries from 9 down to the sequence level, and epoch is set to that count. A level-4
	 * sequence gives six entries (9, 8, 7, 6, 5, 4) and epoch 6, while a level-9 sequence gives
	 * one entry and epoch 1.
	 */
	private static CharacterState fixture(String id) {
		Catalog.Sequence seq = Catalog.INSTANCE.sequence(id);
		JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
		JsonArray history = new JsonArray();
		for (int n = 9; n >= seq.level(); n--) history.add(seq.pathwayId() + "_" + n);
		j.add("history", history);
		j.addProperty("sequenceId", id);
		j.addProperty("epoch", history.size());
		j.addProperty("spirituality", 100);
		return CharacterState.fromJson(j.toString());
	}
	/**
	 * Each player gets a random UUID and its own advancement file in the temp folder. It is added
	 * to the list so the finally block discards it.
	 */
	private static EvidencePlayer fresh(ServerLevel world, Path folder, List<EvidencePlayer> players) throws Exception {
		UUID id = UUID.randomUUID();
		EvidencePlayer p = new EvidencePlayer(world, id, folder.resolve(id + ".json"));
		players.add(p);
		return p;
	}
	public static int run(MinecraftServer server) throws Exception {
		if (!Boolean.getBoolean("lotm.smoke"))
			throw new IllegalStateException("Explicit isolated smoke only");
		checks = 0;
		ServerLevel level = server.overworld();
		// The temp folder holds the advancement files. The two lists record every player and
		// entity created, so they can be cleaned up even after a failed check.
		Path folder = Files.createTempDirectory("lotm-native-acting-"); ArrayList<EvidencePlayer> players = new ArrayList<>(); ArrayList<Entity> entities = new ArrayList<>();
		// The chunk is loaded before reading, so the saved block state is the real one and can be
		// put back in finally.
		BlockPos pos = new BlockPos(1600, 180, 1600); level.getChunk(pos); BlockState before = level.getBlockState(pos);
		try {
			// Only plans whose sequence level is 5 or higher are counted. The exact totals fail
			// the run if early acting plans or ritual gates are added or lost.
			require(ExpansionProgression.plans().stream().filter(plan -> Catalog.INSTANCE.sequence(plan.sequenceId()).level() >= 5).count() == 107L, "107 early native acting plans retained");
			require(AdvancementRituals.plans().stream().filter(plan -> Catalog.INSTANCE.sequence(plan.targetSequence()).level() >= 5).count() == 88L, "88 early ritual gates retained");
			// The second player only receives a copied attachment, to test the owner check.
			EvidencePlayer p = fresh(level, folder, players), copy = fresh(level, folder, players);
			p.snapTo(pos.getX() + .5D, pos.getY() + 1D, pos.getZ() + .5D, 0F, 0F);
			// Every authored plan is driven through its native advancements independently.
			for (ExpansionProgression.Plan plan : ExpansionProgression.plans()) {
				// Each plan starts from a freshly saved fixture that overwrites the previous
				// plan's state, so results don't carry over between plans.
				PlayerService.save(p, fixture(plan.sequenceId()));
				// All objectives are completed before initialization. ensureInitialized is then
				// expected to clear them, which shows that progress made before reaching the
				// sequence doesn't count.
				for (ExpansionProgression.Objective o : plan.objectives()) {
					AdvancementHolder h = server.getAdvancements().get(Identifier.parse(o.advancementId()));
					require(h != null, "native advancement parsed " + o.advancementId());
					require(!h.value().criteria().isEmpty(), "real criterion metadata " + o.id());
					award(p, o.advancementId());
				}
				require(ExpansionActingServer.ensureInitialized(p), "initialized all definitions " + plan.sequenceId());
				for (ExpansionProgression.Objective o : plan.objectives())
					require(!AdvancementRituals.done(p, o.advancementId()), "pre-acquisition progress reset " + o.id());
				require(PlayerService.state(p).actingPercent() == 0, "no early acting " + plan.sequenceId());
				ExpansionProgression.Objective first = plan.objectives().getFirst();
				// Re-awarding one objective and reconciling must give exactly 25 percent, one
				// quarter of a four-objective plan.
				award(p, first.advancementId()); ExpansionActingServer.reconcile(p);
				require(PlayerService.state(p).actingPercent() == 25, "completed native AND/OR grants one quarter " + plan.sequenceId());
				// A server/codec/JSON attachment reload must not reinitialize or erase.
				String saved = p.getData(LotmMod.CHARACTER); p.setData(LotmMod.CHARACTER, CharacterState.fromJson(saved).toJson());
				require(ExpansionActingServer.ensureInitialized(p) && AdvancementRituals.done(p, first.advancementId()), "attachment reload does not reset " + plan.sequenceId());
				for (ExpansionProgression.Objective o : plan.objectives()) award(p, o.advancementId());
				// With all four objectives awarded, reconcile must reach 100 percent.
				ExpansionActingServer.reconcile(p); require(PlayerService.state(p).actingPercent() == 100, "four fulfilled objectives " + plan.sequenceId());
				// Another player given the same attachment data must fail validateReadinessOwner,
				// so readiness stays tied to the original player.
				copy.setData(LotmMod.CHARACTER, p.getData(LotmMod.CHARACTER)); require(!ExpansionActingServer.validateReadinessOwner(copy), "copied owner refused " + plan.sequenceId());
			}
			// The real recipe-crafted trigger must match the vanilla recipe
			// and ignore a different one.
			PlayerService.save(p, fixture("door_9")); require(ExpansionActingServer.ensureInitialized(p), "door initialized");
			String door = "lotm:acting/door_9/objective_1";
			// A stone_pickaxe craft fires first and must leave the door objective unfinished. The
			// oak_door craft then completes it.
			CriteriaTriggers.RECIPE_CRAFTED.trigger(p, ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:stone_pickaxe")), List.of(new ItemStack(Items.COBBLESTONE)));
			require(!AdvancementRituals.done(p, door), "different crafted recipe rejected");
			CriteriaTriggers.RECIPE_CRAFTED.trigger(p, ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:oak_door")), List.of(new ItemStack(Items.OAK_PLANKS, 6)));
			require(AdvancementRituals.done(p, door), "actual recipe trigger completes matching recipe");
			// After reconcile, the completed advancement must show up as the acting_door_9_1
			// detail in the domain state.
			ExpansionActingServer.reconcile(p); require(PlayerService.state(p).actingDetails().get("acting_door_9_1").complete(), "real recipe event reaches domain");
			// Entity-kill trigger uses the real entity type, not a summary count.
			PlayerService.save(p, fixture("abyss_9")); require(ExpansionActingServer.ensureInitialized(p), "abyss initialized");
			// The entities are created but never added to the level. They are listed so finally
			// discards them.
			Skeleton skeleton = (Skeleton) EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
			Zombie zombie = (Zombie) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
			require(skeleton != null && zombie != null, "real entity fixtures"); entities.add(skeleton); entities.add(zombie);
			// Killing a skeleton must not complete abyss_9 objective 2, but killing a zombie must.
			CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(p, skeleton, level.damageSources().playerAttack(p));
			require(!AdvancementRituals.done(p, "lotm:acting/abyss_9/objective_2"), "wrong hostile type rejected");
			CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(p, zombie, level.damageSources().playerAttack(p));
			require(AdvancementRituals.done(p, "lotm:acting/abyss_9/objective_2"), "matching killed-entity predicate");
			// Native placed-block and bred-animals criteria cover gardening
			// and bred children.
			PlayerService.save(p, fixture("mother_9")); require(ExpansionActingServer.ensureInitialized(p), "mother initialized");
			// The block is put in the world before each trigger so the placed-block check sees the
			// matching state: stone must fail and wheat must pass.
			level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2); CriteriaTriggers.PLACED_BLOCK.trigger(p, pos, new ItemStack(Items.STONE));
			require(!AdvancementRituals.done(p, "lotm:acting/mother_9/objective_2"), "stone is not wheat");
			level.setBlock(pos, Blocks.WHEAT.defaultBlockState(), 2); CriteriaTriggers.PLACED_BLOCK.trigger(p, pos, new ItemStack(Items.WHEAT_SEEDS));
			require(AdvancementRituals.done(p, "lotm:acting/mother_9/objective_2"), "native planted-wheat predicate");
			Cow cow1 = (Cow) EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
			Cow cow2 = (Cow) EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
			Cow child = (Cow) EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
			// A negative age makes the offspring a baby, like a real bred child.
			require(cow1 != null && cow2 != null && child != null, "real breed fixtures"); entities.add(cow1); entities.add(cow2); entities.add(child); child.setAge(-24_000);
			CriteriaTriggers.BRED_ANIMALS.trigger(p, cow1, cow2, child);
			require(AdvancementRituals.done(p, "lotm:acting/mother_9/objective_4"), "native child species predicate");
			PlayerService.save(p, fixture("mother_6")); require(ExpansionActingServer.ensureInitialized(p), "native OR fixture");
			// mother_6 objective 4 has two criteria, and placing a torchflower crop should meet
			// just one of them.
			level.setBlock(pos, Blocks.TORCHFLOWER_CROP.defaultBlockState(), 2); CriteriaTriggers.PLACED_BLOCK.trigger(p, pos, new ItemStack(Items.TORCHFLOWER_SEEDS));
			AdvancementHolder or = server.getAdvancements().get(Identifier.parse("lotm:acting/mother_6/objective_4")); AdvancementProgress progress = p.getAdvancements().getOrStartProgress(or);
			// Counts the completed criteria by iterating them. Done with exactly one of two
			// criteria shows the advancement completes on either criterion.
			int oneOf=0; for (String ignored : progress.getCompletedCriteria()) oneOf++;
			require(progress.isDone() && oneOf == 1 && or.value().criteria().size() == 2, "OR completes one-of-two without count inference");
			ExpansionActingServer.reconcile(p); JsonObject snapshot = new JsonObject(); ExpansionActingServer.appendSnapshot(p, snapshot);
			// The snapshot must hold four acting rows. The row at index 3 (objective 4) must be
			// marked complete.
			require(snapshot.getAsJsonArray("acting").size() == 4, "four concrete snapshot rows");
			require(snapshot.getAsJsonArray("acting").get(3).getAsJsonObject().get("complete").getAsBoolean(), "snapshot preserves native OR completion");
			// Flush advancements and prove the advancement file and attachment survive a new player.
			p.getAdvancements().save(); String character = p.getData(LotmMod.CHARACTER); UUID owner = p.getUUID(); p.getAdvancements().clearTriggers();
			// The new player reuses the owner's UUID and file, so it loads the saved advancements.
			// The character attachment is copied over by hand.
			EvidencePlayer relog = new EvidencePlayer(level, owner, folder.resolve(owner + ".json")); players.add(relog); relog.setData(LotmMod.CHARACTER, character);
			require(ExpansionActingServer.ensureInitialized(relog) && AdvancementRituals.done(relog, "lotm:acting/mother_6/objective_4"), "actual advancement file and attachment survive new player");
			// At least 25 percent is required because only the OR objective is known to be done
			// after the relog.
			require(PlayerService.state(relog).actingPercent() >= 25, "digestion receipt survives relog");
			return checks;
		} finally {
			// Puts back the original block and discards every entity created, whether the run
			// passed or failed.
			level.setBlock(pos, before, 50); for (Entity e : entities) e.discard();
			for (EvidencePlayer p : players) { p.getAdvancements().clearTriggers(); p.discard(); }
			// Reverse path order deletes files before their parent folder, so the temp directory
			// is empty by the time it is removed.
			try (Stream<Path> files = Files.walk(folder)) { for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(f); }
		}
	}
}
