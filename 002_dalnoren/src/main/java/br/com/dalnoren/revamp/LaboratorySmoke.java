/*
 * Runs a server-side smoke test of the laboratory arts: brewing at a station, drinking medicines,
 * throwing doses as darts, and perfumes and clouds. All world access goes through one SeaFixture.
 * Each scenario in run starts with ready, which clears the laboratory data left by the one before,
 * then drives real casts, ticks and entities and asserts through the fixture's checks. The station
 * position and the zombie z persist across later scenarios. After every scenario passes, a JSON
 * summary is written under build-reports and the check count is returned.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class LaboratorySmoke {
	/**
	 * Resets the player between scenarios: restores sequence moon 6, deletes every laboratory
	 * timer, ward charge, blood and apothecary-record key so no earlier effect carries over, runs
	 * one medicine tick on the cleared data, then refills health. An empty skill skips binding,
	 * which the drinking scenarios use. The final 21 ticks let the runtime settle before the
	 * scenario acts.
	 */
	private static void ready(SeaFixture f, String skill) {
		f.ready(6, "");
		PlayerService.save(f.p, CharacterState.adminSequence("moon", 6));
		for (String key : List.of("lotm_lab_dose_until", "lotm_lab_vigor_until", "lotm_lab_fatigue_until",
				"lotm_lab_mask_until", "lotm_lab_ward_until", "lotm_lab_ward_charges", "lotm_lab_poison_until",
				"lotm_sanguine_blood", "lotm_apothecary_record_v1")) {
			f.p.getPersistentData().remove(key);
		}
		LaboratoryArts.medicineTick(f.p);
		f.p.setHealth(f.p.getMaxHealth());
		if (!skill.isEmpty()) f.bind(skill);
		RevampRuntime.tick(f.p);
		f.ticks(21);
	}

	/**
	 * Water bottles are added one call per copy, while each reagent is added as a single stack of
	 * copies; recipe 0 with copies 3 gives three bottles plus three of every reagent.
	 */
	private static void ingredients(SeaFixture f, int recipe, int copies) {
		for (int i = 0; i < copies; i++) f.p.getInventory().add(LaboratoryRecipe.waterBottle());
		for (Item reagent : LaboratoryRecipe.reagents(recipe))
			f.p.getInventory().add(new ItemStack(reagent, copies));
	}

	/**
	 * Only snowballs tagged as laboratory visuals within 26 blocks of the player count, so other
	 * projectiles in the area are ignored.
	 */
	private static List<Snowball> shots(SeaFixture f) {
		return f.l.getEntitiesOfClass(Snowball.class, f.p.getBoundingBox().inflate(26),
				b -> b.getPersistentData().getBooleanOr("lotm_laboratory_visual", false));
	}

	/**
	 * Each step advances the fixture one tick and then ticks every tagged shot by hand. The shots
	 * are iterated over a copy so a shot that hits and is removed does not disturb the loop.
	 */
	private static void fly(SeaFixture f, int ticks) {
		for (int i = 0; i < ticks; i++) {
			f.ticks(1);
			for (Snowball shot : List.copyOf(shots(f))) shot.tick();
		}
	}

	/**
	 * Hands over two doses so one is left after drinking, which the antidote scenario checks. The
	 * item's own use must return CONSUME before finishMeal is called.
	 */
	private static void drink(SeaFixture f, int m) {
		f.p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(LaboratoryRecipe.item(m), 2));
		InteractionResult result = f.p.getMainHandItem().getItem().use(f.l, f.p, InteractionHand.MAIN_HAND);
		f.ck(result == InteractionResult.CONSUME, "actual medicine use starts native drink");
		f.p.finishMeal();
	}

	public static int run(MinecraftServer server) throws Exception {
		// try-with-resources closes the fixture even when a check throws partway through.
		try (SeaFixture f = new SeaFixture(server, 22976)) {
			// Every laboratory id must be held at moon 6 and moon 5, but not at moon 7 or on the
			// sun pathway at 5, which covers both rank and pathway gating.
			for (String id : LaboratoryArts.ids()) {
				f.ck(RevampModules.acquired(CharacterState.adminSequence("moon", 6), id)
						&& RevampModules.acquired(CharacterState.adminSequence("moon", 5), id),
						"S6 inheritance " + id);
				f.ck(!RevampModules.acquired(CharacterState.adminSequence("moon", 7), id)
						&& !RevampModules.acquired(CharacterState.adminSequence("sun", 5), id),
						"rank and Pathway authority " + id);
			}
			BlockPos station = f.base.offset(0, 0, 3);
			// Brews each of the six recipes in turn. Even indexes use a crafting table and odd
			// ones a cauldron, so both station kinds are exercised.
			for (int m = 0; m < 6; m++) {
				ready(f, "revamp_moon_laboratorio");
				f.l.setBlock(station, m % 2 == 0 ? Blocks.CRAFTING_TABLE.defaultBlockState()
						: Blocks.CAULDRON.defaultBlockState(), 2);
				// The number of plain aux presses follows the recipe index m, followed by two aux
				// presses with shift held.
				for (int i = 0; i < m; i++) f.aux();
				f.p.setShiftKeyDown(true);
				f.aux();
				f.aux();
				f.p.setShiftKeyDown(false);
				ingredients(f, m, 3);
				f.ground(station);
				double sp = f.sp();
				f.cast();
				f.ck(LaboratoryArts.busy(f.p), "actual hotbar prepares recipe " + m);
				// 99 ticks is one short of the 100-tick completion, so neither the charge nor the
				// water may be gone yet.
				f.ticks(99);
				f.near(f.sp(), sp, "no payment before five-second completion");
				f.near(LaboratoryRecipe.waters(f.p), 3, "real water preserved before commitment");
				// Turning and a 0.05-block step just before the final tick check that small
				// movement does not cancel the brew. The completing tick then charges exactly 12.5
				// once for the batch and turns three waters plus three of each reagent into three
				// doses, leaving zero of every input.
				f.p.setYRot(130);
				f.p.snapTo(f.p.position().add(0.05, 0, 0));
				f.ticks(1);
				f.near(f.sp(), sp - 12.5, "one exact batch cost " + m);
				f.near(ArcaneGeometry.count(f.p, LaboratoryRecipe.item(m)), 3, "three real output doses " + m);
				f.near(LaboratoryRecipe.waters(f.p), 0, "three actual water bottles consumed");
				for (Item reagent : LaboratoryRecipe.reagents(m))
					f.near(ArcaneGeometry.count(f.p, reagent), 0, "each reagent consumed three times");
			}

			ready(f, "revamp_moon_laboratorio");
			ingredients(f, 0, 1);
			f.ground(station);
			double sp = f.sp();
			f.cast();
			f.ticks(40);
			// Invulnerability time and the damage cooldown are zeroed so the one-point hit really
			// lands and can interrupt the brew at tick 40.
			f.p.setInvulnerableTime(0);
			f.p.damageCooldownTime = 0;
			f.p.hurtServer(f.l, f.l.damageSources().generic(), 1);
			f.ck(!LaboratoryArts.busy(f.p), "real damage interrupts uncommitted brew");
			f.near(f.sp(), sp, "interruption before commit is free");
			f.near(LaboratoryRecipe.waters(f.p), 1, "interrupted preparation preserves water");

			ready(f, "revamp_moon_laboratorio");
			// A plain glass bottle with one set of reagents must be refused at cast time at no
			// charge.
			f.p.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
			for (Item i : LaboratoryRecipe.reagents(0)) f.p.getInventory().add(new ItemStack(i));
			f.ground(station);
			sp = f.sp();
			f.cast();
			f.ck(!LaboratoryArts.busy(f.p), "empty glass cannot stand in for water");
			f.near(f.sp(), sp, "water identity refusal is free");

			ready(f, "revamp_moon_laboratorio");
			ingredients(f, 0, 1);
			f.ground(station);
			f.cast();
			f.ticks(99);
			// One glowstone dust is removed after 99 ticks, so the completion tick finds an input
			// missing. It must refuse without charging and keep the water.
			ArcaneGeometry.take(f.p, Items.GLOWSTONE_DUST, 1);
			sp = f.sp();
			f.ticks(1);
			f.near(f.sp(), sp, "missing finish-time reagent is refused before debit");
			f.near(LaboratoryRecipe.waters(f.p), 1, "failed finish preserves other inputs");
			// The station is removed so it cannot influence the scenarios that follow.
			f.l.setBlock(station, Blocks.AIR.defaultBlockState(), 2);

			ready(f, "");
			// Poison II for 400 ticks is cured by drinking medicine 1. Reapplying it at once is
			// blocked, but after 101 more ticks poison sticks again, so the protection is bounded.
			f.p.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 1));
			drink(f, 1);
			f.ck(!f.p.hasEffect(MobEffects.POISON), "native antidote removes actual Poison II");
			f.near(f.p.getMainHandItem().getCount(), 1, "one physical dose consumed");
			f.near(ArcaneGeometry.count(f.p, Items.GLASS_BOTTLE), 1, "one bottle returned");
			f.p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
			f.ck(!f.p.hasEffect(MobEffects.POISON), "specific protection blocks reapplication");
			f.ticks(101);
			f.p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
			f.ck(f.p.hasEffect(MobEffects.POISON), "poison protection actually expires");

			ready(f, "");
			// The baseline speed is read after the reset so the ratios compare against it. Vigor
			// gives 1.20x, fatigue 200 ticks later gives 0.85x, and 160 ticks after that the value
			// returns exactly to the baseline.
			double normal = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED);
			drink(f, 2);
			f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), normal * 1.20,
					"real vigor movement bonus");
			sp = f.sp();
			// A second physical application of the same medicine straight after the drink must be
			// rejected.
			f.ck(!LaboratoryArts.applyPhysical(f.p, 2, f.p, true), "shared treatment interval prevents repeat");
			f.ticks(200);
			f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), normal * 0.85,
					"deferred fatigue changes the actual attribute");
			// clear plus a medicine tick must leave the fatigue in place.
			LaboratoryArts.clear(f.p);
			LaboratoryArts.medicineTick(f.p);
			f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), normal * 0.85,
					"skill cleanup cannot erase physical fatigue");
			f.ticks(160);
			f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), normal,
					"fatigue expiry restores exact baseline");
			f.near(f.sp(), sp, "physical dose has no ongoing SP debit");

			ready(f, "revamp_moon_dose");
			// The zombie is diagnosed, then moved to 7 blocks before the dart. Turning to yaw 110
			// after the cast checks the thrown dart keeps its path. Health 100 to 92.5 is a 7.5
			// loss, read here as 6 damage raised by 25%. One dose is used and no bottle comes
			// back.
			Zombie z = f.zombie(0, 3);
			f.bind("revamp_moon_diagnostico");
			f.aim(z.getEyePosition());
			f.cast();
			f.ticks(20);
			f.ck(LaboratoryArts.diagnosed(f.p, z, 0), "Professor can clinically examine an actual hostile undead");
			z.snapTo(f.at.add(0, 0, 7));
			f.bind("revamp_moon_dose");
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(0), 2));
			f.aim(z.getEyePosition());
			sp = f.sp();
			f.cast();
			f.p.setYRot(110);
			fly(f, 12);
			f.near(f.sp(), sp - 7.5, "precise dart exact cost");
			f.near(z.getHealth(), 92.5, "diagnosed solar dart deals measured 25% bonus");
			f.near(ArcaneGeometry.count(f.p, LaboratoryRecipe.item(0)), 1, "actual dart consumes one dose");
			f.near(ArcaneGeometry.count(f.p, Items.GLASS_BOTTLE), 0, "thrown glass is not returned");

			ready(f, "revamp_moon_dose");
			// The wolf is tamed by the player, frozen with no AI, and registered in the fixture's
			// actor list like the other spawned entities. It is poisoned for 1200 ticks so it is a
			// valid patient.
			Wolf wolf = EntityTypes.WOLF.create(f.l, EntitySpawnReason.EVENT);
			f.ck(wolf != null, "native allied treatment patient");
			wolf.tame(f.p);
			wolf.snapTo(f.at.add(0, 0, 3));
			wolf.setNoAi(true);
			f.l.addFreshEntity(wolf);
			f.actors.add(wolf);
			f.area.ensureVisible();
			wolf.addEffect(new MobEffectInstance(MobEffects.POISON, 1200, 1));
			f.bind("revamp_moon_diagnostico");
			f.aim(wolf.getEyePosition());
			f.cast();
			f.ticks(20);
			f.ck(LaboratoryArts.diagnosed(f.p, wolf, 1), "poison diagnosis carries patient identity");
			// 601 ticks after diagnosis the record must no longer count. The wolf is then
			// diagnosed again, so the dart that follows gets a fresh diagnosis.
			f.ticks(601);
			f.ck(!LaboratoryArts.diagnosed(f.p, wolf, 1), "old medical record cannot keep a permanent bonus");
			f.bind("revamp_moon_diagnostico");
			f.aim(wolf.getEyePosition());
			f.cast();
			f.ticks(20);
			// The wolf is moved to 6 blocks before the throw. The dart must still reach it, cure
			// the poison, charge 7.5 and leave more than 100 ticks of poison protection.
			wolf.snapTo(f.at.add(0, 0, 6));
			f.bind("revamp_moon_dose");
			f.aux();
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(1), 2));
			f.aim(wolf.getEyePosition());
			sp = f.sp();
			f.cast();
			fly(f, 12);
			f.ck(!wolf.hasEffect(MobEffects.POISON), "actual dart collision treats the moving-away pet");
			f.near(f.sp(), sp - 7.5, "pet treatment exact charge");
			f.ck(wolf.getPersistentData().getLongOr("lotm_lab_poison_until", 0)
					- f.clock.getGameTime() > 100, "recent exact diagnosis improves antivenom protection duration");

			ready(f, "revamp_moon_dose");
			z.snapTo(f.at.add(0, 0, 7));
			f.fresh(z);
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(0)));
			// A wall 3 blocks out sits between the caster and the zombie at 7, so the dart must
			// hit the wall, leave the zombie at 100 health and vanish.
			f.wall(f.base.offset(0, 0, 3), true);
			f.aim(z.getEyePosition());
			f.cast();
			fly(f, 12);
			f.near(z.getHealth(), 100, "real wall intercepts dart");
			f.ck(shots(f).isEmpty(), "wall impact consumes projectile");
			f.wall(f.base.offset(0, 0, 3), false);

			ready(f, "revamp_moon_dose");
			f.aux();
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(1)));
			// At yaw 90 there is no valid patient in view, so the cast must cost nothing and keep
			// the dose.
			f.p.setYRot(90);
			sp = f.sp();
			f.cast();
			f.near(f.sp(), sp, "invalid treatment patient refused before payment");
			f.near(ArcaneGeometry.count(f.p, LaboratoryRecipe.item(1)), 1,
					"invalid treatment preserves dose");

			ready(f, "revamp_moon_perfumes");
			f.aux();
			f.aux();
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(5)));
			sp = f.sp();
			f.cast();
			f.near(f.sp(), sp - 7.5, "mental perfume exact cost");
			// Starting from full sanity, each strike of 8 costs 4 while the two charges last (96,
			// then 92). The third costs the full 8, down to 84.
			OccultService.madness(f.p, "visionary_7_frenesi", 8);
			f.near(OccultService.state(f.p).sanity, 96, "first actual mental strike halves sanity damage");
			OccultService.madness(f.p, "visionary_7_frenesi", 8);
			f.near(OccultService.state(f.p).sanity, 92, "second mental charge works");
			OccultService.madness(f.p, "visionary_7_frenesi", 8);
			f.near(OccultService.state(f.p).sanity, 84, "exhausted perfume cannot protect a third strike");

			ready(f, "revamp_moon_perfumes");
			f.aux();
			f.aux();
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(5)));
			f.cast();
			// A proposed strike of 100 ends at 91. The 9 lost is half of an 18-point capped loss,
			// so the halving applies after the cap.
			OccultService.madness(f.p, "visionary_7_frenesi", 100);
			f.near(OccultService.state(f.p).sanity, 91,
					"ward halves actual capped sanity loss, not the uncapped proposal");

			ready(f, "revamp_moon_perfumes");
			Spider spider = EntityTypes.SPIDER.create(f.l, EntitySpawnReason.EVENT);
			f.ck(spider != null, "native scent-driven enemy");
			spider.snapTo(f.at.add(0, 0, 8));
			spider.setNoAi(true);
			f.l.addFreshEntity(spider);
			f.actors.add(spider);
			f.area.ensureVisible();
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(3)));
			f.cast();
			// With the scent perfume active, a spider at 8 blocks cannot take the player as
			// target, one at 3 blocks can, and after the player hits it the target is accepted
			// again even back at 8.
			spider.setTarget(f.p);
			f.ck(spider.getTarget() == null, "actual distant scent acquisition is blocked");
			spider.snapTo(f.at.add(0, 0, 3));
			spider.setTarget(f.p);
			f.ck(spider.getTarget() == f.p, "close enemy still sees the player");
			spider.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 2);
			spider.snapTo(f.at.add(0, 0, 8));
			spider.setTarget(null);
			spider.setTarget(f.p);
			f.ck(spider.getTarget() == f.p, "attacking reveals the scent veil");
			spider.discard();

			ready(f, "revamp_moon_perfumes");
			f.aux();
			f.p.getInventory().add(new ItemStack(LaboratoryRecipe.item(4)));
			// The zombie stands inside the cloud area and a second zombie sits behind a wall at 7.
			// The ground block at depth -1 gives the bottle a surface to land on. Slowing means
			// under 70% of the pre-cast speed.
			z.snapTo(f.at.add(1.2, 0, 6));
			f.fresh(z);
			double zspeed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
			Zombie covered = f.zombie(0, 8);
			f.wall(f.base.offset(0, 0, 7), true);
			f.ground(f.base.offset(0, -1, 6));
			f.cast();
			fly(f, 12);
			JsonObject cloudInfo = new JsonObject();
			LaboratoryArts.snapshot(f.p, cloudInfo);
			// The printed line records cloud state, speeds, position and shot count.
			System.out.println("LAB_CLOUD_DIAGNOSTIC " + cloudInfo
					+ " speed=" + z.getAttributeValue(Attributes.MOVEMENT_SPEED)
					+ " base=" + zspeed + " pos=" + z.position()
					+ " shots=" + shots(f).size());
			f.ck(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < zspeed * 0.7,
					"actual bottle impact creates an effective fixed cloud");
			f.near(covered.getAttributeValue(Attributes.MOVEMENT_SPEED), zspeed, "cloud respects real cover");
			// The new wall breaks the caster's line of sight, so the next tick shows the cloud
			// works without it.
			f.wall(f.base.offset(0, 0, 3), true);
			f.ck(!f.p.hasLineOfSight(z), "caster actually moves behind separate cover");
			f.ticks(1);
			f.ck(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < zspeed * 0.7,
					"fixed cloud works without maintaining caster line of sight");
			f.wall(f.base.offset(0, 0, 3), false);
			// Moving out 6 blocks sideways must restore the exact speed, and returning must slow
			// again within 5 ticks.
			z.snapTo(f.at.add(6, 0, 6));
			f.ticks(1);
			f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED), zspeed, "leaving cloud removes its own slow");
			z.snapTo(f.at.add(1.2, 0, 6));
			f.ticks(5);
			f.ck(z.getAttributeValue(Attributes.MOVEMENT_SPEED) < zspeed * 0.7, "re-entry applies bounded cloud slow");
			// A second player at tyrant 6 casts a blade at the cloud. Its bolts are ticked by hand
			// for 12 ticks, after which the zombie must be back at full speed.
			SeaFixture.Probe wind = new SeaFixture.Probe(f.l, "LaboratoryWind");
			wind.snapTo(f.at.add(5, 0, 6));
			f.l.addNewPlayer(wind);
			f.actors.add(wind);
			f.area.ensureVisible();
			PlayerService.save(wind, CharacterState.adminSequence("tyrant", 6));
			wind.lookAt(EntityAnchorArgument.Anchor.EYES, f.at.add(0, 0.2, 6));
			RevampRuntime.cast(wind, "revamp_tirano_lamina");
			for (int n = 0; n < 12; n++) {
				f.ticks(1);
				RevampRuntime.tick(wind);
				for (Snowball bolt : f.l.getEntitiesOfClass(Snowball.class,
						wind.getBoundingBox().inflate(20), b -> b.getPersistentData()
								.getBooleanOr("lotm_sea_bolt", false)))
					bolt.tick();
			}
			f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED), zspeed,
					"actual Tyrant wind projectile disperses cloud");
			RevampRuntime.clear(wind);
			f.wall(f.base.offset(0, 0, 7), false);

			ready(f, "revamp_moon_laboratorio");
			ingredients(f, 0, 1);
			f.ground(station);
			// The use permission is set on WorldService itself, so it is put back to always-true
			// right after the refusal is checked.
			WorldService.setUsePermission((p, b) -> false);
			sp = f.sp();
			f.cast();
			f.near(f.sp(), sp, "claim rejection is free");
			f.ck(!LaboratoryArts.busy(f.p), "protected station cannot start");
			WorldService.setUsePermission((p, b) -> true);

			// The summary fields are fixed values. Reaching this point means every check above has
			// passed.
			JsonObject result = new JsonObject();
			result.addProperty("status", "PASS");
			result.addProperty("checks", f.checks);
			result.addProperty("modules", 3);
			result.addProperty("physicalMedicines", 6);
			result.addProperty("nativeRecipeConservation", true);
			result.addProperty("nativeDrinksDartsAndDiagnosis", true);
			result.addProperty("actualPerfumeAndWindCounterplay", true);
			result.addProperty("physicalFatiguePersistsSkillCleanup", true);
			result.addProperty("clientOpened", false);
			Path out = Path.of("build-reports/0720/laboratory-server.json");
			Files.createDirectories(out.getParent());
			Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(result));
			return f.checks;
		}
	}

	/**
	 * The private constructor keeps this holder of static methods from being instantiated.
	 */
	private LaboratorySmoke() {
	}
}
