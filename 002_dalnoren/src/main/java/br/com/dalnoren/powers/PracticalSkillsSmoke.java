/*
 * Runs a server-side smoke test of practical skill behaviour in the live overworld, and refuses to
 * start unless the lotm.smoke system property is true. It clears a temporary stone-floored arena
 * and spawns a fake survival player and no-AI mobs. It then drives the power systems by advancing
 * the level clock and calling each system's tick by hand. Every assertion goes through check, so
 * the first failure throws and aborts the run. A passing run writes a JSON summary and returns the
 * check count, and a finally block clears power state, discards the spawned entities, restores the
 * arena blocks and resets the game time.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class PracticalSkillsSmoke {
    /**
     * Count of assertions made so far. run resets it to zero, then reports it in the JSON summary
     * and returns it.
     */
    private static int checks;

    /**
     * Counts the assertion before testing it, so a failing check is still included in the count. A
     * false result throws IllegalStateException with the reason prefixed by "practical_skills: ".
     */
    private static void check(boolean ok, String reason) {
        checks++;
        if (!ok) throw new IllegalStateException("practical_skills: " + reason);
    }

    /**
     * Fake player used as the caster. Each instance gets a random UUID, so power state keyed by
     * UUID starts empty for every run. It is made vulnerable and put in survival so that damage
     * and effects apply to it, and its connection is marked client-loaded.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmPractical"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Builds a character by round-tripping a fresh state through JSON and overwriting four fields.
     * For example, path "sun" at rank 7 gives sequenceId "sun_7", epoch 3 and history
     * ["sun_9","sun_8","sun_7"], because ranks count down from 9.
     */
    private static CharacterState character(String path, int rank, double sp) {
        var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        json.addProperty("sequenceId", path + "_" + rank);
        json.addProperty("epoch", 10 - rank);
        json.addProperty("spirituality", sp);
        var history = new JsonArray();
        for (int i = 9; i >= rank; i--) history.add(path + "_" + i);
        json.add("history", history);
        return CharacterState.fromJson(json.toString());
    }

    /**
     * Gives the probe the sequence that owns ability id, at 100 spirituality. It first clears the
     * three power systems and the casting focus so state from the previous ability cannot leak
     * into the next test. The ability's sequenceId is resolved to its pathway and level through
     * the catalog.
     */
    private static void acquire(ServerPlayer p, String id) {
        ExpansionPowers.clear(p.getUUID());
        SunPowers.clear(p.getUUID());
        FoolAbilities.clear(p.getUUID());
        CastingFocus.clear(p);
        var sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId());
        PlayerService.save(p, character(sequence.pathwayId(), sequence.level(), 100));
    }

    /**
     * Makes the authoritative activation at the current game time and requires it to be allowed.
     * The state is then saved back, so the debit and any cooldown are what later reads see.
     */
    private static void payment(ServerPlayer p, String id) {
        var state = PlayerService.state(p);
        check(state.tryActivate(id, p.level().getGameTime(),
            PlayerService.IMPLEMENTED).allowed(), "authoritative payment " + id);
        PlayerService.save(p, state);
    }

    /**
     * Advances time one tick per iteration: the level's game time and the player's tickCount both
     * go up by one. The systems are then ticked in a fixed order, and CastingFocus runs last with
     * the current channeling flag.
     */
    private static void step(ServerLevelData clock, ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) {
            clock.setGameTime(clock.getGameTime() + 1);
            p.tickCount++;
            ExpansionPowers.tick(p);
            FoolAbilities.tick(p);
            SunPowers.tick(p);
            SustainedAuras.tick(p);
            CastingFocus.tick(p, PlayerService.channeling(p));
        }
    }

    /**
     * A null result from prepare means there is no refusal. Only then are payment and execute run,
     * after which the clock is stepped for the requested ticks.
     */
    private static void cast(ServerLevelData clock, ServerPlayer p, String id, int ticks) {
        check(ExpansionPowers.prepare(p, id) == null, "prepare " + id);
        payment(p, id);
        ExpansionPowers.execute(p, id);
        step(clock, p, ticks);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Guard so this fixture, which rewrites blocks and the world clock, runs only when the
        // property is set.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture required");
        checks = 0;
        var level = server.overworld();
        var clock = (ServerLevelData) level.getLevelData();
        // Saved so the finally block can put the game time back after all the manual stepping.
        long original = level.getGameTime();
        var base = new BlockPos(8560, 288, 8560);
        var p = new Probe(level);
        var actors = new ArrayList<Entity>();
        // Original state of each arena block, in the order visited, used for restoration.
        var blocks = new LinkedHashMap<BlockPos, BlockState>();
        // Skill cues captured through the smoke hook, used later to check where the halo visual is
        // anchored.
        var cues = new ArrayList<LotmNetwork.SkillCue>();
        // The loaded area is a try-with-resources resource, so it is closed before the finally
        // block runs.
        try (var area = new SmokeLoadedArea(level, base)) {
            // Grants every use permission for the duration of the test.
            WorldService.setUsePermission((who, pos) -> true);
            SkillActions.probeForSmoke((who, cue) -> cues.add(cue));
            // Build a stone-floored empty arena, remembering the original blocks for restoration.
            for (var at : BlockPos.betweenClosed(base.offset(-5, -1, -3), base.offset(8, 3, 10))) {
                // betweenClosed yields a reused mutable position, so without immutable every map
                // key would be the same object. The arena spans offsets -5..8, -1..3 and -3..10,
                // which is 14×5×14 = 980 blocks.
                var pos = at.immutable();
                blocks.put(pos, level.getBlockState(pos));
                // The layer one below base becomes stone and everything else becomes air, giving a
                // floor and clear headroom. Flag 3 updates neighbours and clients.
                level.setBlock(pos, pos.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), 3);
            }
            // Stands the probe at the centre of the base block, on the stone floor.
            p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
            p.setOnGround(true);
            level.addNewPlayer(p);
            area.ensureVisible();

            // Pathway ids reached through the aura list; after the loop all 22 must appear.
            var paths = new HashSet<String>();
            // For each aura, the loop checks the startup cost, one upkeep within 20 ticks, a free
            // stop, no charge after the stop, and shutdown on depletion. For example, with 100 SP,
            // cost 5 and upkeep 2, spirituality should read 95 and then 93.
            for (var aura : AuraDefinitions.all().values()) {
                acquire(p, aura.id());
                var sequence = PlayerService.state(p).currentSequence();
                paths.add(sequence.pathwayId());
                check(SustainedAuras.prepare(p, aura.id()) == null, "no minimum species or party " + aura.id());
                double before = PlayerService.state(p).spirituality();
                payment(p, aura.id());
                SustainedAuras.activate(p, aura.id());
                // An active aura must not count as ability channeling, so toggles and casts stay
                // independent.
                check(SustainedAuras.active(p, aura.id()) && !PlayerService.abilityChanneling(p),
                    "toggle is independent of casting " + aura.id());
                // Uses a 0.001 tolerance because spirituality is a double built by subtraction.
                check(Math.abs(PlayerService.state(p).spirituality() - (before - aura.activationCost())) < .001,
                    "exact startup debit " + aura.id());
                step(clock, p, 20);
                check(Math.abs(PlayerService.state(p).spirituality()
                    - (before - aura.activationCost() - aura.upkeep())) < .001, "exact maintenance debit " + aura.id());
                double paid = PlayerService.state(p).spirituality();
                check(SustainedAuras.stopIfActive(p, aura.id()), "free stop " + aura.id());
                // Exact equality is used here because stopping is expected to do no arithmetic on
                // spirituality.
                check(PlayerService.state(p).spirituality() == paid, "stopping never charges " + aura.id());
                step(clock, p, 20);
                check(PlayerService.state(p).spirituality() == paid, "no charge after stop " + aura.id());
                // Reloads the character with 0.01 less than one upkeep and activates without
                // payment. The next upkeep cannot be met, so the aura must switch itself off
                // rather than drive SP below zero.
                PlayerService.save(p, character(sequence.pathwayId(), sequence.level(), aura.upkeep() - .01));
                SustainedAuras.activate(p, aura.id());
                step(clock, p, 20);
                check(!SustainedAuras.active(p, aura.id()) && PlayerService.state(p).spirituality() >= 0,
                    "depletion ends without negative SP " + aura.id());
            }
            // Clears the effects left by the auras so they do not affect the combat checks below.
            p.removeAllEffects();
            check(paths.size() == 22, "sustained contracts cover all pathways");

            // The zombie gets 500 max health and no AI, and stands 4 blocks along +z from the
            // caster as the ordinary hostile target.
            var enemy = (Zombie) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            check(enemy != null, "real ordinary hostile");
            enemy.setNoAi(true);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0D);
            enemy.setHealth(500.0F);
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 4.0D, 0.0F, 0.0F);
            level.addFreshEntity(enemy);
            actors.add(enemy);
            var villager = (Villager) EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            check(villager != null, "real friendly villager");
            villager.setNoAi(true);
            villager.snapTo(p.getX() + 2.0D, p.getY(), p.getZ(), 0.0F, 0.0F);
            level.addFreshEntity(villager);
            actors.add(villager);
            area.ensureVisible();
            // A villager given the probe as its target, used as a hostile humanoid that target
            // rules must not treat as an ally.
            var hostileVillager = (Villager) EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            check(hostileVillager != null, "native hostile humanoid");
            hostileVillager.setNoAi(true);
            hostileVillager.setTarget(p);
            hostileVillager.snapTo(p.getX() + 3.0D, p.getY(), p.getZ() + 1.0D);
            level.addFreshEntity(hostileVillager);
            actors.add(hostileVillager);
            var neutral = (Enderman) EntityTypes.ENDERMAN.create(level, EntitySpawnReason.COMMAND);
            check(neutral != null, "native calm neutral");
            neutral.setNoAi(true);
            neutral.snapTo(p.getX() - 2.0D, p.getY(), p.getZ());
            level.addFreshEntity(neutral);
            actors.add(neutral);
            area.ensureVisible();
            // The hostile villager must classify as an enemy and not as an ally.
            check(SkillTargets.enemy(p, hostileVillager) && !SkillTargets.ally(p, hostileVillager),
                "rival_humanoids_cannot_be_allies_even_after_enemy_budget");
            acquire(p, "sun_5_halo_de_purificacao");
            payment(p, "sun_5_halo_de_purificacao");
            SustainedAuras.activate(p, "sun_5_halo_de_purificacao");
            // These effects are checked right after activation, with no ticks stepped, so the halo
            // applies them when it turns on.
            check(enemy.hasEffect(MobEffects.WEAKNESS), "halo weakens ordinary zombies");
            check(p.hasEffect(MobEffects.STRENGTH) && villager.hasEffect(MobEffects.RESISTANCE),
                "halo strengthens self and village allies");
            check(hostileVillager.hasEffect(MobEffects.WEAKNESS) && !hostileVillager.hasEffect(MobEffects.STRENGTH),
                "halo_never_strengthens_a_rival_humanoid");
            check(!neutral.hasEffect(MobEffects.WEAKNESS), "automatic_halo_does_not_provoke_a_calm_enderman");
            // Removed so later sections see only the zombie and the friendly villager. They stay
            // in actors and are discarded again in finally.
            hostileVillager.discard();
            neutral.discard();
            // The halo's ward cue must end about 0.28 above the top of the caster's bounding box,
            // within 0.01.
            check(cues.stream().anyMatch(c -> c.abilityId().equals("sun_5_halo_de_purificacao")
                    && c.phase().equals("ward")
                    && Math.abs(c.visual().to().y() - p.getY() - p.getBbHeight() - .28D) < .01D),
                "halo is actually anchored above head");
            // Moves the caster 1.5 blocks and steps 4 ticks, after which the aura must still be
            // active.
            p.snapTo(p.getX() + 1.5D, p.getY(), p.getZ(), 0.0F, 0.0F);
            step(clock, p, 4);
            check(SustainedAuras.active(p, "sun_5_halo_de_purificacao"), "halo moves with the caster");
            var state = PlayerService.state(p);
            check(state.bind(0, 0, "sun_5_halo_de_purificacao").allowed(), "halo binds to vanilla-sized ability bar");
            PlayerService.save(p, state);
            double sp = state.spirituality();
            // A cast action for slot 0 on the bound halo must toggle every aura off, and
            // spirituality must stay where it was.
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(!SustainedAuras.any(p) && PlayerService.state(p).spirituality() == sp,
                "hotbar toggles off for free");

            // kits counts pathway/rank samples run; movingKits counts those that were actually
            // channelled and moved during the cast.
            int kits = 0;
            int movingKits = 0;
            for (var path : Catalog.INSTANCE.pathways())
                for (int rank = 9; rank >= 5; rank--) {
                    ExpansionPowers.clear(p.getUUID());
                    SunPowers.clear(p.getUUID());
                    FoolAbilities.clear(p.getUUID());
                    CastingFocus.clear(p);
                    PlayerService.save(p, character(path.id(), rank, 100));
                    p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
                    p.setOnGround(true);
                    area.ensureVisible();
                    String id;
                    int ticks;
                    // Sun and fool use fixed abilities with known durations of 60 and 80 ticks.
                    // Other pathways search for a sample instead.
                    if (path.id().equals("sun")) {
                        id = "sun_9_hino_de_coragem";
                        ticks = 60;
                        check(SunPowers.prepare(p, id) == null, "solar mobile prepare");
                        payment(p, id);
                        SunPowers.execute(p, id);
                    } else if (!path.id().equals("fool")) {
                        id = null;
                        ticks = 10;
                        // Picks the first available ability that channels for at least 2 ticks,
                        // needs no materials, is not an aura, is bindable, has one of the listed
                        // mechanics and passes prepare. Its channelTicks becomes the wait; the
                        // fallback of 10 ticks is used only if the search fails.
                        for (String candidate : PlayerService.state(p).availableAbilityIds()) {
                            var d = PowerDefinitions.get(candidate);
                            if (d != null && d.channelTicks() >= 2 && d.materials().isEmpty()
                                    && AuraDefinitions.get(candidate) == null
                                    && PowerDefinitions.bindable(candidate)
                                    && Set.of(PowerDefinitions.Mechanic.SELF_EFFECT, PowerDefinitions.Mechanic.GUARD,
                                        PowerDefinitions.Mechanic.GROUP_EFFECT, PowerDefinitions.Mechanic.SURVEY,
                                        PowerDefinitions.Mechanic.SPECIAL,
                                        PowerDefinitions.Mechanic.BATTLE_STANCE).contains(d.mechanic())
                                    && ExpansionPowers.prepare(p, candidate) == null) {
                                id = candidate;
                                ticks = d.channelTicks();
                                break;
                            }
                        }
                        check(id != null, "usable mobile or instant sample " + path.id() + "_" + rank);
                        payment(p, id);
                        ExpansionPowers.execute(p, id);
                    } else {
                        id = "fool_9_r2_conferencia_de_pressagios";
                        ticks = 80;
                        // Shift stays held for every remaining fool rank and is released after the
                        // loop.
                        p.setShiftKeyDown(true);
                        check(FoolAbilities.prepare(p, id) == null, "seer mobile prepare");
                        payment(p, id);
                        FoolAbilities.execute(p, id);
                    }
                    SkillFeedback.channels(p, PlayerService.channeling(p));
                    // Only casts that are really channelling are checked for movement. The slow
                    // modifier must be present, and moving 1.5 blocks for one tick must not end
                    // the channel.
                    if (PlayerService.abilityChanneling(p)) {
                        check(p.getAttribute(Attributes.MOVEMENT_SPEED)
                                .hasModifier(CastingFocus.MODIFIER),
                            "real casting slowdown " + path.id() + "_" + rank);
                        p.snapTo(p.getX() + 1.5D, p.getY(), p.getZ(), 0.0F, 0.0F);
                        step(clock, p, 1);
                        check(PlayerService.abilityChanneling(p),
                            "walking alone does not cancel " + path.id() + "_" + rank);
                        movingKits++;
                    }
                    // Waits the cast length plus 81 ticks, so the sun sample steps 141 ticks.
                    // Afterwards the channel and its speed modifier must both be gone.
                    step(clock, p, ticks + 81);
                    check(!PlayerService.abilityChanneling(p)
                            && !p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(CastingFocus.MODIFIER),
                        "cast ends and removes only its own slow " + path.id() + "_" + rank);
                    kits++;
                }
            p.setShiftKeyDown(false);

            p.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0, 0);
            p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
            acquire(p, "black_emperor_6_argumento_perfurante");
            // Clears effects and both damage timers, so the strike lands and cannot rely on
            // Weakness left by the halo.
            enemy.removeAllEffects();
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            float health = enemy.getHealth();
            cast(clock, p, "black_emperor_6_argumento_perfurante", 40);
            check(enemy.getHealth() < health, "strike works without prior Weakness");
            // Moves the zombie 20 blocks away so the creeper, 4 blocks ahead, is the target
            // nearest the caster's line for the light check.
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 20.0D, 0.0F, 0.0F);
            var creeper = (Creeper) EntityTypes.CREEPER.create(level, EntitySpawnReason.COMMAND);
            check(creeper != null, "non-undead hostile exists");
            creeper.setNoAi(true);
            creeper.snapTo(p.getX(), p.getY(), p.getZ() + 4.0D, 0.0F, 0.0F);
            level.addFreshEntity(creeper);
            actors.add(creeper);
            area.ensureVisible();
            acquire(p, "moon_6_agua_solar");
            check(ExpansionPowers.prepare(p, "moon_6_agua_solar") == null, "light is not restricted to undead species");
            creeper.discard();
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 4.0D, 0.0F, 0.0F);
            p.lookAt(EntityAnchorArgument.Anchor.EYES, enemy.getEyePosition());
            acquire(p, "chained_7_subordinacao_por_veneno");
            // Health is set to 100 of 500 for the subordination check, then restored to full for
            // the scent check.
            enemy.setHealth(100.0F);
            check(WerewolfPowers.prepare(p, "chained_7_subordinacao_por_veneno") == null,
                "zombie can become an auxiliary without rare species or claw venom");
            acquire(p, "chained_7_faro_sanguineo");
            enemy.setHealth(enemy.getMaxHealth());
            check(WerewolfPowers.prepare(p, "chained_7_faro_sanguineo") == null,
                "scent works on full-health targets");
            // Both sun checks only require prepare to pass with no earlier ally result or
            // apparition.
            acquire(p, "sun_6_autenticar_poder");
            check(SunPowers.prepare(p, "sun_6_autenticar_poder") == null,
                "authentication works solo without a prior ally result");
            acquire(p, "sun_6_r2_veredito_de_falsidade");
            check(SunPowers.prepare(p, "sun_6_r2_veredito_de_falsidade") == null,
                "verdict works without a proved apparition");

            var report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("auras", AuraDefinitions.all().size());
            report.addProperty("pathways", paths.size());
            report.addProperty("acquisitionKits", kits);
            report.addProperty("movingCastKits", movingKits);
            report.addProperty("clientOpened", false);
            // The relative path is resolved against the process working directory, and missing
            // parent directories are created.
            var output = Path.of("../../build-reports/0160/practical-skills-server.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, report.toString());
            return checks;
        } finally {
            // Cleanup runs on both pass and failure. It clears every power system and the cue
            // hook, discards spawned actors, removes the probe, restores each saved block and
            // resets the clock.
            SustainedAuras.clear(p.getUUID());
            CastingFocus.clear(p);
            SkillFeedback.clear(p);
            SkillActions.probeForSmoke(null);
            ExpansionPowers.clear(p.getUUID());
            SunPowers.clear(p.getUUID());
            FoolAbilities.clear(p.getUUID());
            for (var actor : actors) actor.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            // Blocks are written back in the order they were saved, with the same update flag used
            // to build the arena.
            blocks.forEach((pos, state) -> level.setBlock(pos, state, 3));
            clock.setGameTime(original);
            // Leaves the permission hook as an allow-all lambda, the same as the one installed at
            // the start.
            WorldService.setUsePermission((who, pos) -> true);
        }
    }

    /**
     * Static-only fixture, never instantiated.
     */
    private PracticalSkillsSmoke() {}
}
