/*
 * Drives an integrated Minecraft server through a scripted smoke run of the hunt and nocturne
 * powers. It uses two fake-player probes, a 500-health zombie and a rebuilt box with a stone
 * floor, and counts every assertion. run checks a system property, saves the blocks, game clock
 * and difficulty, then plays scenarios in order. Each scenario calls ready to wipe a probe and
 * bind one ability, drives it with cast, install or aim, steps time with advance, and reads
 * results through view and the services. ck throws on the first failed assertion, so no later
 * scenario runs after a failure. The finally block restores the world either way, and the JSON
 * report is written only when every check passes.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Integrated server smoke fixture for the hunt and nocturne modules. */
public final class HuntNocturneSmoke {
	/**
	 * Running count of assertions evaluated by ck. run zeroes it on entry, returns it, and copies
	 * it into the report.
	 */
	private static int checks;

	/**
	 * The counter is bumped before the test, so a failing check is included in the count. The
	 * exception aborts run, but run's finally block still restores the world.
	 */
	private static void ck(boolean ok, String why) { checks++; if (!ok) throw new IllegalStateException("hunt_fixture: "+why); }

	/**
	 * Passes when the absolute difference is under 0.01. For example, an expected cost of 2
	 * accepts any drop from 1.991 to 2.009. Both values are appended to the failure message.
	 */
	private static void near(double a, double b, String why) { ck(Math.abs(a-b) < 0.01, why+" actual="+a+" expected="+b); }

	/**
	 * Fake player in survival mode that can take damage. canHarmPlayer allows hits on any player
	 * it is not allied to. Attack strength is fixed at 1, so p.attack always lands a fully charged
	 * hit whatever the attack cooldown. When a teleport succeeds, snapTo is applied to the target,
	 * so position reads right after the step power (checked after six ticks) already see the new
	 * spot.
	 */
	private static final class Probe extends FakePlayer {
		Probe(ServerLevel l, String name) { super(l, new GameProfile(UUID.randomUUID(), name)); setGameMode(GameType.SURVIVAL); setPermanentlyInvulnerable(false); connection.markClientLoaded(); }
		@Override public boolean canHarmPlayer(Player other) { return !isAlliedTo(other); }
		@Override public float getAttackStrengthScale(float partial) { return 1f; }
		@Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> flags, float yaw, float pitch, boolean reset) {
			boolean ok = super.teleportTo(level, x, y, z, flags, yaw, pitch, reset); if (ok) snapTo(x, y, z, yaw, pitch); return ok;
		}
	}

	/**
	 * Puts a probe in a known state before each scenario. It clears runtime and feedback,
	 * inventory, and the hunter trap and counter keys. It clears the three per-mode trap-ready
	 * flags and the nocturne control, awake and silence timers. It removes effects and resets
	 * position, movement flags, health and damage cooldowns. It then saves a fresh occult state
	 * and an admin character at path and rank. A blank id skips binding. Otherwise it asserts that
	 * the bind result matches PowerDefinitions.bindable, so passive ids pass by being refused. The
	 * state is saved whatever the bind outcome. The final runtime tick applies automatic passives
	 * at once, which the night-vision check relies on.
	 */
	private static void ready(Probe p, String path, int rank, String id, Vec3 at) {
		RevampRuntime.clear(p);
		SkillFeedback.clear(p);
		p.getInventory().clearContent();
		p.getPersistentData().remove("lotm_hunter_traps_v1"); p.getPersistentData().remove("lotm_hunter_counters_v1");
		for (int mode = 0; mode < 3; mode++) p.getPersistentData().remove("lotm_trap_ready_"+mode);
		p.getPersistentData().remove("lotm_nocturne_control_until"); p.getPersistentData().remove("lotm_nocturne_awake_until"); p.getPersistentData().remove("lotm_spell_silence_until");
		p.removeAllEffects(); p.snapTo(at.x, at.y, at.z, 0f, 0f); p.setOnGround(true); p.setSprinting(false); p.setShiftKeyDown(false);
		p.setHealth(p.getMaxHealth()); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
		OccultService.save(p, new OccultState());
		CharacterState c = CharacterState.adminSequence(path, rank);
		if (!id.isBlank()) ck(c.bind(0, 0, id).allowed() == PowerDefinitions.bindable(id), "binding policy "+id);
		PlayerService.save(p, c); RevampRuntime.tick(p);
	}

	/**
	 * Binds id into slot 0 of the current saved state, failing the run if refused, then saves the
	 * state back.
	 */
	private static void bind(Probe p, String id) { CharacterState c = PlayerService.state(p); ck(c.bind(0, 0, id).allowed(), "rebind "+id); PlayerService.save(p, c); }
	/**
	 * Sends the generic cast action with an empty argument, exactly as a client action would
	 * arrive.
	 */
	private static void cast(Probe p) { PlayerService.action(p, new LotmNetwork.Action("cast", "", 0)); }
	private static void aux(Probe p) { PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0)); }

	/**
	 * Places a trap through the real menu and click path. It casts to open the hotbar menu, reads
	 * the menu nonce and selects place_<mode>. It asserts that spirituality is unchanged at
	 * selection, then posts a right-click on the floor's top face and expects the event to be
	 * cancelled. The preparation cost is checked by callers only after advancing time.
	 */
	private static void install(Probe p, BlockPos floor, int mode) {
		double before = PlayerService.state(p).spirituality();
		cast(p);
		String nonce = InteractionMenus.nonce(p);
		ck(!nonce.isEmpty() && InteractionMenus.select(p, nonce, "place_"+mode), "hotbar selects real trap mode "+mode);
		near(PlayerService.state(p).spirituality(), before, "trap menu does not charge before placement");
		// The hit point is the block centre raised by 0.5, which is the middle of the floor
		// block's upper face.
		PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, floor,
				new BlockHitResult(Vec3.atCenterOf(floor).add(0, .5, 0), Direction.UP, floor, false));
		NeoForge.EVENT_BUS.post(click);
		ck(click.isCanceled(), "armed trap consumes the native placement interaction");
	}

	private static void aim(Probe p, Vec3 at) { p.lookAt(EntityAnchorArgument.Anchor.EYES, at); }

	/**
	 * Simulates ticks without ticking the level. Each step adds one to the world game time, then
	 * for each probe bumps tickCount and runs one runtime tick. Mobs and arrows therefore move
	 * only when ticked by hand, as shoot and the shard loop do. For example, advance(clock, 16, p)
	 * covers 0.8 s at 20 ticks per second.
	 */
	private static void advance(ServerLevelData clock, int ticks, Probe... ps) {
		for (int i = 0; i < ticks; i++) {
			clock.setGameTime(clock.getGameTime()+1L);
			for (Probe p : ps) { p.tickCount++; RevampRuntime.tick(p); }
		}
	}

	/**
	 * The snapshot writes into a fresh object, and only its "hunt" child is returned for the
	 * checks.
	 */
	private static JsonObject view(Probe p) { JsonObject j = new JsonObject(); HuntNocturne.snapshot(p, j); return j.getAsJsonObject("hunt"); }

	/**
	 * Returns a living entity to a fixed spot at full health with no motion, no hit cooldown and
	 * no nocturne control timer. Mobs also drop their target and aggression, so the previous
	 * scenario's taunt or sleep does not carry over.
	 */
	private static void reset(LivingEntity e, Vec3 at) {
		e.snapTo(at.x, at.y, at.z, 0f, 0f); e.setHealth(e.getMaxHealth()); e.setInvulnerableTime(0); e.damageCooldownTime = 0;
		e.setDeltaMovement(Vec3.ZERO); e.getPersistentData().remove("lotm_nocturne_control_until");
		if (e instanceof Mob m) { m.setTarget(null); m.setAggressive(false); }
	}

	/**
	 * Posts a STEP vanilla game event at the source's position with the source as context,
	 * exercising the same event handlers a footstep would reach.
	 */
	private static void step(LivingEntity source) {
		NeoForge.EVENT_BUS.post(new VanillaGameEvent(source.level(), GameEvent.STEP, source.position(), GameEvent.Context.of(source)));
	}

	/**
	 * Fires one arrow owned by p with no gravity, base damage 4 and a speed of 1.5 blocks per tick
	 * along +z, toward the zombie placed at +4 z. It ticks the arrow by hand up to ten times,
	 * stopping once the arrow is gone, and advances the clock one tick each time. It returns the
	 * target's health lost. The baseline and the prepared shot both use this helper so their
	 * damage can be compared.
	 */
	private static float shoot(Probe p, LivingEntity target, SmokeLoadedArea area, ServerLevelData clock, List<Entity> actors) {
		Arrow arrow = new Arrow(p.level(), p, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
		arrow.setNoGravity(true); arrow.setBaseDamage(4d); arrow.setDeltaMovement(0, 0, 1.5); p.level().addFreshEntity(arrow); actors.add(arrow); area.ensureVisible();
		float hp = target.getHealth();
		for (int i = 0; i < 10 && arrow.isAlive(); i++) { arrow.tick(); advance(clock, 1, p); }
		return hp-target.getHealth();
	}

	/**
	 * Runs only when the JVM property lotm.smoke is true. It returns the number of checks on
	 * success and throws on the first failed check.
	 */
	public static int run(MinecraftServer server) throws Exception {
		if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
		checks = 0; ServerLevel level = server.overworld(); ServerLevelData clock = (ServerLevelData) level.getLevelData();
		// The starting game time and difficulty are restored in finally.
		long original = clock.getGameTime(); Difficulty difficulty = level.getDifficulty();
		// The box spans offsets -14 to 14 on x and z and -1 to 4 on y, which is 29 by 29 by 6
		// cells. Original states are kept in insertion order.
		BlockPos base = new BlockPos(-8464, 288, -8464); Vec3 origin = Vec3.atBottomCenterOf(base);
		LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>(); ArrayList<Entity> actors = new ArrayList<>();
		Probe p = new Probe(level, "HunterFixture"), q = new Probe(level, "NocturneGuest");
		// Java closes the area resource before the finally block runs, so the restoration below
		// happens after the area is released.
		try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
			server.setDifficulty(Difficulty.NORMAL, true);
			for (BlockPos cell : BlockPos.betweenClosed(base.offset(-14, -1, -14), base.offset(14, 4, 14))) {
				// getChunkAt loads the chunk before its block state is recorded. The layer one
				// below base becomes stone and everything above becomes air. Flag 2 sends the
				// change to clients without neighbour updates.
				BlockPos pos = cell.immutable(); level.getChunkAt(pos); blocks.put(pos, level.getBlockState(pos));
				level.setBlock(pos, pos.getY() == base.getY()-1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
			}
			// p starts at the origin facing yaw 0, toward +z. q starts 10 blocks to the east, out
			// of the way until the PvP scenario.
			p.snapTo(origin.x, origin.y, origin.z, 0, 0); q.snapTo(origin.x+10, origin.y, origin.z, 0, 0);
			level.addNewPlayer(p); level.addNewPlayer(q); area.ensureVisible();
			Zombie mob = (Zombie) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
			// Max health is set before reset, so reset's setHealth fills the zombie to 500. That
			// keeps it alive through every hit in the run, and zero armour keeps its damage
			// readings raw.
			mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500); mob.getAttribute(Attributes.ARMOR).setBaseValue(0); reset(mob, origin.add(0, 0, 4));
			level.addFreshEntity(mob); actors.add(mob); area.ensureVisible();

			// The set removes duplicates, so the count of 14 also proves that neither vision
			// module already appears in HuntNocturne.ids().
			LinkedHashSet<String> ids = new LinkedHashSet<>(HuntNocturne.ids());
			ids.add("revamp_escuridao_visao"); ids.add("revamp_morte_visao");
			ck(ids.size() == 14, "fourteen independent modules");
			for (String id : ids) {
				// Each module must be acquired exactly at its own sequence. When the sequence is
				// below 9, it must be missing at the next number. A module of kind "passiva" must
				// refuse binding.
				RevampModules.Definition d = RevampModules.get(id); ck(RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id), "exact acquisition "+id);
				if (d.sequence() < 9) ck(!RevampModules.acquired(CharacterState.adminSequence(d.design().pathway(), d.sequence()+1), id), "no early acquisition "+id);
				if (d.design().kind().equals("passiva")) ck(!CharacterState.adminSequence(d.design().pathway(), d.sequence()).bind(0, 0, id).allowed(), "automatic passive "+id);
			}

			// Real native movement/event: passive tracks, conjured hotbar, loose item and shrapnel.
			ready(p, "red_priest", 9, "revamp_sacerdote_vermelho_rastreio", origin);
			double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
			// The expected sprint speed is measured right after setSprinting and before any
			// runtime tick, so the check is 1.10 times the native sprint value. Releasing sprint
			// must return exactly to the standing speed.
			p.setSprinting(true); double nativeSprint = p.getAttributeValue(Attributes.MOVEMENT_SPEED); advance(clock, 1, p);
			near(p.getAttributeValue(Attributes.MOVEMENT_SPEED), nativeSprint*1.10, "native sprint-relative physique");
			p.setSprinting(false); advance(clock, 1, p);
			near(p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "standing removes only sprint advantage");
			// The aim sits 0.05 above the zombie's feet, and 21 ticks give the passive track
			// refresh time to record. Spirituality must not change.
			step(mob); aim(p, mob.position().add(0, .05, 0)); double sp = PlayerService.state(p).spirituality(); advance(clock, 21, p);
			near(PlayerService.state(p).spirituality(), sp, "passive physical trail is free"); ck(view(p).getAsJsonArray("tracks").size() == 1, "actual step event becomes one readable passive record");
			ck(HuntNocturne.notes(p).size() > 0, "track note persisted"); ck(!HuntNocturne.busy(p), "tracking never requires preparation or a hotbar slot");
			// Water placed in the zombie's block must clear the track within 21 ticks. The block
			// is set back to air right after.
			level.setBlock(mob.blockPosition(), Blocks.WATER.defaultBlockState(), 2); advance(clock, 21, p);
			near(PlayerService.state(p).spirituality(), sp, "erased trace has no cost"); ck(view(p).getAsJsonArray("tracks").isEmpty(), "water erases physical trace immediately at passive refresh");
			level.setBlock(mob.blockPosition(), Blocks.AIR.defaultBlockState(), 2);
			// The zombie is moved to (8, 8) so it cannot trigger the trap early. The trap goes in
			// the floor block three ahead of the origin, and p looks at its upper face.
			ready(p, "red_priest", 9, "revamp_sacerdote_vermelho_armadilha", origin); reset(mob, origin.add(8, 0, 8)); BlockPos floor = base.offset(0, -1, 3); aim(p, Vec3.atCenterOf(floor).add(0, .5, 0));
			sp = PlayerService.state(p).spirituality(); install(p, floor, 1); advance(clock, 30, p);
			// After 30 ticks exactly 2 spirituality is spent and one trap exists. An empty
			// inventory yields a conjured trap without any flint appearing.
			near(PlayerService.state(p).spirituality(), sp-2, "trap special preparation cost"); ck(view(p).get("traps").getAsInt() == 1 && p.getInventory().countItem(Items.FLINT) == 0, "empty inventory creates one conjured trap");
			ck(level.getEntitiesOfClass(Display.BlockDisplay.class, new AABB(floor).inflate(2)).size() == 1, "physical native block model at trap");
			// Saves the trap NBT, clears the module's runtime and ticks once to rebuild it. The
			// count and the stored string must both be unchanged, so no refund or extra trap
			// appears.
			String trapNbt = p.getPersistentData().getStringOr("lotm_hunter_traps_v1", ""); HuntNocturne.clear(p); RevampRuntime.tick(p); area.ensureVisible();
			ck(view(p).get("traps").getAsInt() == 1 && p.getPersistentData().getStringOr("lotm_hunter_traps_v1", "").equals(trapNbt), "runtime reconstruction restores one trap without refund");
			// The zombie stands on the trap 0.55 off centre along x, and a single tick must
			// trigger it.
			reset(mob, Vec3.atBottomCenterOf(floor.above()).add(.55, 0, 0)); float hp = mob.getHealth();
			advance(clock, 1, p); area.ensureVisible();
			// Shrapnel is told apart from other arrows by the persistent lotm_hunter_shard flag.
			List<Arrow> shards = level.getEntitiesOfClass(Arrow.class, new AABB(floor).inflate(4), candidate -> candidate.getPersistentData().getBooleanOr("lotm_hunter_shard", false));
			ck(shards.size() == 8 && shards.stream().allMatch(candidate -> candidate.pickup == AbstractArrow.Pickup.DISALLOWED), "trigger emits eight physical non-pickup shrapnel arrows");
			actors.addAll(shards); ck(view(p).get("traps").getAsInt() == 0, "one-shot trap consumed before projectile resolution");
			// The level is not ticked, so each live shard is ticked by hand for five ticks to
			// reach native collision.
			for (int tick = 0; tick < 5; tick++) { for (Arrow shard : shards) if (shard.isAlive()) shard.tick(); advance(clock, 1, p); }
			ck(mob.getHealth() < hp, "native shrapnel collision actually damages the triggering body");
			// After the shards are discarded, five more ticks must leave the zombie's health
			// unchanged.
			for (Arrow shard : shards) shard.discard(); hp = mob.getHealth(); advance(clock, 5, p); near(mob.getHealth(), hp, "spent trap cannot emit or hit again");
			ready(p, "red_priest", 9, "revamp_sacerdote_vermelho_armadilha", origin); reset(mob, origin.add(8, 0, 8)); aim(p, Vec3.atCenterOf(floor).add(0, .5, 0)); install(p, floor, 0); advance(clock, 30, p);
			// Mode 0 trap. The dirt item spawns 0.2 above the floor's top face, falls onto the
			// trap and must trigger it with its stack count still 1.
			area.ensureVisible(); ItemEntity loose = new ItemEntity(level, floor.getX()+.5, floor.getY()+1.2, floor.getZ()+.5, new ItemStack(Items.DIRT));
			actors.add(loose); level.addFreshEntity(loose); area.ensureVisible(); advance(clock, 1, p);
			ck(view(p).get("traps").getAsInt() == 0 && loose.getItem().getCount() == 1, "actual loose item safely triggers trap without duplicating or consuming it");
			// Permission allows only z below base z plus 2. The floor at base z plus 3 is refused,
			// and no spirituality, preparation or trap may result.
			ready(p, "red_priest", 9, "revamp_sacerdote_vermelho_armadilha", origin); aim(p, Vec3.atCenterOf(floor).add(0, .5, 0)); WorldService.setUsePermission((who, at) -> at.getZ() < base.getZ()+2);
			sp = PlayerService.state(p).spirituality(); install(p, floor, 0); near(PlayerService.state(p).spirituality(), sp, "protected floor refused before spending");
			ck(!HuntNocturne.busy(p) && view(p).get("traps").getAsInt() == 0, "protected placement creates neither preparation nor trap");
			// Permission is restored right away so later scenarios can use blocks. finally
			// restores it again in case of failure.
			WorldService.setUsePermission((who, at) -> true);

			// Conditional native ranged shot and real lateral observed melee counter.
			ready(p, "red_priest", 9, "revamp_sacerdote_vermelho_tiro", origin); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW)); reset(mob, origin.add(0, 0, 4));
			float ordinary = shoot(p, mob, area, clock, actors); ck(ordinary > 0, "native arrow baseline hits without skill"); reset(mob, origin.add(0, 0, 4));
			// Sixteen ticks is 0.8 s of observation. It must arm the shot at a cost of exactly 2.
			aim(p, mob.getEyePosition()); sp = PlayerService.state(p).spirituality(); cast(p); advance(clock, 16, p);
			ck(view(p).get("aim").getAsBoolean(), "0.8 second ranged observation arms one native shot"); near(PlayerService.state(p).spirituality(), sp-2, "prepared shot exact cost");
			// The prepared damage must equal 1.15 times the baseline within 0.01. For example, a
			// baseline of 6 expects 6.9. The aim flag must then be spent.
			float prepared = shoot(p, mob, area, clock, actors); near(prepared, ordinary*1.15, "actual upper body collision gets bounded fifteen percent bonus");
			ck(!view(p).get("aim").getAsBoolean(), "native shot consumes focus once");
			// Taunt at sequence 8 with the zombie 2 blocks ahead. After 10 ticks the zombie must
			// target p with AI still on, exactly 5.6 spent, and the counter flag open.
			ready(p, "red_priest", 8, "revamp_sacerdote_vermelho_provocar", origin); reset(mob, origin.add(0, 0, 2)); aim(p, mob.getEyePosition()); sp = PlayerService.state(p).spirituality(); cast(p); advance(clock, 10, p);
			ck(mob.getTarget() == p && !mob.isNoAi(), "taunt uses actual target/navigation without changing NoAI"); near(PlayerService.state(p).spirituality(), sp-5.6, "taunt exact cost"); ck(view(p).get("counter").getAsBoolean(), "provocation makes observed response opportunity");
			// p moves 0.6 sideways before a full-strength hit. The hit must deal at least 3, spend
			// 2.8 and persist counter data. After 80 ticks the zombie must no longer target p.
			p.snapTo(origin.x+.6, origin.y, origin.z, 0, 0); mob.setInvulnerableTime(0); mob.damageCooldownTime = 0; hp = mob.getHealth(); sp = PlayerService.state(p).spirituality(); p.attack(mob);
			ck(hp-mob.getHealth() >= 3f, "real lateral move and native recovered strike earns counter"); near(PlayerService.state(p).spirituality(), sp-2.8, "counter spends on actual melee contact");
			ck(!p.getPersistentData().getStringOr("lotm_hunter_counters_v1", "").isEmpty(), "per-target counter recovery is persisted"); advance(clock, 80, p);
			ck(mob.getTarget() != p, "finite pursuit restores previous target when still owned");

			// Real delayed teleport and loud STEP suppression; then expiry restores audibility.
			ready(p, "darkness", 9, "revamp_escuridao_passo", origin); reset(mob, origin.add(8, 0, 8)); p.setShiftKeyDown(true); sp = PlayerService.state(p).spirituality(); cast(p); advance(clock, 6, p);
			near(p.position().distanceTo(origin), 3d, "watchkeeper step moves three real blocks"); near(PlayerService.state(p).spirituality(), sp-2, "night step cost");
			// A STEP event from p must be cancelled now and no longer cancelled 40 ticks later.
			VanillaGameEvent noise = new VanillaGameEvent(level, GameEvent.STEP, p.position(), GameEvent.Context.of(p)); NeoForge.EVENT_BUS.post(noise);
			ck(noise.isCanceled(), "crouched step suppresses actual STEP vibration"); advance(clock, 40, p);
			noise = new VanillaGameEvent(level, GameEvent.STEP, p.position(), GameEvent.Context.of(p)); NeoForge.EVENT_BUS.post(noise); ck(!noise.isCanceled(), "step silence expires");

			// Binding nothing still gives night vision, because of ready's runtime tick. The
			// setting action must remove it within one tick.
			ready(p, "darkness", 9, "", origin); ck(p.hasEffect(MobEffects.NIGHT_VISION), "automatic native night vision"); PlayerService.action(p, new LotmNetwork.Action("night_vision_setting", "", 0)); advance(clock, 1, p);
			ck(!p.hasEffect(MobEffects.NIGHT_VISION), "brightness setting removes owned night vision");
			// An outside 1200-tick effect must keep its full duration through a runtime clear.
			// ready does not reset the off flag, so it is set back to false here for later
			// scenarios.
			p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200)); RevampRuntime.clear(p); ck(p.getEffect(MobEffects.NIGHT_VISION).getDuration() == 1200, "external night vision preserved");
			p.getPersistentData().putBoolean("lotm_night_vision_off", false);

			// Watch hears a visible hostile step and records ground route points.
			ready(p, "darkness", 9, "", origin); reset(mob, origin.add(0, 0, 4)); step(mob); ck(view(p).has("signal"), "watch hears an actual visible hostile step");
			aim(p, origin.add(0, -.5, 3)); advance(clock, 40, p); ck(view(p).get("routePoints").getAsInt() > 0, "one second ground observation records route point");

			// Sleep suppresses creature combat until damage and is short against players.
			ready(p, "darkness", 8, "revamp_escuridao_poesia", origin); reset(mob, origin.add(0, 0, 4)); aim(p, mob.getEyePosition()); sp = PlayerService.state(p).spirituality(); cast(p); p.snapTo(origin.x+.1, origin.y, origin.z, 180, 0); advance(clock, 24, p);
			near(PlayerService.state(p).spirituality(), sp-7, "poem exact cost"); ck(SignaturePowers.suppressesMobCombat(mob), "sleep suppresses native and integrated creature combat"); ck(!mob.isNoAi(), "sleep preserves native NoAI flag");
			// setTarget must be refused while asleep. One point of generic damage, with cooldowns
			// cleared, must end the suppression.
			mob.setTarget(p); ck(mob.getTarget() == null, "sleep cannot reacquire attack target"); mob.setInvulnerableTime(0); mob.damageCooldownTime = 0; mob.hurtServer(level, level.damageSources().generic(), 1f);
			ck(!SignaturePowers.suppressesMobCombat(mob), "actual damage wakes sleeping enemy");
			// q is readied 4 blocks ahead and the zombie moved aside so the cast hits q. Both
			// probes are advanced. The movement modifier must be present after 24 ticks and gone
			// 20 ticks later, and q is then moved back east.
			ready(p, "darkness", 8, "revamp_escuridao_poesia", origin); ready(q, "white_tower", 9, "", origin.add(0, 0, 4)); reset(mob, origin.add(8, 0, 8)); area.ensureVisible();
			aim(p, q.getEyePosition()); cast(p); advance(clock, 24, p, q);
			Identifier sleep = Identifier.fromNamespaceAndPath("lotm", "poetry_sleep");
			ck(q.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(sleep), "PvP sleep has a real short movement lease");
			ck(q.getCamera() == q, "sleep never steals camera"); advance(clock, 20, p, q);
			ck(!q.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(sleep), "player sleep expires after one second"); q.snapTo(origin.x+10, origin.y, origin.z, 0, 0);

			// Contextual rest at a bed renews the vigil over three seconds without advancing world time.
			ready(p, "darkness", 9, "", origin); BlockPos bed = base.offset(2, 0, 0); level.setBlock(bed, ((Block) Blocks.BED.red()).defaultBlockState(), 2);
			p.getPersistentData().putLong("lotm_vigil_until", clock.getGameTime()-1L); p.setShiftKeyDown(true);
			PlayerInteractEvent.RightClickBlock use = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, bed, new BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
			NeoForge.EVENT_BUS.post(use); ck(use.isCanceled(), "contextual rest prevents vanilla sleep/world time skip");
			long timeBefore = clock.getGameTime(); advance(clock, 60, p);
			ck(p.getPersistentData().getLongOr("lotm_vigil_until", 0L) >= clock.getGameTime()+72_000L, "three-second quiet rest renews three nights");
			ck(clock.getGameTime() == timeBefore+60L, "rest never advances world clock beyond ordinary simulation");
			level.setBlock(bed, Blocks.AIR.defaultBlockState(), 2);

			// Night and funerary perception, death affinity, whisper hearing and binding migration.
			ready(p, "darkness", 9, "revamp_escuridao_visao", origin); reset(mob, origin.add(0, 0, 4)); aim(p, mob.getEyePosition()); sp = PlayerService.state(p).spirituality(); cast(p); advance(clock, 20, p);
			JsonObject reading = new JsonObject(); PerceptionPowers.snapshot(p, reading); ck(reading.has("auraReading"), "night sight produces actual observed reading");
			near(PlayerService.state(p).spirituality(), sp, "innate night reading has no upkeep"); ck(!reading.getAsJsonObject("auraReading").has("inventory"), "no private inventory scan");
			aim(p, origin.add(0, 20, 0)); advance(clock, 1, p); reading = new JsonObject(); PerceptionPowers.snapshot(p, reading); ck(!reading.has("auraReading"), "looking away removes live night reading");
			// Funerary sight must read the zombie as undead at no cost. leave then ends the
			// reading.
			ready(p, "death", 9, "revamp_morte_visao", origin);
			aim(p, mob.getEyePosition()); sp = PlayerService.state(p).spirituality(); cast(p);
			advance(clock, 20, p); reading = new JsonObject(); PerceptionPowers.snapshot(p, reading);
			ck(reading.getAsJsonObject("auraReading").get("nature").getAsString().equals("undead"), "funerary sight identifies observed undead nature");
			near(PlayerService.state(p).spirituality(), sp, "innate funerary reading has no upkeep"); PerceptionPowers.leave(p);
			// Undead affinity: at 24 blocks, setTarget on p must be refused, while at 4 blocks it
			// must be accepted. Freeze damage of 4 must arrive as 3.
			reset(mob, origin.add(0, 0, 24)); mob.setTarget(p); ck(mob.getTarget() == null, "unprovoked undead refuses acquisition outside half follow range");
			reset(mob, origin.add(0, 0, 4)); mob.setTarget(p); ck(mob.getTarget() == p, "nearby undead still recognizes prey"); mob.setTarget(null);
			p.setInvulnerableTime(0); p.damageCooldownTime = 0; hp = p.getHealth(); p.hurtServer(level, level.damageSources().freeze(), 4f);
			near(hp-p.getHealth(), 3d, "affinity only reduces actual freeze damage by quarter");
			// q, 4 blocks ahead, announces the poem preparation. p's whisper hearing must report
			// "cast" without exposing sequence or inventory.
			ready(p, "hanged_man", 8, "", origin); q.snapTo(origin.x, origin.y, origin.z+4, 0, 0); area.ensureVisible(); HuntNocturne.announced(q, "revamp_escuridao_poesia", 24);
			ck(view(p).get("signal").getAsString().equals("cast"), "whisper ear hears public supported mystical preparation");
			ck(!view(p).has("sequence") && !view(p).has("inventory"), "hearing exposes no private character data");

			// For each old alias that maps to one of the 14 modules and is still bindable, a state
			// is built at the lower of the module's sequence and the old ability's level. It is
			// marked revision 8 with the old id in slot 0. Parsing must keep that id. Migration
			// must reach revision 32 with slot 0 holding the module id, or empty when the module
			// is not bindable.
			for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) if (ids.contains(alias.getValue())) {
				RevampModules.Definition d = RevampModules.get(alias.getValue()); Catalog.Ability old = Catalog.INSTANCE.ability(alias.getKey());
				if (!PowerDefinitions.bindable(old.id())) continue;
				JsonObject raw = JsonParser.parseString(CharacterState.adminSequence(d.design().pathway(), Math.min(d.sequence(), Catalog.INSTANCE.sequence(old.sequenceId()).level())).toJson()).getAsJsonObject();
				raw.addProperty("revampRevision", 8); raw.getAsJsonArray("bindings").set(0, new JsonPrimitive(old.id()));
				CharacterState c = CharacterState.fromJson(raw.toString()); ck(c.bindings().getFirst().equals(old.id()), "old binding untouched before backup");
				c.migrateRevamp(); ck(c.revampRevision() == 32 && c.bindings().getFirst().equals(PowerDefinitions.bindable(d.id()) ? d.id() : ""), "revision nine canonical migration "+old.id());
			}
			// The report is written only after every check above has passed. It records the check
			// count and fixed scenario flags.
			JsonObject report = new JsonObject(); report.addProperty("status", "PASS"); report.addProperty("checks", checks);
			report.addProperty("modulesExercised", 14); report.addProperty("nativeEvidenceAndProjectile", true); report.addProperty("persistentTrapTransactions", true);
			report.addProperty("nativeControlAndWake", true); report.addProperty("clientOpened", false); report.addProperty("connectedMultiplayer", false);
			Path out = Path.of("build-reports/0390/hunt-server.json"); Files.createDirectories(out.getParent());
			Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			return checks;
		} finally {
			// Restores permission, clears and removes both probes, and discards every spawned
			// entity. It puts back each recorded block in order, then the clock and the
			// difficulty.
			WorldService.setUsePermission((who, at) -> true);
			for (Probe who : List.of(p, q)) { RevampRuntime.clear(who); level.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED); }
			for (Entity e : actors) e.discard();
			for (Map.Entry<BlockPos, BlockState> b : blocks.entrySet()) level.setBlock(b.getKey(), b.getValue(), 2);
			clock.setGameTime(original); server.setDifficulty(difficulty, true);
		}
	}

	/**
	 * Only static members exist, so instances are blocked.
	 */
	private HuntNocturneSmoke() {}
}
