/*
 * Runs a server-side smoke scenario that checks information readings and several support, control,
 * healing and prospecting powers by their observable results: spirit spent, cooldown set, health
 * changed, effects removed and ore coordinates found. `run` first works through every information
 * ability reachable at sequence 5 of each pathway, then plays a fixed series of scenes against the
 * same fixture. Each scene starts with `ready`, which resets per-player power state and binds one
 * ability, and advances time with `ticks`, which drives the per-player hooks by hand. The
 * use-permission predicate in `WorldService` is global state that some scenes narrow, so `run`
 * always puts back an allow-all predicate on exit.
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
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Server smoke test checking that information readings and several support actions have a real effect. */
public final class SkillUsefulnessSmoke {
    private SkillUsefulnessSmoke() {}

    /**
     * Resets the player before each scene. Expansion powers, combat opportunities and feedback
     * cues are cleared first, so a cue or opening from the previous scene cannot satisfy this
     * scene's checks. Both the game clock and the player's tick counter then move forward 1000
     * ticks, leaving earlier time-based state behind. Only after that is the admin sequence for
     * the given pathway and rank saved and the ability bound.
     */
    private static void ready(SeaFixture fixture, String path, int rank, String id) {
        ExpansionPowers.clear(fixture.p.getUUID());
        CombatOpportunities.clear(fixture.p);
        SkillFeedback.clear(fixture.p);
        fixture.ready(rank, "");
        fixture.clock.setGameTime(fixture.clock.getGameTime() + 1000L);
        fixture.p.tickCount += 1000;
        PlayerService.save(fixture.p, CharacterState.adminSequence(path, rank));
        fixture.bind(id);
    }

    /**
     * Advances the fixture one tick at a time and runs the expansion-power and casting-focus hooks
     * after each tick. Casting focus is passed the current channeling state, so channeled readings
     * progress only when this helper is used, not when `fixture.ticks` is called alone.
     */
    private static void ticks(SeaFixture fixture, int count) {
        for (int i = 0; i < count; i++) {
            fixture.ticks(1);
            ExpansionPowers.tick(fixture.p);
            CastingFocus.tick(fixture.p, PlayerService.channeling(fixture.p));
        }
    }

    /**
     * `putIfAbsent` keeps the first recorded state for a position, so writing ore and later stone
     * at the same spot still keeps the state that was there before the scene. Flag 2 is
     * Minecraft's client-update flag, so neighbours receive no block updates.
     */
    private static void block(SeaFixture fixture, BlockPos at, Block value) {
        fixture.saved.putIfAbsent(at, fixture.l.getBlockState(at));
        fixture.l.setBlock(at, value.defaultBlockState(), 2);
    }

    public static int run(MinecraftServer server) throws Exception {
        JsonArray rows = new JsonArray();
        int readings = 0;
        try (SeaFixture fixture = new SeaFixture(server, 25_600)) {
            // A TreeSet removes duplicate canonical ids that several pathways share and gives the
            // scenes a stable alphabetical order.
            TreeSet<String> ids = new TreeSet<>();
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) {
                CharacterState state = CharacterState.adminSequence(path.id(), 5);
                for (String raw : state.availableAbilityIds()) {
                    ids.add(RevampModules.canonical(state, raw));
                }
            }
            for (String id : ids) {
                // Only information readings are exercised here; deferred modules are skipped even
                // if they are information readings.
                if (!PracticalReadings.information(id) || RevampModules.deferred(id)) {
                    continue;
                }
                Catalog.Ability ability = Catalog.INSTANCE.ability(id);
                Catalog.Sequence seq = Catalog.INSTANCE.sequence(ability.sequenceId());
                PowerDefinitions.Definition definition = PowerDefinitions.get(id);
                ready(fixture, seq.pathwayId(), seq.level(), id);
                double spirit = fixture.sp();
                // Each operation kind needs a different subject. Equipment readings need an item
                // in the main hand, and terrain readings need ground at (0,-1,4) from the base.
                // Weather needs nothing. Every other kind gets a zombie four blocks ahead, with
                // the aim on its eyes.
                if (definition.operation().equals("equipment")) {
                    fixture.p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
                } else if (definition.operation().equals("terrain")) {
                    fixture.ground(fixture.base.offset(0, -1, 4));
                } else if (!definition.operation().equals("weather")) {
                    Zombie actor = fixture.zombie(0, 4);
                    fixture.aim(actor.getEyePosition());
                }
                fixture.cast();
                fixture.ck(PlayerService.abilityChanneling(fixture.p), "successful actual reading preparation " + id);
                // After the cast the player turns to 180° and steps half a block along X. The
                // reading is expected to finish anyway, so it must not cancel on movement or
                // facing.
                fixture.p.setYRot(180F);
                fixture.p.snapTo(fixture.p.getX() + 0.5D, fixture.p.getY(), fixture.p.getZ(), 180F, 0F);
                // One tick past the defined channel length gives the channel its final tick to
                // complete before the not-channeling condition is tested.
                ticks(fixture, definition.channelTicks() + 1);
                fixture.ck(!PlayerService.abilityChanneling(fixture.p), "walking and turning complete " + id);
                LotmNetwork.SkillCue readingCue = SkillFeedback.lastForSmoke(fixture.p);
                // Both "complete" and "divination" count as a finished reading. A missing cue, or
                // one for another ability, means the reading was cancelled or never resolved.
                fixture.ck(readingCue != null && readingCue.abilityId().equals(id)
                        && Set.of("complete", "divination").contains(readingCue.phase()),
                        "reading completed rather than cancelled " + id);
                fixture.near(fixture.sp(), spirit, "information costs zero " + id);
                fixture.ck(PlayerService.state(fixture.p).cooldownRemaining(id, fixture.clock.getGameTime()) > 0L,
                        "real short cooldown " + id);
                // Actors are discarded after every reading so zombies do not pile up in front of
                // the next ability's target point.
                for (Entity actor : fixture.actors) {
                    actor.discard();
                }
                fixture.actors.clear();
                JsonObject row = new JsonObject();
                row.addProperty("id", id);
                row.addProperty("status", "SUCCESSFUL_FREE_READING_AFTER_WALK_AND_TURN");
                rows.add(row);
                readings++;
            }

            // Terrain observation must complete even after the camera turns away.
            ready(fixture, "black_emperor", 9, "black_emperor_9_ler_brechas");
            // `floor` is reused by the prospecting scenes below as their search origin.
            BlockPos floor = fixture.base.offset(0, -1, 4);
            fixture.ground(floor);
            fixture.cast();
            fixture.p.setYRot(180F);
            ticks(fixture, 11);
            LotmNetwork.SkillCue terrainCue = SkillFeedback.lastForSmoke(fixture.p);
            fixture.ck(!PlayerService.abilityChanneling(fixture.p) && terrainCue != null
                    && terrainCue.abilityId().equals("black_emperor_9_ler_brechas")
                    && Set.of("complete", "divination").contains(terrainCue.phase()),
                    "terrain observation survives a camera turn");

            // A directed opportunity is one displayed effect and is consumed by its own hit.
            ready(fixture, "abyss", 9, "abyss_9_instinto_predatorio");
            Zombie enemy = fixture.zombie(0, 4);
            fixture.aim(enemy.getEyePosition());
            fixture.cast();
            fixture.p.setYRot(90F);
            ticks(fixture, 11);
            // The spell is hit first with 1 damage: the opening must not be used up by the
            // ability's own spell damage.
            float before = enemy.getHealth();
            PowerDamage.hurt(fixture.p, "abyss_9_instinto_predatorio", enemy, 1F);
            fixture.ck(enemy.getHealth() < before, "spell can resolve while opening is held");
            fixture.fresh(enemy);
            before = enemy.getHealth();
            enemy.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(fixture.p), 2F);
            // A 2-damage player attack must remove 4 health, so the opening adds 2. The next
            // identical attack must remove exactly 2, which shows the bonus was spent by one hit.
            fixture.near(before - enemy.getHealth(), 4D, "mark grants a real two-HP weapon opening");
            fixture.fresh(enemy);
            before = enemy.getHealth();
            enemy.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(fixture.p), 2F);
            fixture.near(before - enemy.getHealth(), 2D, "opening consumed once");

            ready(fixture, "paragon", 5, "paragon_5_calculo_de_trajetoria");
            // The zombie from the previous scene is reused and moved 4 blocks along +Z from
            // `fixture.at`, so it sits in front of the player again.
            enemy.snapTo(fixture.at.x, fixture.at.y, fixture.at.z + 4.0D);
            fixture.fresh(enemy);
            fixture.aim(enemy.getEyePosition());
            fixture.cast();
            ticks(fixture, 11);
            // The arrow is created but never added to the level. It serves only as the direct
            // entity in the arrow damage source, with the player as owner, and it is tracked in
            // `actors` so cleanup can discard it.
            Arrow arrow = EntityTypes.ARROW.create(fixture.l, EntitySpawnReason.COMMAND);
            fixture.ck(arrow != null, "native arrow");
            arrow.setOwner(fixture.p);
            fixture.actors.add(arrow);
            before = enemy.getHealth();
            enemy.hurtServer(fixture.l, fixture.l.damageSources().arrow(arrow, fixture.p), 2F);
            // Same numbers as the melee case: 2 arrow damage removes 4 health once, then only 2 on
            // the repeat.
            fixture.near(before - enemy.getHealth(), 4D, "mark applies to physical arrows");
            fixture.fresh(enemy);
            before = enemy.getHealth();
            enemy.hurtServer(fixture.l, fixture.l.damageSources().arrow(arrow, fixture.p), 2F);
            fixture.near(before - enemy.getHealth(), 2D, "arrow cannot reuse opening");
            enemy.discard();

            // Support and control skills that do not meet their target are truly free.
            ready(fixture, "black_emperor", 8, "black_emperor_8_intimidacao_fisica");
            // No target is placed for this control skill. Equal spirit before and after the cast,
            // plus a zero cooldown, show that a cast that finds nothing is not charged.
            double spirit = fixture.sp();
            fixture.cast();
            fixture.near(fixture.sp(), spirit, "empty area control has no debit");
            fixture.ck(PlayerService.state(fixture.p).cooldownRemaining(
                    "black_emperor_8_intimidacao_fisica", fixture.clock.getGameTime()) == 0L,
                    "empty area control has no cooldown");
            ready(fixture, "justiciar", 9, "justiciar_9_escuta_de_testemunha");
            spirit = fixture.sp();
            fixture.cast();
            fixture.near(fixture.sp(), spirit, "empty survey has no debit");
            fixture.ck(PlayerService.state(fixture.p).cooldownRemaining(
                    "justiciar_9_escuta_de_testemunha", fixture.clock.getGameTime()) == 0L,
                    "empty survey has no cooldown");
            ready(fixture, "black_emperor", 8, "black_emperor_8_resistencia_psicologica");
            // The cleanse is cast while facing away, and blindness is applied only after the 11
            // ticks. Removing it one tick later shows the protection is held ahead of time and is
            // not a one-off cleanse of existing effects.
            fixture.p.setYRot(180F);
            fixture.cast();
            ticks(fixture, 11);
            fixture.p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0));
            ticks(fixture, 1);
            fixture.ck(!fixture.p.hasEffect(MobEffects.BLINDNESS),
                    "preventive cleanse removes a later incoming effect");

            // A nourishing cycle must heal a real, still-wounded target.
            ready(fixture, "mother", 7, "mother_7_ciclo_de_nutricao");
            // The villager has no AI so it stays 3 blocks ahead, and starts at 8 health so it is
            // still below full. Any health above 8 after the cycle counts as real healing.
            Villager villager = EntityTypes.VILLAGER.create(fixture.l, EntitySpawnReason.COMMAND);
            fixture.ck(villager != null, "native villager");
            villager.snapTo(fixture.at.x, fixture.at.y, fixture.at.z + 3.0D);
            villager.setNoAi(true);
            villager.setHealth(8F);
            fixture.l.addFreshEntity(villager);
            fixture.actors.add(villager);
            fixture.area.ensureVisible();
            fixture.aim(villager.getEyePosition());
            fixture.cast();
            ticks(fixture, 11);
            fixture.ck(villager.getHealth() > 8F, "actual healing of a peaceful villager");
            villager.discard();

            // Mineral survey: a closed protected case, a reusable success, then no-ore cases.
            ready(fixture, "paragon", 8, "paragon_8_sonda_de_escavacao");
            // Diamond ore at (0,-3,4) and gold ore at (1,-2,4) below the base. The permission
            // predicate refuses only the gold position, so a bounded search from `floor` must
            // return the diamond and leave out the gold.
            BlockPos ore = fixture.base.offset(0, -3, 4);
            BlockPos protectedOre = fixture.base.offset(1, -2, 4);
            block(fixture, ore, Blocks.DIAMOND_ORE);
            block(fixture, protectedOre, Blocks.GOLD_ORE);
            WorldService.setUsePermission((who, at) -> !at.equals(protectedOre));
            List<BlockPos> found = PracticalReadings.prospect(fixture.p, floor);
            fixture.ck(found.contains(ore) && !found.contains(protectedOre),
                    "bounded search respects protected ore");
            fixture.ground(floor);
            spirit = fixture.sp();
            fixture.cast();
            fixture.p.setYRot(180F);
            ticks(fixture, 11);
            // The spirit drop must match the ability's effective cost, because a survey that finds
            // ore is charged in full. The diamond block must still be in place afterward.
            fixture.near(spirit - fixture.sp(), PowerDefinitions.effectiveCost("paragon_8_sonda_de_escavacao"),
                    "prospecting pays its actual displayed cost");
            fixture.ck(fixture.l.getBlockState(ore).is(Blocks.DIAMOND_ORE),
                    "prospecting never mines or duplicates ore");
            LotmNetwork.SkillCue last = SkillFeedback.lastForSmoke(fixture.p);
            fixture.ck(last != null && last.phase().equals("divination"),
                    "successful prospecting gives reading feedback");
            // Both ores are replaced with stone and permission is opened again, so the next cast
            // has nothing to find and must cost neither spirit nor cooldown.
            block(fixture, ore, Blocks.STONE);
            block(fixture, protectedOre, Blocks.STONE);
            WorldService.setUsePermission((who, at) -> true);
            ready(fixture, "paragon", 8, "paragon_8_sonda_de_escavacao");
            fixture.ground(floor);
            spirit = fixture.sp();
            fixture.cast();
            fixture.near(fixture.sp(), spirit, "no ore means no prospecting debit");
            fixture.ck(PlayerService.state(fixture.p).cooldownRemaining(
                    "paragon_8_sonda_de_escavacao", fixture.clock.getGameTime()) == 0L,
                    "no ore means no prospecting cooldown");

            // Unloaded and server-protected map space is never forced or revealed.
            BlockPos unloaded = fixture.base.offset(5_000, 0, 5_000);
            fixture.ck(!fixture.l.hasChunkAt(unloaded), "fixture destination initially unloaded");
            fixture.ck(PracticalReadings.prospect(fixture.p, unloaded).isEmpty()
                    && !fixture.l.hasChunkAt(unloaded), "prospecting never forces a chunk load");
            // With a predicate that refuses every position, even the loaded `floor` must give an
            // empty result.
            WorldService.setUsePermission((who, at) -> false);
            fixture.ck(PracticalReadings.prospect(fixture.p, floor).isEmpty(),
                    "protected survey produces no source coordinates");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", fixture.checks);
            report.addProperty("successfulInformationSkills", readings);
            // Both fields are fixed to false: the run opens no graphical client and does not judge
            // how enjoyable the powers are.
            report.addProperty("graphicalClientOpened", false);
            report.addProperty("funCertified", false);
            report.add("informationScenes", rows);
            Path out = Path.of("build-reports/0680/skill-usefulness-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            System.out.println("SkillUsefulnessSmoke PASS checks=" + fixture.checks
                    + " successfulInformationSkills=" + readings);
            return fixture.checks;
        } finally {
            // The scenes above install predicates that refuse some or all positions. Restoring
            // allow-all here also covers runs that end with an exception.
            WorldService.setUsePermission((who, at) -> true);
        }
    }
}
