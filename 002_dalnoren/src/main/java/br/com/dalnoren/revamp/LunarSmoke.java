/*
 * Runs a scripted server-side test of the revamp_moon_luar form, the revamp_moon_lua_cheia domain
 * and the revamp_moon_flash teleport inside a SeaFixture, against the live world. It switches the
 * overworld clock between day and night and changes the weather, casts through fixture helpers,
 * advances ticks, and compares spirituality, sanity, position, health and the LunarArts snapshot
 * using f.ck and f.near. The helpers ready, domain, drain and fly reset the player, commit a
 * domain, empty the reserve and drive projectiles. Many checks depend on the state left by the
 * step before, so the order of steps matters. On success it writes a PASS report and returns the
 * check count; the finally block clears lunar state and restores clock and weather.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class LunarSmoke {
	/**
	 * Resets the fixture player to a Moon sequence-5 character with full health, clears
	 * suppression and stored blood, and optionally binds an ability. It then runs one runtime tick
	 * and 21 fixture ticks, so earlier casts and cooldown-free state settle before the next
	 * scenario.
	 */
	private static void ready(SeaFixture f, String id) {
		f.ready(5, "");
		PlayerService.save(f.p, CharacterState.adminSequence("moon", 5));
		f.p.getPersistentData().putBoolean("lotm_lunar_suppression", false);
		f.p.getPersistentData().remove("lotm_sanguine_blood");
		f.p.setHealth(f.p.getMaxHealth());
		if (!id.isEmpty()) f.bind(id);
		RevampRuntime.tick(f.p);
		f.ticks(21);
	}

	/**
	 * Returns only the lunarArts section of the snapshot; the checks read domainTicks, formTicks
	 * and bladeTicks from it.
	 */
	private static JsonObject view(SeaFixture f) {
		JsonObject out = new JsonObject();
		LunarArts.snapshot(f.p, out);
		return out.getAsJsonObject("lunarArts");
	}

	/**
	 * Commits a domain at a fixed ground point 3 blocks ahead and 1 below: 12 ticks covers the
	 * whole preparation, so the domain is active when this returns.
	 */
	private static void domain(SeaFixture f) {
		f.bind("revamp_moon_lua_cheia");
		f.ground(f.base.offset(0, -1, 3));
		f.cast();
		f.ticks(12);
		f.ck(view(f).get("domainTicks").getAsLong() > 0L, "native domain committed");
	}

	/**
	 * Counts only snowballs tagged as lunar visuals within 26 blocks of the player, so unrelated
	 * snowballs never affect shot counts.
	 */
	private static List<Snowball> shots(SeaFixture f) {
		return f.l.getEntitiesOfClass(Snowball.class, f.p.getBoundingBox().inflate(26.0), e -> e.getPersistentData().getBooleanOr("lotm_lunar_visual", false));
	}

	private static void fly(SeaFixture f, int n) {
		for (int i = 0; i < n; i++) {
			f.ticks(1);
			// Iterates over a fixed copy so a snowball discarded during its own tick does not
			// disturb the loop.
			for (Snowball b : List.copyOf(shots(f))) b.tick();
		}
	}

	private static void drain(SeaFixture f) {
		CharacterState c = PlayerService.state(f.p);
		while (c.spirituality() > 0.0) f.ck(c.spendSpirituality(Math.min(200.0, c.spirituality())).allowed(), "fixture drains through bounded real SP API");
		PlayerService.save(f.p, c); f.near(f.sp(), 0.0, "fixture actually has an empty reserve");
	}

	public static int run(MinecraftServer server) throws Exception {
		// The fixture is closed by try-with-resources after the finally block below has restored
		// the world.
		try (SeaFixture f = new SeaFixture(server, 23264)) {
			Holder.Reference<WorldClock> clock = f.l.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
			// The clock total and weather levels are captured here so the finally block can put
			// them back.
			long old = f.l.clockManager().getInstance(clock).totalTicks();
			float rain = f.l.getRainLevel(1.0F), thunder = f.l.getThunderLevel(1.0F);
			try {
				f.l.setRainLevel(0.0F); f.l.setThunderLevel(0.0F);
				// The checks treat 6000 total ticks as daylight and 18000 as night.
				f.l.clockManager().setTotalTicks(clock, 6_000L); f.l.updateSkyBrightness();
				// Each lunar id must be acquired at Moon sequence 5, but neither at Moon 6 nor on
				// the door pathway at 5.
				for (String id : LunarArts.ids()) {
					f.ck(RevampModules.acquired(CharacterState.adminSequence("moon", 5), id), "S5 acquisition " + id);
					f.ck(!RevampModules.acquired(CharacterState.adminSequence("moon", 6), id) && !RevampModules.acquired(CharacterState.adminSequence("door", 5), id), "rank and Pathway gate " + id);
				}
				ready(f, "revamp_moon_luar"); double sp = f.sp();
				f.cast(); f.ck(!LunarArts.busy(f.p), "daylight cannot substitute moonlight");
				f.near(f.sp(), sp, "missing moonlight is refused before debit");
				// The torch is placed beside the player and removed straight after, so only the
				// lunar rule is tested.
				f.l.setBlock(f.base.offset(2, 0, 0), Blocks.TORCH.defaultBlockState(), 2);
				f.ck(!LunarArts.illuminated(f.p), "ordinary torch brightness is not lunar");
				f.l.setBlock(f.base.offset(2, 0, 0), Blocks.AIR.defaultBlockState(), 2);

			// Native area domain: preparation, cost, upkeep and cover.
			ready(f, "revamp_moon_lua_cheia"); sp = f.sp(); f.ground(f.base.offset(0, -1, 3));
			f.cast(); f.ck(LunarArts.busy(f.p), "hotbar has actual preparation");
			f.ticks(11); f.near(f.sp(), sp, "domain preparation does not charge early");
			// Turning and nudging the player on the last preparation tick checks that the cast
			// keeps its original target.
			f.p.setYRot(130.0F); f.p.snapTo(f.p.position().add(0.05, 0.0, 0.0));
			// The debit lands on the 12th tick after the cast (11 + 1), not before.
			f.ticks(1); f.near(f.sp(), sp - 25.6, "domain exact origin-rank cost");
			f.ck(LunarArts.illuminated(f.p), "projected field enables daylight moonlight");
			f.ck(!LunarArts.illuminated(f.l, f.at.add(13.0, 0.0, 0.0)), "fixed field has bounded radius");
			// Upkeep for one second of 20 ticks is 2.56, a tenth of the 25.6 setup cost.
			sp = f.sp(); f.ticks(20); f.near(f.sp(), sp - 2.56, "domain actual one-second upkeep");
			f.wall(f.base.offset(0, 0, 2), true); f.ck(!LunarArts.illuminated(f.p), "cover blocks domain influence");
			f.wall(f.base.offset(0, 0, 2), false); f.ck(LunarArts.illuminated(f.p), "uncovered point regains projected moonlight");

			// Moon form uses real vanilla attributes while preserving identity.
			double speed = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED); f.bind("revamp_moon_luar");
			// The form debits 22.4 within its 8-tick preparation.
			sp = f.sp(); f.cast(); f.ticks(8); f.near(f.sp(), sp - 22.4, "form exact initial debit");
			f.ck(PowerForms.remaining(f.p.getUUID()) > 0L, "native synchronized moon form exists");
			f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed * 1.45, "form real movement attribute");
			f.ck(!f.p.isSpectator() && !f.p.isInvisible(), "body never switches to spectator or invisibility");
			f.p.setInvulnerableTime(0); f.p.damageCooldownTime = 0; float hp = f.p.getHealth();
			// Generic damage of 4.0 removes 5.0 health, which is 4 × 1.25.
			f.p.hurtServer(f.l, f.l.damageSources().generic(), 4.0F); f.near(hp - f.p.getHealth(), 5.0, "actual vulnerable heart receives 25 percent extra health damage");
			f.ck(view(f).get("formTicks").getAsLong() > 0L, "damage does not grant invulnerability or silently end form");
			f.p.snapTo(f.at.add(2.0, 0.0, 0.0)); f.ticks(1);
			f.ck(view(f).get("formTicks").getAsLong() > 0L, "ordinary native movement keeps form");
			f.ticks(20); f.ck(view(f).get("formTicks").getAsLong() > 0L, "form maintenance remains finite");
			// Casting again while the form is active ends it early.
			f.cast(); f.ck(PowerForms.remaining(f.p.getUUID()) == 0L, "free early recomposition clears appearance");
			f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "recomposition restores exact prior speed");

			// Native shared-light rival: both players benefit simultaneously;
			// a true suppression field wins the visibly overlapping region.
			SeaFixture.Probe rival = new SeaFixture.Probe(f.l, "LunarRival");
			// The rival is added to the fixture actors so the finally block clears its lunar
			// state.
			rival.snapTo(f.at.add(2.0, 0.0, 2.0)); f.l.addNewPlayer(rival); f.actors.add(rival);
			f.area.ensureVisible(); PlayerService.save(rival, CharacterState.adminSequence("moon", 5));
			f.ck(LunarArts.illuminated(rival), "projected moonlight also enables an opponent's lunar kit");
			rival.getPersistentData().putBoolean("lotm_lunar_suppression", true);
			// Aims just under the top face of the block below offset (2, 0, 3), the same spot the
			// player's domain uses, so the two fields overlap.
			rival.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(f.base.offset(2, -1, 3)).add(0.0, 0.499, 0.0));
			LunarArts.cast(rival, "revamp_moon_lua_cheia");
			// The rival is ticked by hand each tick so its 12-tick domain preparation runs
			// alongside the fixture.
			for (int i = 0; i < 12; i++) { f.ticks(1); RevampRuntime.tick(rival); }
			f.ck(!LunarArts.illuminated(f.p) && !LunarArts.illuminated(rival), "suppression wins overlapping light field for both sides");
			LunarArts.clear(rival); f.ck(LunarArts.illuminated(f.p), "removing suppression restores original field");

				// Dismissal, damage interruption before debit and pure expiry.
				f.bind("revamp_moon_lua_cheia"); f.cast(); f.ck(!LunarArts.illuminated(f.p), "free domain dismissal removes local condition");
				ready(f, "revamp_moon_lua_cheia"); f.ground(f.base.offset(0, -1, 3));
				f.cast(); f.ticks(4); f.p.setInvulnerableTime(0); f.p.damageCooldownTime = 0;
				f.p.hurtServer(f.l, f.l.damageSources().generic(), 1.0F);
				// The reserve is expected to still read 500 because the setup was interrupted
				// before any debit.
				f.ck(!LunarArts.busy(f.p), "real damage interrupts preparation"); f.near(f.sp(), 500.0, "interrupted setup preserves all spirituality");
				ready(f, "revamp_moon_lua_cheia"); domain(f); sp = f.sp();
				f.ticks(240); f.ck(view(f).get("domainTicks").getAsLong() == 0L && !LunarArts.illuminated(f.p), "domain expires with no world phase mutation");
				// 28.16 is 11 × 2.56: eleven completed upkeep periods before the domain ran out
				// during the 240 ticks, while the clock stays at 6000.
				f.near(f.sp(), sp - 28.16, "exact eleven completed maintenance periods before expiry"); f.near(f.l.clockManager().getInstance(clock).totalTicks(), 6000.0, "domain does not alter global lunar clock");

				// Real open-sky clear night: form upkeep, storm and
				// six-block displacement cancellation.
				f.l.clockManager().setTotalTicks(clock, 18_000L); f.l.updateSkyBrightness();
				ready(f, "revamp_moon_luar"); f.ck(LunarArts.illuminated(f.p), "native open-sky clear night recognized");
				// After 8 preparation ticks, 20 more ticks cost 3.2 for the form alone.
				f.cast(); f.ticks(8); sp = f.sp(); f.ticks(20); f.near(f.sp(), sp - 3.2, "form independently pays 3.2 SP per second");
				f.l.setRainLevel(1.0F); f.ticks(1);
				f.ck(view(f).get("formTicks").getAsLong() == 0L && PowerForms.remaining(f.p.getUUID()) == 0L, "rain forces safe visible recomposition");
				f.l.setRainLevel(0.0F); f.l.setThunderLevel(0.0F);
				// Moving 6.1 blocks along x exceeds the six-block limit within one tick.
				ready(f, "revamp_moon_luar"); f.cast(); f.ticks(8); f.p.snapTo(f.at.add(6.1, 0.0, 0.0)); f.ticks(1);
				f.ck(view(f).get("formTicks").getAsLong() == 0L, "six-block displacement limit is enforced");

				// Lunar Flash endpoint reservation before debit, one paid blade,
				// real collision before damage, exact finish-time refusals and exactly-once failure refunds.
				ready(f, "revamp_moon_flash"); sp = f.sp(); f.ground(f.base.offset(0, -1, 8));
				// Seven ticks into the warning the player must still be at the start; the teleport
				// happens on the 8th.
				f.cast(); f.ck(LunarArts.busy(f.p), "flash warns before departure"); f.ticks(7); f.near(f.p.getZ(), f.at.z, "teleport does not happen early");
				// Turning and shifting just before arrival must not change the frozen destination
				// 8 blocks along z.
				f.p.setYRot(120.0F); f.p.snapTo(f.at.add(0.05, 0.0, 0.0)); f.ticks(1);
				f.near(f.p.getZ(), f.at.z + 8.0, "actual native teleport uses frozen destination despite turning/walking");
				// The flash costs 19.2 and arrival opens a 60-tick blade window.
				f.near(f.sp(), sp - 19.2, "single flash cost"); f.ck(view(f).get("bladeTicks").getAsLong() == 60L, "arrival opens one finite blade window");
				Zombie z = f.zombie(0.0, 12.0); f.aim(z.getEyePosition()); sp = f.sp();
				// A cast during the blade window fires one tagged projectile instead of
				// teleporting; the player then turns away.
				f.cast(); f.ck(shots(f).size() == 1, "recast produces a real projectile, never another dash"); f.p.setYRot(110.0F);
				fly(f, 8); f.near(z.getHealth(), 95.0, "initial-aim blade delivers actual five HP after looking away");
				// The blade costs 9.6 on its own, on top of the 19.2 flash.
				f.near(f.sp(), sp - 9.6, "one optional blade has exact separate cost"); f.ck(view(f).get("bladeTicks").getAsLong() == 0L, "blade entitlement consumed exactly once");
				sp = f.sp(); f.cast(); f.near(f.sp(), sp, "cooldown prevents a second blade or second teleport");

				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); f.ticks(8);
				// The wall at z + 10 sits between the player at z + 8 and the zombie at z + 12, so
				// the blade must hit it.
				z.snapTo(f.at.add(0.0, 0.0, 12.0)); f.fresh(z); f.wall(f.base.offset(0, 0, 10), true); f.aim(z.getEyePosition()); f.aux(); fly(f, 8);
				f.near(z.getHealth(), 100.0, "native wall intercepts optional blade"); f.ck(shots(f).isEmpty(), "wall destroys colliding lunar projectile");
				f.wall(f.base.offset(0, 0, 10), false);

				// The wall at z + 4 is placed after the cast, so it blocks the corridor only at
				// finish time.
				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); sp = f.sp(); f.wall(f.base.offset(0, 0, 4), true); f.ticks(8);
				f.near(f.p.getZ(), f.at.z, "finish-time wall blocks teleport"); f.near(f.sp(), sp, "changed corridor refusal is free"); f.wall(f.base.offset(0, 0, 4), false);
				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); sp = f.sp();
				// The permission check denies every position at or beyond base z + 5, which covers
				// the destination at z + 8.
				WorldService.setUsePermission((who, pos) -> pos.getZ() < f.base.getZ() + 5); f.ticks(8);
				f.near(f.sp(), sp, "finish-time protected route cannot charge"); f.near(f.p.getZ(), f.at.z, "protected route cannot teleport");
				WorldService.setUsePermission((who, pos) -> true);
				// Switching to day during the warning removes moonlight before the teleport is
				// due.
				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); f.l.clockManager().setTotalTicks(clock, 6_000L); sp = f.sp();
				f.ticks(8); f.near(f.sp(), sp, "loss of moonlight during warning is refused before debit"); f.near(f.p.getZ(), f.at.z, "no daylight teleport");
				f.l.clockManager().setTotalTicks(clock, 18_000L);

				// 8 + 61 ticks is past the 60-tick blade window, so aux gets no blade and costs
				// nothing.
				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); f.ticks(8); f.ticks(61);
				sp = f.sp(); f.aux(); f.near(f.sp(), sp, "expired arrival cannot buy a free-standing attack"); f.ck(shots(f).isEmpty(), "expired window has no projectile");

				// rejectTeleport makes the fixture player refuse the move, testing the refund
				// after a paid attempt.
				ready(f, "revamp_moon_flash"); f.p.rejectTeleport = true; f.ground(f.base.offset(0, -1, 8)); sp = f.sp(); f.cast(); f.ticks(8);
				f.p.rejectTeleport = false; f.near(f.sp(), sp, "externally refused teleport refunds exact SP"); f.near(f.p.getZ(), f.at.z, "native refusal retains original position");
				f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_moon_flash", f.clock.getGameTime()) > 0L, "external native refusal retains cooldown"); f.ck(view(f).get("bladeTicks").getAsLong() == 0L, "refused arrival cannot earn a blade");

				// Empty reserve: a vetoed sanity-paid teleport refunds its
				// sanity and keeps the cooldown.
				ready(f, "revamp_moon_flash"); drain(f); f.p.rejectTeleport = true;
				f.ground(f.base.offset(0, -1, 8));
				f.cast(); f.ticks(8); f.p.rejectTeleport = false;
				f.near(f.sp(), 0.0, "native veto of a sanity-paid teleport never creates SP"); f.near(OccultService.state(f.p).sanity, 100.0, "native teleport veto refunds its exact sanity payment"); f.near(f.p.getZ(), f.at.z, "veto never moves the original body");
				f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_moon_flash", f.clock.getGameTime()) > 0L, "refund preserves bounded teleport recovery");

				// Zero spirituality pays the full teleport with sanity.
				ready(f, "revamp_moon_flash"); drain(f); f.ground(f.base.offset(0, -1, 8)); double sane = OccultService.state(f.p).sanity;
				f.cast(); f.ticks(8); f.near(f.p.getZ(), f.at.z + 8.0, "empty SP still permits the paid lunar teleport");
				// With zero spirituality the full teleport costs 24 sanity.
				f.near(OccultService.state(f.p).sanity, sane - 24.0, "lunar teleport pays the exact sanity shortfall"); f.near(f.sp(), 0.0, "sanity payment never creates spirituality");

				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); f.ticks(8);
				// The zombie is moved out of the line so the rival is the only target in front.
				z.snapTo(f.at.add(13.0, 0.0, 13.0)); rival.snapTo(f.at.add(0.0, 0.0, 12.0)); f.fresh(rival); float rivalHp = rival.getHealth();
				f.aim(rival.getEyePosition()); f.aux(); fly(f, 8); f.near(rival.getHealth(), rivalHp, "non-PvP player cannot be damaged by the optional blade");

				ready(f, "revamp_moon_flash"); f.ground(f.base.offset(0, -1, 8)); f.cast(); f.ticks(8);
				Spider spider = EntityTypes.SPIDER.create(f.l, EntitySpawnReason.EVENT); f.ck(spider != null, "native biological ranged target");
				// Without AI the spider stays 11.5 blocks ahead, in the blade's path.
				spider.snapTo(f.at.add(0.0, 0.0, 11.5)); spider.setNoAi(true); f.l.addFreshEntity(spider); f.actors.add(spider); f.area.ensureVisible();
				float spiderHp = spider.getHealth(); f.aim(spider.getEyePosition()); f.aux(); fly(f, 8);
				f.near(spider.getHealth(), spiderHp - 5.0F, "lunar projectile deals real damage to a biological target");
				f.near(SanguineArts.blood(f.p), 0.0, "ranged blade cannot masquerade as contact blood extraction");

				// Three-second native form expires naturally after precise upkeep.
				ready(f, "revamp_moon_luar"); f.cast(); f.ticks(8); sp = f.sp(); f.ticks(60);
				// 6.4 is 2 × 3.2: two more upkeep seconds are charged before the form ends within
				// the 60 ticks.
				f.ck(view(f).get("formTicks").getAsLong() == 0L, "three-second form naturally ends"); f.near(f.sp(), sp - 6.4, "two additional form seconds have exact total upkeep");
				f.ck(PowerForms.remaining(f.p.getUUID()) == 0L, "natural expiry clears synchronized appearance");

				// Zero SP maintains the domain with sanity; zero sanity ends it.
				ready(f, "revamp_moon_lua_cheia"); domain(f); drain(f); sane = OccultService.state(f.p).sanity; f.ticks(20);
				f.ck(view(f).get("domainTicks").getAsLong() > 0L && OccultService.state(f.p).sanity < sane, "empty reserve maintains lunar domain with sanity");
				// Sanity is set to zero directly and saved, then one upkeep period is run.
				OccultState mind = OccultService.state(f.p); mind.sanity = 0.0; OccultService.save(f.p, mind); f.ticks(20);
				f.ck(view(f).get("domainTicks").getAsLong() == 0L, "zero sanity ends lunar domain maintenance");

				// Pathway change clears the form and its movement modifiers.
				ready(f, "revamp_moon_luar"); f.cast(); f.ticks(8); PlayerService.save(f.p, CharacterState.adminSequence("sun", 5)); f.ticks(1);
				f.ck(!LunarArts.sustained(f.p) && PowerForms.remaining(f.p.getUUID()) == 0L, "Pathway/epoch change clears form and visuals");
				// The expected value 0.1 is the speed with every Moon modifier removed.
				f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), 0.1, "cleanup removes only acquired Moon movement modifiers");

				// The report records the check count and fixed flags; the method returns the same
				// count.
				JsonObject r = new JsonObject(); r.addProperty("status", "PASS"); r.addProperty("checks", f.checks);
				r.addProperty("modules", 3); r.addProperty("sharedMoonlightAndSuppression", true);
				r.addProperty("nativeVulnerabilityAndMovement", true); r.addProperty("actualTeleportAndCollidingBlade", true);
				r.addProperty("claimsCoverAndLifecycle", true); r.addProperty("clientOpened", false);
				Path out = Path.of("build-reports/0730/lunar-server.json"); Files.createDirectories(out.getParent());
				Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(r)); return f.checks;
			} finally {
				// Lunar state is cleared for every player actor, including the rival, before the
				// clock and weather are restored.
				for (var e : f.actors) if (e instanceof ServerPlayer p) LunarArts.clear(p);
				f.l.clockManager().setTotalTicks(clock, old); f.l.setRainLevel(rain); f.l.setThunderLevel(thunder); f.l.updateSkyBrightness();
			}
		}
	}
	private LunarSmoke() {}
}
