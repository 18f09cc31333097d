/*
 * Runs a server-side smoke test of the Mother path at sequence 6, driving real zombie kills, menu
 * clicks, casts and ticks against a SeaFixture and asserting the effects through f.ck and f.near.
 * It checks that the biomass reserve comes only from genuine kills, and that laboratory incubation
 * charges biomass and SP once, including through receipt retries and login journal recovery. It
 * then covers treatment, adaptation, cultivation, catalysis and passive freezing protection, all
 * with an empty inventory, and ends by checking that changing identity drops the old reserve.
 * Later checks depend on the balances left by earlier steps, so the steps must stay in this order.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class MotherUsabilitySmoke {
    /**
     * Each kill deals 1000 damage through a player-attack source, so the death is credited to f.p
     * the way a real kill would be. The kill is asserted before the body is discarded.
     */
    static void earn(SeaFixture f, int kills) { for (int i = 0; i < kills; i++) { Zombie victim = f.zombie(10, 10); victim.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 1000f); f.ck(!victim.isAlive(), "resource comes from an actual native mob death"); victim.discard(); } }
    /**
     * Uses a fresh nonce from InteractionMenus, so the call goes through the same path as a player
     * picking the option.
     */
    private static void select(SeaFixture f, String choice) { f.ck(InteractionMenus.select(f.p, InteractionMenus.nonce(f.p), choice), "native Mother selector " + choice); }
    /**
     * Resets runtime state, inventory, pitch, yaw, position and sneaking, moves the clock 1000
     * ticks ahead and refills spirituality to its maximum before binding. Each ability check then
     * starts from the same baseline and a later game time.
     */
    private static void bind(SeaFixture f, String id) { RevampRuntime.clear(f.p); f.p.getInventory().clearContent(); f.p.setXRot(-80f); f.p.setYRot(0f); f.p.snapTo(f.at); f.p.setShiftKeyDown(false); f.clock.setGameTime(f.clock.getGameTime() + 1_000L); var c = PlayerService.state(f.p); c.regenerate(c.maxSpirituality()); PlayerService.save(f.p, c); f.bind(id); }
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 29_632)) {
            var p = f.p; f.ready(6, "");
            PlayerService.save(p, CharacterState.adminSequence("mother", 6)); p.getInventory().clearContent();
            f.ck(BiologicalLab.biomass(p) == 0, "new identity has no fabricated biomass");
            // Binding into slot 0,0 must be refused for all three ids, because they act only as
            // passives.
            f.ck(!PlayerService.state(p).bind(0, 0, "revamp_mother_clima").allowed() && !PlayerService.state(p).bind(0, 0, "revamp_mother_estudo").allowed() && !PlayerService.state(p).bind(0, 0, "revamp_mother_clinica").allowed(), "weather, clinical observation and study are genuinely passive");
            double sp = f.sp(); f.ck(BiologicalLab.cast(p, "revamp_mother_hibridos") && p.containerMenu instanceof BiologicalLabMenu, "hotbar laboratory opens without ingredients");
            // The 36 slots are the player inventory alone. Button 0 starts incubation and must
            // fail while the reserve is zero.
            var menu = (BiologicalLabMenu) p.containerMenu; f.ck(menu.slots.size() == 36 && !menu.clickMenuButton(p, 0), "only player inventory is exposed and unfunded incubation is rejected");
            f.near(f.sp(), sp, "opening and unavailable incubation are free"); menu.removed(p); p.containerMenu = p.inventoryMenu;

            earn(f, 2); f.ck(BiologicalLab.biomass(p) == 2, "ordinary undead kills count without a species or distance ritual");
            f.ck(p.getPersistentData().getLongOr("lotm_mother_study_until", 0L) > f.clock.getGameTime(), "kill automatically prepares the passive adaptation benefit");
            // The lotm_summoned tag marks the body as the player's own, so its death must not add
            // biomass.
            Zombie owned = f.zombie(10, 10); owned.entityTags().add("lotm_summoned"); owned.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1000f); owned.discard();
            f.ck(BiologicalLab.biomass(p) == 2, "summoned bodies cannot recycle into free reserve");
            // The credited value is read right after the kill, so the duplicate harvest below is
            // compared against the post-kill balance.
            Zombie victim = f.zombie(10, 10); victim.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1000f); int credited = BiologicalLab.biomass(p);
            // Feeding the same death back into the harvest handler must leave the reserve
            // unchanged.
            MotherArts.harvested(new LivingDeathEvent(victim, f.l.damageSources().playerAttack(p))); f.ck(BiologicalLab.biomass(p) == credited, "same real death cannot credit twice"); victim.discard();

            BiologicalLab.cast(p, "revamp_mother_hibridos"); menu = (BiologicalLabMenu) p.containerMenu;
            // The expected reserve is 3: two earned kills plus the single credited victim. The
            // summoned zombie adds nothing.
            f.ck(menu.biomass() == 3 && menu.clickMenuButton(p, 0), "synchronized biomass starts a no-item incubation");
            // Thirty ticks leaves the incubation unfinished, so button 9 cancels a job still in
            // progress.
            for (int i = 0; i < 30; i++) menu.tick(); f.ck(menu.clickMenuButton(p, 9), "incubation can be cancelled");
            f.ck(BiologicalLab.biomass(p) == 3, "cancel preserves the entire reserve"); f.near(f.sp(), sp, "cancel preserves spirituality");
            f.ck(menu.clickMenuButton(p, 0), "same reserve can start again"); for (int i = 0; i < 100; i++) menu.tick();
            // 100 ticks lets the job complete. 3 minus the cost of 2 leaves 1, and error code 2 is
            // the state the menu reports after success.
            f.ck(menu.error() == 2 && BiologicalLab.biomass(p) == 1, "successful incubation consumes exactly two earned biomass");
            f.near(f.sp(), sp - 20D, "successful incubation consumes only the selected SP investment");
            // Picks the stored creation from the current epoch; its id is replayed as a receipt
            // below.
            var created = BiologicalLab.read(p).value().creations.stream().filter(c -> c.epoch == PlayerService.state(p).epoch() && c.state.equals("stored")).findFirst().orElseThrow();

            // A completed creation and receipt cannot be paid or materialized twice by journal recovery/retry.
            double paid = f.sp(); f.ck(BiologicalLab.create(p, BiologicalLab.RECIPES.getFirst(), 20, UUID.fromString(created.id)), "committed creation receipt is idempotent");
            // Replaying the same UUID must still report success while the biomass stays at 1 and
            // SP stays at the post-payment value.
            f.ck(BiologicalLab.biomass(p) == 1, "duplicate creation receipt cannot debit biomass twice"); f.near(f.sp(), paid, "duplicate creation receipt cannot debit SP twice");
            // Builds a pending transaction journal for the finished creation, with sp_before set
            // to the SP measured before incubation.
            menu.removed(p); p.containerMenu = p.inventoryMenu; var pending = new CompoundTag(); pending.putString("id", created.id); pending.putString("mode", "biomass"); pending.putLong("epoch", PlayerService.state(p).epoch()); pending.putDouble("sp_before", sp);
            // Recovery has to see that the debit already happened and leave SP at the paid value
            // instead of charging from sp_before again.
            p.getPersistentData().put("lotm_biology_transaction", pending); BiologicalLabMenu.recoverOnLogin(p); f.near(f.sp(), paid, "journal recovery does not double charge a saved debit");
            f.ck(BiologicalLab.biomass(p) == 1 && !p.getPersistentData().contains("lotm_biology_transaction"), "journal recovery neither duplicates creation nor reserve");

            // 1 left plus 18 new kills would be 19. The cap keeps it at 12, and reading the
            // archive must give the same 12.
            earn(f, 18); f.ck(BiologicalLab.biomass(p) == 12, "reserve is bounded at twelve"); var again = BiologicalLab.read(p); f.ck(again.value().biomass == 12, "reserve is read back from the durable archive");
            NonNullList<ItemStack> inputs = NonNullList.withSize(6, ItemStack.EMPTY); inputs.set(0, new ItemStack(Items.BONE, 4));
            // Writes a six-slot legacy input container holding 4 bones in slot 0 under
            // lotm_biology_inputs, in the saved form recovery reads.
            var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess()); ContainerHelper.saveAllItems(out, inputs); p.getPersistentData().put("lotm_biology_inputs", out.buildResult()); BiologicalLabMenu.recoverOnLogin(p);
            // The second recovery runs after the tag is removed, so the bone count must stay at 4.
            f.ck(ArcaneGeometry.count(p, Items.BONE) == 4 && !p.getPersistentData().contains("lotm_biology_inputs"), "old sacrificial slots are refunded once on migration"); BiologicalLabMenu.recoverOnLogin(p); f.ck(ArcaneGeometry.count(p, Items.BONE) == 4, "legacy refund cannot replay");

            // Health starts 8 below maximum; after 40 ticks the suture must have restored exactly
            // 5.
            bind(f, "revamp_mother_tratamento"); p.setHealth(p.getMaxHealth() - 8f); float hp = p.getHealth(); f.cast(); select(f, "suture"); f.ticks(40);
            f.near(p.getHealth(), hp + 5f, "empty-inventory sutures heal actual HP"); f.ck(p.getInventory().isEmpty(), "treatment neither needs nor manufactures physical reagents");
            bind(f, "revamp_mother_tratamento"); p.addEffect(new MobEffectInstance(MobEffects.POISON, 200)); f.cast(); select(f, "antidote"); f.ticks(40);
            f.ck(!p.hasEffect(MobEffects.POISON) && p.getInventory().isEmpty(), "empty-inventory antidote cures without minting glass bottles");

            // The kill before casting arms the study benefit that the gills adaptation uses.
            bind(f, "revamp_mother_adaptacao"); earn(f, 1); sp = f.sp(); f.cast(); select(f, "gills");
            f.ck(p.hasEffect(MobEffects.WATER_BREATHING) && p.getEffect(MobEffects.WATER_BREATHING).getDuration() == 500, "kill-powered study extends actual adaptation by five seconds");
            // Paying 0.75 of the module cost shows the study discount of one quarter.
            f.near(sp - f.sp(), RevampModules.get("revamp_mother_adaptacao").cost() * .75D, "passive study discounts exactly one adaptation");
            f.ck(!p.getPersistentData().contains("lotm_mother_study_until") && p.getInventory().isEmpty(), "study benefit is consumed without requiring a held sample");

            // Pitch 0 faces straight ahead, unlike the -80 set by bind, so the cast targets the
            // ground prepared south of the base.
            bind(f, "revamp_mother_cultivo"); p.setXRot(0f); BlockPos soil = f.base.south(3).below();
            // Clears a 2x2 patch to dirt with air above it, so tilling and planting both have
            // room.
            for (BlockPos b : BlockPos.betweenClosed(soil, soil.east().south())) { f.l.setBlock(b, Blocks.DIRT.defaultBlockState(), 2); f.l.setBlock(b.above(), Blocks.AIR.defaultBlockState(), 2); } f.ground(soil); f.cast();
            f.ck(f.l.getBlockState(soil).is(Blocks.FARMLAND) && f.l.getBlockState(soil.above()).is(Blocks.WHEAT) && p.getInventory().isEmpty(), "cultivation provides its seeds and tills real soil");
            // With the crosshair on the planted wheat, the sneak-triggered catalysis must raise
            // its age to 2.
            bind(f, "revamp_mother_catalise"); f.aim(Vec3.atCenterOf(soil.above())); f.shift(); f.ck(((CropBlock) Blocks.WHEAT).getAge(f.l.getBlockState(soil.above())) == 2, "growth needs no fertilizer inventory gate");

            // The clock moves to the next multiple of 20, for example 1234 becomes 1240, and at
            // that time one MotherArts.tick must cut frozen ticks from 100 to 60.
            p.setTicksFrozen(100); long time = (f.clock.getGameTime() / 20 + 1) * 20; f.clock.setGameTime(time); MotherArts.tick(p); f.ck(p.getTicksFrozen() == 60, "weather awareness provides actual passive freezing protection");
            // Saving a new state and then sequence 6 again must empty the reserve and mark every
            // earlier creation as lost.
            PlayerService.save(p, CharacterState.newState()); PlayerService.save(p, CharacterState.adminSequence("mother", 6)); f.ck(BiologicalLab.biomass(p) == 0, "new character identity cannot inherit an old biomass reserve at the same numeric epoch"); f.ck(BiologicalLab.read(p).value().creations.stream().allMatch(c -> c.state.equals("lost")), "old creations cannot reactivate after path loss");
            // Reports the suite under its name and returns the check count to the caller.
            f.report("mother-usability", 15); return f.checks;
        }
    }
    private MotherUsabilitySmoke() {}
}
