/*
 * Server-side smoke run that drives real player, damage and power code against a controlled scene
 * and throws IllegalStateException on the first broken expectation. run builds a small
 * stone-floored arena and joins a fake survival player. It walks every pathway's ranks 9 to 5,
 * checking health modifiers, spirituality and growth bounds, then stages combat scenes against a
 * 500-health skeleton and a wild Beyonder. The static check counter is shared by all helpers and
 * reset at the start of run. The finally block restores blocks, entities, permissions, attributes
 * and game time whether or not a check failed.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SkillRefinementSmoke {
    /**
     * Counts check calls in the current run; run returns it and writes it to the report.
     */
    private static int checks;

    /**
     * The counter rises before the test; on failure the key is prefixed, so health_tyrant_7
     * becomes skill_refinement_health_tyrant_7.
     */
    private static void check(boolean ok, String key) {
        checks++;
        if (!ok) throw new IllegalStateException("skill_refinement_" + key);
    }

    /**
     * Fake player with a fresh random UUID, made vulnerable and set to survival so damage and
     * healing apply to it; its connection's client is marked loaded, as a joined player's would
     * be.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmRefinement"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Edits the JSON of a fresh state: path tyrant at rank 7 gives sequenceId tyrant_7, epoch 3
     * and history tyrant_9, tyrant_8, tyrant_7, so the history lists every rank from 9 down to the
     * current one.
     */
    private static CharacterState character(String path, int rank, double spirituality) {
        JsonObject j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        j.addProperty("sequenceId", path + "_" + rank);
        j.addProperty("epoch", 10 - rank);
        j.addProperty("spirituality", spirituality);
        var h = new JsonArray();
        for (int i = 9; i >= rank; i--) h.add(path + "_" + i);
        j.add("history", h);
        return CharacterState.fromJson(j.toString());
    }

    /**
     * Advances world time by one before each ExpansionPowers tick, so channelled powers see time
     * move between their own ticks.
     */
    private static void ticks(ServerLevelData clock, ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) { clock.setGameTime(clock.getGameTime() + 1); ExpansionPowers.tick(p); }
    }

    /**
     * Same order as a real cast: prepare must return null (no refusal), tryActivate must allow
     * payment at the current game time, the debited state is saved before execute, then the given
     * ticks run so channels can finish.
     */
    private static void cast(ServerPlayer p, String id, ServerLevelData clock, int ticks) {
        check(ExpansionPowers.prepare(p, id) == null, "prepare_" + id);
        CharacterState state = PlayerService.state(p);
        check(state.tryActivate(id, p.level().getGameTime(), PlayerService.IMPLEMENTED).allowed(), "payment_" + id);
        PlayerService.save(p, state);
        ExpansionPowers.execute(p, id);
        ticks(clock, p, ticks);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM property lotm.smoke is true, since it rewrites overworld
        // blocks and game time.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Kept so the finally block can reset the clock after all the ticks and the 1,201-tick
        // jump below.
        long original = level.getGameTime();
        BlockPos base = new BlockPos(6544, 288, 6544);
        Probe p = new Probe(level);
        // Insertion-ordered record of every overwritten block, restored in the finally block.
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        var actors = new ArrayList<Entity>();
        // Foreign max-health modifier id, used to show that PlayerService adds and removes only
        // its own modifier.
        Identifier external = Identifier.fromNamespaceAndPath("lotm_smoke", "other_mod_health");
        try (var area = new SmokeLoadedArea(level, base)) {
            // Allows use everywhere for the scene; later lines switch to deny and back, and the
            // finally block resets it to allow.
            WorldService.setUsePermission((who, pos) -> true);
            // Clears a 7 by 16 by 5 box around base, stone at y -1 and air above, recording each
            // prior block first.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 12; z++) for (int y = -1; y <= 3; y++) {
                BlockPos at = base.offset(x, y, z); blocks.put(at, level.getBlockState(at));
                level.setBlock(at, y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p); area.ensureVisible();
            AttributeInstance health = p.getAttribute(Attributes.MAX_HEALTH);
            // Adds 6 to max health under the foreign id, so each saved state must give sequence
            // health plus 6.
            health.addPermanentModifier(new AttributeModifier(external, 6, AttributeModifier.Operation.ADD_VALUE));

            int kits = 0, abilities = 0;
            // Five ranks per pathway, so the later kits == 110 check requires 22 catalog pathways.
            for (var path : Catalog.INSTANCE.pathways()) for (int rank = 9; rank >= 5; rank--) {
                CharacterState state = character(path.id(), rank, 100);
                // Setting health to 7 just before the save lets the following checks see whether
                // saving changes current health.
                ExpansionPowers.clear(p.getUUID()); PlayerService.save(p, state); p.setHealth(7);
                check(p.getMaxHealth() == SequenceVitals.health(state.currentSequence()) + 6.0, "health_" + state.sequenceId());
                check(health.getModifier(external) != null, "preserve_external_" + state.sequenceId());
                // Four more round-trip saves must neither heal past 7 nor stack the owned health
                // modifier.
                for (int i = 0; i < 4; i++) PlayerService.save(p, PlayerService.state(p));
                check(p.getHealth() == 7, "save_does_not_heal_" + state.sequenceId());
                check(health.getModifiers().stream().filter(m -> m.id().equals(SequenceAttributes.HEALTH)).count() == 1, "single_owned_modifier_" + state.sequenceId());
                // A regeneration far beyond the pool must stop at maxSpirituality and survive a
                // JSON round trip unchanged.
                state.regenerate(10_000);
                check(state.spirituality() == state.maxSpirituality(), "regeneration_cap_" + state.sequenceId());
                check(CharacterState.fromJson(state.toJson()).spirituality() == state.spirituality(), "large_spirit_roundtrip_" + state.sequenceId());
                for (String id : state.availableAbilityIds()) {
                    double multiplier = PowerGrowth.multiplier(state, id);
                    check(Double.isFinite(multiplier) && multiplier >= 1 && multiplier <= 1.48, "bounded_growth_" + id);
                    abilities++;
                }
                kits++;
            }
            // Soul patterns must unlock by rank: tyrant storm only at 5, red_priest fire from 7,
            // chained frost at 6 but not 7.
            check(GrazingPowers.pattern("tyrant", 9).equals("strike") && GrazingPowers.pattern("tyrant", 5).equals("storm"), "no_early_soul_lightning");
            check(GrazingPowers.pattern("red_priest", 9).equals("strike") && GrazingPowers.pattern("red_priest", 7).equals("fire"), "no_early_soul_pyromancy");
            check(!GrazingPowers.pattern("chained", 7).equals("frost") && GrazingPowers.pattern("chained", 6).equals("frost"), "no_early_soul_undead_ice");
            check(kits == 110, "all_early_kits");
            for (String id : PathwayCombat.affinities().keySet()) check(PlayerService.IMPLEMENTED.contains(id), "affinity_has_real_adapter_" + id);

            PlayerService.save(p, CharacterState.newState());
            // Resetting to a new state must drop the sequence health modifier yet keep the foreign
            // one.
            check(health.getModifier(SequenceAttributes.HEALTH) == null && health.getModifier(external) != null, "remove_only_owned_modifier");
            Skeleton enemy = EntityTypes.SKELETON.create(level, EntitySpawnReason.EVENT); check(enemy != null, "native_enemy");
            // No AI and 500 health keep the skeleton in place and alive through every hit below.
            enemy.setNoAi(true); enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500); enemy.setHealth(500);
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 5, 0, 0); level.addFreshEntity(enemy); actors.add(enemy); area.ensureVisible();
            PlayerService.save(p, character("red_priest", 5, 200));
            float before = enemy.getHealth();
            // A rank-5 red_priest using a rank-7 power with base 10 must remove 12.4 health within
            // 0.05 and set the target on fire.
            PowerDamage.hurt(p, "red_priest_7_lanca_flamejante", enemy, 10);
            check(Math.abs(before - enemy.getHealth() - 12.4) < 0.05, "inherited_damage_is_real");
            check(enemy.isOnFire(), "fire_affinity_is_real");
            var body = PowerDefinitions.get("red_priest_9_corpo_do_predador");
            // Runs one tick past the channel time before durations are read; beneficial effects
            // must outlast their base ticks.
            cast(p, body.id(), clock, body.channelTicks() + 1);
            for (var status : body.effects()) {
                if (ExpansionPowers.effect(status.id()).value().isBeneficial()) check(p.getEffect(ExpansionPowers.effect(status.id())).getDuration() > status.ticks(), "actual_inherited_beneficial_duration");
            }
            // Clearing invulnerability time and damage cooldown before a hit keeps the previous
            // hit's immunity from absorbing it.
            enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
            PlayerService.save(p, character("door", 7, 100));
            PowerDamage.hurt(p, "door_7_r2_geada_do_astrologo", enemy, 4);
            // The frost hit must put out the lance's fire and leave at least 80 frozen ticks.
            check(!enemy.isOnFire() && enemy.getTicksFrozen() >= 80, "frost_extinguishes_and_chills");
            enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
            PlayerService.save(p, character("white_tower", 7, 100));
            // After observation the next 2-damage attack must deal 4, and the one after plain 2,
            // so the opening is used once.
            CombatOpportunities.observed(p, "white_tower_7_reconstrucao_forense", enemy);
            before = enemy.getHealth(); enemy.hurtServer(level, level.damageSources().playerAttack(p), 2);
            check(Math.abs(before - enemy.getHealth() - 4) < 0.05, "observed_weapon_opening");
            enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
            before = enemy.getHealth(); enemy.hurtServer(level, level.damageSources().playerAttack(p), 2);
            check(Math.abs(before - enemy.getHealth() - 2) < 0.05, "opening_single_use");
            PlayerService.save(p, character("tyrant", 8, 100));
            p.setHealth(p.getMaxHealth()); p.setInvulnerableTime(0); p.damageCooldownTime = 0;
            // Rage must come from real hostile mob damage; after resolving the tyrant power a
            // 2-damage attack must deal more than 2.
            p.hurtServer(level, level.damageSources().mobAttack(enemy), 3);
            check(CombatOpportunities.rage(p) > 0, "rage_requires_real_hostile_damage");
            CombatOpportunities.resolved(p, "tyrant_8_furia_da_tempestade");
            enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
            before = enemy.getHealth(); enemy.hurtServer(level, level.damageSources().playerAttack(p), 2);
            check(before - enemy.getHealth() > 2, "rage_strengthens_real_weapon");
            CombatOpportunities.clear(p);
            PlayerService.save(p, character("visionary", 7, 100));
            // Starting from sanity 40, the calm power must add exactly 6 on completion and 100
            // more ticks must not raise it.
            OccultState sanity = OccultService.state(p); sanity.sanity = 40; OccultService.save(p, sanity);
            p.setYRot(180);
            cast(p, "visionary_7_acalmia", clock, 11);
            check(OccultService.state(p).sanity == 46, "sanity_once_at_completion");
            ticks(clock, p, 100); check(OccultService.state(p).sanity == 46, "cleansing_not_unbounded_sanity");

            ExpansionPowers.clear(p.getUUID()); PlayerService.save(p, character("hanged_man", 5, 320));
            p.setYRot(0);
            WildBeyonderEntity wild = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT); check(wild != null, "real_beyonder_echo");
            // A red_priest rank-9 Beyonder 4 blocks ahead, killed by one 500-damage hit;
            // confirmDeaths then processes the kill for grazing.
            wild.configure("red_priest", 9, 0, false); wild.snapTo(p.getX(), p.getY(), p.getZ() + 4, 0, 0); wild.setNoAi(true);
            level.addFreshEntity(wild); actors.add(wild); area.ensureVisible();
            wild.hurtServer(level, level.damageSources().playerAttack(p), 500);
            check(!wild.isAlive(), "actual_beyonder_kill");
            GrazingPowers.confirmDeaths(server); area.ensureVisible();
            // Item and orb drops within 12 blocks join actors so the finally block discards them.
            for (Entity drop : level.getEntities((Entity) null, p.getBoundingBox().inflate(12)))
                if (drop instanceof ItemEntity || drop instanceof ExperienceOrb) actors.add(drop);
            // Devouring the confirmed kill must yield exactly one soul with 3 charges.
            cast(p, "hanged_man_5_devorar_e_pastorear", clock, 41);
            var souls = GrazingPowers.snapshot(p).getAsJsonArray("souls");
            check(souls.size() == 1 && souls.get(0).getAsJsonObject().get("charges").getAsInt() == 3, "verified_three_charge_soul");
            // The soul manifestation is aimed at the skeleton's eyes and must lower its health.
            wild.discard(); p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
            enemy.setInvulnerableTime(0); enemy.damageCooldownTime = 0;
            before = enemy.getHealth();
            cast(p, "hanged_man_5_r2_ceia_limitada", clock, 21);
            check(enemy.getHealth() < before, "actual_soul_manifestation");
            // Clearing transient grazing state must keep the soul, now at 2 charges after one use.
            GrazingPowers.clear(p.getUUID());
            check(GrazingPowers.snapshot(p).getAsJsonArray("souls").get(0).getAsJsonObject().get("charges").getAsInt() == 2, "charge_persists_after_transient_clear");
            // The same echo cannot be devoured twice, and with use denied the soul cast is refused
            // at prepare, before any payment.
            check(ExpansionPowers.prepare(p, "hanged_man_5_devorar_e_pastorear") != null, "echo_cannot_duplicate");
            WorldService.setUsePermission((who, pos) -> false);
            check(ExpansionPowers.prepare(p, "hanged_man_5_r2_ceia_limitada") != null, "protected_soul_cast_denied_before_debit");
            WorldService.setUsePermission((who, pos) -> true);
            // Jumping the clock 1,201 ticks must expire the stored soul.
            clock.setGameTime(clock.getGameTime() + 1_201); check(GrazingPowers.snapshot(p).getAsJsonArray("souls").isEmpty(), "soul_expiry");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS"); report.addProperty("checks", checks);
            report.addProperty("kits", kits); report.addProperty("inheritedAbilityAssertions", abilities);
            report.addProperty("source", "Controlled native player attributes, damage, elemental hits, weapon openings, real damage rage, mental care, defeated Beyonder echoes, finite charge and permission scenes. No connected-client QA.");
            // Resolved against the working directory; missing parent directories are created.
            Path out = Path.of("../../build-reports/0120/skills-server.json");
            Files.createDirectories(out.getParent()); Files.writeString(out, report.toString());
            return checks;
        } finally {
            // Runs even after a failed check, restoring permissions, power state, the foreign
            // modifier, spawned actors, the probe, blocks and game time.
            WorldService.setUsePermission((who, pos) -> true);
            ExpansionPowers.clear(p.getUUID()); CombatOpportunities.clear(p); healthCleanup(p, external);
            for (Entity actor : actors) actor.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            blocks.forEach((pos, blockState) -> level.setBlock(pos, blockState, 3));
            clock.setGameTime(original);
        }
    }

    /**
     * Removes the foreign health modifier added in run, skipping the step if the attribute is
     * absent.
     */
    private static void healthCleanup(ServerPlayer p, Identifier external) {
        var a = p.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) a.removeModifier(external);
    }
}
