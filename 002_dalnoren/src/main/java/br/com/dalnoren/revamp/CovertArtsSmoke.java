/*
 * Runs an in-server smoke test of the six covert-arts modules against a real player probe, live
 * zombies and the overworld clock, tallying passed checks in the fixture. The run method goes
 * section by section: path gates, body passives, dash, feather fall, support cue, assassination,
 * shadow, instigation, permission loss and cancel. Between sections, ready resets the saved
 * sequence, covert and assassin state and the binding so earlier effects do not leak forward. data
 * exposes the snapshot's covert object so checks can read internal state. The clock is restored in
 * a finally block because the shadow section forces night.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.AssassinPowers;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/// Native proof that assassination is a prepared real strike. The fixture also
/// exercises movement costs with actual positions, visible landing support,
/// lateral travel, darkness with real sky state, observed hostile engagement,
/// and a finite redirect of an independent entity with restoration.
public final class CovertArtsSmoke {

	/**
	 * Calls the fixture's ready, saves a demoness sequence and clears covert state, assassin
	 * powers and the assassin mode tag. It binds the module only when id is non-empty, then ticks
	 * the runtime once so the fresh state is applied before any check runs.
	 */
	static void ready(SeaFixture f, int sequence, String id) {
		f.ready(9, "");
		PlayerService.save(f.p, CharacterState.adminSequence("demoness", sequence));
		CovertArts.clear(f.p); AssassinPowers.clear(f.p.getUUID());
		f.p.getPersistentData().remove("lotm_assassin_mode");
		if (!id.isEmpty()) f.bind(id);
		RevampRuntime.tick(f.p);
	}
	/**
	 * Snapshot writes into a new object, and the nested covert member is returned; checks read its
	 * mode, feather, armed and actor entries.
	 */
	static JsonObject data(SeaFixture f) {
		JsonObject o = new JsonObject(); CovertArts.snapshot(f.p, o);
		return o.getAsJsonObject("covert");
	}

	public static int run(MinecraftServer server) throws Exception {
		// Try-with-resources closes the fixture even when a check throws.
		try (SeaFixture f = new SeaFixture(server, 17280)) {
			SeaFixture.Probe p = f.p;
			Holder.Reference<WorldClock> clock = f.l.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK)
				.getOrThrow(WorldClocks.OVERWORLD);
			// Current total ticks are kept so the finally block can put the world back after the
			// night test.
			long day = f.l.clockManager().getInstance(clock).totalTicks();
			try {
				// Path membership and strict self gates.
				f.ck(CovertArts.ids().size() == 6, "six distinct Assassin/Instigator modules");
				for (String id : CovertArts.ids()) {
					RevampModules.Definition d = RevampModules.get(id);
					f.ck(RevampModules.acquired(
						CharacterState.adminSequence("demoness", d.sequence()), id), "own path rank " + id);
					// A module must be refused one rank short of its own; sequence 9 has no such
					// rank, so a new state is checked there instead.
					f.ck(!RevampModules.acquired(d.sequence() == 9
						? CharacterState.newState() : CharacterState.adminSequence("demoness", d.sequence() + 1), id),
						"higher rank gate " + id);
					f.ck(!RevampModules.acquired(CharacterState.adminSequence("tyrant", 5), id), "other path gate " + id);
				}
				ready(f, 9, "");
				// The body module is passive, so binding it as a cast must be refused.
				f.ck(!PlayerService.state(p).bind(0, 0, "revamp_demonia_assassino").allowed(), "body passive not castable");

				// Actual body speed only while sprinting.
				double base = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
				// One tick lets the sprint modifier be applied or removed before the attribute is
				// read.
				p.setSprinting(true); f.ticks(1);
				f.ck(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > base, "body adds sprint movement modifier");
				p.setSprinting(false); f.ticks(1);
				f.near(p.getAttributeValue(Attributes.MOVEMENT_SPEED), base, "body own modifier removed when not sprinting");
				// The finite fall reduction is exactly two blocks.
				LivingFallEvent fall = new LivingFallEvent(p, 10, 1);
				NeoForge.EVENT_BUS.post(fall);
				f.near(fall.getDistance(), 8, "finite two-block fall reduction");

				// Lateral dash, exact cost, occupied-corridor safety.
				ready(f, 9, "revamp_demonia_movimento");
				// A dash must move exactly 3 blocks and take exactly 3 SP.
				double sp = f.sp(); Vec3 start = p.position(); f.cast();
				f.near(p.position().distanceTo(start), 3, "native lateral body moved three blocks");
				f.near(f.sp(), sp - 3, "exact dash cost");
				f.ck(PlayerService.state(p).cooldownRemaining("revamp_demonia_movimento", f.clock.getGameTime()) > 0,
					"dash cooldown");
				ready(f, 9, "revamp_demonia_movimento");
				// Filling the block east of base occupies the corridor; the cast must neither move
				// the player nor charge.
				f.wall(f.base.east(1), true); sp = f.sp(); start = p.position(); f.cast();
				f.near(p.position().distanceTo(start), 0, "occupied dash corridor denied");
				f.near(f.sp(), sp, "blocked dash no charge");
				f.wall(f.base.east(1), false); ready(f, 9, "revamp_demonia_movimento");
				// Starting from the cleared state, three aux presses must leave mode at 3.
				f.aux(); f.aux(); f.aux();
				f.ck(data(f).get("mode").getAsInt() == 3, "G cycles real movement modes");
				// Airborne with a downward speed of 0.8, casting engages feather: 0.5 SP at cast,
				// then 0.5 more after 20 ticks, 1.0 in all.
				p.setOnGround(false); p.setDeltaMovement(0, -0.8, 0); sp = f.sp(); f.cast();
				f.near(f.sp(), sp - 0.5, "feather pays first second");
				f.ticks(20); f.near(f.sp(), sp - 1.0, "feather exact second upkeep");
				f.ck(p.getDeltaMovement().y >= -0.121, "feather actual velocity deceleration");
				// 20 + 61 = 81 ticks have passed since the cast, just past the four-second cap of
				// 80 ticks, so feather must read 0.
				f.ticks(61);
				f.ck(data(f).get("feather").getAsInt() == 0, "feather finite four-second cap");
				f.ck(PlayerService.state(p).cooldownRemaining("revamp_demonia_movimento", f.clock.getGameTime()) > 0,
					"feather cooldown starts on exit");
				// The support cue only reports a real visible floor.
				f.ground(f.base.south(3).below());
				f.ck(CovertArts.support(p) != null, "body support cue uses actual visible floor");
				p.setXRot(-30); f.ck(CovertArts.support(p) == null, "support cue never invents a ledge in the sky");

				// Real sneaking approach, first-hit bonus and real consumption.
				Zombie z = f.zombie(0, 2); ready(f, 9, "revamp_demonia_golpe");
				// Yaw 0 makes the zombie face +z, away from the player behind it, which is the
				// rear case.
				z.snapTo(f.at.add(0, 0, 2)); z.setYRot(0); z.setTarget(null); f.fresh(z);
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
				p.setYRot(0); f.cast(); f.ck(CovertArts.busy(p), "assassination real preparation");
				// A 20 degree turn and a 0.05 step must not cancel preparation; 16 ticks let it
				// finish arming.
				p.setYRot(20); p.move(MoverType.SELF, new Vec3(0.05, 0, 0)); f.ticks(16);
				f.ck(data(f).get("armed").getAsBoolean(), "slow movement and turning preserve preparation");
				// SP starts at 120 after ready, so 116 means the strike cost 4 and was taken once.
				f.near(f.sp(), 116, "assassination cost committed once");
				float before = z.getHealth(); p.attack(z); float boosted = before - z.getHealth();
				f.ck(boosted >= 5, "confirmed native rear hit has useful physical bonus");
				f.ck(!data(f).get("armed").getAsBoolean(), "one real attack consumes opening");
				// A second, unprepared hit measures plain damage; the prepared hit must exceed it
				// by more than 3.
				f.fresh(z); z.setTarget(null); before = z.getHealth(); p.attack(z); float plain = before - z.getHealth();
				f.ck(boosted > plain + 3, "bonus not permanently stacked");

				// Facing the target at contact provides no rear opening.
				ready(f, 9, "revamp_demonia_golpe");
				// Yaw 180 turns the zombie toward the player, so no rear opening applies.
				z.snapTo(f.at.add(0, 0, 2)); z.setTarget(null); z.setYRot(180); f.fresh(z);
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
				f.cast(); f.ticks(16); before = z.getHealth(); p.attack(z);
				f.ck(before - z.getHealth() < boosted, "frontal physical strike gets no rear bonus");
				f.ck(!data(f).get("armed").getAsBoolean(), "front attempt consumed");

				// Interrupted or invalid approaches have no committed cost.
				ready(f, 9, "revamp_demonia_golpe");
				z.snapTo(f.at.add(0, 0, 2)); z.setTarget(null); z.setYRot(0); f.fresh(z);
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD)); f.cast();
				f.ck(CovertArts.busy(p), "quiet preparation before premature attack");
				// Striking before preparation completes must leave it unarmed and SP at the
				// uncharged 120.
				p.attack(z); f.ticks(16);
				f.ck(!CovertArts.busy(p) && !data(f).get("armed").getAsBoolean(), "attacking during preparation cannot preserve a free opening");
				f.near(f.sp(), 120, "interrupted approach has no committed cost");
				ready(f, 9, "revamp_demonia_golpe");
				// A zombie already targeting the player makes arming invalid, with no SP taken.
				z.snapTo(f.at.add(0, 0, 2)); z.setTarget(p); sp = f.sp();
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD)); f.cast();
				f.ck(!CovertArts.busy(p), "cannot arm while already targeted"); f.near(f.sp(), sp, "invalid approach no cost");
				z.setTarget(null);

				// Sky-aware darkness, distance-limited concealment and sprint reveal.
				ready(f, 9, "revamp_demonia_sombra");
				// Updating sky brightness after moving to 18000 ticks makes the brightness query
				// reflect night.
				f.l.clockManager().setTotalTicks(clock, 18000); f.l.updateSkyBrightness();
				f.ck(f.l.getMaxLocalRawBrightness(p.blockPosition()) <= 7, "native night is actually dark");
				f.cast(); f.ticks(20); f.ck(CovertArts.shadowed(p), "darkness enables finite concealment");
				// 20 more ticks of shadow must take exactly 1.0 SP.
				sp = f.sp(); f.ticks(20); f.near(f.sp(), sp - 1.0, "shadow actual one SP per second");
				// At 7 blocks, clearing and then setting the target again must leave it null; at 2
				// blocks the same call must stick.
				z.snapTo(f.at.add(0, 0, 7)); z.setTarget(null); z.setTarget(p);
				f.ck(z.getTarget() == null, "ordinary enemy cannot reacquire distant shadow");
				z.snapTo(f.at.add(0, 0, 2)); z.setTarget(p);
				f.ck(z.getTarget() == p, "close contact counters concealment");
				// Sprinting ends concealment within one tick and starts the cooldown.
				p.setSprinting(true); f.ticks(1); f.ck(!CovertArts.shadowed(p), "sprinting reveals immediately");
				f.ck(PlayerService.state(p).cooldownRemaining("revamp_demonia_sombra", f.clock.getGameTime()) > 0,
					"reveal starts recovery");
				z.setTarget(null); p.setSprinting(false);

				// Instigation redirects an observed hostile to a visible alternate, then restores it.
				ready(f, 8, "revamp_demonia_instigar");
				// The hostile must target the victim in view for 41 ticks, just past two seconds,
				// before the engagement is recorded as actor.
				Zombie victim = f.zombie(2, 7); Zombie other = f.zombie(-2, 7);
				z.snapTo(f.at.add(0, 0, 7)); z.setTarget(victim); f.area.ensureVisible();
				f.aim(z.getEyePosition()); f.ticks(41);
				f.ck(data(f).has("actor"), "two-second actual hostile engagement recorded");
				// After the cast and 20 ticks, SP must drop by exactly 7 and the target must
				// switch to the other zombie.
				sp = f.sp(); f.cast(); f.ticks(20); f.near(f.sp(), sp - 7, "instigation exact origin-rank cost");
				f.ck(z.getTarget() == other, "hostile redirected to visible actual alternate");
				// 60 more ticks end the redirect and the earlier target returns, while the
				// immunity timestamp stays in the future.
				f.ticks(60); f.ck(z.getTarget() == victim, "prior target restored after finite lease");
				f.ck(z.getPersistentData().getLongOr("lotm_instigate_immune", 0L) > f.clock.getGameTime(),
					"per-target immunity survives lease end");
				// ready clears the recorded engagement, so casting again must cost nothing.
				ready(f, 8, "revamp_demonia_instigar"); sp = f.sp(); f.cast(); f.ticks(20);
				f.near(f.sp(), sp, "no observed tension no paid generic mind control");

				// Permission loss and cleanup end the sustained effects.
				ready(f, 9, "revamp_demonia_sombra"); f.cast();
				// Denying use permission must end an active shadow within 20 ticks.
				WorldService.setUsePermission((who, b) -> false); f.ticks(20);
				f.ck(!CovertArts.shadowed(p), "claims change cancels unpaid concealment");
				// Permission is restored before clear so the following sections are not denied.
				WorldService.setUsePermission((who, b) -> true); CovertArts.clear(p);
				f.ck(!CovertArts.sustained(p), "cleanup removes preparation and movement authority");
				// The cancel action ends an active shadow.
				ready(f, 9, "revamp_demonia_sombra"); f.cast(); f.ticks(20);
				f.ck(CovertArts.shadowed(p), "shadow active before cancel input");
				// The cancel_cast action must end both shadow and any sustained effect at once.
				PlayerService.action(p, new LotmNetwork.Action("cancel_cast", "", 0));
				f.ck(!CovertArts.shadowed(p) && !CovertArts.sustained(p),
					"Backspace action really ends sustained shadow and opening");

				// The section report is written before the check total is returned.
				CoastalDeckSmoke.report(f, "covert-arts", 6);
				return f.checks;
			} finally {
				// Clock and sky brightness are reset whether the run passed or threw.
				f.l.clockManager().setTotalTicks(clock, day);
				f.l.updateSkyBrightness();
			}
		}
	}

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private CovertArtsSmoke() {}
}
