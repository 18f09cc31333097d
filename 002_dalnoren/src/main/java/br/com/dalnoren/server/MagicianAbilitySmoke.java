/*
 * Runs a scripted server-side test of the Magician abilities against the real overworld. It
 * replaces a stone-floored box of air, spawns a mortal fake-player probe and a 200-HP skeleton,
 * and binds nine abilities to slots 0–8. Each ability is driven by a cast through PlayerService,
 * followed by setting the level's game time and calling MagicianAbilities.tick once per simulated
 * tick. Every assertion goes through require, which counts passes and throws on the first failure.
 * A stub progress bridge counts callbacks in shared counters, a static subscriber can veto fire
 * placement, and the finally block restores the world.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.world.WorldService;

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
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Isolated server-side smoke test for Magician abilities; runs only with the lotm.smoke property set. */
public final class MagicianAbilitySmoke {
	/**
	 * Number of require calls made in the current run; reset at the start of run and returned only
	 * when every check has passed.
	 */
	private static int checks;
	/**
	 * While true, placementVeto cancels fire placement; it is set only around the first
	 * fire-control cast and cleared again in finally, so a failure mid-run does not leave the veto
	 * on.
	 */
	private static boolean vetoFire;

	/**
	 * Caster used by every check: made mortal and set to survival so hurtServer and getHealth
	 * behave as for a normal player, with its connection marked client-loaded before it joins the
	 * level.
	 */
	private static final class Probe extends FakePlayer {
		Probe(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "LotmMagicianProbe"));
			setPermanentlyInvulnerable(false);
			setGameMode(GameType.SURVIVAL);
			connection.markClientLoaded();
		}

		/**
		 * Throws on any cross-level or relative teleport, so an ability attempting one fails the
		 * run. When the server accepts the teleport, snapTo also applies the destination directly,
		 * so position() already holds it for the distance assertions that follow casts.
		 */
		@Override
		public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
				float yaw, float pitch, boolean camera) {
			if (level != level() || !relatives.isEmpty())
				throw new IllegalStateException("absolute same-level smoke only");
			boolean accepted = super.teleportTo(level, x, y, z, relatives, yaw, pitch, camera);
			if (accepted)
				snapTo(x, y, z, yaw, pitch);
			return accepted;
		}
	}

	/**
	 * Only receives events while run has the class registered on the NeoForge bus.
	 */
	@SubscribeEvent
	public static void placementVeto(BlockEvent.EntityPlaceEvent event) {
		if (vetoFire && event.getPlacedBlock().is(Blocks.FIRE))
			event.setCanceled(true);
	}

	/**
	 * The counter is incremented even for a failing check, but the throw means that count is never
	 * returned.
	 */
	private static void require(boolean value, String name) {
		checks++;
		if (!value)
			throw new IllegalStateException("Magician smoke: " + name);
	}

	/**
	 * Refills spirituality to its maximum and persists it, so each spirituality assertion can
	 * compare against maxSpirituality minus one cast's exact cost.
	 */
	private static void fill(ServerPlayer p) {
		CharacterState s = PlayerService.state(p);
		s.regenerate(s.maxSpirituality());
		PlayerService.save(p, s);
	}

	/**
	 * Sends a "cast" action for a slot through the same PlayerService.action entry used for
	 * network actions; slot numbers follow the binding order in run.
	 */
	private static void cast(ServerPlayer p, int slot) {
		PlayerService.action(p, new LotmNetwork.Action("cast", "", slot));
	}

	/**
	 * The clock is set before ticking so MagicianAbilities.tick sees time t. Calls may skip times:
	 * time(t+14) then time(t+15) checks that an effect starting at tick 15 has not fired one tick
	 * early.
	 */
	private static void time(ServerLevelData clock, ServerPlayer p, long t) {
		clock.setGameTime(t);
		MagicianAbilities.tick(p);
	}

	/**
	 * Points the probe's eyes at a position so look-based casts aim there.
	 */
	private static void aim(ServerPlayer p, Vec3 to) {
		p.lookAt(EntityAnchorArgument.Anchor.EYES, to);
	}

	/**
	 * Refuses to run unless the lotm.smoke system property is true, before any world change.
	 * Returns the check count; any failed check throws after the finally block has restored state.
	 */
	public static int run(MinecraftServer server) {
		if (!Boolean.getBoolean("lotm.smoke"))
			throw new IllegalStateException("isolated smoke only");
		checks = 0;
		ServerLevel level = server.overworld();
		long original = level.getGameTime();
		Difficulty originalDifficulty = level.getDifficulty();
		ServerLevelData clock = (ServerLevelData) level.getLevelData();
		LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		ArrayList<Entity> entities = new ArrayList<>();
		// Kept so finally can reinstall whichever bridge was active before.
		MagicianAbilities.ProgressBridge oldBridge = MagicianAbilities.currentBridge();
		Probe p = null;
		// One-element arrays so the anonymous bridge can increment them; they count air hits,
		// substitutions and flame travels.
		int[] air = {0}, substitute = {0}, flame = {0};
		NeoForge.EVENT_BUS.register(MagicianAbilitySmoke.class);
		try {
			server.setDifficulty(Difficulty.NORMAL, true);
			require(level.getDifficulty() == Difficulty.NORMAL, "normal difficulty explicitly fixes vanilla hostile-damage scaling for exact HP assertions");
			// Each callback asserts its own arguments before counting, so a zero-damage,
			// short-range or uncapped callback fails the run from inside the ability code.
			MagicianAbilities.setProgressBridge(new MagicianAbilities.ProgressBridge() {
				public void onAirHit(ServerPlayer p, LivingEntity target, double distance, float damage) {
					require(damage > 0f && distance >= 8.0, "air credit contains actual health loss and measured range");
					air[0]++;
				}
				public void onSubstitute(ServerPlayer p, LivingEntity hostile, float damage, float health, UUID attack) {
					require(damage > 0f && damage <= 18f && health > 0f && attack != null, "substitution actual avoided finite damage");
					substitute[0]++;
				}
				public void onFlameTravel(ServerPlayer p, Vec3 from, Vec3 to) {
					require(from.distanceTo(to) > 8.0, "actual flame teleport measured");
					flame[0]++;
				}
			});
			BlockPos base = new BlockPos(960, 280, 960);
			// Every cell's chunk is loaded, its previous state recorded in insertion order, then
			// replaced by stone at y offset -1 and air above. A cell with a block entity aborts
			// the run, because the restore loop only writes block states back.
			for (int x = -5; x <= 12; x++) for (int z = -5; z <= 28; z++) for (int y = -1; y <= 6; y++) {
				BlockPos at = base.offset(x, y, z);
				level.getChunk(at);
				if (level.getBlockEntity(at) != null) throw new IllegalStateException("fixture refuses block entity " + at);
				blocks.put(at, level.getBlockState(at));
				level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
			}
			// 18 x offsets (-5..12) × 34 z offsets (-5..28) × 8 y offsets (-1..6) gives 4896
			// distinct positions.
			require(blocks.size() == 4896, "bounded world fixture");
			p = new Probe(level);
			p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);
			// The probe has no saved character yet; the test treats a non-null result from prepare
			// as a refusal.
			require(MagicianAbilities.prepare(p, "fool_7_bala_de_ar") != null, "unacquired skill refused");
			// A fresh state is round-tripped through JSON with sequence fool_7, epoch 3,
			// spirituality 100 and history fool_9, fool_8, fool_7. Slot i then receives
			// abilities[i]: 0 transfer, 1 flame jump, 2 air bullet, 3 paper substitute, 4 flame
			// control, 5 illusion, 6 air tube, 7 bone softening, 8 paper weapons.
			JsonObject saved = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
			saved.addProperty("sequenceId", "fool_7");
			saved.addProperty("epoch", 3);
			saved.addProperty("spirituality", 100);
			JsonArray history = new JsonArray();
			history.add("fool_9");
			history.add("fool_8");
			history.add("fool_7");
			saved.add("history", history);
			CharacterState character = CharacterState.fromJson(saved.toString());
			String[] abilities = {"fool_7_transferencia_de_dano","fool_7_salto_flamejante","fool_7_bala_de_ar","fool_7_substituto_de_papel","fool_7_controle_de_chamas","fool_7_criacao_de_ilusao","fool_7_respiracao_por_tubo_de_ar","fool_7_amolecimento_osseo","fool_7_armas_de_papel"};
			for (int i = 0; i < abilities.length; i++) {
				require(character.bind(0, i, abilities[i]).allowed(), "bind acquired " + abilities[i]);
			}
			PlayerService.save(p, character);
			// The probe joins the level only after its character is saved.
			level.addNewPlayer(p);
			require(level.players().contains(p), "fixture player loaded");
			// Placed 10 blocks south of the probe with 200 health, so successive hits in the
			// phases below can be measured as health differences.
			Skeleton enemy = (Skeleton) EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
			require(enemy != null, "hostile fixture");
			enemy.snapTo(base.getX() + .5, base.getY(), base.getZ() + 10.5, 0f, 0f);
			enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
			enemy.setHealth(200f);
			entities.add(enemy);
			require(level.addFreshEntity(enemy), "hostile registered");
			// Phases use t as their own time origin; later phases add 300–700 to t before casting.
			fill(p); long t = original + 100L;
			clock.setGameTime(t);
			require(MagicianAbilities.prepare(p, "fool_7_transferencia_de_dano") != null, "transfer requires recorded actual wound");
			// Transfer is refused until a wound exists; an 8-HP hostile hit takes the probe from
			// 20 to 12 health.
			require(p.hurtServer(level, level.damageSources().mobAttack(enemy), 8f) && p.getHealth() == 12f, "real hostile eight-HP injury");
			cast(p, 0);
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 24.0, "transfer exact24SP");
			// Trace: at t+14 health is still 12; at t+15 half of the 8-HP wound returns, giving
			// 16, and the other 4 HP is stored as a deferred wound.
			time(clock, p, t + 14); require(p.getHealth() == 12f, "transfer not early");
			time(clock, p, t + 15); require(p.getHealth() == 16f, "half of actual eight-HP wound delayed");
			require(MagicianAbilities.prepare(p, "fool_7_transferencia_de_dano") != null, "active wound debt prevents double transfer");
			// clear drops transient ability state, yet the 4-HP debt must remain in persistent
			// data.
			MagicianAbilities.clear(p.getUUID());
			require(p.getPersistentData().getFloatOr("lotm_magician_deferred_wound", 0f) == 4f, "logout-style transient cleanup preserves deferred wound liability");
			// Ticks 16 through 136 (121 ticks) must bring health back to 12 and the stored debt to
			// 0; invulnerability and damage-cooldown timers are zeroed before every tick.
			for (int i = 16; i <= 136; i++) { p.setInvulnerableTime(0); p.damageCooldownTime = 0; time(clock, p, t + i); }
			require(Math.abs(p.getHealth() - 12f) < .001, "six-second debt repaid without permanent healing");
			require(p.getPersistentData().getFloatOr("lotm_magician_deferred_wound", 0f) == 0f, "paid wound removed");
			t += 700; clock.setGameTime(t); fill(p); p.setHealth(20f); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
			// Standard air bullet in slot 2: costs 20 SP and has no effect at t+14. By t+25 it
			// deals 14 HP across the 10-block gap, satisfying the bridge's 8-block minimum.
			aim(p, enemy.getEyePosition()); float health = enemy.getHealth(); cast(p, 2);
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 20.0, "air exact20SP");
			time(clock, p, t + 14); require(enemy.getHealth() == health, "projectile does not precede startup");
			for (int i = 15; i <= 25; i++) time(clock, p, t + i);
			require(Math.abs(health - enemy.getHealth() - 14f) < .001, "quick physical trajectory deals14HP");
			require(air[0] == 1, "one actual air-hit callback");
			// Feeds the current channeling state to SkillFeedback; the last recorded feedback must
			// still be the air-bullet impact.
			SkillFeedback.channels(p, MagicianAbilities.isChanneling(p.getUUID()));
			require(SkillFeedback.lastForSmoke(p).phase().equals("impact") && SkillFeedback.lastForSmoke(p).abilityId().equals("fool_7_bala_de_ar"), "successful real air shot keeps impact confirmation after channel recovery instead of cancellation");

			t += 400; clock.setGameTime(t); fill(p); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
			// "unlimited" is expected to be rejected, leaving the earlier "charged" mode in the
			// snapshot.
			MagicianAbilities.setMode(p, "air:charged"); MagicianAbilities.setMode(p, "air:unlimited");
			JsonObject modes = new JsonObject(); MagicianAbilities.modeSnapshot(p, modes);
			require(modes.get("magicianAirMode").getAsString().equals("charged"), "mode allowlist");
			// Charged shot: no damage at t+19; by t+30 it deals 22 HP and leaves the enemy with
			// nonzero velocity.
			health = enemy.getHealth(); cast(p, 2); time(clock, p, t + 19); require(enemy.getHealth() == health, "charged shot requires full second");
			for (int i = 20; i <= 30; i++) time(clock, p, t + i);
			require(Math.abs(health - enemy.getHealth() - 22f) < .001 && enemy.getDeltaMovement().lengthSqr() > 0, "charged22HP and actual push"); require(air[0] == 2, "charged hit callback once");

			t += 400; clock.setGameTime(t); fill(p); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
			// A three-high stone column at z+4 lies between probe and enemy; the enemy's health
			// and the air counter (still 2) must not change.
			for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.STONE.defaultBlockState(), 3);
			health = enemy.getHealth(); cast(p, 2); for (int i = 1; i <= 35; i++) time(clock, p, t + i);
			require(enemy.getHealth() == health && air[0] == 2, "physical cover stops air without credit");
			for (int y = 0; y < 3; y++) level.setBlock(base.offset(0, y, 4), Blocks.AIR.defaultBlockState(), 3);
			t += 400; clock.setGameTime(t); fill(p); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
			// Permission hook denies only cells at z+5, so the shot must stop before reaching the
			// enemy; it is reset to allow-all here and again in finally.
			WorldService.setUsePermission((player, pos) -> pos.getZ() != base.getZ() + 5);
			health = enemy.getHealth(); cast(p, 2); for (int i = 1; i <= 35; i++) time(clock, p, t + i);
			require(enemy.getHealth() == health && air[0] == 2, "protected intermediate cell stops projectile before authorized hostile impact");
			WorldService.setUsePermission((player, pos) -> true);

			t += 600; clock.setGameTime(t); fill(p); p.setYRot(0f); p.setXRot(0f);
			// With no paper in the inventory, the substitute cast must be refused.
			require(MagicianAbilities.prepare(p, "fool_7_substituto_de_papel") != null, "physical paper required");
			p.getInventory().setItem(0, new ItemStack(Items.PAPER, 12));
			// Slot 3 cast: 12 sheets become 11 and 24 SP is spent.
			cast(p, 3); require(p.getInventory().getItem(0).getCount() == 11 && PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 24.0, "substitute consumes one sheet and24SP");
			time(clock, p, t + 15); Vec3 before = p.position(); p.setInvulnerableTime(0); p.damageCooldownTime = 0; health = p.getHealth();
			p.hurtServer(level, level.damageSources().mobAttack(enemy), 8f);
			// An 8-HP hit after the startup ticks leaves health unchanged and moves the probe
			// exactly 5 blocks.
			require(p.getHealth() == health && Math.abs(p.position().distanceTo(before) - 5.0) < .001, "one actual hostile blow avoided and safe five-block move");
			require(substitute[0] == 1, "substitution callback once");
			p.setInvulnerableTime(0); p.damageCooldownTime = 0; p.hurtServer(level, level.damageSources().mobAttack(enemy), 2f);
			// A second 2-HP hit lands in full with no further substitution callback.
			require(p.getHealth() == health - 2f && substitute[0] == 1, "spent paper cannot protect second hit");
			p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);

			t += 600; clock.setGameTime(t); fill(p); p.setHealth(20f);
			cast(p, 3); time(clock, p, t + 15); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
			// A 22-HP hit takes health from 20 to 16: 18 HP is avoided, matching the bridge's
			// 18-HP cap, and 4 HP lands.
			p.hurtServer(level, level.damageSources().mobAttack(enemy), 22f);
			require(Math.abs(p.getHealth() - 16f) < .001, "substitute leaves fourHP excess of22HP hit"); require(substitute[0] == 2, "separate bound sheet second event");
			p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);

			t += 600; clock.setGameTime(t); fill(p); p.setHealth(20f); MagicianAbilities.setMode(p, "paper:shield");
			// Shield mode in slot 8 costs two sheets and 20 SP. At t+15 a 20-HP hit leaves 16
			// health (4 through), and a further 2-HP hit lands in full, leaving 14.
			int sheets = p.getInventory().getItem(0).getCount(); cast(p, 8);
			require(p.getInventory().getItem(0).getCount() == sheets - 2 && PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 20.0, "paper construct consumes exactly two sheets20SP");
			time(clock, p, t + 15); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
			p.hurtServer(level, level.damageSources().mobAttack(enemy), 20f); require(Math.abs(p.getHealth() - 16f) < .001, "frontal shield finite16HP capacity");
			p.setInvulnerableTime(0); p.damageCooldownTime = 0;
			p.hurtServer(level, level.damageSources().mobAttack(enemy), 2f); require(Math.abs(p.getHealth() - 14f) < .001, "depleted shield does not recur");

			t += 300; clock.setGameTime(t); fill(p); MagicianAbilities.setMode(p, "paper:spear");
			// Enemy placed 4 blocks south of the probe for the spear.
			enemy.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0f, 0f); enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
			aim(p, enemy.getEyePosition()); health = enemy.getHealth(); cast(p, 8);
			// At t+15 the probe is still channeling and a weapon use must do nothing; by t+20
			// channeling has ended.
			time(clock, p, t + 15); require(MagicianAbilities.isChanneling(p.getUUID()), "paper construction has five recovery ticks after actual creation"); MagicianAbilities.usePaperWeapon(p); require(enemy.getHealth() == health, "weapon cannot attack during recovery");
			time(clock, p, t + 20); require(!MagicianAbilities.isChanneling(p.getUUID()), "paper construction recovery ends five ticks after creation");
			// First use deals 12 HP; an immediate second use deals nothing.
			MagicianAbilities.usePaperWeapon(p); require(Math.abs(health - enemy.getHealth() - 12f) < .001, "paper spear reaches actual target four blocks away"); float after = enemy.getHealth();
			MagicianAbilities.usePaperWeapon(p); require(enemy.getHealth() == after, "paper attack interval prevents packet spam"); MagicianAbilities.cancel(p);
			// Enemy moved to x+8.5, z+10.5 and the probe returned to the start cell for the next
			// phase.
			enemy.snapTo(base.getX() + 8.5, base.getY(), base.getZ() + 10.5, 0f, 0f); p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);

			t += 500; clock.setGameTime(t); fill(p);
			// Stone at y+1 over z 1..3 leaves a one-block-high passage at floor level.
			for (int z = 1; z <= 3; z++) level.setBlock(base.offset(0, 1, z), Blocks.STONE.defaultBlockState(), 3);
			// Bone softening (slot 7) must force the swimming pose by t+15 and remove the
			// lotm_weak_root tag.
			p.addTag("lotm_weak_root"); cast(p, 7); time(clock, p, t + 15);
			require(p.getForcedPose() == Pose.SWIMMING && !p.entityTags().contains("lotm_weak_root"), "bone forced crawl and weak root release");
			// squeeze at t+21 must move exactly one block. A 4-HP hostile hit then costs 3 HP, and
			// the forced pose is gone by t+180.
			before = p.position(); time(clock, p, t + 21); MagicianAbilities.squeeze(p);
			require(Math.abs(p.position().distanceTo(before) - 1.0) < .001, "actual one-block tunnel traversal");
			health = p.getHealth(); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
			p.hurtServer(level, level.damageSources().mobAttack(enemy), 4f);
			require(Math.abs(health - p.getHealth() - 3f) < .001, "bone25percent melee mitigation only");
			time(clock, p, t + 180); require(p.getForcedPose() == null, "bone forced pose restored on expiry");
			for (int z = 1; z <= 3; z++) level.setBlock(base.offset(0, 1, z), Blocks.AIR.defaultBlockState(), 3);
			p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);

			// Campfires one block west of base and 12 blocks south; looking at the southern one
			// and calling markFlame sets the mark.
			BlockPos source = base.west(), destination = base.south(12);
			level.setBlock(source, Blocks.CAMPFIRE.defaultBlockState(), 3); level.setBlock(destination, Blocks.CAMPFIRE.defaultBlockState(), 3);
			t += 500; clock.setGameTime(t); fill(p); aim(p, Vec3.atCenterOf(destination)); MagicianAbilities.markFlame(p);
			modes = new JsonObject(); MagicianAbilities.modeSnapshot(p, modes); require(modes.get("magicianFlameMarked").getAsBoolean(), "observed campfire becomes own mark");
			// Facing yaw 180, the flame jump in slot 1 must fire one travel callback, end more
			// than 8 blocks from base and clear the mark.
			p.setYRot(180f); p.setXRot(0f); cast(p, 1); time(clock, p, t + 15); require(flame[0] == 1 && p.position().distanceTo(Vec3.atBottomCenterOf(base)) > 8.0, "marked loaded campfire jump from accessible fire");
			modes = new JsonObject(); MagicianAbilities.modeSnapshot(p, modes); require(!modes.get("magicianFlameMarked").getAsBoolean(), "successful jump consumes mark");
			level.setBlock(source, Blocks.AIR.defaultBlockState(), 3); level.setBlock(destination, Blocks.AIR.defaultBlockState(), 3);
			p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0f, 0f);

			BlockPos fire = base.south(3);
			// Fire three blocks south is marked, then the aim moves to the floor at z+9 before the
			// slot-4 cast. The first cast runs with the veto on, so the source fire must survive.
			level.setBlock(fire, Blocks.FIRE.defaultBlockState(), 3); t += 500; clock.setGameTime(t); fill(p); aim(p, Vec3.atCenterOf(fire)); MagicianAbilities.markFlame(p); aim(p, Vec3.atCenterOf(base.offset(0, -1, 9))); vetoFire = true; cast(p, 4); time(clock, p, t + 15);
			require(level.getBlockState(fire).is(Blocks.FIRE), "real placement veto preserves source fire"); vetoFire = false;
			// Same cast without the veto: the source fire must be gone.
			t += 500; clock.setGameTime(t); fill(p); aim(p, Vec3.atCenterOf(fire)); MagicianAbilities.markFlame(p); aim(p, Vec3.atCenterOf(base.offset(0, -1, 9))); cast(p, 4); time(clock, p, t + 15);
			require(level.getBlockState(fire).isAir(), "fire control removes source when moving existing real fire");
			List<BlockPos> movedFire = new ArrayList<>();
			// Scans only the recorded fixture cells; exactly one fire block must exist there after
			// the move.
			for (BlockPos at : blocks.keySet()) if (level.getBlockState(at).is(Blocks.FIRE)) movedFire.add(at);
			require(movedFire.size() == 1, "moved flame conserved without duplication"); fire = movedFire.getFirst();
			// Extinguish mode on the moved fire. Because fill ran just before this cast, the 16-SP
			// check measures this cast alone.
			t += 500; clock.setGameTime(t); fill(p); MagicianAbilities.setMode(p, "flame:extinguish"); aim(p, Vec3.atCenterOf(fire)); cast(p, 4); time(clock, p, t + 15);
			require(level.getBlockState(fire).isAir(), "fire control extinguishes actual authorized vanilla flame");
			require(PlayerService.state(p).spirituality() == PlayerService.state(p).maxSpirituality() - 16.0, "fire exact16SP");

			t += 500; clock.setGameTime(t); fill(p);
			// Fills a 3×3×5 water column around the probe; looking straight up and a vanilla
			// baseTick must register the eyes as underwater before the slot-6 tube cast.
			for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y <= 4; y++) level.setBlock(base.offset(x, y, z), Blocks.WATER.defaultBlockState(), 3);
			p.setXRot(-90f); p.baseTick(); require(p.isEyeInFluid(FluidTags.WATER), "native vanilla tick observes actual underwater eyes before tube");
			cast(p, 6); time(clock, p, t + 15); require(MagicianAbilities.airTubeActive(p), "actual underwater-to-air conduit active");
			// Air supply set to 1 must be back at maximum one tick later; stone at y+3, inside the
			// water column, must end the tube on the next tick.
			p.setAirSupply(1); time(clock, p, t + 16); require(p.getAirSupply() == p.getMaxAirSupply(), "tube replenishes breathing while route open");
			level.setBlock(base.above(3), Blocks.STONE.defaultBlockState(), 3); time(clock, p, t + 17); require(!MagicianAbilities.airTubeActive(p), "physical obstruction breaks conduit immediately");
			// Water removed; another baseTick must clear the eye-in-water state.
			for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y <= 4; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
			p.baseTick(); require(!p.isEyeInFluid(FluidTags.WATER), "native fluid state leaves water after fixture cleanup");

			// Illusion cast aimed at the floor at z+6; exactly one armor stand carrying the
			// illusion tag must exist within 24 blocks. It is added to entities so finally
			// discards it.
			t += 600; clock.setGameTime(t); fill(p); aim(p, Vec3.atCenterOf(base.offset(0, -1, 6))); cast(p, 5); time(clock, p, t + 15);
			List<ArmorStand> illusions = level.getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(24.0), e -> e.entityTags().contains("lotm_magician_illusion"));
			require(illusions.size() == 1, "one real temporary silhouette created"); ArmorStand illusion = illusions.getFirst(); entities.add(illusion);
			require(illusion.entityTags().contains("lotm_summoned"), "artificial silhouette excluded from natural creature acting");
			// Posts a synthetic interaction for each hand; a handler must cancel it with a SUCCESS
			// result.
			for (InteractionHand hand : InteractionHand.values()) {
				PlayerInteractEvent.EntityInteract interaction = new PlayerInteractEvent.EntityInteract(p, hand, illusion, new Vec3(0.0, 1.0, 0.0));
				NeoForge.EVENT_BUS.post(interaction);
				require(interaction.isCanceled() && interaction.getCancellationResult() == InteractionResult.SUCCESS, "both hands and targeted equipment interaction blocked before item transfer");
			}
			// Enemy moved near the decoy and given the probe as target. Within ticks 16–25 its
			// target must become the illusion; revealing it must remove it and restore the probe
			// as target.
			enemy.snapTo(base.getX() + 4.5, base.getY(), base.getZ() + 8.5, 0f, 0f); enemy.setTarget(p);
			require(enemy.canAttack(illusion) && !illusion.isInvulnerable(), "native Mob target eligibility accepts attackable transient decoy");
			for (int n = 16; n <= 25; n++) time(clock, p, t + n); require(enemy.getTarget() == illusion, "hostile AI investigates actual visible decoy");
			MagicianAbilities.revealObservedIllusion(p, illusion); require(illusion.isRemoved() && enemy.getTarget() == p, "spiritual sight reveals decoy and restores prior target");
			// A second decoy is created to check what happens when it is attacked directly.
			t += 500; clock.setGameTime(t); fill(p); aim(p, Vec3.atCenterOf(base.offset(0, -1, 6))); cast(p, 5); time(clock, p, t + 15);
			List<ArmorStand> attacked = level.getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(24.0), e -> e.entityTags().contains("lotm_magician_illusion"));
			require(attacked.size() == 1, "second finite decoy created for actual attack counterplay"); ArmorStand attackedDecoy = attacked.getFirst(); entities.add(attackedDecoy);
			// Item entities within 24 blocks are counted before and after a 10-HP hostile hit on
			// the decoy; the decoy must be removed and the count unchanged.
			int dropsBefore = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, p.getBoundingBox().inflate(24.0)).size();
			attackedDecoy.hurtServer(level, level.damageSources().mobAttack(enemy), 10f); require(attackedDecoy.isRemoved(), "actual hostile attack discards illusion");
			require(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, p.getBoundingBox().inflate(24.0)).size() == dropsBefore, "attacked illusion produces no armor stand or equipment loot");
			// None of these casts may raise the character's acting percentage.
			require(PlayerService.state(p).actingPercent() == 0, "effect fixtures do not grant generic progression");
			// Cancel and clear run before the final channeling check; reaching the return means
			// every check passed.
			MagicianAbilities.cancel(p); MagicianAbilities.clear(p.getUUID()); require(!MagicianAbilities.isChanneling(p.getUUID()), "lifecycle cleanup"); return checks;
		} finally {
			// Restoration order: veto flag and subscriber, permission hook and bridge, then probe
			// ability state in three ability classes and the probe itself, spawned entities,
			// recorded block states, and finally game time and difficulty.
			vetoFire = false; NeoForge.EVENT_BUS.unregister(MagicianAbilitySmoke.class); WorldService.setUsePermission((player, pos) -> true); MagicianAbilities.setProgressBridge(oldBridge);
			if (p != null) { MagicianAbilities.death(p); ClownAbilities.clear(p.getUUID()); FoolAbilities.clear(p.getUUID()); level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); }
			for (Entity entity : entities) if (!entity.isRemoved()) entity.discard();
			// Writes every recorded state back in snapshot order, overwriting any fire, water or
			// stone placed inside the volume.
			for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
			clock.setGameTime(original); server.setDifficulty(originalDifficulty, true);
		}
	}
}
