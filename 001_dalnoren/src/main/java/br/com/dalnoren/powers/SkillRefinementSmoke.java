/*
 * Runs a server-side self-test, gated by the lotm.smoke system property, against the real
 * attribute, damage, cast, rage, sanity and shepherd-archive code. A fake player is put into a
 * cleared box with a stone floor, and controlled character rows are saved onto it. Each assertion
 * goes through check, which counts it and throws on the first failure. The scenes run in a fixed
 * order on one player and one skeleton, and each scene resets or clears the runtime state the
 * previous scene left behind. A JSON report is written on success. The finally block restores
 * permissions, runtimes, modifiers, entities, blocks and the game time even after a failure.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.MartialPowers;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.ShepherdArchive;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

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
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side refinement fixtures. The verifier exercises the real
 * attribute/cast/effect adapters with controlled character rows; it does not
 * cover a connected client.
 */
public final class SkillRefinementSmoke {
    /**
     * Static and shared by every check call; run resets it to zero so each run reports its own
     * total.
     */
    private static int checks;

    /**
     * Counts before testing, so the total includes the check that fails; key "health_x" fails with
     * the message "skill_refinement_health_x".
     */
    private static void check(boolean value, String key) {
        checks++;
        if (!value) throw new IllegalStateException("skill_refinement_" + key);
    }

    /**
     * Fake player with a fresh random UUID, vulnerable and in survival mode, so damage, healing
     * and effects apply as they would to a real player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmRefinement"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        @Override
        public float getAttackStrengthScale(float partial) {
            return 1f;
        }
    }

    /**
     * Starts from a fresh state's JSON and overwrites a few fields before parsing it back, so the
     * row goes through the same loader as saved data. For path "door" and rank 7 this gives
     * sequenceId "door_7", epoch 3 and history ["door_9","door_8","door_7"].
     */
    private static CharacterState character(String path, int rank, double spirituality) {
        JsonObject object = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        object.addProperty("sequenceId", path + "_" + rank);
        object.addProperty("epoch", 10 - rank);
        object.addProperty("spirituality", spirituality);
        JsonArray history = new JsonArray();
        for (int value = 9; value >= rank; value--) history.add(path + "_" + value);
        object.add("history", history);
        return CharacterState.fromJson(object.toString());
    }

    /**
     * Moves the level clock forward one tick before each ExpansionPowers.tick, so time-based power
     * logic sees time pass without the server ticking.
     */
    private static void ticks(ServerLevelData clock, ServerPlayer player, int count) {
        for (int value = 0; value < count; value++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            ExpansionPowers.tick(player);
        }
    }

    /**
     * Casts the way a player would. prepare must return null (no refusal), the activation must be
     * allowed (payment taken), and the debited state is saved before execute so execute reads it.
     * The channel then runs for the given number of ticks.
     */
    private static void cast(ServerPlayer player, String id, ServerLevelData clock, int channel) {
        check(ExpansionPowers.prepare(player, id) == null, "prepare_" + id);
        var active = PlayerService.state(player);
        check(active.tryActivate(id, player.level().getGameTime(), PlayerService.IMPLEMENTED).allowed(), "payment_" + id);
        PlayerService.save(player, active);
        ExpansionPowers.execute(player, id);
        ticks(clock, player, channel);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with -Dlotm.smoke=true, because the test
        // rewrites blocks and moves the world clock.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Kept so the finally block can put the clock back after all the manual time advances.
        long originalTime = level.getGameTime();
        BlockPos base = new BlockPos(6544, 288, 6544);
        Probe player = new Probe(level);
        // Holds each touched position's original state in insertion order, so the finally block
        // can restore exactly what was overwritten.
        LinkedHashMap<BlockPos, BlockState> changed = new LinkedHashMap<>();
        ArrayList<Entity> spawned = new ArrayList<>();
        // Stands in for a max-health bonus owned by some other code; the checks confirm that
        // sequence saves never add or remove it.
        Identifier externalModifier = Identifier.fromNamespaceAndPath("lotm_smoke", "other_mod_health");
        try (var scene = new SmokeLoadedArea(level, base)) {
            WorldService.setUsePermission((actor, position) -> true);
            // Clears a 7 by 16 by 5 box (560 positions): y = -1 becomes stone and every other
            // layer becomes air, with each old state recorded first. Flag 3 updates neighbours and
            // notifies clients.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 12; z++)
                for (int y = -1; y <= 3; y++) {
                    BlockPos position = base.offset(x, y, z);
                    changed.put(position, level.getBlockState(position));
                    level.setBlock(position, y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            player.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, 0f);
            level.addNewPlayer(player);
            scene.ensureVisible();
            AttributeInstance external = player.getAttribute(Attributes.MAX_HEALTH);
            // Adds +6 max health under the foreign id, which is why the health check below expects
            // the sequence value plus 6.
            external.addPermanentModifier(new AttributeModifier(externalModifier, 6.0, AttributeModifier.Operation.ADD_VALUE));

            int kits = 0;
            int cannedAbilities = 0;
            // Runs ranks 9 down to 5 for every pathway, five kits per pathway, so the later count
            // of 110 needs exactly 22 pathways.
            for (Catalog.Pathway path : Catalog.INSTANCE.pathways()) for (int rank = 9; rank >= 5; rank--) {
                var state = character(path.id(), rank, 100.0);
                // Clears expansion state left by the previous kit so it can't leak into this one.
                ExpansionPowers.clear(player.getUUID());
                PlayerService.save(player, state);
                // Health is set to 7 first so the check after the repeated saves can show that
                // saving never heals.
                player.setHealth(7f);
                check(player.getMaxHealth() == SequenceVitals.health(state.currentSequence()) + 6.0, "health_" + state.sequenceId());
                check(external.getModifier(externalModifier) != null, "preserve_external_" + state.sequenceId());
                // Four extra saves must leave health at 7 and exactly one modifier under
                // SequenceAttributes.HEALTH, so repeated saves must replace the owned modifier
                // rather than stack it.
                for (int save = 0; save < 4; save++) PlayerService.save(player, PlayerService.state(player));
                check(player.getHealth() == 7f, "save_does_not_heal_" + state.sequenceId());
                check(external.getModifiers().stream().filter(m -> m.id().equals(SequenceAttributes.HEALTH)).count() == 1L, "single_owned_modifier_" + state.sequenceId());
                // A regeneration far above any maximum must stop exactly at maxSpirituality.
                state.regenerate(10_000.0);
                check(state.spirituality() == state.maxSpirituality(), "regeneration_cap_" + state.sequenceId());
                CharacterState restored = CharacterState.fromJson(state.toJson());
                check(restored.spirituality() == state.spirituality(), "large_spirit_roundtrip_" + state.sequenceId());
                for (String ability : state.availableAbilityIds()) {
                    double scale = PowerGrowth.multiplier(state, ability);
                    // Growth multipliers for every available ability must be finite and lie in
                    // [1.0, 1.48].
                    check(Double.isFinite(scale) && scale >= 1.0 && scale <= 1.48, "bounded_growth_" + ability);
                    cannedAbilities++;
                }
                kits++;
            }
            // Pattern checks by rank: for example, chained must not be "frost" at rank 7 but must
            // be at rank 6.
            check(GrazingPowers.pattern("tyrant", 9).equals("strike")
                    && GrazingPowers.pattern("tyrant", 5).equals("storm"), "no_early_soul_lightning");
            check(GrazingPowers.pattern("red_priest", 9).equals("strike")
                    && GrazingPowers.pattern("red_priest", 7).equals("fire"), "no_early_soul_pyromancy");
            check(!GrazingPowers.pattern("chained", 7).equals("frost")
                    && GrazingPowers.pattern("chained", 6).equals("frost"), "no_early_soul_undead_ice");
            check(kits == 110, "all_early_kits");
            for (String ability : PathwayCombat.affinities().keySet()) {
                check(PlayerService.IMPLEMENTED.contains(ability), "affinity_has_real_adapter_" + ability);
            }
            // A fresh state must remove the owned health modifier and leave the foreign one in
            // place.
            PlayerService.save(player, CharacterState.newState());
            check(external.getModifier(SequenceAttributes.HEALTH) == null && external.getModifier(externalModifier) != null, "remove_only_owned_modifier");

            // Native combat: inherited damage and elemental affinities against a
            // real skeleton; frost also clears prior fire.
            Skeleton enemy = EntityTypes.SKELETON.create(level, EntitySpawnReason.EVENT);
            check(enemy != null, "native_enemy");
            // The skeleton has no AI and 500 HP, so it stays put and survives every hit in the
            // scenes below.
            enemy.setNoAi(true);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
            enemy.setHealth(500f);
            enemy.snapTo(player.getX(), player.getY(), player.getZ() + 5.0, 0f, 0f);
            level.addFreshEntity(enemy);
            spawned.add(enemy);
            scene.ensureVisible();
            var redPriest = character("red_priest", 5, 200.0);
            PlayerService.save(player, redPriest);
            float before = enemy.getHealth();
            // A 10-point hit from a rank-5 red priest must remove 12.4 HP (24% above base, within
            // 0.05) and set the target on fire.
            PowerDamage.hurt(player, "red_priest_7_lanca_flamejante", enemy, 10f);
            check(Math.abs(before - enemy.getHealth() - 12.4) < 0.05, "inherited_damage_is_real");
            check(enemy.isOnFire(), "fire_affinity_is_real");
            var death = PowerDefinitions.get("red_priest_9_corpo_do_predador");
            // One tick beyond channelTicks makes sure the channel finishes before the effects are
            // read.
            cast(player, death.id(), clock, death.channelTicks() + 1);
            for (PowerDefinitions.Effect effect : death.effects()) {
                // Each beneficial effect the power grants must outlast its defined tick count,
                // which shows growth extends durations.
                if (ExpansionPowers.effect(effect.id()).value().isBeneficial()) check(player.getEffect(ExpansionPowers.effect(effect.id())).getDuration() > effect.ticks(), "actual_inherited_beneficial_duration");
            }
            // Clears hurt immunity and the damage cooldown so the next hit isn't absorbed by
            // vanilla invulnerability frames; each later hit repeats this.
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            var door = character("door", 7, 100.0);
            PlayerService.save(player, door);
            PowerDamage.hurt(player, "door_7_r2_geada_do_astrologo", enemy, 4f);
            // The skeleton is still burning from the red priest hit, so frost must both put the
            // fire out and leave at least 80 frozen ticks.
            check(!enemy.isOnFire() && enemy.getTicksFrozen() >= 80, "frost_extinguishes_and_chills");

            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            var white = character("white_tower", 7, 100.0);
            PlayerService.save(player, white);
            // Marks an opening on the skeleton. The next 2-point attack must deal 4, and the one
            // after that only 2, so the bonus is used up by one hit.
            CombatOpportunities.observed(player, "white_tower_7_reconstrucao_forense", enemy);
            before = enemy.getHealth();
            enemy.hurtServer(level, level.damageSources().playerAttack(player), 2f);
            check(Math.abs(before - enemy.getHealth() - 4f) < 0.05, "observed_weapon_opening");
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            before = enemy.getHealth();
            enemy.hurtServer(level, level.damageSources().playerAttack(player), 2f);
            check(Math.abs(before - enemy.getHealth() - 2f) < 0.05, "opening_single_use");
            RevampRuntime.clear(player);

            // Current revamp Fury: charges are earned by real player-originated
            // contact with a hostile entity and a coordinated burst consumes them.
            PlayerService.save(player, character("tyrant", 8, 100.0));
            player.removeAllEffects();
            player.setHealth(player.getMaxHealth());
            player.setInvulnerableTime(0);
            player.damageCooldownTime = 0;
            // Brings the skeleton within melee reach, 1.7 blocks ahead, for the Fury contact
            // checks.
            enemy.snapTo(player.getX(), player.getY(), player.getZ() + 1.7);
            scene.ensureVisible();
            var fury = PlayerService.state(player);
            // Binding the old Fury id in slot 0 must store the revamp id, so hotbar casts dispatch
            // to the current technique.
            check(fury.bind(0, 0, "tyrant_8_furia_da_tempestade").allowed(), "current_fury_alias_binds");
            check(fury.bindings().getFirst().equals("revamp_tirano_furia"), "current_fury_alias_dispatch");
            PlayerService.save(player, fury);
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            // Activating Fury alone must leave rage at 0; only the attack that follows may add a
            // charge.
            check(MartialPowers.rage(player) == 0, "fury_activation_does_not_fabricate_charges");
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            player.attack(enemy);
            check(MartialPowers.rage(player) == 1, "current_fury_charges_on_actual_hostile_contact");
            // Arms the burst; the next attack must deal more than 2 damage and spend the single
            // charge.
            MartialPowers.secondary(player, "revamp_tirano_furia");
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            before = enemy.getHealth();
            player.attack(enemy);
            check(before - enemy.getHealth() > 2f && MartialPowers.rage(player) == 0, "current_fury_native_burst_consumes_charge");
            RevampRuntime.clear(player);
            CombatOpportunities.clear(player);
            enemy.snapTo(player.getX(), player.getY(), player.getZ() + 5.0);

            // Exact real cleansing cannot turn spirituality into unbounded
            // sanity: the configured rate applies once and only on completion.
            PlayerService.save(player, character("visionary", 7, 100.0));
            OccultState mind = OccultService.state(player);
            // Starting from 40 sanity, one completed cleansing must give exactly 46. The later
            // check shows that 100 more ticks add nothing.
            mind.sanity = 40.0;
            OccultService.save(player, mind);
            player.setYRot(180f);
            cast(player, "visionary_7_acalmia", clock, 11);
            check(OccultService.state(player).sanity == 46.0, "sanity_once_at_completion");
            ticks(clock, player, 100);
            check(OccultService.state(player).sanity == 46.0, "cleansing_not_unbounded_sanity");
            ExpansionPowers.clear(player.getUUID());
            RevampRuntime.clear(player);

            // Defeated-Beyonder lineage: capture resolves the current Hanged Man
            // hotbar alias, keeps the source's path and skills, and a retained
            // heal restores real health.
            PlayerService.save(player, character("hanged_man", 5, 320.0));
            player.setYRot(0f);
            player.setXRot(0f);
            // A real wild Beyonder is spawned and killed with 10,000 damage to give the archive a
            // genuine source.
            WildBeyonderEntity source = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.EVENT);
            check(source != null, "real_beyonder_echo");
            source.configure("moon", 9, 0, false);
            source.snapTo(player.getX(), player.getY(), player.getZ() + 4.0, 0f, 0f);
            source.setNoAi(true);
            level.addFreshEntity(source);
            spawned.add(source);
            scene.ensureVisible();
            source.hurtServer(level, level.damageSources().playerAttack(player), 10_000f);
            check(!source.isAlive(), "actual_beyonder_kill");
            // Calls the confirmation handler directly with a synthetic post-tick event, so the
            // kill is recorded as an ECHO without waiting for a server tick.
            ShepherdArts.confirmed(new ServerTickEvent.Post(() -> true, server));
            ShepherdArchive archive = ShepherdArchive.get(server);
            check(archive.find(source.getUUID()) != null && archive.find(source.getUUID()).status() == ShepherdArchive.Status.ECHO, "confirmed_source_echo");
            // Drops and experience orbs from the kill, within 12 blocks, are added to spawned so
            // the finally block removes them.
            for (var drop : level.getEntities((Entity) null, player.getBoundingBox().inflate(12.0))) {
                if (drop instanceof ItemEntity || drop instanceof ExperienceOrb) spawned.add(drop);
            }
            var vessel = PlayerService.state(player);
            check(vessel.bind(0, 0, "hanged_man_5_devorar_e_pastorear").allowed(), "current_capture_alias_binds");
            check(vessel.bindings().getFirst().equals("revamp_hanged_man_pastoreio"), "current_capture_alias_dispatch");
            PlayerService.save(player, vessel);
            clock.setGameTime(clock.getGameTime() + 1L);
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            check(ShepherdArts.busy(player), "current_capture_starts_through_hotbar");
            // Sixty runtime ticks must turn the echo into a SOUL that keeps the source's path
            // (moon), its rank (9) and at least one retained skill.
            for (int tick = 0; tick < 60; tick++) {
                clock.setGameTime(clock.getGameTime() + 1L);
                RevampRuntime.tick(player);
            }
            var soul = archive.find(source.getUUID());
            check(soul.status() == ShepherdArchive.Status.SOUL && soul.path().equals("moon") && soul.rank() == 9 && !soul.retained().isEmpty(), "actual_source_skills_and_identity_retained");
            // Picks the first candidate skill whose spellbook form is HEAL; if there is none,
            // orElseThrow ends the run.
            String portableHeal = soul.candidates().stream()
                    .filter(id -> WildBeyonderSpellbook.get(id).form() == WildBeyonderSpellbook.Form.HEAL)
                    .findFirst().orElseThrow();
            // When three skills are already retained, retain is called with the last retained id
            // before the heal is retained.
            if (!soul.retained().contains(portableHeal)) {
                if (soul.retained().size() == 3) soul = archive.retain(soul, soul.retained().getLast());
                soul = archive.retain(soul, portableHeal);
            }
            archive.technique(player.getUUID(), portableHeal);
            vessel = PlayerService.state(player);
            check(vessel.bind(0, 0, "revamp_hanged_man_manifestar").allowed(), "retained_technique_binds");
            PlayerService.save(player, vessel);
            // Drops health 10 below the maximum so the heal has room to show a real gain.
            player.setHealth(player.getMaxHealth() - 10f);
            float beforeHeal = player.getHealth();
            clock.setGameTime(clock.getGameTime() + 1L);
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            check(ShepherdArts.busy(player), "retained_native_heal_prepares");
            for (int tick = 0; tick < WildBeyonderSpellbook.get(portableHeal).windup(); tick++) {
                clock.setGameTime(clock.getGameTime() + 1L);
                RevampRuntime.tick(player);
            }
            check(player.getHealth() > beforeHeal, "retained_source_skill_heals_real_hp");
            ShepherdArts.clear(player);
            // Invokes the private static reload by reflection, then fetches the archive through
            // get again so the check reads it after the reload.
            Method reload = ShepherdArchive.class.getDeclaredMethod("reload", MinecraftServer.class);
            reload.setAccessible(true);
            reload.invoke(null, server);
            archive = ShepherdArchive.get(server);
            check(archive.find(source.getUUID()).retained().contains(portableHeal), "retained_skill_survives_actual_archive_reload");
            // A pastured soul must not expire like a generic limited-use charge.
            clock.setGameTime(clock.getGameTime() + 1201L);
            RevampRuntime.tick(player);
            check(archive.find(source.getUUID()).status() == ShepherdArchive.Status.SOUL, "pastured_soul_does_not_expire_as_generic_charge");

            // A protected position denies the retained cast before any
            // spirituality is spent.
            WorldService.setUsePermission((actor, position) -> false);
            double spendingWindow = PlayerService.state(player).spirituality();
            PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
            check(!ShepherdArts.busy(player) && PlayerService.state(player).spirituality() == spendingWindow, "protected_retained_cast_denied_before_debit");
            WorldService.setUsePermission((actor, position) -> true);
            archive.release(archive.find(source.getUUID()));
            ShepherdArts.clear(player);

            var report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("kits", kits);
            report.addProperty("inheritedAbilityAssertions", cannedAbilities);
            report.addProperty("source", "Controlled native player attributes, damage, elemental hits, weapon openings, current contact-earned fury, mental care, persistent defeated-Beyonder source skills, real retained healing, archive reload and permission scenes. No connected-client QA.");
            // Relative to the working directory; the parent folders are created when missing.
            Path output = Path.of("../../build-reports/0120/skills-server.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, report.toString());
            return checks;
        } finally {
            WorldService.setUsePermission((actor, position) -> true);
            RevampRuntime.clear(player);
            ExpansionPowers.clear(player.getUUID());
            CombatOpportunities.clear(player);
            var healthAttribute = player.getAttribute(Attributes.MAX_HEALTH);
            if (healthAttribute != null) healthAttribute.removeModifier(externalModifier);
            for (var entity : spawned) entity.discard();
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            changed.forEach((position, state) -> level.setBlock(position, state, 3));
            clock.setGameTime(originalTime);
        }
    }
}
