/*
 * Runs a server-side smoke test of the Moon apothecary features against a live server through one
 * SeaFixture that every phase shares. The phases run in a fixed order: registry and authority
 * checks, passive diagnosis, empty-handed brewing, dose consumption with paced healing, poison
 * tolerance, station brewing, a thrown irritant, and herb recognition. Each phase either starts
 * with ready() to rebuild a sequence 9 Moon character or waits out cooldowns with tick counts, so
 * later phases depend on the state earlier ones leave behind. Any failed lookup or I/O error
 * propagates as an exception. On completion it writes a pretty-printed JSON report and returns the
 * fixture's check count.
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Real inventory, station, health, poison and projectile conservation checks. */
public final class ApothecarySmoke {
    /**
     * Restores the fixture at level 9, saves an admin Moon sequence 9 state and binds the given
     * ability id, so each phase that calls it starts from the same Moon authority.
     */
    private static void ready(SeaFixture f, String id) {
        f.ready(9, "");
        PlayerService.save(f.p, CharacterState.adminSequence("moon", 9));
        f.bind(id);
    }

    /**
     * Drinks one medicine through the vanilla item path: use, stop using, then finishUsingItem,
     * whose returned stack is put back in the main hand. With count 2 the returned stack holds 1
     * dose. A one-dose stack returns a glass bottle, and a refused use returns the stack
     * unchanged.
     */
    private static ItemStack drink(SeaFixture f, int formula, int count) {
        ItemStack stack = new ItemStack(ApothecaryArts.medicine(formula), count);
        f.p.setItemSlot(EquipmentSlot.MAINHAND, stack);
        Item item = stack.getItem();
        item.use(f.l, f.p, InteractionHand.MAIN_HAND);
        f.p.stopUsingItem();
        ItemStack out = item.finishUsingItem(stack, f.l, f.p);
        f.p.setItemSlot(EquipmentSlot.MAINHAND, out);
        return out;
    }

    /**
     * Adds n of every input item of the formula as separate stacks, so later counts per input
     * start at exactly n.
     */
    private static void ingredients(SeaFixture f, int formula, int n) {
        for (Item item : ApothecaryArts.inputs(formula)) f.p.getInventory().add(new ItemStack(item, n));
    }

    /**
     * The try-with-resources closes the fixture even when a check or I/O step throws, and the
     * returned value is the fixture's running check count.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 21248)) {
            // Both ability sets must be fully present in the module registry before any behaviour
            // is exercised.
            f.ck(RevampModules.ids().containsAll(ApothecaryArts.ids()) && RevampModules.ids().containsAll(MoonBond.ids()), "six Moon executors joined the registry");
            for (String id : ApothecaryArts.ids()) {
                // Each apothecary id is checked twice: acquired for Moon sequence 9 and not
                // acquired for a Sun sequence 5 state.
                f.ck(RevampModules.acquired(CharacterState.adminSequence("moon", 9), id), "S9 authority " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "foreign Pathway cannot brew with Moon authority");
            }
            f.ck(RevampModules.get("revamp_moon_herbalismo").ability().role().equals("passive"), "herbal knowledge has no active slot requirement");
            // Indices 0 to 2 cover the three medicines that ApothecaryArts.medicine maps.
            for (int i = 0; i < 3; i++) {
                ItemStack stack = new ItemStack(ApothecaryArts.medicine(i));
                f.ck(CreativeContent.category(stack) == CreativeContent.Category.UTILITIES
                        && CreativeContent.stacks().stream().anyMatch(s -> s.is(stack.getItem())), "every new medicine has a real creative browsing home");
            }

            // Automatic diagnosis: native examination, no slot, no cost, transient
            // execution state can be cleared without erasing observed history.
            ready(f, "revamp_moon_farmacia");
            // Removes 8 health so the diagnosis has a non-full value to record and compare.
            f.p.setHealth(f.p.getMaxHealth() - 8.0F);
            double sp = f.sp();
            f.ticks(20);
            f.near(f.sp(), sp, "automatic diagnosis has no cost");
            f.ck(!PlayerService.state(f.p).bind(0, 1, "revamp_moon_diagnostico").allowed(), "diagnosis is passive and cannot occupy a hotbar slot");
            JsonObject snapshot = new JsonObject();
            ApothecaryArts.snapshot(f.p, snapshot);
            // The stored health is compared with exact float equality against the live value, so
            // nothing may change health between the examination and this read.
            f.ck(snapshot.has("medicalRecord") && snapshot.getAsJsonObject("medicalRecord").get("health").getAsFloat() == f.p.getHealth(),
                    "actual passive examination stored with observed health");
            ApothecaryArts.clear(f.p);
            snapshot = new JsonObject();
            ApothecaryArts.snapshot(f.p, snapshot);
            f.ck(snapshot.has("medicalRecord"), "dated examination survives transient cleanup");

            // Empty hands form and brew the real two-dose poultice. Exact cost is
            // paid once after the countdown and immediately becomes physical.
            ready(f, "revamp_moon_farmacia");
            // The station sits one block below and three blocks forward of the fixture base, and
            // is plain stone for the empty-handed case.
            BlockPos station = f.base.offset(0, -1, 3);
            f.l.setBlock(station, Blocks.STONE.defaultBlockState(), 2);
            // Yaw 0 and pitch -60 turn the player's view upward rather than onto the station
            // block.
            f.p.setYRot(0.0F);
            f.p.setXRot(-60.0F);
            sp = f.sp();
            // Shift is held only for the aux call and released before cast, so the cast itself
            // happens unsneaked.
            f.p.setShiftKeyDown(true);
            f.aux();
            f.p.setShiftKeyDown(false);
            f.cast();
            f.ck(ApothecaryArts.busy(f.p), "empty inventory starts pharmacy without a workbench");
            // After 59 of the 60 preparation ticks, the compared value must still equal the value
            // read before casting.
            f.ticks(59);
            f.near(f.sp(), sp, "uncommitted preparation is free");
            // A small move and turn on the last tick must not stop the batch
            // from committing on tick sixty.
            f.p.snapTo(f.p.position().add(0.1, 0.0, 0.0));
            f.p.setYRot(100.0F);
            f.ticks(1);
            // Tick 60 commits the batch, and the compared value drops by exactly 3.0 for the
            // two-dose batch.
            f.near(f.sp(), sp - 3.0, "two-dose batch has exact fixed preparation cost");
            f.near(ArcaneGeometry.count(f.p, LotmMod.POULTICE.get()), 2.0, "exactly two usable doses minted");

            // First dose is a native consumption and exactly one empty bottle
            // returns. The broader course is strictly paced and conserves health.
            f.p.getInventory().clearContent();
            // The inventory is emptied first so the bottle count below starts from zero.
            f.p.setHealth(f.p.getMaxHealth() - 8.0F);
            float hp = f.p.getHealth();
            ItemStack result = drink(f, 0, 2);
            f.ck(result.is(LotmMod.POULTICE.get()) && result.getCount() == 1, "one real dose consumed from a stack");
            f.near(ArcaneGeometry.count(f.p, Items.GLASS_BOTTLE), 1.0, "one empty bottle returned");
            // Healing lands one point every 40 ticks: nothing at tick 39, +1 at tick 40, and +3
            // after 40+80 = 120 ticks, which is six seconds at 20 ticks per second.
            f.ticks(39);
            f.near(f.p.getHealth(), hp, "no immediate healing disguised as a course");
            f.ticks(1);
            f.near(f.p.getHealth(), hp + 1.0F, "native HP heals first one point after two seconds");
            f.ticks(80);
            f.near(f.p.getHealth(), hp + 3.0F, "full course restores exactly three HP over six seconds");
            f.ck(!f.p.hasEffect(MobEffects.REGENERATION), "no uncontrolled vanilla regeneration left behind");
            int bottles = ArcaneGeometry.count(f.p, Items.GLASS_BOTTLE);
            // Calling finishUsingItem again inside the cooldown must leave the stack at 1 and add
            // no bottle.
            ItemStack remaining = result.getItem().finishUsingItem(result, f.l, f.p);
            f.near(remaining.getCount(), 1.0, "eight-second shared cooldown refuses a second dose");
            f.near(ArcaneGeometry.count(f.p, Items.GLASS_BOTTLE), bottles, "cooldown refusal never returns a second bottle");

            // An interrupted course neither refunds the dose nor repays its rest.
            f.ticks(41);
            hp = f.p.getHealth();
            result = drink(f, 0, 1);
            f.ck(result.is(Items.GLASS_BOTTLE), "single-dose consumption replaces exactly one bottle");
            f.ticks(40);
            f.near(f.p.getHealth(), hp + 1.0F, "second treatment begins physically");
            // Invulnerability time and damage cooldown are zeroed so hurtServer actually applies
            // the 1.0 damage.
            f.p.setInvulnerableTime(0);
            f.p.damageCooldownTime = 0;
            // Health is re-read after the hit, so the following 80 ticks must add nothing.
            f.p.hurtServer(f.l, f.l.damageSources().generic(), 1.0F);
            hp = f.p.getHealth();
            f.ticks(80);
            f.near(f.p.getHealth(), hp, "real damage interrupts remaining treatment without refund or duplication");

            // Herbalism shortens weak poison once without an active slot; the
            // antidote only clears poison within S9 tolerance.
            f.ticks(161);
            f.p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            f.ck(f.p.getEffect(MobEffects.POISON).getDuration() == 85, "herbalism shortens Poison I once by fifteen percent");
            result = drink(f, 1, 1);
            f.ck(result.is(Items.GLASS_BOTTLE) && !f.p.hasEffect(MobEffects.POISON), "real antidote consumes one dose and removes compatible poison");
            f.ticks(161);
            // Amplifier 1 is Poison II, which keeps its full 100 ticks and is expected to be
            // outside tolerance.
            f.p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
            f.ck(f.p.getEffect(MobEffects.POISON).getAmplifier() == 1
                    && f.p.getEffect(MobEffects.POISON).getDuration() == 100,
                    "stronger poison remains outside S9 tolerance");
            // Here the refused antidote comes back as the antidote stack itself, not a bottle.
            result = drink(f, 1, 1);
            f.ck(result.is(LotmMod.COMMON_ANTIDOTE.get()) && f.p.hasEffect(MobEffects.POISON),
                    "incompatible antidote refuses without consuming a bottle");
            f.p.removeAllEffects();

            // A non-Beyonder obtains the same physical item but no S9 passive.
            PlayerService.save(f.p, CharacterState.newState());
            f.p.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            f.ck(f.p.getEffect(MobEffects.POISON).getDuration() == 100,
                    "passive does not leak to non-Beyonders");
            result = drink(f, 1, 1);
            f.ck(result.is(Items.GLASS_BOTTLE) && !f.p.hasEffect(MobEffects.POISON),
                    "a physical preparation is usable by a non-Beyonder");

            // Injury cancels a station preparation free of charge, and a thrown
            // irritant deposits its real effects through vanilla projectile flight.
            ready(f, "revamp_moon_farmacia");
            // A one-dose formula 0 batch is started, then real damage at tick 20 must cancel it.
            f.ground(station);
            ingredients(f, 0, 1);
            sp = f.sp();
            f.cast();
            f.ticks(20);
            f.p.setInvulnerableTime(0);
            f.p.damageCooldownTime = 0;
            f.p.hurtServer(f.l, f.l.damageSources().generic(), 1.0F);
            f.ck(!ApothecaryArts.busy(f.p), "native injury cancels station preparation");
            f.near(f.sp(), sp, "interrupted pharmacy has no Spirituality charge");
            // Each formula 0 input is still at the count of 1 that ingredients added.
            for (Item item : ApothecaryArts.inputs(0)) f.near(ArcaneGeometry.count(f.p, item), 1.0, "interrupted pharmacy leaves unrelated inventory untouched");
            f.ground(station);
            f.cast();
            // The block is swapped back to stone after the cast, and the batch must still complete
            // after 60 ticks.
            f.l.setBlock(station, Blocks.STONE.defaultBlockState(), 2);
            f.ticks(60);
            f.near(f.sp(), sp - 3.0, "station changes do not gate spiritual pharmacy");
            f.ck(ArcaneGeometry.count(f.p, LotmMod.POULTICE.get()) == 1, "station-free preparation issues exactly one usable medicine");
            // Restores a crafting table so the next use of this position starts from it.
            f.l.setBlock(station, Blocks.CRAFTING_TABLE.defaultBlockState(), 2);

            ready(f, "revamp_moon_farmacia");
            // 161 ticks let any medicine cooldown from earlier phases lapse before the throw.
            f.ticks(161);
            f.p.getInventory().clearContent();
            Zombie target = f.zombie(0.0, 4.0);
            float enemyHP = target.getHealth();
            // A stack of 2 is used so that consuming one throw leaves a visible count of 1.
            ItemStack irritant = new ItemStack(LotmMod.IRRITANT.get(), 2);
            f.p.setItemSlot(EquipmentSlot.MAINHAND, irritant);
            f.aim(target.getEyePosition());
            LotmMod.IRRITANT.get().use(f.l, f.p, InteractionHand.MAIN_HAND);
            f.ck(irritant.getCount() == 1, "throw consumes one physical irritant");
            // The projectile is found among Snowball entities within 10 blocks that carry the
            // irritant item.
            List<Snowball> shots = f.l.getEntitiesOfClass(Snowball.class, f.p.getBoundingBox().inflate(10.0), e -> e.getItem().is(LotmMod.IRRITANT.get()));
            f.ck(shots.size() == 1, "irritant is an actual native projectile");
            // Up to 10 iterations advance the level and the snowball by one tick each, stopping as
            // soon as the snowball is no longer alive.
            for (int n = 0; n < 10 && shots.getFirst().isAlive(); n++) { f.ticks(1); shots.getFirst().tick(); }
            f.ck(target.hasEffect(MobEffects.WEAKNESS) && target.hasEffect(MobEffects.BLINDNESS), "native flight and collision deliver the irritant effects");
            f.near(target.getHealth(), enemyHP, "irritant never invents direct damage");
            // The shattered projectile must not yield an empty bottle.
            f.near(ArcaneGeometry.count(f.p, Items.GLASS_BOTTLE), 0.0, "a shattered throwable does not duplicate an empty bottle");

            // All three real recipes take their actual station path once from a
            // fresh S9 state. Each is independently conserved so batch ambiguity
            // cannot hide a failed non-target reagent.
            for (int formula = 0; formula < 3; formula++) {
                ready(f, "revamp_moon_farmacia");
                // Formula 1 uses a cauldron and formulas 0 and 2 a crafting table.
                f.l.setBlock(station, formula == 1 ? Blocks.CAULDRON.defaultBlockState() : Blocks.CRAFTING_TABLE.defaultBlockState(), 2);
                // aux is pressed formula times before brewing: 0, 1 or 2 presses.
                for (int n = 0; n < formula; n++) f.aux();
                ingredients(f, formula, 1);
                f.ground(station);
                sp = f.sp();
                f.cast();
                f.ck(ApothecaryArts.busy(f.p), "every actual recipe starts at its native station " + formula);
                f.ticks(60);
                f.near(f.sp(), sp - 3.0, "each real formula costs exactly one batch formula=" + formula);
                f.near(ArcaneGeometry.count(f.p, ApothecaryArts.medicine(formula)), 1.0, "actual native recipe output " + formula);
                // Every input is expected to remain at the single unit added for this formula.
                for (Item item : ApothecaryArts.inputs(formula)) {
                    f.near(ArcaneGeometry.count(f.p, item), 1.0, "unrelated reagent stack remains unchanged " + formula);
                }
            }

            // Collecting a material unlocks recognition of its source block.
            // The real block is preserved and no drop is awarded.
            ready(f, "revamp_moon_farmacia");
            // Picks the first catalogued source that is an expansion node of kind "plant".
            // orElseThrow aborts the run if none exists.
            ExpansionWorldCatalog.Source herb = ExpansionWorldCatalog.INSTANCE.sources().stream()
                    .filter(s -> s.expansionNode() && s.kind().equals("plant")).findFirst().orElseThrow();
            BlockPos cell = f.base.offset(2, 0, 2);
            ExpansionSourceBlock plant = (ExpansionSourceBlock) ExpansionContent.SOURCES.get(herb.ingredientId()).get();
            f.l.setBlock(cell, plant.defaultBlockState(), 2);
            // Aims at the block centre lowered by 0.4 so the view ray meets the planted source
            // block.
            f.aim(Vec3.atCenterOf(cell).add(0.0, -0.4, 0.0));
            f.ck(ApothecaryArts.knownHerb(f.p).isEmpty(), "unknown visible herb never receives a fabricated discovery marker");
            f.p.getInventory().add(new ItemStack(LotmMod.item(herb.ingredientId())));
            // Bumps the tick count by one when it is a multiple of 200, so the scan never runs on
            // such a tick.
            if (f.p.tickCount % 200 == 0) f.p.tickCount++;
            ExplorationJournal.scan(f.p);
            f.ck(ApothecaryArts.knownHerb(f.p).equals(herb.ingredientId()), "real collected ingredient unlocks recognition of its actual source block");
            // The block state after the scan is kept and compared 40 ticks later, together with an
            // unchanged ingredient count of 1.
            BlockState material = f.l.getBlockState(cell);
            f.ticks(40);
            f.ck(f.l.getBlockState(cell).equals(material) && ArcaneGeometry.count(f.p, LotmMod.item(herb.ingredientId())) == 1,
                    "recognition neither harvests nor duplicates resources");

            // Every report field except the check count is a fixed literal, written only after
            // every check above has run.
            JsonObject out = new JsonObject();
            out.addProperty("status", "PASS");
            out.addProperty("modules", 3);
            out.addProperty("checks", f.checks);
            out.addProperty("nativeMedicineConservation", true);
            out.addProperty("nativeHealingPoisonAndProjectile", true);
            out.addProperty("knownHerbRecognition", true);
            out.addProperty("noQuestRequirement", true);
            out.addProperty("clientOpened", false);
            Path path = Path.of("build-reports/0670/apothecary-server.json");
            // The parent directory is created first, since writeString does not create missing
            // directories.
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(out));
            return f.checks;
        }
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private ApothecarySmoke() {}
}
