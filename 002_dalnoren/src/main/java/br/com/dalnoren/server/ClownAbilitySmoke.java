/*
 * Exercises the eight sequence-8 actives end to end against the live overworld. It builds a
 * stone-floored air box, spawns a probe player, real mobs and projectiles, and drives ability
 * timing by setting the level game time and calling ClownAbilities.tick by hand. A replacement
 * TrialBridge counts deflection, evasion, counterstrike and stage callbacks into one-element
 * arrays so the assertions can compare them. Each phase jumps the clock forward, refills
 * spirituality with fill, and asserts exact costs and tick boundaries through require, whose
 * counter is returned as the number of passed checks. The finally block always restores the prior
 * bridge, clears runtime state, discards spawned entities, writes back every captured block and
 * resets game time.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.SustainedAuras;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/** Runs the Fool sequence-8 actives on actual NeoForge server objects, blocks, damage and projectiles. */
public final class ClownAbilitySmoke {
	/**
	 * Count of require calls in the current run, reset at the start of run and returned on
	 * success; it is shared static state, so two runs must not overlap.
	 */
	private static int checks;

	/**
	 * Fake player that can take damage and be moved by the abilities. Teleports are applied at
	 * once with snapTo, so positions read right after a dodge or roll reflect the move.
	 */
	private static final class MovingProbe extends FakePlayer {
		MovingProbe(ServerLevel level, GameProfile profile) {
			super(level, profile);
			// Damage must reach this probe: later checks hurt it with a mob attack and expect its
			// health to drop, and check it is not immune to arrow damage.
			setPermanentlyInvulnerable(false);
			// Marks the connection as loaded; both the hostile-damage check and the trajectory
			// check require hasClientLoaded to be true.
			connection.markClientLoaded();
		}

		/** Only absolute moves within the probe's own level are supported. */
		@Override
		public boolean teleportTo(ServerLevel level, double x, double y, double z,
				Set<Relative> relative, float yaw, float pitch, boolean camera) {
			// Any cross-level or relative move fails loudly, so an ability that tried one would
			// abort the run instead of leaving the probe somewhere unexpected.
			if (level != level() || !relative.isEmpty()) {
				throw new IllegalStateException("Clown probe only supports absolute same-level movement");
			}
			boolean accepted = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
			// Only after the base teleport accepts does snapTo set position and rotation on the
			// entity directly.
			if (accepted) snapTo(x, y, z, yaw, pitch);
			return accepted;
		}

		/**
		 * The three-argument form skips the base teleport entirely and keeps the current yaw and
		 * pitch; phases use it to put the probe back at the fixture origin.
		 */
		@Override
		public void teleportTo(double x, double y, double z) { snapTo(x, y, z, getYRot(), getXRot()); }
	}

	/**
	 * Counts before testing, so on failure the counter includes the failing check; the label names
	 * which expectation broke.
	 */
	private static void require(boolean condition, String label) {
		checks++;
		if (!condition) throw new IllegalStateException("Clown smoke: " + label);
	}

	/**
	 * Sends the same "cast" action a client would, with an empty middle field; slot i holds the
	 * i-th id in the abilities array bound below.
	 */
	private static void cast(ServerPlayer p, int slot) {
		PlayerService.action(p, new LotmNetwork.Action("cast", "", slot));
	}

	/**
	 * Tops spirituality up to its maximum and persists it, so each phase's cost check can compare
	 * against maxSpirituality minus the expected cost.
	 */
	private static void fill(ServerPlayer p) {
		CharacterState s = PlayerService.state(p);
		s.regenerate(s.maxSpirituality());
		PlayerService.save(p, s);
	}

	/**
	 * The level itself is not ticked here; game time is set directly and only the probe's ability
	 * runtime advances. Example: cast at t, time(t+9) still inactive, time(t+10) active.
	 */
	private static void time(ServerLevelData clock, ServerPlayer p, long value) {
		clock.setGameTime(value);
		ClownAbilities.tick(p);
	}

	/**
	 * Turns the probe's eyes toward the target's eyes so aimed abilities such as the paper volley
	 * and juggling face it.
	 */
	private static void aim(ServerPlayer p, Entity target) {
		p.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
	}

	public static int run(MinecraftServer server) {
		// Refuses to run unless the JVM system property lotm.smoke is true, because the run
		// rewrites blocks and game time in the live overworld.
		if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Clown smoke requires isolated lotm.smoke server");
		checks = 0;
		ServerLevel level = server.overworld();
		// Every phase time is an offset from this value, and the finally block puts the clock back
		// to it.
		long original = level.getGameTime();
		ServerLevelData clock = (ServerLevelData) level.getLevelData();
		// Insertion order is kept so restoration writes blocks back in the order they were
		// captured.
		LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		ArrayList<Entity> entities = new ArrayList<>();
		// Held so the finally block can reinstall it; the test's own bridge is active only for the
		// duration of the run.
		ClownAbilities.TrialBridge prior = ClownAbilities.currentBridge();
		// One-element arrays serve as mutable counters the anonymous bridge can update, since
		// captured locals must be effectively final.
		int[] deflections = {0};
		int[] performances = {0};
		int[] evasions = {0};
		int[] counterstrikes = {0};
		FakePlayer p = null;
		FakePlayer other = null;
		try {
			// This bridge returns null from validate for every call and only counts callbacks;
			// complete counts just the improvised-stage id, so other completions go unrecorded.
			ClownAbilities.setTrialBridge(new ClownAbilities.TrialBridge() {
				@Override public String validate(ServerPlayer p, String id) { return null; }
				@Override public void complete(ServerPlayer p, String id) {
					if (id.equals("fool_8_r2_palco_improvisado")) performances[0]++;
				}
				@Override public void onDeflected(ServerPlayer p, Projectile projectile, LivingEntity owner) {
					deflections[0]++;
				}
				@Override public void onEvaded(ServerPlayer p, LivingEntity attacker) { evasions[0]++; }
				@Override public void onHitAfterEvade(ServerPlayer p, LivingEntity attacker, int ticks) {
					// A counterstrike tick count outside 0 to 60, three seconds at twenty ticks
					// per second, fails the run from inside the callback.
					require(ticks >= 0 && ticks <= 60, "counterstrike callback within real three-second window");
					counterstrikes[0]++;
				}
			});
			BlockPos base = new BlockPos(448, 280, 448);
			// x spans 13 values and z spans 23, with 4 layers each: 13 × 23 × 4 = 1196 positions,
			// the count checked after the loop; y-1 becomes stone and y to y+2 become air.
			for (int x = -4; x <= 8; x++) for (int z = -4; z <= 18; z++) {
				for (int y = -1; y <= 2; y++) {
					BlockPos at = base.offset(x, y, z);
					// Loads the chunk before reading so the captured state is real, and any block
					// entity stops the run before anything at that position is written.
					level.getChunk(at);
					if (level.getBlockEntity(at) != null) throw new IllegalStateException("Clown fixture would overwrite block entity: " + at);
					blocks.put(at, level.getBlockState(at));
					// Flag 3 combines the vanilla neighbour-update and send-to-clients flags; the
					// same flag is used when restoring.
					level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
				}
			}
			require(blocks.size() == 1196, "bounded collision fixture prepared without replacing block entities");
			p = new MovingProbe(level, new GameProfile(UUID.randomUUID(), "LotmClownProbe"));
			// This second fake player never gets a saved state or joins the level; it is the
			// refused caster, the foreign visitor for the emotion check, and the player hit by a
			// redirected arrow.
			other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmClownOther"));
			p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
			other.snapTo(base.getX() + 3.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
			// The other probe has no character state saved, so prepare must return non-null, which
			// the label treats as a refusal.
			require(ClownAbilities.prepare(other, "fool_8_equilibrio_e_acrobacia") != null, "unacquired power refused");

			// Starts from a fresh state's JSON, overrides fields, then reloads it through fromJson
			// so the import path is exercised.
			JsonObject saved = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
			saved.addProperty("sequenceId", "fool_8");
			saved.addProperty("epoch", 2);
			saved.addProperty("spirituality", 100);
			JsonArray history = new JsonArray();
			history.add("fool_9");
			history.add("fool_8");
			saved.add("history", history);
			CharacterState state = CharacterState.fromJson(saved.toString());
			// Both a sequence-9 and a sequence-8 id must be available, confirming both history
			// entries were honoured on import.
			require(state.availableAbilityIds().contains("fool_8_facas_de_papel") && state.availableAbilityIds().contains("fool_9_visao_espiritual"), "imported valid fixture history includes actual 9 and 8");
			String[] abilities = {"fool_8_equilibrio_e_acrobacia", "fool_8_controle_de_expressao", "fool_8_facas_de_papel",
				"fool_8_r2_rolamento_de_escape", "fool_8_r2_malabarismo_defensivo", "fool_8_intuicao_de_perigo",
				"fool_8_r2_queda_encenada", "fool_8_r2_palco_improvisado"};
			// Binds the eight ids with first argument 0 and index i in array order, so cast slot i
			// triggers abilities[i]; every bind must be allowed.
			for (int i = 0; i < abilities.length; i++) require(state.bind(0, i, abilities[i]).allowed(), "fixture binding " + abilities[i]);
			PlayerService.save(p, state);
			level.addNewPlayer(p);
			require(level.players().contains(p), "controlled player present in level");
			fill(p);

			// Acrobatics in slot 0: 10 SP at cast, active ten ticks later, and over by t+170,
			// which is 160 ticks or eight seconds after activation.
			long t = original + 100L;
			clock.setGameTime(t);
			cast(p, 0);
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 10.0, "acro exact 10 SP cost");
			require(!ClownAbilities.acrobaticsActive(p), "acro not active before half-second cast");
			time(clock, p, t + 9L);
			require(!ClownAbilities.acrobaticsActive(p), "acro not active at nine ticks");
			time(clock, p, t + 10L);
			require(ClownAbilities.acrobaticsActive(p), "acro active at ten ticks");
			require(SkillFeedback.lastForSmoke(p).phase().equals("complete"), "real acrobatics completion releases its HUD channel");
			// Eight blocks is an inclusive limit: at 8.0 the damage multiplier is zeroed, at 8.01
			// it stays 1.0.
			LivingFallEvent fall = new LivingFallEvent(p, 8.0, 1.0f);
			ClownAbilities.fall(fall);
			require(fall.getDamageMultiplier() == 0.0f, "eight-block fall protected");
			fall = new LivingFallEvent(p, 8.01, 1.0f);
			ClownAbilities.fall(fall);
			require(fall.getDamageMultiplier() == 1.0f, "greater fall not protected");
			// Puts the probe in mid-air with nine blocks of fall; one dodge must move it exactly
			// two blocks and leave fall distance at 9.0, and a second aerial dodge must not move
			// it.
			p.setOnGround(false);
			p.fallDistance = 9.0;
			Vec3 before = p.position();
			ClownAbilities.dodge(p, 2);
			require(Math.abs(p.position().distanceTo(before) - 2.0) < 0.001, "one short two-block aerial dodge");
			require(p.fallDistance == 9.0, "dodge does not reset accumulated fall distance");
			before = p.position();
			ClownAbilities.dodge(p, 2);
			require(p.position().equals(before), "aerial dodge cannot be duplicated");
			time(clock, p, t + 170L);
			require(!ClownAbilities.acrobaticsActive(p), "acro expires after eight seconds");

			// Expression control in slot 1, judged by a villager tagged lotm_service_npc with AI
			// off.
			t += 300L;
			clock.setGameTime(t);
			fill(p);
			Villager interviewer = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
			require(interviewer != null, "actual service NPC interview fixture");
			interviewer.snapTo(p.getX() + 2.0, p.getY(), p.getZ(), 0f, 0f);
			interviewer.addTag("lotm_service_npc");
			interviewer.setNoAi(true);
			entities.add(interviewer);
			require(level.addFreshEntity(interviewer), "service NPC registered");
			// At 6 health the NPC reads the visitor as afraid and the interview stays closed; this
			// is the baseline the expression must override.
			p.setHealth(6.0f);
			require(!ClownAbilities.interrogate(p, interviewer)
					&& ClownAbilities.perceivedEmotion(p, interviewer).equals("afraid")
					&& !ClownAbilities.interviewOpen(p, interviewer),
				"NPC suspends interview after perceiving actual injured visitor");
			// "joy" is accepted and "invalid" is ignored, leaving joy selected.
			ClownAbilities.setExpression(p, "joy");
			ClownAbilities.setExpression(p, "invalid");
			require(ClownAbilities.expression(p).equals("joy"), "expression allowlist rejects arbitrary payload");
			cast(p, 1);
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 8.0, "expression exact cost");
			// Active ten ticks after the 8 SP cast; it lasts until t+410, 400 ticks or twenty
			// seconds after activation.
			time(clock, p, t + 10L);
			require(ClownAbilities.activeExpression(p).equals("joy"), "selected expression has timed runtime state");
			require(ClownAbilities.interrogate(p, interviewer)
					&& ClownAbilities.perceivedEmotion(p, interviewer).equals("joy")
					&& ClownAbilities.interviewOpen(p, interviewer),
				"NPC reads joy and continues interview despite actual injury");
			require(ClownAbilities.perceivedEmotion(other, interviewer).isEmpty(), "NPC emotional reading is scoped to visitor UUID");
			require(PlayerService.state(p).actingPercent() == 0, "expression interaction does not fabricate acting credit");
			// While an expression runs, a new selection is ignored instead of replacing it for
			// free.
			ClownAbilities.setExpression(p, "fearless");
			require(ClownAbilities.expression(p).equals("joy"), "active expression cannot be changed free");
			time(clock, p, t + 410L);
			require(ClownAbilities.activeExpression(p).isEmpty(), "expression expires at twenty seconds");
			require(!ClownAbilities.interrogate(p, interviewer)
					&& ClownAbilities.perceivedEmotion(p, interviewer).equals("afraid"),
				"NPC perceives injury again after expression expires");
			p.setHealth(p.getMaxHealth());
			interviewer.discard();

			// Paper blades in slot 2: before any paper is given the cast is refused with no SP
			// spent; with two sheets the first cast takes one sheet and 10 SP, and cancelling
			// keeps that sheet spent.
			t += 600L;
			clock.setGameTime(t);
			fill(p);
			p.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
			p.setYRot(0f);
			p.setXRot(0f);
			double sp = PlayerService.state(p).spirituality();
			cast(p, 2);
			require(PlayerService.state(p).spirituality() == sp && !ClownAbilities.isChanneling(p.getUUID()), "paper refusal costs nothing without physical sheet");
			p.getInventory().setItem(0, new ItemStack(Items.PAPER, 2));
			cast(p, 2);
			require(p.getInventory().getItem(0).getCount() == 1
					&& PlayerService.state(p).spirituality() == sp - 10.0,
				"paper and SP consumed exactly once on valid start");
			ClownAbilities.cancel(p);
			require(p.getInventory().getItem(0).getCount() == 1, "cancel does not refund consumed sheet");
			Skeleton skeleton = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
			require(skeleton != null, "create hostile target fixture");
			entities.add(skeleton);
			// The skeleton stands six blocks south of the probe, the direction yaw 0 faces.
			skeleton.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 6.5, 0f, 0f);
			require(level.addFreshEntity(skeleton), "register hostile target");
			float undamaged = p.getHealth();
			// Confirms a mob hit actually lands on the probe, so unchanged health in later checks
			// means a miss rather than immunity.
			require(p.connection.hasClientLoaded()
					&& p.hurtServer(level, level.damageSources().mobAttack(skeleton), 1.0f)
					&& p.getHealth() < undamaged,
				"controlled player can receive actual hostile damage before dodge test");
			p.setHealth(undamaged);
			// Clearing invulnerable time lets the next hit register instead of being absorbed by
			// vanilla's post-hurt cooldown.
			p.setInvulnerableTime(0);
			t += 200L;
			clock.setGameTime(t);
			fill(p);
			aim(p, skeleton);
			float health = skeleton.getHealth();
			cast(p, 2);
			require(p.getInventory().getItem(0).isEmpty(), "second valid volley consumes remaining single sheet");
			// Fifty manual steps tick the skeleton and the ability runtime together; the health
			// loss must total nine, three blades at three HP each.
			for (int i = 1; i <= 50; i++) {
				skeleton.baseTick();
				time(clock, p, t + i);
			}
			require(Math.abs((health - skeleton.getHealth()) - 9.0f) < 0.01,
				"three physical blade paths each inflict three base HP on unarmored target");
			require(PlayerService.state(p).actingPercent() == 0, "paper animation and damage do not grant generic acting");

			// Escape roll in slot 3, facing south from the origin.
			t += 200L;
			clock.setGameTime(t);
			fill(p);
			p.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
			p.setYRot(0f);
			p.setXRot(0f);
			// Stone at foot level three blocks ahead makes the path solid, so the roll is refused
			// with no SP spent.
			BlockPos obstruction = base.south(3);
			level.setBlock(obstruction, Blocks.STONE.defaultBlockState(), 3);
			sp = PlayerService.state(p).spirituality();
			cast(p, 3);
			require(PlayerService.state(p).spirituality() == sp && !ClownAbilities.isChanneling(p.getUUID()), "solid roll obstruction refused without cost");
			level.setBlock(obstruction, Blocks.AIR.defaultBlockState(), 3);
			// Stone at head height for z 1 to 4 forms a one-block-high tunnel; after 25 ticks the
			// probe must be exactly five blocks from its start.
			for (int z = 1; z <= 4; z++) level.setBlock(base.offset(0, 1, z), Blocks.STONE.defaultBlockState(), 3);
			before = p.position();
			cast(p, 3);
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 10.0, "roll exact cost");
			for (int i = 1; i <= 25; i++) time(clock, p, t + i);
			require(Math.abs(p.position().distanceTo(before) - 5.0) < 0.001, "roll crosses actual one-block-high tunnel by five blocks");
			for (int z = 1; z <= 4; z++) level.setBlock(base.offset(0, 1, z), Blocks.AIR.defaultBlockState(), 3);

			// Defensive juggling in slot 4.
			t += 200L;
			clock.setGameTime(t);
			fill(p);
			p.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
			// Standing pose fixes the eye height the arrows are placed against.
			p.setPose(Pose.STANDING);
			aim(p, skeleton);
			cast(p, 4);
			time(clock, p, t + 10L);
			ArrayList<Arrow> arrows = new ArrayList<>();
			// Four arrows start 1.6, 1.7, 1.8 and 1.9 blocks south of the eyes, moving 0.2 north
			// per tick without gravity; one ability tick must intercept three: the first
			// redirected, the next two removed, the fourth left with the skeleton.
			for (int i = 0; i < 4; i++) {
				Arrow arrow = new Arrow(level, skeleton, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
				arrow.setPos(p.getEyePosition().add(0.0, 0.0, 1.6 + i * 0.1));
				arrow.setDeltaMovement(0.0, 0.0, -0.2);
				arrow.setNoGravity(true);
				require(level.addFreshEntity(arrow), "register hostile physical arrow");
				arrows.add(arrow);
				entities.add(arrow);
			}
			time(clock, p, t + 11L);
			require(deflections[0] == 3, "juggling intercepts at most three physical arrows");
			require(arrows.getFirst().getOwner() == p && !arrows.getFirst().isRemoved(), "one intercepted arrow is really redirected");
			require(arrows.get(1).isRemoved() && arrows.get(2).isRemoved() && arrows.get(3).getOwner() == skeleton, "remaining two intercepted and fourth left untouched");
			// The impact handler must cancel the redirected arrow's hit on the other player and
			// remove the arrow.
			ProjectileImpactEvent pvp = new ProjectileImpactEvent(arrows.getFirst(), new EntityHitResult(other));
			ClownAbilities.impact(pvp);
			require(pvp.isCanceled() && arrows.getFirst().isRemoved(), "redirected projectile cannot damage nonconsenting player");
			arrows.get(3).discard();
			time(clock, p, t + 50L);

			// A trident uses one interception slot: its impact is cancelled and it is discarded, keeping its owner.
			t += 400L;
			clock.setGameTime(t);
			fill(p);
			aim(p, skeleton);
			cast(p, 4);
			time(clock, p, t + 10L);
			// Baseline so the trident's single interception is measured on its own.
			int priorDeflections = deflections[0];
			ThrownTrident trident = new ThrownTrident(level, skeleton, new ItemStack(Items.TRIDENT));
			trident.setPos(p.getEyePosition().add(0.0, 0.0, 1.6));
			trident.setDeltaMovement(0.0, 0.0, -0.2);
			trident.setNoGravity(true);
			entities.add(trident);
			require(level.addFreshEntity(trident), "register actual hostile trident fixture");
			// The impact is delivered straight to the handler, so the trident's own movement plays
			// no part in the outcome.
			ProjectileImpactEvent tridentImpact = new ProjectileImpactEvent(trident, new EntityHitResult(p));
			ClownAbilities.impact(tridentImpact);
			require(tridentImpact.isCanceled() && trident.isRemoved() && trident.getOwner() == skeleton,
				"trident interception cancels impact and discards without redirecting ownership or lightning");
			require(deflections[0] == priorDeflections + 1, "trident consumes one of three physical interception slots");

			// A tipped arrow with a potion effect is intercepted and discarded rather than redirected.
			Arrow tipped = new Arrow(level, skeleton, new ItemStack(Items.TIPPED_ARROW), new ItemStack(Items.BOW));
			tipped.addEffect(new MobEffectInstance(MobEffects.WIND_CHARGED, 200));
			tipped.setPos(p.getEyePosition().add(0.0, 0.0, 1.7));
			tipped.setDeltaMovement(0.0, 0.0, -0.2);
			entities.add(tipped);
			require(level.addFreshEntity(tipped), "register actual wind-charged tipped arrow fixture");
			ProjectileImpactEvent tippedImpact = new ProjectileImpactEvent(tipped, new EntityHitResult(p));
			ClownAbilities.impact(tippedImpact);
			require(tippedImpact.isCanceled() && tipped.isRemoved() && tipped.getOwner() == skeleton,
				"tipped arrow is intercepted without redirecting secondary potion effects");
			// A plain arrow after the trident and tipped arrow must still be redirected, showing
			// those two interceptions did not use up the single return.
			Arrow afterTrident = new Arrow(level, skeleton, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
			afterTrident.setPos(p.getEyePosition().add(0.0, 0.0, 1.7));
			afterTrident.setDeltaMovement(0.0, 0.0, -0.2);
			afterTrident.setNoGravity(true);
			entities.add(afterTrident);
			require(level.addFreshEntity(afterTrident), "register safe arrow after intercepted trident");
			time(clock, p, t + 11L);
			require(afterTrident.getOwner() == p && !afterTrident.isRemoved(), "discarded trident does not consume the single safe return");
			require(afterTrident.getPersistentData().getBooleanOr("lotm_clown_reflected", false),
				"redirected projectile carries persistent fail-closed lifecycle marker");
			// A fresh arrow pre-marked with lotm_clown_reflected stands for one rejoining the
			// world; addFreshEntity must refuse it and leave it removed.
			Arrow reloaded = new Arrow(level, skeleton, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
			reloaded.setPos(p.getEyePosition());
			reloaded.getPersistentData().putBoolean("lotm_clown_reflected", true);
			entities.add(reloaded);
			require(!level.addFreshEntity(reloaded) && reloaded.isRemoved(),
				"marked projectile cannot rejoin world without its transient PvP protection ledger");

			// Checks the lotm_clown_restore_ai marker at addFreshEntity: the goat's false marker
			// is cleared with NoAI kept, and the zombie's true marker clears NoAI and is dropped.
			Goat customAi = EntityTypes.GOAT.create(level, EntitySpawnReason.COMMAND);
			require(customAi != null, "custom AI reload probe");
			customAi.snapTo(base.getX() + 6.5, base.getY(), base.getZ() - 3.5, 0f, 0f);
			customAi.setNoAi(true);
			customAi.getPersistentData().putBoolean("lotm_clown_restore_ai", false);
			entities.add(customAi);
			require(level.addFreshEntity(customAi), "reload original NoAI actor");
			require(customAi.isNoAi() && !customAi.getPersistentData().contains("lotm_clown_restore_ai"),
				"false restoration marker cleared while original custom NoAI preserved");
			Zombie vanillaAi = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
			require(vanillaAi != null, "vanilla AI reload probe");
			vanillaAi.snapTo(base.getX() + 7.5, base.getY(), base.getZ() - 3.5, 0f, 0f);
			vanillaAi.setNoAi(true);
			vanillaAi.getPersistentData().putBoolean("lotm_clown_restore_ai", true);
			entities.add(vanillaAi);
			require(level.addFreshEntity(vanillaAi), "reload paused vanilla AI actor");
			require(!vanillaAi.isNoAi() && !vanillaAi.getPersistentData().contains("lotm_clown_restore_ai"),
				"true restoration marker resumes vanilla AI and is cleared");
			customAi.discard();
			vanillaAi.discard();
			// The redirect happened at t+11; t+91 is 80 ticks, four seconds, later, by which the
			// arrow must be gone.
			time(clock, p, t + 91L);
			require(afterTrident.isRemoved(), "redirected physical projectile expires after four seconds");

			// Danger intuition needs a physical threat; without one the cast is refused at no cost.
			t += 200L;
			clock.setGameTime(t);
			fill(p);
			p.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
			p.setYRot(0f);
			p.setXRot(0f);
			sp = PlayerService.state(p).spirituality();
			cast(p, 5);
			require(PlayerService.state(p).spirituality() == sp, "danger refuses absent physical threat without cost");
			// The skeleton moves three blocks east but stays the owner of the threat arrow.
			skeleton.snapTo(base.getX() + 3.5, base.getY(), base.getZ() + 6.5, 0f, 0f);
			Arrow threat = new Arrow(level, skeleton, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
			// Starts eight blocks south at eye height moving 0.4 north per tick, so it would reach
			// the eyes in about twenty ticks; ten ticks bring it within four blocks before the
			// dodge.
			threat.setPos(p.getEyePosition().add(0.0, 0.0, 8.0));
			threat.setDeltaMovement(0.0, 0.0, -0.4);
			threat.setNoGravity(true);
			entities.add(threat);
			require(level.addFreshEntity(threat), "register trajectory fixture");
			cast(p, 5);
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 12.0, "danger exact activation cost");
			for (int i = 1; i <= 10; i++) {
				threat.tick();
				time(clock, p, t + i);
			}
			// A two-block dodge inside the danger window moves the player out of the arrow's path.
			before = p.position();
			ClownAbilities.dodge(p, 2);
			require(p.position().distanceTo(before) > 1.9, "danger window permits real lateral dodge despite recovery");
			// Immunity is ruled out, so unchanged health afterwards can only mean the arrow
			// missed.
			require(p.connection.hasClientLoaded() && !p.isInvulnerableTo(level, level.damageSources().arrow(threat, skeleton)),
				"trajectory target is loaded and vulnerable to this real arrow damage");
			float playerHealth = p.getHealth();
			// Ticks up to thirty more times, stopping early once the arrow is removed.
			for (int i = 11; i <= 40 && !threat.isRemoved(); i++) {
				threat.tick();
				time(clock, p, t + i);
			}
			require(p.getHealth() == playerHealth, "trajectory misses relocated player without immunity");
			require(evasions[0] == 1, "only actual trajectory through abandoned player volume proves the evade");
			threat.discard();
			// Hurting the skeleton after the evade must produce exactly one counterstrike
			// callback.
			require(skeleton.hurtServer(level, level.damageSources().playerAttack(p), 1.0f)
					&& counterstrikes[0] == 1,
				"actual damage to announced attacker after dodge emits one counterstrike receipt");

			// Staged fall in slot 6 with the skeleton targeting and facing the probe: low pose by
			// t+10, skeleton AI off at t+50 (forty ticks later), and back on by t+70 (twenty ticks
			// later).
			t += 200L;
			clock.setGameTime(t);
			fill(p);
			p.teleportTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
			skeleton.setTarget(p);
			skeleton.lookAt(p, 360f, 360f);
			cast(p, 6);
			time(clock, p, t + 10L);
			require(p.getPose() == Pose.SWIMMING, "feigned fall uses actual low pose");
			time(clock, p, t + 49L);
			require(!skeleton.isNoAi(), "guard not exposed before full two-second performance");
			time(clock, p, t + 50L);
			require(skeleton.isNoAi(), "common observer exposes guard for one second");
			time(clock, p, t + 70L);
			require(!skeleton.isNoAi(), "guard AI restored after one second");

			// The improvised stage toggles as a sustained aura.
			t += 200L;
			clock.setGameTime(t);
			fill(p);
			p.setOnGround(true);
			double stageSp = PlayerService.state(p).spirituality();
			cast(p, 7);
			require(PlayerService.state(p).spirituality() == stageSp - 4.0
					&& SustainedAuras.active(p, "fool_8_r2_palco_improvisado"),
				"stage_is_useful_solo_sustained_support");
			require(p.hasEffect(MobEffects.SPEED) && p.hasEffect(MobEffects.JUMP_BOOST) && performances[0] == 0,
				"stage_buffs_do_not_fabricate_performance_receipts");
			Villager witness = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
			require(witness != null, "create physical NPC spectator");
			entities.add(witness);
			witness.snapTo(base.getX() + 3.5, base.getY(), base.getZ() + 2.5, 0f, 0f);
			require(level.addFreshEntity(witness), "register NPC spectator");
			double activeSp = PlayerService.state(p).spirituality();
			cast(p, 7);
			require(!SustainedAuras.active(p, "fool_8_r2_palco_improvisado")
					&& PlayerService.state(p).spirituality() == activeSp,
				"stage_hotbar_toggle_off_is_free");
			// completeStage returns false both with no spectators and with a spawned villager, and
			// grants no absorption or performance count.
			require(!ClownAbilities.completeStage(p, List.of()), "toggle_does_not_create_old_performance_token");
			require(!ClownAbilities.completeStage(p, List.of(witness))
					&& p.getAbsorptionAmount() == 0.0f && performances[0] == 0,
				"legacy_callback_cannot_invent_absorption_or_acting");
			require(PlayerService.state(p).actingPercent() == 0, "fixture bridge grants no fabricated acting");
			return checks;
		} finally {
			// Restores the prior bridge first; later steps check for null because a failure may
			// come before the probes exist.
			ClownAbilities.setTrialBridge(prior);
			if (p != null) {
				SustainedAuras.clear(p.getUUID());
				ClownAbilities.clear(p.getUUID());
				FoolAbilities.clear(p.getUUID());
				level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
			}
			if (other != null) ClownAbilities.clear(other.getUUID());
			for (Entity entity : entities) entity.discard();
			// Writes back every captured state, including a partial capture if the fixture loop
			// stopped early.
			for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
				level.setBlock(entry.getKey(), entry.getValue(), 3);
			}
			// Returns the overworld clock to its starting value.
			clock.setGameTime(original);
		}
	}
}
