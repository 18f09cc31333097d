/*
 * Drives the seven funeral skills end to end on a live server and fails on the first unmet
 * expectation. Each scenario resets the player with ready, which sets a Death sequence and binds
 * one skill, then spawns and kills native mobs to create world death traces, aims, casts, advances
 * ticks and reads results from the snapshot returned by view. Scenarios share state and must run
 * in order: the first trace, the zombie victim and the traces named talk, frost and third are
 * reused later, as are world-owned records and player persistent data. The run ends by writing a
 * JSON report and returning the check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Server integration check for the seven funeral skills. Every function is
 * exercised by paying its real skill, using visible native actors and actual
 * attacks, and verifying persistence or refusal.
 */
public final class FuneralSmoke {
	/**
	 * Resets the fixture, then replaces the character with an admin Death state at seq and binds
	 * id unless it is empty. One runtime tick runs before the caller casts.
	 */
	private static void ready(SeaFixture f, int seq, String id) {
		f.ready(9, "");
		PlayerService.save(f.p, CharacterState.adminSequence("death", seq));
		if (!id.isEmpty())
			f.bind(id);
		RevampRuntime.tick(f.p);
	}

	/**
	 * FuneralArts.snapshot fills a fresh object and only its "funeral" child is returned; the
	 * callers read notes, node, session, bonds and guard from it.
	 */
	private static JsonObject view(SeaFixture f) {
		JsonObject j = new JsonObject();
		FuneralArts.snapshot(f.p, j);
		return j.getAsJsonObject("funeral");
	}

	/**
	 * Counts only living mobs tagged "lotm_funeral_echo" within 24 blocks of the player's box.
	 * Callers that use getFirst rely on an echo existing, since getFirst throws on an empty list.
	 */
	private static List<Mob> echoes(SeaFixture f) {
		return f.l.getEntitiesOfClass(Mob.class, f.p.getBoundingBox().inflate(24),
				e -> e.getPersistentData().contains("lotm_funeral_echo") && e.isAlive());
	}

	/**
	 * Spawns a skeleton when frost is true and a zombie otherwise, with AI off, and kills it with
	 * a 10000-damage player attack. The trace key is built in the same tick before the hit as
	 * UUID, colon, game time (for example "<uuid>:1200"), and the lookup expects the death hook to
	 * record it under exactly that key during hurtServer.
	 */
	private static FuneralRecords.Trace death(SeaFixture f, double x, double z, boolean frost) {
		Mob mob = frost ? EntityTypes.SKELETON.create(f.l, EntitySpawnReason.EVENT)
				: EntityTypes.ZOMBIE.create(f.l, EntitySpawnReason.EVENT);
		mob.setNoAi(true);
		mob.snapTo(f.at.add(x, 0, z));
		f.l.addFreshEntity(mob);
		f.actors.add(mob);
		f.area.ensureVisible();
		String id = mob.getUUID() + ":" + f.clock.getGameTime();
		mob.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 10000);
		FuneralRecords.Trace t = FuneralRecords.get(f.l).find(id);
		f.ck(t != null, "actual nearby witnessed death creates trace");
		return t;
	}

	/**
	 * The fixture is closed by try-with-resources even when a check throws; the return value is
	 * the fixture's check counter.
	 */
	public static int run(MinecraftServer server) throws Exception {
		try (SeaFixture f = new SeaFixture(server, 19072)) {
			var p = f.p;
			// Clearing world records and the notes key makes the later "notes == 1" check start
			// from zero.
			FuneralRecords.get(f.l).fixtureClear();
			p.getPersistentData().remove("lotm_funeral_notes_v1");
			f.ck(FuneralArts.ids().size() == 7, "seven new funeral executors");
			for (String id : FuneralArts.ids()) {
				RevampModules.Definition d = RevampModules.get(id);
				f.ck(RevampModules.acquired(CharacterState.adminSequence("death", d.sequence()), id),
						"own acquisition " + id);
				// Math.min caps the next rank at 9, so a sequence-9 skill would be compared
				// against itself; the d.sequence() == 9 clause waives the gate check for it.
				// Example: sequence 8 checks that rank 9 cannot acquire it.
				f.ck(!RevampModules.acquired(CharacterState.adminSequence("death", Math.min(9, d.sequence() + 1)), id)
						|| d.sequence() == 9, "earlier rank gate " + id);
				f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id),
						"other Pathway gate " + id);
			}

			ready(f, 9, "revamp_morte_autopsia");
			FuneralRecords.Trace t = death(f, 0, 5, false);
			f.aim(t.position().add(0, 0.5, 0));
			double sp = f.sp();
			f.cast();
			p.setPos(p.position().add(0.10, 0, 0));
			f.ticks(40);
			f.near(f.sp(), sp, "autopsy free");
			f.ck(view(f).get("notes").getAsInt() == 1, "native trace saved as personal evidence");
			f.ck(t.lastDamage > 0, "post-damage event records final actual health loss");
			f.shift();
			f.ck(view(f).get("notes").getAsInt() == 1, "re-reading physical absence does not duplicate evidence");
			// Encodes the live archive, decodes it into a separate instance and compares trace
			// cause by id.
			String saved = FuneralRecords.get(f.l).encoded();
			FuneralRecords roundtrip = FuneralRecords.decoded(saved);
			f.ck(roundtrip.find(t.id) != null && roundtrip.find(t.id).cause.equals(t.cause),
					"bounded world evidence survives exact serialization");
			boolean rejected = false;
			// Only IllegalArgumentException counts as refusal; any other exception escapes and
			// aborts the run.
			try {
				FuneralRecords.decoded("{\"schema\":99,\"traces\":{}}");
			} catch (IllegalArgumentException expected) {
				rejected = true;
			}
			f.ck(rejected, "unknown archive schema refused");

			ready(f, 8, "revamp_morte_olho");
			// Waits so an echo from the earlier death can appear before echoes(f).getFirst() is
			// read.
			f.ticks(20);
			Mob visibleGhost = echoes(f).getFirst();
			f.aim(visibleGhost.getEyePosition());
			f.cast();
			f.ticks(16);
			f.ck(view(f).get("node").getAsBoolean(), "visible spiritual model can be selected despite invisible native carrier");

			ready(f, 8, "revamp_morte_auxilio");
			f.ticks(20);
			Mob ghost = echoes(f).getFirst();
			Zombie victim = f.zombie(1, 6);
			f.aim(ghost.getEyePosition());
			sp = f.sp();
			f.cast();
			f.ticks(20);
			// The expected cost is 5.6 below the value read before casting.
			f.near(f.sp(), sp - 5.6, "request exact source tier cost");
			f.ck(victim.hasEffect(MobEffects.SLOWNESS), "actual one-second ankle hold applied near source spirit");
			ready(f, 8, "revamp_morte_auxilio");
			f.ticks(201);
			ghost = echoes(f).getFirst();
			BlockPos lever = f.base.offset(1, 0, 5);
			f.l.setBlock(lever, Blocks.LEVER.defaultBlockState(), 2);
			f.aux();
			f.aim(Vec3.atCenterOf(lever));
			f.cast();
			f.ticks(20);
			f.ck(f.l.getBlockState(lever).getValue(LeverBlock.POWERED), "real paid request toggles native lever through local spirit");
			// Removing the lever keeps later casts aimed at this spot from hitting it.
			f.l.setBlock(lever, Blocks.AIR.defaultBlockState(), 2);

			ready(f, 8, "revamp_morte_olho");
			victim.snapTo(f.at.add(0, 0, 4));
			// Effects are cleared so the later SLOWNESS check can only come from the sword strike.
			victim.removeAllEffects();
			f.aim(victim.getEyePosition());
			f.cast();
			f.ticks(16);
			f.ck(view(f).get("node").getAsBoolean(), "small native node follows one actual undead");
			victim.snapTo(f.at.add(0, 0, 2));
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
			// Zeroing both hurt timers lets p.attack land instead of being absorbed by the
			// victim's damage cooldown.
			victim.setInvulnerableTime(0);
			victim.damageCooldownTime = 0;
			p.attack(victim);
			f.ck(!view(f).get("node").getAsBoolean() && victim.hasEffect(MobEffects.SLOWNESS),
					"confirmed blade consumes node and breaks posture without arbitrary bonus damage");

			ready(f, 8, "revamp_morte_sepultar");
			f.aim(t.position().add(0, 0.5, 0));
			sp = f.sp();
			// The first cast happens with no cobblestone, and the value must stay unchanged.
			f.cast();
			f.ticks(100);
			f.near(f.sp(), sp, "no funerary stone means no payment");
			// Two stones are given so the check can prove exactly one was consumed: 2 − 1 = 1.
			p.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 2));
			f.cast();
			f.ticks(100);
			f.ck(t.phase.equals("buried")
					&& p.getInventory().countItem(Items.COBBLESTONE) == 1,
					"one actual stone resolves one death event");
			f.near(f.sp(), sp - 7, "burial exact seven SP");
			f.ck(echoes(f).stream().noneMatch(e -> e.getPersistentData().getStringOr("lotm_funeral_echo", "").equals(t.id)),
					"burial disperses that unbound spirit");
			sp = f.sp();
			// Casting on the already buried trace must leave the value unchanged.
			f.cast();
			f.ticks(100);
			f.near(f.sp(), sp, "resolved event cannot be buried again");

			ready(f, 7, "revamp_morte_canalizar");
			// A fresh death is needed because the first trace is now buried.
			FuneralRecords.Trace talk = death(f, 0, 6, false);
			f.aim(talk.position().add(0, 0.5, 0));
			sp = f.sp();
			f.cast();
			f.ticks(40);
			f.near(f.sp(), sp - 11.4, "dialogue paid only once");
			f.ck(view(f).get("session").getAsBoolean(), "actual skill opens ten-second evidence session");
			// Both aux-plus-cast pairs run inside the open session, and the value must stay at the
			// single 11.4 charge.
			f.aux();
			f.cast();
			f.aux();
			f.cast();
			f.near(f.sp(), sp - 11.4, "observed attacker and bearing do not charge again");
			RevampRuntime.cancel(p);
			f.ck(!view(f).get("session").getAsBoolean(), "Backspace ends dialogue");

			ready(f, 7, "revamp_morte_pacto");
			f.ticks(20);
			// The echo is chosen by trace id because other echoes may still be within range.
			ghost = echoes(f).stream().filter(e -> e.getPersistentData().getStringOr("lotm_funeral_echo", "").equals(talk.id)).findFirst().orElseThrow();
			f.aim(ghost.getEyePosition());
			sp = f.sp();
			f.cast();
			f.ticks(40);
			f.near(f.sp(), sp - 15.2, "pact exact commitment cost");
			f.ck(talk.phase.equals("bound") && view(f).get("bonds").getAsInt() == 1,
					"world owns exclusive first pact");
			// A round trip through encode and decode must keep the player's one owned contract.
			FuneralRecords restored = FuneralRecords.decoded(FuneralRecords.get(f.l).encoded());
			f.ck(restored.owned(p.getUUID()).size() == 1, "contract and function survive archive reload");
			CharacterState charState = PlayerService.state(p);
			// The pacto cooldown is extended before the slot is rebound to magia.
			charState.extendCooldown("revamp_morte_pacto", f.clock.getGameTime());
			charState.bind(0, 0, "revamp_morte_magia");
			PlayerService.save(p, charState);
			victim.snapTo(f.at.add(0, 0, 5));
			victim.removeAllEffects();
			victim.setInvulnerableTime(0);
			victim.damageCooldownTime = 0;
			f.aim(victim.getEyePosition());
			float hp = victim.getHealth();
			sp = f.sp();
			f.cast();
			f.ticks(20);
			f.near(f.sp(), sp - 9.5, "selected real spirit action cost");
			// Health loss must be about 5, for example 20 → 15.
			f.near(hp - victim.getHealth(), 5, "zombie echo actually delivers spiritual touch");
			f.ck(!echoes(f).isEmpty(), "paid manifestation has actual targetable native body");
			f.shift();
			charState = PlayerService.state(p);
			charState.bind(0, 0, "revamp_morte_pacto");
			PlayerService.save(p, charState);
			// Rebinding pacto between the two shift calls means the second one acts with the pact
			// skill bound; afterwards no echo may remain while the bond count stays at 1.
			f.shift();
			f.ck(echoes(f).isEmpty() && view(f).get("bonds").getAsInt() == 1,
					"free dismissal does not duplicate or delete contract");

			f.ticks(601);
			// The frost flag spawns a skeleton, so this pact carries a different function than the
			// zombie one.
			FuneralRecords.Trace frost = death(f, 0, 7, true);
			f.ticks(20);
			ghost = echoes(f).stream().filter(e -> e.getPersistentData().getStringOr("lotm_funeral_echo", "").equals(frost.id)).findFirst().orElseThrow();
			f.aim(ghost.getEyePosition());
			f.cast();
			f.ticks(40);
			f.ck(view(f).get("bonds").getAsInt() == 2, "second distinct function occupies second pact");
			charState = PlayerService.state(p);
			charState.extendCooldown("revamp_morte_magia", f.clock.getGameTime());
			charState.bind(0, 0, "revamp_morte_magia");
			PlayerService.save(p, charState);
			f.aux();
			victim.snapTo(f.at.add(0, 0, 4));
			victim.removeAllEffects();
			// Targets the block beneath the victim, which stands at offset (0, 0, 4).
			f.ground(f.base.south(4).below());
			f.cast();
			f.ticks(20);
			f.ck(victim.hasEffect(MobEffects.SLOWNESS), "selected skeleton spirit applies actual frost instead of touch");
			charState = PlayerService.state(p);
			charState.extendCooldown("revamp_morte_pacto", f.clock.getGameTime());
			charState.bind(0, 0, "revamp_morte_pacto");
			PlayerService.save(p, charState);
			f.ticks(601);
			// A third zombie death tests the cap: the value must stay unchanged and the trace must
			// stay "fresh".
			FuneralRecords.Trace third = death(f, 3, 6, false);
			f.ticks(20);
			ghost = echoes(f).stream().filter(e -> e.getPersistentData().getStringOr("lotm_funeral_echo", "").equals(third.id)).findFirst().orElseThrow();
			f.aim(ghost.getEyePosition());
			sp = f.sp();
			f.cast();
			f.ticks(40);
			f.near(f.sp(), sp, "third contract cannot charge or steal another identity");
			f.ck(third.phase.equals("fresh") && view(f).get("bonds").getAsInt() == 2,
					"global exclusive cap stays two");
			PlayerService.save(p, CharacterState.adminSequence("death", 6));
			f.ck(view(f).get("bonds").getAsInt() == 2, "advancing within Death preserves contracted identities");
			// newState removes the Death pathway, and the bond count must drop to 0 rather than
			// wait for re-entry.
			PlayerService.save(p, CharacterState.newState());
			f.ck(view(f).get("bonds").getAsInt() == 0,
					"loss of the Pathway releases contracts instead of resurrecting them on later re-entry");
			ready(f, 7, "revamp_morte_pacto");
			// Built inline because death() spawns only zombies or skeletons; the key is formed the
			// same way.
			Husk husk = EntityTypes.HUSK.create(f.l, EntitySpawnReason.EVENT);
			husk.setNoAi(true);
			husk.snapTo(f.at.add(0, 0, 6));
			f.l.addFreshEntity(husk);
			f.actors.add(husk);
			f.area.ensureVisible();
			String huskId = husk.getUUID() + ":" + f.clock.getGameTime();
			husk.hurtServer(f.l, f.l.damageSources().playerAttack(p), 10000);
			f.ticks(20);
			ghost = echoes(f).stream().filter(e -> e.getPersistentData().getStringOr("lotm_funeral_echo", "").equals(huskId)).findFirst().orElseThrow();
			f.aim(ghost.getEyePosition());
			f.cast();
			f.ticks(40);
			f.ck(view(f).get("bonds").getAsInt() == 1, "distinct husk echo provides actual sentry contract");
			charState = PlayerService.state(p);
			charState.bind(0, 0, "revamp_morte_magia");
			PlayerService.save(p, charState);
			f.cast();
			f.ticks(20);
			f.ck(view(f).get("guard").getAsBoolean(), "selected sentry arms one finite guard");
			victim.snapTo(f.at.add(0, 0, 2));
			p.setInvulnerableTime(0);
			p.damageCooldownTime = 0;
			hp = p.getHealth();
			// An 8-damage mob blow must cost 3 health, so the guard absorbs 5: 8 − 5 = 3.
			p.hurtServer(f.l, f.l.damageSources().mobAttack(victim), 8);
			f.near(hp - p.getHealth(), 3, "actual hostile blow loses only five HP to spirit interception");
			f.ck(!view(f).get("guard").getAsBoolean(), "interception spends the manifestation once");

			ready(f, 9, "revamp_morte_autopsia");
			// Stores unparsable notes; the autopsy cast must leave this exact string in place.
			p.getPersistentData().putString("lotm_funeral_notes_v1", "{broken");
			f.aim(third.position().add(0, 0.5, 0));
			f.cast();
			f.ticks(40);
			f.ck(p.getPersistentData().getStringOr("lotm_funeral_notes_v1", "").equals("{broken"),
					"malformed note evidence retained, never silently reset");
			p.getPersistentData().remove("lotm_funeral_notes_v1");

			ready(f, 8, "revamp_morte_olho");
			victim.snapTo(f.at.add(0, 0, 5));
			f.aim(victim.getEyePosition());
			sp = f.sp();
			f.cast();
			// Use permission is denied only after the cast and before ticking, then restored to
			// allow-all so the denial does not outlast this step.
			WorldService.setUsePermission((who, at) -> false);
			f.ticks(16);
			WorldService.setUsePermission((who, block) -> true);
			f.near(f.sp(), sp, "late protection cancels unpaid spiritual observation");
			f.ck(!view(f).get("node").getAsBoolean(), "no node remains after protection denial");

			JsonObject report = new JsonObject();
			report.addProperty("status", "PASS");
			report.addProperty("checks", f.checks);
			report.addProperty("modulesExercised", 7);
			report.addProperty("nativeDeathEvidenceAndSpirits", true);
			report.addProperty("clientOpened", false);
			// The path is relative to the working directory; createDirectories makes sure the
			// parent exists before writing.
			Path out = Path.of("build-reports/0520/funeral-server.json");
			Files.createDirectories(out.getParent());
			Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
			return f.checks;
		}
	}

	/**
	 * Static-only holder; not instantiable.
	 */
	private FuneralSmoke() {
	}
}
