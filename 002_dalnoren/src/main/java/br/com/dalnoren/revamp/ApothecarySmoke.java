/*
 * Runs a server-side scenario against the Moon Apothecary abilities and items and counts how many
 * checks it makes. Each section sets up the player with ready, then drives real casts, ticks,
 * damage, drinking and throwing through the fixture and compares the results with exact expected
 * numbers. The fixture's state carries over between sections, so tick waits and inventory clears
 * are placed to reset cooldowns and counts before the next step. At the end it writes a
 * pretty-printed JSON report and returns the check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.item.CreativeContent;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Runtime PASS/FAIL proof for item conservation and physically authored Apothecary formulas. */
public final class ApothecarySmoke {
	private ApothecarySmoke(){}
	/**
	 * Resets the fixture at sequence 9, stores a Moon sequence-9 character for the player and
	 * binds the given ability key, so the next cast uses that ability.
	 */
	private static void ready(SeaFixture fx, String key) {
		fx.ready(9, ""); PlayerService.save(fx.p, CharacterState.adminSequence("moon", 9)); fx.bind(key);
	}

	/**
	 * Calls use and then finishUsingItem directly, so the test never waits the 24-tick use
	 * duration. The returned stack is put back in the main hand because finishUsingItem may
	 * replace it with a bottle.
	 */
	private static ItemStack drink(SeaFixture fx, int formula, int count) {
		ItemStack bundle = new ItemStack(ApothecaryArts.medicine(formula), count);
		fx.p.setItemSlot(EquipmentSlot.MAINHAND, bundle);
		Item item = bundle.getItem();
		item.use(fx.l, fx.p, InteractionHand.MAIN_HAND); fx.p.stopUsingItem();
		ItemStack after = item.finishUsingItem(bundle, fx.l, fx.p);
		fx.p.setItemSlot(EquipmentSlot.MAINHAND, after); return after;
	}

	/**
	 * Adds `each` of every input item for the formula, for example two of each for a two-dose
	 * batch.
	 */
	private static void ingredients(SeaFixture fx, int formula, int each) {
		for (Item item: ApothecaryArts.inputs(formula)) fx.p.getInventory().add(new ItemStack(item, each));
	}

	public static int run(MinecraftServer server) throws Exception {
		// The fixture is closed by try-with-resources even when a step throws.
		try (SeaFixture fx = new SeaFixture(server, 21248)) {
			fx.ck(RevampModules.ids().containsAll(ApothecaryArts.ids()) && RevampModules.ids().containsAll(MoonBond.ids()), "six Moon executors joined the registry");
			for (String id: ApothecaryArts.ids()) {
				// Every Apothecary ability must be acquired at Moon sequence 9 and must not be
				// acquired by a Sun sequence-5 character.
				fx.ck(RevampModules.acquired(CharacterState.adminSequence("moon",9), id), "S9 authority "+id);
				fx.ck(!RevampModules.acquired(CharacterState.adminSequence("sun",5), id), "foreign Pathway cannot brew with Moon authority");
			}
			fx.ck(RevampModules.get("revamp_moon_herbalismo").ability().role().equals("passive"), "herbal knowledge has no active slot requirement");
			// Formulas 0 to 2 are the only ones checked here, and each must be listed in the
			// utilities creative category.
			for (int formula=0; formula<3; formula++) {
				ItemStack display = new ItemStack(ApothecaryArts.medicine(formula));
				fx.ck(CreativeContent.category(display)==CreativeContent.Category.UTILITIES && CreativeContent.stacks().stream().anyMatch(s->s.is(display.getItem())), "every new medicine has a real creative browsing home");
			}

			// Diagnosis: a real shift produces an actual examination.
			ready(fx, "revamp_moon_diagnostico");
			// After 8 health is removed, the sp() reading must stay unchanged for the first 19
			// ticks of the diagnosis.
			fx.p.setHealth(fx.p.getMaxHealth()-8f); double sp = fx.sp(); fx.shift(); fx.ticks(19);
			fx.near(fx.sp(), sp, "diagnosis does not charge before completion");
			// On the 20th tick the reading drops by exactly 1, while health stays at max minus 8.
			fx.p.setYRot(150f); fx.ticks(1); fx.near(fx.sp(), sp-1, "diagnosis actual price");
			fx.near(fx.p.getHealth(), fx.p.getMaxHealth()-8f, "diagnosis is information rather than free healing");
			JsonObject out = new JsonObject(); ApothecaryArts.snapshot(fx.p, out);
			fx.ck(out.has("medicalRecord") && out.getAsJsonObject("medicalRecord").get("health").getAsFloat()==fx.p.getHealth(), "actual examination stored with observed health");
			// After clear and aux, the stored medical record must still be in the snapshot.
			ApothecaryArts.clear(fx.p); fx.aux(); out = new JsonObject(); ApothecaryArts.snapshot(fx.p, out);
			fx.ck(out.has("medicalRecord"), "dated examination survives transient cleanup");

			// A real crafting-table pharmacy makes two real doses from real ingredients in one paid batch.
			ready(fx, "revamp_moon_farmacia"); BlockPos station = fx.base.offset(0,-1,3); fx.l.setBlock(station, Blocks.CRAFTING_TABLE.defaultBlockState(), 2); fx.ground(station);
			// Casting with no ingredients must not start preparation and must leave the sp()
			// reading unchanged.
			sp = fx.sp(); fx.cast(); fx.ck(!ApothecaryArts.busy(fx.p), "empty supplies refuse before preparation"); fx.near(fx.sp(), sp, "empty supplies never charge");
			// aux is invoked while sneaking, and the shift key is released before the cast.
			ingredients(fx, 0, 2); fx.p.setShiftKeyDown(true); fx.aux(); fx.p.setShiftKeyDown(false); fx.cast();
			fx.ck(ApothecaryArts.busy(fx.p), "physical station starts pharmacy"); fx.ticks(59);
			// At tick 59 both copies of every ingredient are still in the inventory, so nothing is
			// taken before completion.
			for (Item item: ApothecaryArts.inputs(0)) fx.near(ArcaneGeometry.count(fx.p, item), 2, "uncommitted ingredient remains real");
			// A small move and turn happen right before the 60th tick, and the batch must still
			// complete.
			fx.p.snapTo(fx.p.position().add(0.1,0,0)); fx.p.setYRot(100f); fx.ticks(1);
			// A two-dose batch costs 3 in total; the single-dose batches below also cost 3, so the
			// cost is per batch and not per dose.
			fx.near(fx.sp(), sp-3, "two-dose batch has exact fixed preparation cost");
			for (Item item: ApothecaryArts.inputs(0)) fx.near(ArcaneGeometry.count(fx.p, item), 0, "every ingredient consumed exactly twice");
			fx.near(ArcaneGeometry.count(fx.p, LotmMod.POULTICE.get()), 2, "exactly two usable doses minted");
			fx.p.getInventory().clearContent();

			// Real drinking: the first point heals after two seconds, the full course reaches 3 HP and no vanilla effect remains.
			fx.p.setHealth(fx.p.getMaxHealth()-8f); float hp=fx.p.getHealth();
			// Drinking from a stack of 2 leaves 1, and the bottle goes to the inventory through
			// ApothecaryMedicine.bottle.
			ItemStack bundle = drink(fx, 0, 2); fx.ck(bundle.is(LotmMod.POULTICE.get()) && bundle.getCount()==1, "one real dose consumed from a stack");
			fx.near(ArcaneGeometry.count(fx.p, Items.GLASS_BOTTLE), 1, "one empty bottle returned"); fx.ticks(39); fx.near(fx.p.getHealth(), hp, "no immediate healing disguised as a course");
			// Healing is +1 at tick 40 and +3 in total by tick 120, so one point arrives every 40
			// ticks.
			fx.ticks(1); fx.near(fx.p.getHealth(), hp+1, "native HP heals first one point after two seconds"); fx.ticks(80);
			fx.near(fx.p.getHealth(), hp+3, "full course restores exactly three HP over six seconds"); fx.ck(!fx.p.hasEffect(MobEffects.REGENERATION), "no uncontrolled vanilla regeneration left behind");
			// An immediate second finishUsingItem is refused, so the count stays 1 and no bottle
			// is added.
			int bottles=ArcaneGeometry.count(fx.p, Items.GLASS_BOTTLE); ItemStack not = bundle.getItem().finishUsingItem(bundle, fx.l, fx.p);
			fx.near(not.getCount(), 1, "eight-second shared cooldown refuses a second dose"); fx.near(ArcaneGeometry.count(fx.p, Items.GLASS_BOTTLE), bottles, "cooldown refusal never returns a second bottle");
			// 40 + 80 + 41 = 161 ticks have passed since the first drink, one more than an
			// eight-second (160-tick) cooldown. A single-dose stack comes back as a glass bottle
			// from the empty-stack branch.
			fx.ticks(41); hp=fx.p.getHealth(); bundle=drink(fx,0,1); fx.ck(bundle.is(Items.GLASS_BOTTLE), "single-dose consumption replaces exactly one bottle"); fx.ticks(40); fx.near(fx.p.getHealth(), hp+1, "second treatment begins physically");
			// Invulnerability and damage cooldown are zeroed so the 1-point hit registers; after
			// it, 80 ticks bring no further healing.
			fx.p.setInvulnerableTime(0); fx.p.damageCooldownTime=0; fx.p.hurtServer(fx.l, fx.l.damageSources().generic(), 1f);
			hp=fx.p.getHealth(); fx.ticks(80); fx.near(fx.p.getHealth(), hp, "real damage interrupts remaining treatment without refund or duplication");

			// Real antidote consumes, herbalism shortens Poison I once, and stronger poison is refused.
			fx.ticks(161); fx.p.addEffect(new MobEffectInstance(MobEffects.POISON,100,0)); fx.ck(fx.p.getEffect(MobEffects.POISON).getDuration()==85, "herbalism shortens Poison I once by fifteen percent");
			bundle=drink(fx,1,1); fx.ck(bundle.is(Items.GLASS_BOTTLE) && !fx.p.hasEffect(MobEffects.POISON), "real antidote consumes one dose and removes compatible poison");
			// Poison at amplifier 1 keeps its full 100-tick duration, and the antidote must then
			// be refused with the stack unchanged.
			fx.ticks(161); fx.p.addEffect(new MobEffectInstance(MobEffects.POISON,100,1)); fx.ck(fx.p.getEffect(MobEffects.POISON).getAmplifier()==1 && fx.p.getEffect(MobEffects.POISON).getDuration()==100, "stronger poison remains outside S9 tolerance");
			bundle=drink(fx,1,1); fx.ck(bundle.is(LotmMod.COMMON_ANTIDOTE.get()) && fx.p.hasEffect(MobEffects.POISON), "incompatible antidote refuses without consuming a bottle");
			// With a fresh character state, the poison stays at 100 ticks, but the antidote still
			// works.
			fx.p.removeAllEffects(); PlayerService.save(fx.p, CharacterState.newState()); fx.p.addEffect(new MobEffectInstance(MobEffects.POISON,100,0));
			fx.ck(fx.p.getEffect(MobEffects.POISON).getDuration()==100, "passive does not leak to non-Beyonders"); bundle=drink(fx,1,1); fx.ck(bundle.is(Items.GLASS_BOTTLE) && !fx.p.hasEffect(MobEffects.POISON), "a physical preparation is usable by a non-Beyonder");

			// A damage interruption during preparation charges nothing and keeps the ingredients.
			ready(fx, "revamp_moon_farmacia"); fx.ground(station); ingredients(fx, 0, 1); sp=fx.sp(); fx.cast(); fx.ticks(20);
			fx.p.setInvulnerableTime(0); fx.p.damageCooldownTime=0; fx.p.hurtServer(fx.l, fx.l.damageSources().generic(), 1f);
			fx.ck(!ApothecaryArts.busy(fx.p), "native injury cancels station preparation"); fx.near(fx.sp(), sp, "interrupted pharmacy has no Spirituality charge");
			for (Item item: ApothecaryArts.inputs(0)) fx.near(ArcaneGeometry.count(fx.p, item), 1, "interrupted pharmacy preserves physical ingredients");

			// Station removal at completion is an authoritative physical refusal, not a gratuitous batch.
			fx.ground(station); fx.cast(); fx.l.setBlock(station, Blocks.STONE.defaultBlockState(),2); fx.ticks(60);
			fx.near(fx.sp(), sp, "removed station cannot complete paid preparation"); fx.ck(ArcaneGeometry.count(fx.p, LotmMod.POULTICE.get())==0, "removed station never fabricates medicine");
			// The table is restored and 161 ticks pass to clear cooldowns, and the inventory is
			// emptied so the bottle count below starts at zero.
			fx.l.setBlock(station, Blocks.CRAFTING_TABLE.defaultBlockState(),2); ready(fx, "revamp_moon_farmacia"); fx.ticks(161); fx.p.getInventory().clearContent();

			// The irritant is a real thrown projectile: weakness and blindness on hit, no damage, no bottle.
			Zombie enemy=fx.zombie(0,4); float enemyHP=enemy.getHealth();
			ItemStack irritant = new ItemStack(LotmMod.IRRITANT.get(), 2); fx.p.setItemSlot(EquipmentSlot.MAINHAND, irritant);
			fx.aim(enemy.getEyePosition()); ((ApothecaryMedicine)LotmMod.IRRITANT.get()).use(fx.l, fx.p, InteractionHand.MAIN_HAND);
			fx.ck(irritant.getCount()==1, "throw consumes one physical irritant");
			// Only snowballs carrying the irritant within 10 blocks of the player are counted, and
			// exactly one must exist.
			List<Snowball> shots = fx.l.getEntitiesOfClass(Snowball.class, fx.p.getBoundingBox().inflate(10), e->e.getItem().is(LotmMod.IRRITANT.get()));
			fx.ck(shots.size()==1, "irritant is an actual native projectile");
			// Runs for at most 10 iterations, each advancing the world one tick and the projectile
			// one extra step, and stops once the projectile is gone.
			for (int n=0; n<10 && shots.getFirst().isAlive(); n++) { fx.ticks(1); shots.getFirst().tick(); }
			fx.ck(enemy.hasEffect(MobEffects.WEAKNESS) && enemy.hasEffect(MobEffects.BLINDNESS), "native flight and collision deliver the irritant effects");
			fx.near(enemy.getHealth(), enemyHP, "irritant never invents direct damage");
			fx.near(ArcaneGeometry.count(fx.p, Items.GLASS_BOTTLE), 0, "a shattered throwable does not duplicate an empty bottle");

			// Every formula completes at its station with an exact batch cost and ingredient conservation.
			for (int formula=0; formula<3; formula++) {
				ready(fx, "revamp_moon_farmacia");
				fx.l.setBlock(station, formula==1 ? Blocks.CAULDRON.defaultBlockState() : Blocks.CRAFTING_TABLE.defaultBlockState(), 2);
				for (int n=0; n<formula; n++) fx.aux();
				ingredients(fx, formula, 1); fx.ground(station); sp=fx.sp(); fx.cast();
				fx.ck(ApothecaryArts.busy(fx.p), "every actual recipe starts at its native station "+formula);
				// Each single-dose batch costs exactly 3 and yields exactly one item, using up
				// every ingredient.
				fx.ticks(60); fx.near(fx.sp(), sp-3, "each real formula costs exactly one batch formula="+formula);
				fx.near(ArcaneGeometry.count(fx.p, ApothecaryArts.medicine(formula)), 1, "actual native recipe output "+formula);
				for (Item item: ApothecaryArts.inputs(formula)) fx.near(ArcaneGeometry.count(fx.p, item), 0, "real formula ingredient conservation "+formula);
			}

			// In-tile undiscovered herb can only be recognized after real collection of its actual ingredient.
			ready(fx, "revamp_moon_farmacia");
			// Uses the first catalog source that is an expansion node of kind plant; orElseThrow
			// ends the run if there is none.
			ExpansionWorldCatalog.Source herb=ExpansionWorldCatalog.INSTANCE.sources().stream().filter(s->s.expansionNode()&&s.kind().equals("plant")).findFirst().orElseThrow();
			BlockPos cell=fx.base.offset(2,0,2); ExpansionSourceBlock plant=(ExpansionSourceBlock)ExpansionContent.SOURCES.get(herb.ingredientId()).get(); fx.l.setBlock(cell,plant.defaultBlockState(),2);
			// Aims 0.4 below the block's centre. Before the ingredient is collected, no herb may
			// be reported as known.
			fx.aim(Vec3.atCenterOf(cell).add(0,-0.4,0)); fx.ck(ApothecaryArts.knownHerb(fx.p).isEmpty(), "unknown visible herb never receives a fabricated discovery marker");
			fx.p.getInventory().add(new ItemStack(LotmMod.item(herb.ingredientId())));
			// Keeps tickCount off a multiple of 200 before the scan runs.
			if (fx.p.tickCount%200==0) fx.p.tickCount++; ExplorationJournal.scan(fx.p);
			fx.ck(ApothecaryArts.knownHerb(fx.p).equals(herb.ingredientId()), "real collected ingredient unlocks recognition of its actual source block");
			// After 40 more ticks, the block must be unchanged and exactly one ingredient held.
			BlockState material=fx.l.getBlockState(cell); fx.ticks(40); fx.ck(fx.l.getBlockState(cell).equals(material)&&ArcaneGeometry.count(fx.p,LotmMod.item(herb.ingredientId()))==1,"recognition neither harvests nor duplicates resources");

			// Reached only when no earlier step threw. The report records PASS, the module and
			// check counts, and fixed flags for the proven areas.
			out=new JsonObject(); out.addProperty("status","PASS"); out.addProperty("modules",3); out.addProperty("checks",fx.checks);
			out.addProperty("nativeMedicineConservation",true); out.addProperty("nativeHealingPoisonAndProjectile",true); out.addProperty("knownHerbRecognition",true); out.addProperty("noQuestRequirement",true); out.addProperty("clientOpened",false);
			// Creates the build-reports directory if it is missing, then overwrites the report
			// file.
			var target=Path.of("build-reports/0670/apothecary-server.json"); Files.createDirectories(target.getParent()); Files.writeString(target,new GsonBuilder().setPrettyPrinting().create().toJson(out)); return fx.checks;
		}
	}
}
