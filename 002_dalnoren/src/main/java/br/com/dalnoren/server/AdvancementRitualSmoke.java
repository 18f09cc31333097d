/*
 * Runs an isolated server-side smoke test of the advancement-gated ritual rules, driving real
 * vanilla criteria triggers against fake players and asserting each outcome through require. The
 * entry point run works only when the lotm.smoke system property is true. It creates
 * EvidencePlayers whose advancement progress is written to a temporary folder, places fixture
 * blocks while recording what they replaced, and spawns real entities for the trigger predicates.
 * Its finally block undoes this: it restores use permission, clears triggers, discards entities,
 * restores blocks in reverse order and deletes the saved files. The static checks counter is
 * shared by all helpers and returned as the pass count.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.AuraFamily;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ClownFacts;
import br.com.dalnoren.domain.FoolActingFact;
import br.com.dalnoren.quest.MagicianTrialState;
import br.com.dalnoren.quest.RitualMigrationState;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.world.WorldService;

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
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds only static members; the private constructor at the end prevents instances.
 */
public final class AdvancementRitualSmoke {
	/**
	 * Number of require calls made so far. run resets it to zero at the start and then prints and
	 * returns it.
	 */
	private static int checks;
	/**
	 * Counts the check before testing it, so a failing check is included in the count. The thrown
	 * IllegalStateException ends run, which still goes through its finally cleanup.
	 */
	private static void require(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("Advancement ritual smoke: " + why); }

	/**
	 * Vanilla advancement ids used as ritual sources. They are parsed with Identifier.parse each
	 * time award, revoke or done needs them.
	 */
	private static final String SHIELD = "minecraft:story/deflect_arrow";
	private static final String HONEY = "minecraft:adventure/honey_block_slide";
	private static final String SNOW = "minecraft:adventure/walk_on_powder_snow_with_leather_boots";
	private static final String TARGET = "minecraft:adventure/bullseye";
	private static final String BOOKS = "minecraft:adventure/read_power_of_chiseled_bookshelf";
	private static final String GHAST = "minecraft:nether/return_to_sender";

	/** Fake player whose advancements are kept in its own file. */
	private static final class EvidencePlayer extends FakePlayer {
		/**
		 * Null while the superclass constructor runs, because it is assigned only afterwards.
		 * Until then getAdvancements falls back to the inherited tracker.
		 */
		private PlayerAdvancements evidence;
		/**
		 * Backs the player with a PlayerAdvancements bound to the given file. A second
		 * EvidencePlayer built with the same UUID and path therefore reloads the saved progress,
		 * which the relog step in run relies on. The player is set to survival mode, made
		 * vulnerable and marked as client-loaded.
		 */
		EvidencePlayer(ServerLevel level, UUID id, Path file) {
			super(level, new GameProfile(id, "LotmAdvSmoke"));
			MinecraftServer server = level.getServer();
			evidence = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(), file, this);
			setGameMode(GameType.SURVIVAL); setPermanentlyInvulnerable(false); connection.markClientLoaded();
		}
		@Override public PlayerAdvancements getAdvancements() { return evidence == null ? super.getAdvancements() : evidence; }
	}

	/**
	 * Uses a random UUID and names the progress file after it inside folder. Adding the player to
	 * players lets run's finally block clear its triggers.
	 */
	private static EvidencePlayer player(ServerLevel level, Path folder, List<EvidencePlayer> players) throws Exception {
		UUID id = UUID.randomUUID(); EvidencePlayer p = new EvidencePlayer(level, id, folder.resolve(id + ".json"));
		players.add(p); return p;
	}

	/**
	 * Awards every criterion of the advancement, so it completes whatever its requirement grouping
	 * is. An id the server has not loaded throws instead of being silently skipped.
	 */
	private static void award(ServerPlayer p, String id) {
		AdvancementHolder holder = p.level().getServer().getAdvancements().get(Identifier.parse(id));
		if (holder == null) throw new IllegalStateException("Fixture advancement missing: " + id);
		for (String criterion : holder.value().criteria().keySet()) p.getAdvancements().award(holder, criterion);
	}

	/**
	 * Revokes every criterion, which leaves the advancement incomplete even where one OR criterion
	 * alone would have completed it.
	 */
	private static void revoke(ServerPlayer p, String id) {
		AdvancementHolder holder = p.level().getServer().getAdvancements().get(Identifier.parse(id));
		for (String criterion : holder.value().criteria().keySet()) p.getAdvancements().revoke(holder, criterion);
	}

	/**
	 * Awards every prerequisite advancement of the target ritual and reconciles.
	 * Only allowed in isolated fixtures.
	 */
	static void grantVanillaPrerequisitesForFixture(ServerPlayer player, String target) {
		// Boolean.getBoolean reads the system property, so this fails unless lotm.smoke is set to
		// true.
		if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
		AdvancementRituals.Plan plan = AdvancementRituals.plan(target);
		// A target with no ritual plan is reported by name as an illegal argument.
		if (plan == null) throw new IllegalArgumentException(target);
		for (AdvancementRituals.Requirement r : plan.requirements()) award(player, r.advancementId());
		// Reconciles after all sources are awarded, so the mirrored aggregate matches the new
		// source state.
		AdvancementRituals.reconcile(player);
	}

	/**
	 * Brews through a real PotionAltarEntity that is never placed in the world; only its level is
	 * set. Slot 0 takes the recipe's book, slots 1 to 4 take the first four input ids, and the
	 * output is read from slot 5. The recipe must list at least four inputs. The altar is ticked
	 * exactly processTicks times, and the result must carry a POTION_IDENTITY component before it
	 * is returned.
	 */
	private static ItemStack brew(ServerPlayer player, String target) {
		Catalog.Recipe recipe = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence(target).recipeId());
		BlockState block = LotmMod.ALTAR.get().defaultBlockState();
		PotionAltarEntity altar = new PotionAltarEntity(player.blockPosition(), block); altar.setLevel(player.level());
		altar.setItem(0, new ItemStack(LotmMod.item(recipe.bookItemId())));
		for (int i = 0; i < 4; i++) altar.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(i))));
		require(altar.start(), "actual altar starts " + target);
		for (int i = 0; i < recipe.processTicks(); i++) PotionAltarEntity.tick(player.level(), player.blockPosition(), block, altar);
		ItemStack stack = altar.removeItem(5, 1);
		require(stack.get(LotmMod.POTION_IDENTITY.get()) != null, "actual altar identity " + target);
		return stack;
	}

	private static void completeActing(CharacterState c) {
		// For each acting objective of the current sequence, records objective.target() facts,
		// each with fresh random UUIDs. For example, a target of 3 records three separate facts.
		for (Catalog.Objective objective : c.currentSequence().acting()) for (int n = 0; n < objective.target(); n++) {
			UUID a = UUID.randomUUID(), b = UUID.randomUUID();
			CharacterState.Result result;
			// fool_9 objectives are fed through the fool fact recorders. Any other sequence,
			// including fool_8 and the fool_7 step later in run, takes the clown fact branch.
			if (c.sequenceId().equals("fool_9")) {
				result = switch (objective.id()) {
					case "acting_fool_9_1" -> c.recordFoolFact(c.epoch(), new FoolActingFact.Prediction(a, b, UUID.randomUUID(), b, true, true, true));
					// Cycles through the first four aura families by n modulo 4, so n=5 uses index
					// 1. The enum therefore needs at least four values.
					case "acting_fool_9_2" -> c.recordAuraObservation(c.epoch(), a, b, AuraFamily.values()[n % 4], true);
					case "acting_fool_9_3" -> c.recordFoolFact(c.epoch(), new FoolActingFact.Cache(a, UUID.randomUUID(), b, true, true, true));
					default -> c.recordFoolFact(c.epoch(), new FoolActingFact.Banish(a, UUID.randomUUID(), b, UUID.randomUUID(), true, true, true, true));
				};
			} else {
				ClownFacts fact = switch (objective.id()) {
					case "acting_fool_8_1" -> new ClownFacts.Traversal(a, b, 6, true, true, true);
					// The third UUID repeats every 12 facts: n=0 and n=12 both give new UUID(567,
					// 0).
					case "acting_fool_8_2" -> new ClownFacts.Deflection(a, b, new UUID(567, n % 12), true, true);
					// Only three distinct performance UUIDs occur, because n % 3 takes the values
					// 0, 1 and 2.
					case "acting_fool_8_3" -> new ClownFacts.Performance(a, b, Set.of(new UUID(678, n % 3)), 3, true);
					default -> new ClownFacts.Counterstrike(a, b, 20, true, true, true, true);
				};
				result = c.recordClownFact(c.epoch(), fact);
			}
			require(result.allowed(), "explicit synthetic acting prerequisite " + objective.id());
		}
		// Checks after all objectives that the recorded facts together bring acting to exactly
		// 100.
		require(c.actingPercent() == 100, "synthetic fixture acting reaches 100");
	}

	/** Remembers the original state once so the fixture block can be restored afterwards. */
	private static void place(ServerLevel level, BlockPos pos, BlockState state, Map<BlockPos, BlockState> restored) {
		// Loads the chunk first so the block reads and writes hit a real chunk. A position that
		// holds a block entity is refused, because only the block state is saved for restoring.
		level.getChunk(pos); require(level.getBlockEntity(pos) == null, "fixture preserves existing block entity");
		// putIfAbsent keeps the first recorded state. If the same position is placed twice, the
		// finally block still restores what was there before the test.
		restored.putIfAbsent(pos, level.getBlockState(pos));
		require(level.setBlock(pos, state, Block.UPDATE_ALL), "fixture block placed");
	}

	/**
	 * Builds a finished clown trial (status COMPLETE, completion epoch and attempt equal to the
	 * current ones) for owner at the player's position and epoch. It stores the trial in the
	 * TRIALS attachment and grants both the fool_8 ritual milestone and the shield advancement,
	 * giving migrate a pre-existing completion to judge.
	 */
	private static void oldClown(ServerPlayer p, UUID owner) {
		TrialState s = new TrialState(); s.begin(owner.toString(), "ritual", PlayerService.state(p).epoch(),
			p.level().dimension().identifier().toString(), p.blockPosition().asLong());
		s.status = "COMPLETE"; s.shieldProof = true; s.gestures = 6; s.phase = 2; s.returned = 12; s.outbound = 12;
		s.completedEpoch = s.epoch; s.completedAttempt = s.attempt; p.setData(LotmMod.TRIALS, s.toJson());
		award(p, "lotm:ritual/fool_8");
		award(p, "minecraft:story/deflect_arrow");
	}

	private static CharacterState seer(ServerPlayer p) {
		// Creates a character that has ingested fool_9 and saves it. The same object is returned
		// so callers can keep changing it and save it again.
		CharacterState c = CharacterState.newState(); require(c.ingest("fool_9", false).allowed(), "legacy fixture acquisition");
		PlayerService.save(p, c); return c;
	}

	public static int run(MinecraftServer server) throws Exception {
		// Same property gate as the fixture grant. Without it nothing is created or changed.
		if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated advancement smoke only");
		// Resets the shared counter so the returned value covers only this run. Every player's
		// progress file goes into a fresh temporary directory.
		checks = 0; ServerLevel level = server.overworld(); Path folder = Files.createTempDirectory("lotm-advancement-ritual-");
		ArrayList<EvidencePlayer> players = new ArrayList<>(); ArrayList<Entity> actors = new ArrayList<>();
		// Insertion order is kept so the finally block can restore positions in reverse placement
		// order.
		LinkedHashMap<BlockPos, BlockState> restored = new LinkedHashMap<>();
		try {
			// Places the player on top of the base block so that getOnPos equals base, which the
			// powder snow check later requires.
			EvidencePlayer p = player(level, folder, players); BlockPos base = new BlockPos(1_536, 180, 1_536);
			level.getChunk(base); p.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0); p.setOnGround(true);
			// Every ritual aggregate and each of its source advancements must be loaded.
			require(server.getAdvancements().get(Identifier.parse(AdvancementRituals.rootAdvancement())) != null, "visible mod advancement root loaded");
			for (AdvancementRituals.Plan plan : AdvancementRituals.plans()) {
				AdvancementHolder aggregate = server.getAdvancements().get(Identifier.parse(plan.advancementId()));
				// Each aggregate must declare exactly four criteria; the message counts three
				// source criteria plus a legacy one.
				require(aggregate != null && aggregate.value().criteria().size() == 4, "aggregate metadata includes three source criteria and legacy");
				for (AdvancementRituals.Requirement r : plan.requirements()) require(server.getAdvancements().get(Identifier.parse(r.advancementId())) != null,
					"real vanilla or native-trigger mod advancement loaded " + r.advancementId());
			}
			// False paths and fake grants.
			require(!AdvancementRituals.done(p, "lotm:missing_test_advancement"), "missing advancement fails closed");
			require(!AdvancementRituals.satisfied(p, "fool_4"), "unimplemented next ritual cannot pass");
			// Granting the aggregate directly, with no sources, must not count as meeting the
			// ritual.
			award(p, AdvancementRituals.plan("fool_8").advancementId());
			require(!AdvancementRituals.satisfied(p, "fool_8"), "aggregate grant does not supply vanilla checklist");
			// An aggregate granted without its sources is removed on reconcile.
			AdvancementRituals.reconcile(p);
			require(!AdvancementRituals.done(p, AdvancementRituals.plan("fool_8").advancementId()), "aggregate-only administrative grant is reconciled away");
			// Real arrow roles and vanilla shield-block predicate: a normal hit fails,
			// a blocked one advances the official advancement.
			Arrow arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
			require(arrow != null, "projectile fixture"); actors.add(arrow); arrow.setOwner(p); arrow.setPos(p.getX(), p.getY(), p.getZ() + 2);
			// Arguments are dealt 6, taken 6 and blocked false. The unblocked hit must leave the
			// shield advancement incomplete, while the later call with taken 0 and blocked true
			// completes it.
			CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(p, level.damageSources().arrow(arrow, p), 6, 6, false);
			require(!AdvancementRituals.done(p, SHIELD), "unblocked projectile rejected by native predicate");
			CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(p, level.damageSources().arrow(arrow, p), 6, 0, true);
			require(AdvancementRituals.done(p, SHIELD), "native blocked-projectile listener completes shield advancement");
			// Only a slide on a honey block counts.
			CriteriaTriggers.HONEY_BLOCK_SLIDE.trigger(p, Blocks.STONE.defaultBlockState());
			// Stone as the slid-on block must not complete the honey advancement; only the later
			// honey block call does.
			require(!AdvancementRituals.done(p, HONEY), "wrong slide block rejected");
			CriteriaTriggers.HONEY_BLOCK_SLIDE.trigger(p, Blocks.HONEY_BLOCK.defaultBlockState());
			require(AdvancementRituals.done(p, HONEY), "native honey slide listener completes advancement");
			require(AdvancementRituals.satisfied(p, "fool_8"), "a single shield alternative already satisfies ritual");
			// Powder snow counts only with leather boots on the block actually stepped on.
			place(level, base, Blocks.POWDER_SNOW.defaultBlockState(), restored);
			// Iron boots while standing on powder snow must fail the equipment predicate. The
			// leather boots set next must pass it.
			p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
			CriteriaTriggers.LOCATION.trigger(p);
			require(!AdvancementRituals.done(p, SNOW), "powder snow rejects non-leather boots");
			p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
			require(p.getOnPos().equals(base), "native stepping-on position matches powder snow");
			CriteriaTriggers.LOCATION.trigger(p);
			require(AdvancementRituals.done(p, SNOW), "native equipment and stepping-on predicates complete snow advancement");
			require(AdvancementRituals.satisfied(p, "fool_8"), "all three can be earned before acquiring any potion");
			// The first potion needs no prior ritual.
			JsonObject human = new JsonObject(); AdvancementRituals.appendSnapshot(p, human);
			require(human.getAsJsonObject("ritualConditions").get("targetSequence").getAsInt() == 9 && !human.getAsJsonObject("ritualConditions").get("required").getAsBoolean(),
				"first potion snapshot requires no prior ritual");
			// The checklist never replaces digestion; the formula book stays optional.
			require(PlayerService.drink(p, "fool_9", brew(p, "fool_9")), "actual first potion with pre-earned advancements");
			// A satisfied checklist alone must not allow fool_8 while fool_9 acting is still
			// incomplete.
			require(!PlayerService.canDrink(p, "fool_8", false), "checklist does not replace digestion");
			// The state is saved again after acting is completed so that canDrink reads the
			// updated character.
			CharacterState c = PlayerService.state(p); completeActing(c); PlayerService.save(p, c);
			require(PlayerService.canDrink(p, "fool_8", false) && !c.knownBooks().contains("formula_book_fool_8"), "full digestion and checklist allow ingestion without reading a formula");
			c.discoverBook("formula_book_fool_8"); PlayerService.save(p, c);
			require(PlayerService.canDrink(p, "fool_8", false), "reading optional formula preserves eligibility");
			// Revoking a source advancement closes the gate and the aggregate again.
			revoke(p, SHIELD); SkillFeedback.clear(p); AdvancementRituals.reconcile(p);
			require(!PlayerService.canDrink(p, "fool_8", false) && !AdvancementRituals.done(p, AdvancementRituals.plan("fool_8").advancementId()), "revoked vanilla source closes gate and its mirrored aggregate");
			// The snapshot carries only server-computed completion/count evidence
			// into the client view.
			JsonObject nextStep = new JsonObject(); AdvancementRituals.appendSnapshot(p, nextStep);
			JsonObject nextConditions = nextStep.getAsJsonObject("ritualConditions");
			// After the shield is revoked, the guide must report 0 of 1 steps with selection
			// "any".
			require(nextConditions.get("completedSteps").getAsInt() == 0 && nextConditions.get("totalSteps").getAsInt() == 1 && nextConditions.get("selection").getAsString().equals("any"),
				"guide chooses the exact remaining honey action from authoritative progress");
			require(SkillFeedback.lastForSmoke(p) == null, "pending ritual does not play completion presentation");
			// Blocking an arrow again restores the shield. The next reconcile must produce exactly
			// one feedback with phase "ritual", and a second reconcile after clearing must produce
			// none.
			CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(p, level.damageSources().arrow(arrow, p), 6, 0, true);
			AdvancementRituals.reconcile(p);
			require(SkillFeedback.lastForSmoke(p) != null && SkillFeedback.lastForSmoke(p).phase().equals("ritual"), "newly completed current ritual sends one confirmed celebration");
			SkillFeedback.clear(p); AdvancementRituals.reconcile(p);
			require(SkillFeedback.lastForSmoke(p) == null, "repeated journal reconcile does not replay ritual celebration");
			// A potion with a malformed identity is rejected without consuming the item
			// or advancing the epoch.
			ItemStack untrusted = new ItemStack(LotmMod.item(Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("fool_8").recipeId()).outputItemId()));
			// The identity value "invalid" must be refused. The epoch stays 1 and the stack count
			// stays 1, showing nothing was consumed.
			untrusted.set(LotmMod.POTION_IDENTITY.get(), "invalid"); require(!PlayerService.drink(p, "fool_8", untrusted) && PlayerService.state(p).epoch() == 1 && untrusted.getCount() == 1, "malformed existing potion identity remains rejected");

			// An active optional rehearsal does not block advancement. Its arena cleanup
			// waits while block use is denied, and route history is kept.
			BlockPos oldStage = base.east(10);
			place(level, oldStage, LotmMod.TRIAL_STAGE.get().defaultBlockState(), restored);
			// The rehearsal uses epoch 1, the epoch at which it was started. Drinking fool_8 then
			// moves the player past it.
			TrialState rehearsal = new TrialState(); rehearsal.begin(p.getUUID().toString(), "ritual", 1, level.dimension().identifier().toString(), oldStage.above().asLong());
			rehearsal.status = "ACTIVE"; rehearsal.placed.add(new TrialState.Placed(oldStage.asLong(), "lotm:trial_stage"));
			String rememberedRoute = UUID.randomUUID().toString(); rehearsal.usedRoutes.add(rememberedRoute);
			p.setData(LotmMod.TRIALS, rehearsal.toJson());
			ItemStack realClownPotion = brew(p, "fool_8");
			// Denies all block use so the arena cleanup triggered by drinking cannot remove the
			// stage block.
			WorldService.setUsePermission((who, pos) -> false);
			require(PlayerService.drink(p, "fool_8", realClownPotion), "new checklist permits advancement while optional rehearsal remains active");
			// After drinking, the rehearsal must be FAILED while its one placed block and the
			// stage itself remain in place.
			require(ClownTrials.state(p).status.equals("FAILED") && ClownTrials.state(p).placed.size() == 1 && level.getBlockState(oldStage).is(LotmMod.TRIAL_STAGE.get()),
				"advancement stops old rehearsal and defers protected arena cleanup");
			// Cancelling while use is still denied must keep the placed entry queued.
			ClownTrials.action(p, "cancel");
			require(ClownTrials.state(p).placed.size() == 1, "cross-epoch cancel preserves denied cleanup ownership");
			JsonObject practiceSnapshot = new JsonObject(); ClownTrials.appendSnapshot(p, practiceSnapshot);
			require(practiceSnapshot.getAsJsonObject("trial").get("mode").getAsString().equals("ritual") && !practiceSnapshot.getAsJsonObject("trial").get("canResume").getAsBoolean(),
				"old rehearsal remains visible but cannot resume after advancement");
			// Once use is allowed again, one ClownTrials tick must remove the stage and empty the
			// queue. The remembered route must still be kept.
			WorldService.setUsePermission((who, pos) -> true); ClownTrials.tick(p);
			require(ClownTrials.state(p).placed.isEmpty() && ClownTrials.state(p).usedRoutes.contains(rememberedRoute) && level.getBlockState(oldStage).isAir(),
				"deferred cleanup retries without deleting contract route history");

			// Bullseye needs full signal strength from long range.
			arrow.setPos(p.getX() + 31, p.getY(), p.getZ()); CriteriaTriggers.TARGET_BLOCK_HIT.trigger(p, arrow, arrow.position(), 14);
			require(!AdvancementRituals.done(p, TARGET), "target near-center strength14 rejected");
			arrow.setPos(p.getX() + 10, p.getY(), p.getZ()); CriteriaTriggers.TARGET_BLOCK_HIT.trigger(p, arrow, arrow.position(), 15);
			require(!AdvancementRituals.done(p, TARGET), "target center at short range rejected");
			arrow.setPos(p.getX() + 31, p.getY(), p.getZ()); CriteriaTriggers.TARGET_BLOCK_HIT.trigger(p, arrow, arrow.position(), 15);
			require(AdvancementRituals.done(p, TARGET), "native target range and intensity predicates complete bullseye");

			// Structured placement predicate: the comparator must read the shelf.
			BlockPos comparator = base.east(4), shelf = comparator.south();
			place(level, comparator.below(), Blocks.STONE.defaultBlockState(), restored);
			place(level, shelf, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), restored);
			place(level, comparator, Blocks.COMPARATOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), restored);
			CriteriaTriggers.PLACED_BLOCK.trigger(p, comparator, new ItemStack(Items.COMPARATOR));
			require(!AdvancementRituals.done(p, BOOKS), "comparator oriented away from the shelf input rejected");
			// Rewritten through level.setBlock instead of place, since place already recorded the
			// original state of this position.
			level.setBlock(comparator, Blocks.COMPARATOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), Block.UPDATE_ALL);
			CriteriaTriggers.PLACED_BLOCK.trigger(p, comparator, new ItemStack(Items.COMPARATOR));
			require(AdvancementRituals.done(p, BOOKS), "native comparator-to-shelf placement predicate completes advancement");

			// Ordinary death credit and direct-vs-indirect discrimination.
			Ghast ghast = EntityTypes.GHAST.create(level, EntitySpawnReason.COMMAND); LargeFireball fireball = EntityTypes.FIREBALL.create(level, EntitySpawnReason.COMMAND);
			require(ghast != null && fireball != null, "real ghast and fireball predicate entities"); actors.add(ghast); actors.add(fireball); fireball.setOwner(p);
			// A plain player attack must not count. The later fireball damage source, owned by the
			// player, completes the advancement.
			CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(p, ghast, level.damageSources().playerAttack(p));
			require(!AdvancementRituals.done(p, GHAST), "ordinary ghast kill does not satisfy returned fireball");
			CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(p, ghast, level.damageSources().fireball(fireball, p));
			require(AdvancementRituals.done(p, GHAST), "native ghast/direct-fireball/projectile predicates complete return to sender");

			// The checklist alone cannot replace current acting. Once acting is
			// complete and the book is known, the gate opens.
			require(!PlayerService.canDrink(p, "fool_7", false), "magician checklist alone cannot replace current acting");
			// Here completeActing uses the clown fact branch because the current sequence is
			// fool_8. The book fool_7 needs is discovered before reconciling.
			c = PlayerService.state(p); completeActing(c); c.discoverBook("formula_book_fool_7"); PlayerService.save(p, c); AdvancementRituals.reconcile(p);
			require(PlayerService.canDrink(p, "fool_7", false), "magician gate accepts exact three advancement states");
			JsonObject snapshot = new JsonObject(); AdvancementRituals.appendSnapshot(p, snapshot);
			require(snapshot.getAsJsonArray("rituals").size() == 3 && snapshot.getAsJsonObject("ritualConditions").get("complete").getAsBoolean(), "snapshot exposes three completed named requirements");
			// Index 1 of the rituals array must be the bookshelf requirement. It must report
			// complete with 1 of 2 criteria, taken as-is from server progress.
			JsonObject books = snapshot.getAsJsonArray("rituals").get(1).getAsJsonObject();
			require(books.get("complete").getAsBoolean() && books.get("completedCriteria").getAsInt() == 1 && books.get("totalCriteria").getAsInt() == 2,
				"native OR criteria stay complete at one of two, no client count inference");
			// Reload the saved advancement file into a fresh player with the same attachments.
			String character = p.getData(LotmMod.CHARACTER), migration = p.getData(LotmMod.RITUAL_MIGRATION), choices = p.getData(LotmMod.RITUAL_CHOICES);
			// Saves progress to the file first so the new EvidencePlayer, built with the same UUID
			// and path, loads it. Triggers are then cleared on the old instance.
			p.getAdvancements().save(); p.getAdvancements().clearTriggers();
			EvidencePlayer relog = new EvidencePlayer(level, p.getUUID(), folder.resolve(p.getUUID() + ".json")); players.add(relog);
			relog.setData(LotmMod.CHARACTER, character); relog.setData(LotmMod.RITUAL_MIGRATION, migration); relog.setData(LotmMod.RITUAL_CHOICES, choices);
			require(PlayerService.canDrink(relog, "fool_7", false), "actual advancement file reload plus attachments preserves checklist");
			// Revokes every fool_7 source after the relog, which must shut the gate again.
			for (AdvancementRituals.Requirement choice : AdvancementRituals.plan("fool_7").requirements()) revoke(relog, choice.advancementId());
			AdvancementRituals.reconcile(relog); require(!PlayerService.canDrink(relog, "fool_7", false), "revocation after relog still closes gate");
			// A single vanilla source granted by an operator reopens the gate.
			award(relog, "minecraft:adventure/read_power_of_chiseled_bookshelf"); require(PlayerService.canDrink(relog, "fool_7", false), "operator vanilla grant is authoritative by design");
			// The relogged player's old arena contains a real temporary spectator. It is
			// retained for owner cleanup and removed when the player cancels, with
			// the route preserved in contract history.
			BlockPos oldMagicStage = base.north(10); place(level, oldMagicStage, LotmMod.TRIAL_STAGE.get().defaultBlockState(), restored);
			MagicianTrialState magicPractice = new MagicianTrialState();
			// Epoch 2 is the fool_8 epoch, older than the fool_7 drink that follows.
			magicPractice.begin(relog.getUUID().toString(), "ritual", 2, level.dimension().identifier().toString(), oldMagicStage.above().asLong(), oldMagicStage.above().asLong());
			magicPractice.status = "ACTIVE"; magicPractice.placed.add(new MagicianTrialState.Placed(oldMagicStage.asLong(), "lotm:trial_stage", "minecraft:air"));
			magicPractice.usedRoutes.add(rememberedRoute);
			Villager spectator = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND); require(spectator != null, "actual old rehearsal spectator fixture"); actors.add(spectator);
			spectator.setNoAi(true); spectator.snapTo(oldMagicStage.getX() + 0.5, oldMagicStage.getY() + 1, oldMagicStage.getZ() + 0.5, 0, 0);
			// Tags the villager with owner:scenario in its persistent data, alongside listing its
			// UUID in the trial's spectators.
			spectator.getPersistentData().putString("lotm_magician_spectator", magicPractice.owner + ":" + magicPractice.scenario);
			require(level.addFreshEntity(spectator), "old spectator added"); magicPractice.spectators.add(spectator.getUUID().toString()); relog.setData(LotmMod.MAGICIAN_TRIALS, magicPractice.toJson());
			ItemStack magicianPotion = brew(relog, "fool_7");
			WorldService.setUsePermission((who, pos) -> false);
			// Drinking with use denied must fail the trial while keeping the placed block and
			// spectator queued and the villager alive.
			require(PlayerService.drink(relog, "fool_7", magicianPotion), "actual magician ingestion proceeds independently of optional active arena");
			require(MagicianTrials.state(relog).status.equals("FAILED") && MagicianTrials.state(relog).placed.size() == 1 && MagicianTrials.state(relog).spectators.size() == 1 && !spectator.isRemoved(),
				"protected old magician arena and NPC ownership remain queued");
			JsonObject magicSnapshot = new JsonObject(); MagicianTrials.appendSnapshot(relog, magicSnapshot);
			require(magicSnapshot.getAsJsonObject("magicianTrial").get("mode").getAsString().equals("ritual") && !magicSnapshot.getAsJsonObject("magicianTrial").get("canResume").getAsBoolean(),
				"old magician cleanup remains visible across acquisition epoch");
			// Cancelling with use allowed must remove the stage entry and the villager while
			// keeping the route history.
			WorldService.setUsePermission((who, pos) -> true); MagicianTrials.action(relog, "cancel");
			require(MagicianTrials.state(relog).placed.isEmpty() && MagicianTrials.state(relog).spectators.isEmpty() && spectator.isRemoved() && MagicianTrials.state(relog).usedRoutes.contains(rememberedRoute),
				"cross-epoch magician cancel removes only owned arena and NPC without erasing routes");
			// The next ritual has concrete requirements that this player has not met.
			JsonObject pending = new JsonObject(); AdvancementRituals.appendSnapshot(relog, pending);
			require(pending.getAsJsonObject("ritualConditions").get("implemented").getAsBoolean() && !pending.getAsJsonObject("ritualConditions").get("complete").getAsBoolean(), "sequence6 has concrete ritual requirements but this fixture has not satisfied them");

			// Migration receipt semantics and owner binding.
			EvidencePlayer legacy = player(level, folder, players); CharacterState old = seer(legacy); oldClown(legacy, legacy.getUUID()); AdvancementRituals.migrate(legacy);
			require(AdvancementRituals.legacyAccepted(legacy, "fool_8") && !AdvancementRituals.done(legacy, HONEY) && !AdvancementRituals.done(legacy, SNOW),
				"valid previous completion migrates without granting vanilla achievements");
			// Reconciling must then complete the fool_8 aggregate through its legacy criterion.
			AdvancementRituals.reconcile(legacy); require(AdvancementRituals.done(legacy, AdvancementRituals.plan("fool_8").advancementId()), "legacy OR criterion completes mirrored milestone");
			// A legacy receipt replaces the checklist, while acting and the book are still supplied.
			completeActing(old); old.discoverBook("formula_book_fool_8"); PlayerService.save(legacy, old);
			require(PlayerService.canDrink(legacy, "fool_8", false), "legacy exemption preserves previous legitimate advancement eligibility");
			// Parses the stored migration JSON and writes it back, to show acceptance survives a
			// round trip.
			legacy.setData(LotmMod.RITUAL_MIGRATION, RitualMigrationState.fromJson(legacy.getData(LotmMod.RITUAL_MIGRATION)).toJson());
			require(AdvancementRituals.legacyAccepted(legacy, "fool_8"), "migration receipt serialization roundtrip");
			// The copied player receives another player's trial data plus both granted
			// advancements. migrate must still refuse the exemption, as must a copied migration
			// attachment.
			EvidencePlayer copied = player(level, folder, players); seer(copied); copied.setData(LotmMod.TRIALS, legacy.getData(LotmMod.TRIALS)); award(copied, "lotm:ritual/fool_8");
			award(copied, SHIELD);
			AdvancementRituals.migrate(copied); require(!AdvancementRituals.legacyAccepted(copied, "fool_8"), "old completion owner cannot be transferred");
			copied.setData(LotmMod.RITUAL_MIGRATION, legacy.getData(LotmMod.RITUAL_MIGRATION)); require(!AdvancementRituals.legacyAccepted(copied, "fool_8"), "copied migration attachment cannot transfer exemption");
			// migrate runs before oldClown here, so a completion recorded after that first
			// migration must not be accepted.
			EvidencePlayer late = player(level, folder, players); seer(late); AdvancementRituals.migrate(late); oldClown(late, late.getUUID());
			require(!AdvancementRituals.legacyAccepted(late, "fool_8"), "completion after first observation remains optional only");
			EvidencePlayer active = player(level, folder, players); seer(active); TrialState arena = new TrialState();
			arena.begin(active.getUUID().toString(), "ritual", 1, level.dimension().identifier().toString(), base.asLong()); arena.placed.add(new TrialState.Placed(base.asLong(), "lotm:trial_stage")); active.setData(LotmMod.TRIALS, arena.toJson());
			// The unfinished arena trial must come out of migrate byte-for-byte unchanged.
			String retained = active.getData(LotmMod.TRIALS); AdvancementRituals.migrate(active);
			require(retained.equals(active.getData(LotmMod.TRIALS)), "migration leaves unfinished optional arena and ownership queue intact");
			EvidencePlayer oldMagician = player(level, folder, players); CharacterState oldCharacter = seer(oldMagician); completeActing(oldCharacter);
			// Moves this character to fool_8 through ingest with the flag true, then records a
			// completed magician trial at epoch 2 before migrating.
			require(oldCharacter.ingest("fool_8", true).allowed(), "explicit pure legacy sequence8 fixture"); PlayerService.save(oldMagician, oldCharacter);
			MagicianTrialState oldTrial = new MagicianTrialState(); oldTrial.begin(oldMagician.getUUID().toString(), "ritual", 2, level.dimension().identifier().toString(), base.asLong(), base.asLong());
			oldTrial.prepared = 7; oldTrial.escapes = 3; oldTrial.phase = 3; oldTrial.completedEpoch = 2; oldTrial.completedAttempt = oldTrial.attempt; oldTrial.status = "COMPLETE";
			oldMagician.setData(LotmMod.MAGICIAN_TRIALS, oldTrial.toJson()); award(oldMagician, "lotm:ritual/fool_7");
			// The fool_7 receipt must be accepted without completing the bullseye advancement.
			AdvancementRituals.migrate(oldMagician); require(AdvancementRituals.legacyAccepted(oldMagician, "fool_7") && !AdvancementRituals.done(oldMagician, TARGET), "valid old magician receipt has its own target-bound exemption");
			// Reached only when every require passed; the printed count equals the returned one.
			System.out.println("AdvancementRitualSmoke PASS checks=" + checks); return checks;
		} finally {
			// Reopens use permission even when a check failed while it was denied.
			WorldService.setUsePermission((who, pos) -> true);
			for (EvidencePlayer p : players) p.getAdvancements().clearTriggers();
			for (Entity entity : actors) entity.discard();
			// LinkedHashMap is replayed in reverse placement order, so the comparator is
			// restored before the supporting stone below it.
			for (Map.Entry<BlockPos, BlockState> entry : restored.reversed().entrySet()) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
			// Deletes only the files directly inside the temporary folder, then the folder itself.
			try (Stream<Path> files = Files.list(folder)) { for (Path file : files.toList()) Files.deleteIfExists(file); } Files.deleteIfExists(folder);
		}
	}

	/**
	 * Blocks instantiation of the static-only class.
	 */
	private AdvancementRitualSmoke() { }
}
