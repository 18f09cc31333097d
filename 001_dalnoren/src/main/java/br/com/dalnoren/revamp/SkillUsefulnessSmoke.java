/*
 * Runs a server-side smoke test that first checks every information-reading skill, then plays a
 * series of single-skill scenes on one fixture player. Readings must complete while the player
 * walks and turns, cost no spirituality and set a cooldown. The scenes cover the abyss weapon
 * opening, paragon gravity with and without a target, black emperor brutality and passive
 * resistance, the justiciar procedure with no witness, the mother suture, and paragon archaeology
 * with and without use permission. ready resets the player and binds the module before each scene,
 * and ticks advances the world one tick at a time. Scenes run in order on a shared clock, and the
 * global use-permission hook changed by the protected scene is restored in finally.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.powers.CombatOpportunities;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.PracticalReadings;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Gameplay smoke for free information readings and a set of individual skill scenes.
 */
public final class SkillUsefulnessSmoke {
    private SkillUsefulnessSmoke() {
    }

    /**
     * Clears expansion, combat-opportunity and feedback state before preparing the fixture, then
     * jumps both clocks 1000 ticks and saves a fresh admin character. A module is bound only if
     * one is named and it is bindable; an empty module leaves the hotbar as the fixture set it.
     */
    private static void ready(SeaFixture fixture, String path, int rank, String module) {
        ExpansionPowers.clear(fixture.p.getUUID());
        CombatOpportunities.clear(fixture.p);
        SkillFeedback.clear(fixture.p);
        fixture.ready(rank, "");
        fixture.clock.setGameTime(fixture.clock.getGameTime() + 1000);
        fixture.p.tickCount += 1000;
        PlayerService.save(fixture.p, CharacterState.adminSequence(path, rank));
        if (!module.isEmpty() && PowerDefinitions.bindable(module)) {
            fixture.bind(module);
        }
    }

    /**
     * Steps one tick at a time, so ExpansionPowers and CastingFocus run once for every fixture
     * tick, with the channeling flag read fresh each time.
     */
    private static void ticks(SeaFixture fixture, int amount) {
        for (int i = 0; i < amount; i++) {
            fixture.ticks(1);
            ExpansionPowers.tick(fixture.p);
            CastingFocus.tick(fixture.p, PlayerService.channeling(fixture.p));
        }
    }

    /**
     * putIfAbsent keeps the first recorded state for a position, so repeated writes still restore
     * the original block. Flag 2 sends the change to clients without neighbour updates.
     */
    private static void block(SeaFixture fixture, BlockPos position, Block block) {
        fixture.saved.putIfAbsent(position, fixture.l.getBlockState(position));
        fixture.l.setBlock(position, block.defaultBlockState(), 2);
    }

    public static int run(MinecraftServer server) throws Exception {
        JsonArray rows = new JsonArray();
        int readings = 0;
        try (SeaFixture f = new SeaFixture(server, 25600)) {
            // Collects canonical ids from every pathway at rank five; the TreeSet removes
            // duplicates and keeps the run order stable.
            TreeSet<String> ids = new TreeSet<>();
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
                CharacterState template = CharacterState.adminSequence(path.id(), 5);
                for (String raw : template.availableAbilityIds()) {
                    ids.add(RevampModules.canonical(template, raw));
                }
            }
            for (String id : ids) {
                if (!PracticalReadings.information(id) || RevampModules.deferred(id)) {
                    continue;
                }
                // Each reading is tested at the pathway and level its own sequence defines, not at
                // rank five.
                Catalog.Ability ability = Catalog.INSTANCE.ability(id);
                Catalog.Sequence sequence = Catalog.INSTANCE.sequence(ability.sequenceId());
                PowerDefinitions.Definition definition = PowerDefinitions.get(id);
                ready(f, sequence.pathwayId(), sequence.level(), id);
                double before = f.sp();
                // The setup depends on the operation. Equipment readings get an iron pickaxe in
                // the main hand. Terrain readings aim at the ground one block down and four ahead.
                // Weather readings get no setup, and every other reading aims at a zombie four
                // blocks away.
                if (definition.operation().equals("equipment")) {
                    f.p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                } else if (definition.operation().equals("terrain")) {
                    f.ground(f.base.offset(0, -1, 4));
                } else if (!definition.operation().equals("weather")) {
                    Zombie witness = f.zombie(0, 4);
                    f.aim(witness.getEyePosition());
                }
                f.cast();
                f.ck(PlayerService.abilityChanneling(f.p), "successful actual reading preparation " + id);
                // Move and turn during preparation; the reading must still complete.
                f.p.setYRot(180F);
                f.p.snapTo(f.p.getX() + 0.5, f.p.getY(), f.p.getZ(), 180F, 0F);
                // One tick beyond the defined channel length gives the reading time to finish.
                ticks(f, definition.channelTicks() + 1);
                f.ck(!PlayerService.abilityChanneling(f.p), "walking and turning complete " + id);
                // The last feedback cue must belong to this id and be in a finished phase rather
                // than a cancelled one.
                LotmNetwork.SkillCue cue = SkillFeedback.lastForSmoke(f.p);
                f.ck(cue != null && cue.abilityId().equals(id)
                                && Set.of("complete", "divination").contains(cue.phase()),
                        "reading completed rather than cancelled " + id);
                f.near(f.sp(), before, "information costs zero " + id);
                f.ck(PlayerService.state(f.p).cooldownRemaining(id, f.clock.getGameTime()) > 0L,
                        "real short cooldown " + id);
                // Removes the spawned witnesses so the next reading starts in an empty area.
                for (Entity entity : f.actors) {
                    entity.discard();
                }
                f.actors.clear();
                JsonObject row = new JsonObject();
                row.addProperty("id", id);
                row.addProperty("status", "SUCCESSFUL_FREE_READING_AFTER_WALK_AND_TURN");
                rows.add(row);
                readings++;
            }

            // The old predator reading id must migrate to the passive instinct.
            ready(f, "abyss", 9, "");
            // Checks that the old id migrates to the instinct, that the instinct is acquired at
            // sequence nine, and that it cannot be bound to a slot.
            f.ck(RevampModules.canonical(PlayerService.state(f.p), "abyss_9_instinto_predatorio")
                    .equals("revamp_abyss_instinto"), "old predator reading migrates to instinct");
            f.ck(RevampModules.acquired(PlayerService.state(f.p), "revamp_abyss_instinto"),
                    "instinct is acquired at sequence nine");
            f.ck(!PlayerService.state(f.p).bind(0, 0, "revamp_abyss_instinto").allowed(),
                    "passive instinct is not a misleading active slot");

            ready(f, "abyss", 9, "revamp_abyss_repertorio");
            f.p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            Zombie target = f.zombie(0, 2);
            f.aim(target.getEyePosition());
            double before = f.sp();
            f.cast();
            f.ck(FieldArts.active(f.p, "revamp_abyss_repertorio"), "physical weapon opening is armed");
            // The spirituality spent must equal the module's listed cost.
            f.near(before - f.sp(), RevampModules.get("revamp_abyss_repertorio").cost(),
                    "weapon pays displayed cost");
            float health = target.getHealth();
            // Spell damage must hurt the target yet leave the opening armed.
            PowerDamage.hurt(f.p, "revamp_abyss_repertorio", target, 1F);
            f.ck(target.getHealth() < health && FieldArts.active(f.p, "revamp_abyss_repertorio"),
                    "spell damage does not spend the physical opening");
            f.fresh(target);
            health = target.getHealth();
            // A 2-point player attack must remove 4 health: 2 base plus 2 from the opening. It
            // also disarms the opening and adds one point of wear to the sword.
            target.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 2F);
            f.near(health - target.getHealth(), 4, "weapon opening grants two real HP");
            f.ck(!FieldArts.active(f.p, "revamp_abyss_repertorio") && f.p.getMainHandItem().getDamageValue() == 1,
                    "opening spends once and wears the physical weapon");
            f.fresh(target);
            health = target.getHealth();
            target.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 2F);
            // With the opening spent, the same 2-point attack removes exactly 2.
            f.near(health - target.getHealth(), 2, "second physical hit cannot reuse opening");

            ready(f, "paragon", 5, "revamp_paragon_gravidade");
            // Reuses the zombie from the previous scene, moved four blocks along z and refreshed.
            target.snapTo(f.at.x, f.at.y, f.at.z + 4);
            f.fresh(target);
            f.aim(target.getEyePosition());
            before = f.sp();
            f.cast();
            f.ck(FieldArts.busy(f.p), "gravity has actual preparation");
            f.p.setYRot(180F);
            // After 17 ticks, even though the player turned away, the target must have slowness at
            // amplifier 2.
            ticks(f, 17);
            f.ck(target.hasEffect(MobEffects.SLOWNESS) && target.getEffect(MobEffects.SLOWNESS).getAmplifier() == 2,
                    "gravity anchors the selected foe after turning");
            f.near(before - f.sp(), RevampModules.get("revamp_paragon_gravidade").cost(), "gravity pays once");
            // An upward push of 0.6 must be gone within 20 ticks.
            target.setDeltaMovement(0, 0.6, 0);
            ticks(f, 20);
            f.ck(target.getDeltaMovement().y <= 0D, "gravity suppresses actual upward movement");
            target.discard();

            ready(f, "paragon", 5, "revamp_paragon_gravidade");
            // A pitch of -80 aims almost straight up, leaving no target, so the cast must fall
            // back to slow falling on the caster.
            f.p.setXRot(-80F);
            f.cast();
            ticks(f, 17);
            f.ck(f.p.hasEffect(MobEffects.SLOW_FALLING), "gravity has a useful no-target self fallback");

            ready(f, "black_emperor", 8, "revamp_black_emperor_brutalidade");
            // Without sprinting or any enemy, the first cast must cost nothing and set no
            // cooldown. The second cast, aimed at a zombie two blocks away, must deal 4 damage.
            f.p.setSprinting(false);
            before = f.sp();
            f.cast();
            f.near(f.sp(), before, "empty brutality has no debit");
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_black_emperor_brutalidade", f.clock.getGameTime()) == 0L,
                    "empty brutality has no cooldown");
            target = f.zombie(0, 2);
            f.aim(target.getEyePosition());
            health = target.getHealth();
            f.cast();
            f.near(health - target.getHealth(), 4, "brutality hits an ordinary nearby enemy");
            target.discard();

            ready(f, "justiciar", 9, "revamp_justiciar_procedimento");
            before = f.sp();
            f.cast();
            f.near(f.sp(), before, "no invented witness means no debit");
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_justiciar_procedimento", f.clock.getGameTime()) == 0L,
                    "no evidence means no cooldown");

            ready(f, "black_emperor", 8, "");
            before = f.sp();
            f.ck(!PlayerService.state(f.p).bind(0, 0, "revamp_black_emperor_corpo").allowed(),
                    "body resistance is passive");
            // A 100-tick nausea must read 90 right after it is applied, with no spirituality
            // spent.
            f.p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0));
            f.ck(f.p.hasEffect(MobEffects.NAUSEA) && f.p.getEffect(MobEffects.NAUSEA).getDuration() == 90,
                    "passive resistance shortens a real nausea effect");
            f.near(f.sp(), before, "passive resistance has no activation fee");

            ready(f, "mother", 8, "revamp_mother_tratamento");
            // Health 8 plus the five healed gives the expected 13. The 20 ticks before the cast
            // let state settle while the player looks up.
            f.p.setHealth(8F);
            f.p.setXRot(-80F);
            ticks(f, 20);
            before = f.sp();
            f.cast();
            // The cast opens a menu, and selecting suture with the current nonce must succeed and
            // start preparation.
            f.ck(InteractionMenus.select(f.p, InteractionMenus.nonce(f.p), "suture"),
                    "treatment mode is selected from the skill");
            f.ck(FieldArts.busy(f.p), "suture prepares before consuming anything");
            f.p.setYRot(180F);
            ticks(f, 41);
            f.near(f.p.getHealth(), 13D, "suture heals five actual HP after turning");
            f.ck(f.p.getInventory().isEmpty(), "suture needs no reagent");
            // The expected debit is 0.85 times the module's listed cost.
            f.near(before - f.sp(), RevampModules.get("revamp_mother_tratamento").cost() * 0.85,
                    "suture pays its automatic clinical discount once");

            ready(f, "paragon", 8, "revamp_paragon_arqueologia");
            BlockPos deposit = f.base.offset(0, -1, 4);
            // Diamond ore is placed one block down and four ahead; block() records the original
            // state for the fixture.
            block(f, deposit, Blocks.DIAMOND_ORE);
            f.ground(deposit);
            before = f.sp();
            f.cast();
            ticks(f, 21);
            f.ck(!FieldArts.busy(f.p), "archaeology is automatic without preparation");
            // Turning after the cast must not change the recorded block.
            f.p.setYRot(180F);
            ticks(f, 1);
            // The stored value must be the packed position of the deposit, even though the player
            // turned after casting.
            long requested = f.p.getPersistentData().getLongOr("lotm_paragon_return", 0L);
            f.ck(requested == deposit.asLong(), "archaeology records the original block after changing aim");
            f.near(before - f.sp(), RevampModules.get("revamp_paragon_arqueologia").cost(),
                    "archaeology pays actual displayed cost");
            f.ck(f.l.getBlockState(deposit).is(Blocks.DIAMOND_ORE),
                    "examination does not mine or duplicate a block");

            ready(f, "paragon", 8, "revamp_paragon_arqueologia");
            // The stale return key is removed so the protected check cannot pass on the previous
            // scene's value.
            f.p.getPersistentData().remove("lotm_paragon_return");
            // The permission hook refuses only the deposit position, so the examination must be
            // blocked: no debit, no stored key, no preparation and no cooldown.
            WorldService.setUsePermission((who, at) -> !at.equals(deposit));
            f.ground(deposit);
            before = f.sp();
            f.cast();
            ticks(f, 61);
            f.near(f.sp(), before, "protected archaeology has no debit");
            f.ck(!f.p.getPersistentData().contains("lotm_paragon_return") && !FieldArts.busy(f.p),
                    "protected examination cannot record coordinates");
            f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_paragon_arqueologia", f.clock.getGameTime()) == 0L,
                    "protected examination has no cooldown");
            WorldService.setUsePermission((who, at) -> true);

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", f.checks);
            report.addProperty("successfulInformationSkills", readings);
            report.addProperty("graphicalClientOpened", false);
            report.addProperty("funCertified", false);
            report.add("informationScenes", rows);
            // The relative output path gets its parent directories created before writing.
            Path out = Path.of("build-reports/0680/skill-usefulness-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            System.out.println("SkillUsefulnessSmoke PASS checks=" + f.checks
                    + " successfulInformationSkills=" + readings);
            return f.checks;
        } finally {
            // Runs on success or failure, so the refusing permission hook never outlives the test.
            WorldService.setUsePermission((who, at) -> true);
        }
    }
}
