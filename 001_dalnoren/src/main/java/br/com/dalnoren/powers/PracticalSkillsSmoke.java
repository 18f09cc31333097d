/*
 * Runs a server-side end-to-end check of sustained auras, per-pathway kit bindings and several
 * specific skill casts, using a fake survival player in a cleared box of the overworld and
 * advancing game time by hand. run builds the box, registers the probe player and hooks, then
 * works through every aura definition, every catalog pathway at ranks 9 to 5, and a short list of
 * named abilities. Each assertion goes through check, which counts it and throws on the first
 * failure. The helpers character and acquire rebuild a character and wipe runtime power state,
 * while payment, step and cast reproduce the server's order of prepare, pay, execute and tick. On
 * success it writes a JSON report and returns the check count, and the finally block undoes every
 * world, entity, hook and clock change on both success and failure.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.FieldArts;
import br.com.dalnoren.revamp.LiturgyPowers;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.SolarArts;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

/// Server-side smoke fixture for sustained aura contracts, per-pathway kit
/// bindings and a selection of practical skill casts.
public final class PracticalSkillsSmoke {
    /// Native effect suites that cover each pathway's replacement-specific skills.
    private static final Map<String, Set<String>> EFFECT_SUITES = Map.ofEntries(
            Map.entry("fool", Set.of("free seer", "clown abilities", "magician abilities", "stagecraft", "infected control", "final skills")),
            Map.entry("error", Set.of("arcane arts", "error seizure", "final skills")),
            Map.entry("door", Set.of("short passages", "door kit", "scribe", "traveller", "interactive3", "final skills")),
            Map.entry("visionary", Set.of("behavior tools", "mental arts", "mind systems", "final skills")),
            Map.entry("sun", Set.of("solar liturgy", "solar arts", "notarize power", "notarial pacts")),
            Map.entry("tyrant", Set.of("sea arts", "sea tempest", "coastal deck", "martial combat")),
            Map.entry("white_tower", Set.of("investigation arts", "final skills")),
            Map.entry("hanged_man", Set.of("whisper arts", "body refuge", "flesh arts", "shadow arts", "shepherd arts")),
            Map.entry("darkness", Set.of("hunting nocturne", "nightmare arts", "soul hosting", "final skills")),
            Map.entry("death", Set.of("funeral arts", "necromancy", "gatekeepers", "occult interactions")),
            Map.entry("twilight_giant", Set.of("martial combat", "dawn arts", "dawn guardian")),
            Map.entry("red_priest", Set.of("hunting nocturne", "pyromancy", "warpath tactics")),
            Map.entry("demoness", Set.of("covert arts", "witch arts", "silken arts")),
            Map.entry("hermit", Set.of("arcane arts", "stellar arts", "final skills")),
            Map.entry("paragon", Set.of("workshop", "artifact systems", "final skills")),
            Map.entry("wheel_of_fortune", Set.of("fortune insight", "interactive3")),
            Map.entry("justiciar", Set.of("justice")),
            Map.entry("black_emperor", Set.of("emperor")),
            Map.entry("abyss", Set.of("final skills")),
            Map.entry("chained", Set.of("final skills", "werewolf", "occult interactions")),
            Map.entry("moon", Set.of("apothecary arts", "beast bond", "sanguine arts", "laboratory arts", "lunar arts")),
            Map.entry("mother", Set.of("final skills")));

    /// Machine-readable witness for deliberately separate native effect suites.
    public static Set<String> requiredNativeSuites() {
        // Gathers the suite names from every pathway into one set, so a name used by several
        // pathways, such as "final skills" or "martial combat", appears once. Set.copyOf makes the
        // returned set unmodifiable.
        TreeSet<String> names = new TreeSet<>();
        EFFECT_SUITES.values().forEach(names::addAll);
        return Set.copyOf(names);
    }

    /**
     * Counts every call to check, passing or failing. run resets it to zero at the start, and it
     * becomes both the return value and the "checks" field of the report.
     */
    private static int checks;

    /**
     * The counter is incremented before the test, so a failing assertion is counted too. The
     * exception aborts run at once, but run's finally block still restores the world.
     */
    private static void check(boolean ok, String reason) {
        checks++;
        if (!ok) throw new IllegalStateException("practical_skills: " + reason);
    }

    /// Fake survival player used as the caster in place of a real client.
    private static final class Probe extends FakePlayer {
        /**
         * A random UUID gives each probe a fresh identity, so the registries that are cleared and
         * keyed by UUID start empty for it. Turning off permanent invulnerability and using
         * survival mode makes health and damage behave as they would for a normal player. Marking
         * the client as loaded makes the fake connection count as fully joined.
         */
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmPractical"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }
    }

    /**
     * Builds a character by editing the JSON of a fresh state and parsing it back. For path "sun"
     * and rank 7 it sets sequenceId "sun_7", epoch 3 (10 - rank) and history
     * ["sun_9","sun_8","sun_7"], which lists every sequence from 9 down to the rank. The
     * spirituality value is stored exactly as given, so a caller can also start the character
     * below an aura's upkeep.
     */
    private static CharacterState character(String path, int rank, double sp) {
        var j = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject();
        j.addProperty("sequenceId", path + "_" + rank);
        j.addProperty("epoch", 10 - rank);
        j.addProperty("spirituality", sp);
        var h = new JsonArray();
        for (int i = 9; i >= rank; i--) h.add(path + "_" + i);
        j.add("history", h);
        return CharacterState.fromJson(j.toString());
    }

    /**
     * Resets the player before a scenario. It clears the runtime, expansion, sun, fool and
     * casting-focus state, replaces occult state with a new OccultState, then resolves ability to
     * sequence through the catalog. It saves a character on that sequence's pathway and level with
     * 100 SP and refills health. As a result, each scenario's SP arithmetic starts from 100.
     */
    private static void acquire(ServerPlayer p, String id) {
        RevampRuntime.clear(p);
        ExpansionPowers.clear(p.getUUID());
        SunPowers.clear(p.getUUID());
        FoolAbilities.clear(p.getUUID());
        CastingFocus.clear(p);
        OccultService.save(p, new OccultState());
        var sequence = Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId());
        PlayerService.save(p, character(sequence.pathwayId(), sequence.level(), 100.0));
        p.setHealth(p.getMaxHealth());
    }

    /**
     * Charges the ability through the same tryActivate gate that normal casts use, at the current
     * game time and against PlayerService.IMPLEMENTED. A refusal fails the run. The debited state
     * is saved back afterwards so later reads of PlayerService.state see the charge.
     */
    private static void payment(ServerPlayer p, String id) {
        var state = PlayerService.state(p);
        check(state.tryActivate(id, p.level().getGameTime(), PlayerService.IMPLEMENTED).allowed(),
                "authoritative payment " + id);
        PlayerService.save(p, state);
    }

    /**
     * Moves one tick at a time: world game time and the player's tickCount advance together, then
     * each power system ticks in a fixed order. CastingFocus comes last and receives the current
     * channeling flag, so the movement slow follows whatever the earlier systems decided that
     * tick. For example, step(clock, p, 20) advances game time by exactly 20.
     */
    private static void step(ServerLevelData clock, ServerPlayer p, int ticks) {
        for (int i = 0; i < ticks; i++) {
            clock.setGameTime(clock.getGameTime() + 1);
            p.tickCount++;
            RevampRuntime.tick(p);
            ExpansionPowers.tick(p);
            FoolAbilities.tick(p);
            SunPowers.tick(p);
            SustainedAuras.tick(p);
            CastingFocus.tick(p, PlayerService.channeling(p));
        }
    }

    /**
     * Expects prepare to return null, meaning nothing refused the cast. It then pays, executes,
     * and steps the given number of ticks so that delayed hits or durations resolve before the
     * caller checks the result.
     */
    private static void cast(ServerLevelData clock, ServerPlayer p, String id, int ticks) {
        check(ExpansionPowers.prepare(p, id) == null, "prepare " + id);
        payment(p, id);
        ExpansionPowers.execute(p, id);
        step(clock, p, ticks);
    }

    /// Run the isolated practical-skill proof and return its check count.
    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM property lotm.smoke is true, because the run overwrites
        // overworld blocks and rewinds game time.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture required");
        checks = 0;
        var level = server.overworld();
        var clock = (ServerLevelData) level.getLevelData();
        // The starting game time is kept so the finally block can set the clock back after all the
        // manual ticking.
        long original = level.getGameTime();
        // The base sits at x and z 8560 and y 288. The box spans base offsets (-5,-1,-3) to
        // (8,3,10), which is 14 by 5 by 14, or 980 positions.
        BlockPos base = new BlockPos(8560, 288, 8560);
        var p = new Probe(level);
        var actors = new ArrayList<Entity>();
        // Records each position's original block state in insertion order, so the finally block
        // can write them back.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        var cues = new ArrayList<LotmNetwork.SkillCue>();
        // The loaded area is closed when the try block exits, on success or failure alike.
        try (var area = new SmokeLoadedArea(level, base)) {
            // Permits every world use, so block-affecting skills are not refused. The cue hook
            // collects every skill cue sent during the run into cues for the halo anchoring check
            // below.
            WorldService.setUsePermission((who, pos) -> true);
            SkillActions.probeForSmoke((who, cue) -> cues.add(cue));
            // betweenClosed reuses one mutable position, so each one is made immutable before it
            // becomes a map key. The bottom layer (base y - 1) becomes stone as a floor and the
            // four layers above become air. Flag 3 updates neighbours and sends the change to
            // clients.
            for (BlockPos at : BlockPos.betweenClosed(base.offset(-5, -1, -3), base.offset(8, 3, 10))) {
                BlockPos pos = at.immutable();
                blocks.put(pos, level.getBlockState(pos));
                level.setBlock(pos, pos.getY() == base.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
            // The probe stands at the centre of the base block on the floor, with yaw and pitch
            // zero, before it is added to the level.
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            p.setOnGround(true);
            level.addNewPlayer(p);
            area.ensureVisible();

            // Collects the pathway of every aura's sequence. The size check after the loop
            // requires 22 distinct pathways.
            var paths = new HashSet<String>();
            for (var aura : AuraDefinitions.all().values()) {
                acquire(p, aura.id());
                var sequence = PlayerService.state(p).currentSequence();
                paths.add(sequence.pathwayId());

                // Preparing an aura needs no particular species or party.
                check(SustainedAuras.prepare(p, aura.id()) == null, "no minimum species or party " + aura.id());
                // After acquire this is 100. For example, with an activation cost of 10 and an
                // upkeep of 5, the checks below expect 90 right after activation and 85 after 20
                // ticks, each within 0.001.
                double before = PlayerService.state(p).spirituality();
                payment(p, aura.id());
                SustainedAuras.activate(p, aura.id());
                check(SustainedAuras.active(p, aura.id()) && !PlayerService.abilityChanneling(p),
                        "toggle is independent of casting " + aura.id());
                check(Math.abs(PlayerService.state(p).spirituality() - (before - aura.activationCost())) < 1.0e-3,
                        "exact startup debit " + aura.id());
                // Twenty ticks are expected to charge exactly one upkeep, no more and no less.
                step(clock, p, 20);
                check(Math.abs(PlayerService.state(p).spirituality()
                        - (before - aura.activationCost() - aura.upkeep())) < 1.0e-3,
                        "exact maintenance debit " + aura.id() + " actual="
                                + PlayerService.state(p).spirituality() + " expected="
                                + (before - aura.activationCost() - aura.upkeep()));
                // Stopping must return true for an active aura and leave SP exactly equal to this
                // value, both at once and after 20 more ticks.
                double paid = PlayerService.state(p).spirituality();
                check(SustainedAuras.stopIfActive(p, aura.id()), "free stop " + aura.id());
                check(PlayerService.state(p).spirituality() == paid, "stopping never charges " + aura.id());
                step(clock, p, 20);
                check(PlayerService.state(p).spirituality() == paid, "no charge after stop " + aura.id());

                // The character is re-saved with SP 0.01 below the upkeep, so the next maintenance
                // charge cannot be covered by SP. The aura is reactivated directly, without
                // payment. After 20 ticks it must still be active, with SP at exactly 0 rather
                // than negative and sanity below 100.
                PlayerService.save(p, character(sequence.pathwayId(), sequence.level(), aura.upkeep() - 0.01));
                SustainedAuras.activate(p, aura.id());
                step(clock, p, 20);
                check(SustainedAuras.active(p, aura.id()) && PlayerService.state(p).spirituality() == 0.0
                                && OccultService.state(p).sanity < 100.0,
                        "insufficient SP uses real sanity without negative SP " + aura.id());
                // With SP already at 0, sanity is also forced to 0. The next maintenance window
                // must then end the aura.
                var depleted = OccultService.state(p);
                depleted.sanity = 0;
                OccultService.save(p, depleted);
                step(clock, p, 20);
                check(!SustainedAuras.active(p, aura.id()), "both resources depleted stops sustain " + aura.id());
            }
            // Clears effects left by the auras, so the halo checks below only see effects applied
            // by the halo.
            p.removeAllEffects();
            check(paths.size() == 22, "sustained contracts cover all pathways");

            // Ordinary hostile, friendly, rival and neutral actors check the
            // halo's targeting rules.
            var enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            // Turning off AI keeps the zombie in place, and 500 health keeps it alive through the
            // strike later on. It stands 4 blocks along +Z, which is where the probe looks at yaw
            // 0.
            check(enemy != null, "real ordinary hostile");
            enemy.setNoAi(true);
            enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
            enemy.setHealth(500.0F);
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0, 0);
            level.addFreshEntity(enemy);
            actors.add(enemy);
            // The villager 2 blocks along +X is the friendly actor that the halo should buff.
            var villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            check(villager != null, "real friendly villager");
            villager.setNoAi(true);
            villager.snapTo(p.getX() + 2.0, p.getY(), p.getZ(), 0, 0);
            level.addFreshEntity(villager);
            actors.add(villager);
            area.ensureVisible();
            // This second villager gets the probe as its target. The targeting check below
            // requires it to count as an enemy and never as an ally.
            var hostileVillager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
            check(hostileVillager != null, "native hostile humanoid");
            hostileVillager.setNoAi(true);
            hostileVillager.setTarget(p);
            hostileVillager.snapTo(p.getX() + 3.0, p.getY(), p.getZ() + 1.0);
            level.addFreshEntity(hostileVillager);
            actors.add(hostileVillager);
            // The enderman 2 blocks along -X has no target and must not receive Weakness from the
            // halo.
            var neutral = EntityTypes.ENDERMAN.create(level, EntitySpawnReason.COMMAND);
            check(neutral != null, "native calm neutral");
            neutral.setNoAi(true);
            neutral.snapTo(p.getX() - 2.0, p.getY(), p.getZ());
            level.addFreshEntity(neutral);
            actors.add(neutral);
            area.ensureVisible();
            // Checks the targeting rule directly before any aura runs, so a later halo failure can
            // be told apart from a classification failure.
            check(SkillTargets.enemy(p, hostileVillager) && !SkillTargets.ally(p, hostileVillager),
                    "rival_humanoids_cannot_be_allies_even_after_enemy_budget");
            // The effect checks follow activation with no step in between, so the halo must apply
            // its effects on activation itself.
            acquire(p, "sun_5_halo_de_purificacao");
            payment(p, "sun_5_halo_de_purificacao");
            SustainedAuras.activate(p, "sun_5_halo_de_purificacao");
            check(enemy.hasEffect(MobEffects.WEAKNESS), "halo weakens ordinary zombies");
            check(p.hasEffect(MobEffects.STRENGTH) && villager.hasEffect(MobEffects.RESISTANCE),
                    "halo strengthens self and village allies");
            check(hostileVillager.hasEffect(MobEffects.WEAKNESS)
                            && !hostileVillager.hasEffect(MobEffects.STRENGTH),
                    "halo_never_strengthens_a_rival_humanoid");
            check(!neutral.hasEffect(MobEffects.WEAKNESS),
                    "automatic_halo_does_not_provoke_a_calm_enderman");
            // The rival villager and the enderman are removed once checked. The zombie and the
            // friendly villager stay for later scenarios.
            hostileVillager.discard();
            neutral.discard();
            // The ward cue's target point must sit 0.28 above the top of the caster's box. For a
            // standing player with a height of 1.8, that is feet y plus 2.08, within 0.01.
            check(cues.stream().anyMatch(c -> c.abilityId().equals("sun_5_halo_de_purificacao")
                            && c.phase().equals("ward")
                            && Math.abs(c.visual().to().y() - p.getY() - p.getBbHeight() - 0.28) < 1.0e-2),
                    "halo is actually anchored above head");
            // Moving 1.5 blocks and ticking 4 times must leave the aura running.
            p.snapTo(p.getX() + 1.5, p.getY(), p.getZ(), 0, 0);
            step(clock, p, 4);
            check(SustainedAuras.active(p, "sun_5_halo_de_purificacao"),
                    "halo moves with the caster");
            double sp = PlayerService.state(p).spirituality();
            check(SustainedAuras.stopIfActive(p, "sun_5_halo_de_purificacao")
                    && PlayerService.state(p).spirituality() == sp, "compatibility aura stop is free");

            // Tests the hotbar path. Binding the old halo id to slot (0,0) must store the alias
            // revamp_sol_halo, and casting that slot then goes through the revamp runtime instead
            // of SustainedAuras.
            acquire(p, "sun_5_halo_de_purificacao");
            var state = PlayerService.state(p);
            check(state.bind(0, 0, "sun_5_halo_de_purificacao").allowed(),
                    "halo binds to vanilla-sized ability bar");
            check(state.bindings().getFirst().equals("revamp_sol_halo"),
                    "halo alias dispatches current solar executor");
            PlayerService.save(p, state);
            sp = state.spirituality();
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            // Only RevampRuntime is ticked, for exactly the module's windup length, with game time
            // advanced alongside it, so completion depends only on that runtime.
            for (int i = 0; i < RevampModules.get("revamp_sol_halo").windup(); i++) {
                clock.setGameTime(clock.getGameTime() + 1);
                RevampRuntime.tick(p);
            }
            // snapshot writes a "solar" object whose "halo" flag shows whether the halo is
            // currently up.
            var solar = new JsonObject();
            SolarArts.snapshot(p, solar);
            check(solar.getAsJsonObject("solar").get("halo").getAsBoolean(),
                    "current halo completes through actual hotbar");
            check(PlayerService.state(p).spirituality() < sp, "current halo pays its own solar cost");
            sp = PlayerService.state(p).spirituality();
            // A recast with shift held, one tick later and while still on cooldown, must turn the
            // halo off without charging. Shift is released right away so it does not affect later
            // casts.
            p.setShiftKeyDown(true);
            clock.setGameTime(clock.getGameTime() + 1);
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            p.setShiftKeyDown(false);
            solar = new JsonObject();
            SolarArts.snapshot(p, solar);
            check(!solar.getAsJsonObject("solar").get("halo").getAsBoolean()
                            && PlayerService.state(p).spirituality() == sp,
                    "current halo shift recast ends free during cooldown");

            // Every module of each kit is bound to the first slot to check that
            // it dispatches to its canonical executor; the slot is cleared after.
            //
            // Passive modules refuse binding and are counted as automatic
            // talents instead.
            int kits = 0;
            // movingKits counts only kits that ran the moving-preparation sample. bindingChecks
            // counts only bindable modules across all kits.
            int movingKits = 0;
            int bindingChecks = 0;
            JsonArray kitCoverage = new JsonArray();
            // EFFECT_SUITES must have exactly the catalog's pathway ids as keys, so a pathway
            // added to or removed from the catalog fails here until the map is updated.
            check(EFFECT_SUITES.keySet().equals(Catalog.INSTANCE.pathways().stream()
                            .map(Catalog.Pathway::id).collect(java.util.stream.Collectors.toSet())),
                    "all twenty-two current pathways have explicit native effect owners");
            for (var path : Catalog.INSTANCE.pathways()) {
                // Five ranks per pathway, from 9 down to 5. With 22 pathways this gives the 110
                // kits required after the loop.
                for (int rank = 9; rank >= 5; rank--) {
                    // Besides acquire's resets, this also clears effects, releases shift and moves
                    // the probe back to the base, because the previous iteration may have moved it
                    // 1.5 blocks and left a slow or a form on it.
                    RevampRuntime.clear(p);
                    ExpansionPowers.clear(p.getUUID());
                    SunPowers.clear(p.getUUID());
                    FoolAbilities.clear(p.getUUID());
                    CastingFocus.clear(p);
                    p.removeAllEffects();
                    p.setShiftKeyDown(false);
                    PlayerService.save(p, character(path.id(), rank, 100.0));
                    p.setHealth(p.getMaxHealth());
                    p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
                    p.setOnGround(true);
                    area.ensureVisible();
                    var kit = PlayerService.state(p);
                    Set<String> modules = RevampModules.available(kit);
                    check(!modules.isEmpty(), "current modules available for "
                            + path.id() + "_" + rank);
                    int active = 0;
                    int automatic = 0;
                    for (String module : modules) {
                        // Modules are compared through their canonical executor id. A module is
                        // bindable either when it is a world ability for this kit or when its
                        // power definition says so.
                        String canonical = RevampModules.canonical(kit, module);
                        boolean world = WorldAbilities.acquired(kit, canonical);
                        boolean bindable = world || PowerDefinitions.bindable(canonical);
                        check(RevampModules.acquired(kit, module)
                                        && PlayerService.IMPLEMENTED.contains(module),
                                "owned current module dispatch " + module);
                        // Every module is bound into the same slot (0,0), overwriting the previous
                        // one. The binding must succeed exactly when the module is bindable, and
                        // the slot is cleared after the loop.
                        var binding = kit.bind(0, 0, module);
                        check(binding.allowed() == bindable,
                                "current active/passive binding contract " + module);
                        if (bindable) {
                            check(kit.bindings().getFirst().equals(canonical),
                                    "binding stores canonical executor " + module);
                            check(world || kit.availableAbilityIds().contains(canonical),
                                    "canonical target acquired " + module);
                            active++;
                            bindingChecks++;
                        } else {
                            // A module that refuses binding must be designed as kind "passiva".
                            // Otherwise the refusal counts as a failure instead of an automatic
                            // talent.
                            check(RevampModules.get(canonical).design().kind().equals("passiva"),
                                    "nonbinding module is an actual passive " + module);
                            automatic++;
                        }
                    }
                    check(active > 0 || automatic > 0, "kit has an acquired active entry or automatic talent "
                            + path.id() + "_" + rank);
                    kit.clearBinding(0, 0);
                    PlayerService.save(p, kit);
                    kits++;
                    // Gson's JsonArray keeps a reference to this object, so properties added to
                    // coverage later in the iteration still appear in the report.
                    var coverage = new JsonObject();
                    coverage.addProperty("kit", path.id() + "_" + rank);
                    coverage.addProperty("currentModules", modules.size());
                    coverage.addProperty("activeBindings", active);
                    coverage.addProperty("automaticTalents", automatic);
                    coverage.add("effectSuites", new Gson().toJsonTree(EFFECT_SUITES.get(path.id())));
                    kitCoverage.add(coverage);

                    // Sun, Fool and Chained kits also start one preparation
                    // through the hotbar and keep it while moving.
                    String id;
                    int ticks;
                    // Sun binds the old hymn id, which must resolve to revamp_sol_hino, casts it
                    // from the hotbar and must leave the liturgy system busy. Its preparation
                    // budget is 30 ticks.
                    if (path.id().equals("sun")) {
                        id = "revamp_sol_hino";
                        ticks = 30;
                        var current = PlayerService.state(p);
                        check(current.bind(0, 0, "sun_9_hino_de_coragem").allowed()
                                        && current.bindings().getFirst().equals(id),
                                "current hymn acquired through old binding");
                        PlayerService.save(p, current);
                        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
                        check(LiturgyPowers.busy(p), "current solar mobile prepare");
                    } else if (path.id().equals("fool")) {
                        id = "revamp_fool_ritual";
                        ticks = 80;
                        // Fool puts a white dye in inventory slot 1 and learns the book of
                        // fool_9's recipe before binding the old ward id, which must resolve to
                        // revamp_fool_ritual.
                        p.getInventory().setItem(1, new ItemStack(Items.DYE.white()));
                        var current = PlayerService.state(p);
                        check(current.discoverBook(Catalog.INSTANCE.recipe(
                                        Catalog.INSTANCE.sequence("fool_9").recipeId()).bookItemId()).allowed(),
                                "ward fixture has learned the actual starter formula");
                        check(current.bind(0, 0, "fool_9_r2_selo_contra_assombracao").allowed()
                                        && current.bindings().getFirst().equals(id),
                                "current seer ward acquired through old binding");
                        PlayerService.save(p, current);
                        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
                        check(LiturgyPowers.busy(p), "current seer mobile prepare");
                    } else if (path.id().equals("chained")) {
                        id = "revamp_chained_temperanca";
                        ticks = 40;
                        // Chained starts with pressure 5. After the moving preparation finishes,
                        // the check below expects 1, so the temperance cast must remove exactly 4.
                        p.getPersistentData().putInt("lotm_chained_pressure", 5);
                        var current = PlayerService.state(p);
                        check(current.bind(0, 0, id).allowed(), "current temperance binding");
                        PlayerService.save(p, current);
                        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
                        check(FieldArts.busy(p), "field preparation starts through actual hotbar");
                    } else {
                        // Other pathways have no moving-cast sample here.
                        coverage.addProperty("movingCastExercisedHere", false);
                        // The continue skips the moving checks, but coverage has already been
                        // added to kitCoverage, so this flag still reaches the report.
                        continue;
                    }
                    // Moving the caster mid-preparation must not cancel it, and
                    // the casting slowdown must be removed once it ends.
                    SkillFeedback.channels(p, PlayerService.channeling(p));
                    check(PlayerService.abilityChanneling(p),
                            "supported sample has real preparation " + path.id() + "_" + rank);
                    check(p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(CastingFocus.MODIFIER),
                            "real casting slowdown " + path.id() + "_" + rank);
                    // Moves 1.5 blocks and steps a single tick. The preparation must survive the
                    // move.
                    p.snapTo(p.getX() + 1.5, p.getY(), p.getZ(), 0, 0);
                    step(clock, p, 1);
                    check(PlayerService.abilityChanneling(p),
                            "walking alone does not cancel " + path.id() + "_" + rank);
                    movingKits++;
                    // Steps 81 ticks past the sample's budget. For Sun that is 30 + 81 = 111
                    // ticks. After that the cast must be over and the slow modifier removed.
                    step(clock, p, ticks + 81);
                    check(!PlayerService.abilityChanneling(p)
                                    && !p.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(CastingFocus.MODIFIER),
                            "cast ends and removes only its own slow " + path.id() + "_" + rank);
                    coverage.addProperty("movingCastExercisedHere", true);
                    coverage.addProperty("movingCastModule", id);
                    if (path.id().equals("chained")) {
                        check(p.getPersistentData().getIntOr("lotm_chained_pressure", -1) == 1,
                                "moving temperance resolves its actual pressure reduction");
                    }
                }
            }
            // Only Sun, Fool and Chained reach the moving checks: 3 pathways times 5 ranks gives
            // 15.
            check(kits == 110 && movingKits == 15,
                    "all 110 acquisition kits and exactly fifteen native moving preparations reviewed separately");
            p.setShiftKeyDown(false);

            // The piercing strike damages a target that has no prior Weakness.
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    enemy.getEyePosition());
            acquire(p, "black_emperor_6_argumento_perfurante");
            // Clearing effects, invulnerability time and damage cooldown means the strike lands
            // even right after earlier damage. The check only compares health before and after.
            enemy.removeAllEffects();
            enemy.setInvulnerableTime(0);
            enemy.damageCooldownTime = 0;
            float health = enemy.getHealth();
            cast(clock, p, "black_emperor_6_argumento_perfurante", 40);
            check(enemy.getHealth() < health, "strike works without prior Weakness");

            // The light ability can be prepared with only a non-undead hostile
            // in front of the caster.
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 20.0, 0, 0);
            Creeper creeper = EntityTypes.CREEPER.create(level, EntitySpawnReason.COMMAND);
            check(creeper != null, "non-undead hostile exists");
            creeper.setNoAi(true);
            creeper.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0, 0);
            level.addFreshEntity(creeper);
            actors.add(creeper);
            area.ensureVisible();
            acquire(p, "moon_6_agua_solar");
            check(ExpansionPowers.prepare(p, "moon_6_agua_solar") == null,
                    "light is not restricted to undead species");
            creeper.discard();

            // The old scent binding resolves to the current lupine form.
            enemy.snapTo(p.getX(), p.getY(), p.getZ() + 4.0, 0, 0);
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    enemy.getEyePosition());
            acquire(p, "chained_7_faro_sanguineo");
            p.getPersistentData().putInt("lotm_chained_pressure", 0);
            enemy.setHealth(enemy.getMaxHealth());
            var current = PlayerService.state(p);
            check(current.bind(0, 0, "chained_7_faro_sanguineo").allowed()
                            && current.bindings().getFirst().equals("revamp_chained_lupina"),
                    "old scent binds the current useful lupine form");
            PlayerService.save(p, current);
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            // After 20 ticks the lupine field art must be active and PowerForms must report form
            // time remaining.
            step(clock, p, 20);
            check(FieldArts.active(p, "revamp_chained_lupina")
                            && PowerForms.remaining(p.getUUID()) > 0,
                    "lupine hotbar transformation works without a wounded or special species target");
            // The old subordination binding arms the current claw venom on the
            // transformed body.
            current = PlayerService.state(p);
            check(current.bind(0, 0, "chained_7_subordinacao_por_veneno").allowed()
                            && current.bindings().getFirst().equals("revamp_chained_veneno"),
                    "old subordination binds current finite claw venom");
            PlayerService.save(p, current);
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(FieldArts.active(p, "revamp_chained_veneno"),
                    "current venom arms on the transformed body without searching for a rare mob");

            // Starting authentication lists the caster's own skills as
            // certificate choices and charges nothing.
            acquire(p, "sun_6_autenticar_poder");
            current = PlayerService.state(p);
            check(current.bind(0, 0, "sun_6_autenticar_poder").allowed()
                            && current.bindings().getFirst().equals("revamp_sol_autenticar"),
                    "old authentication binds the current event certificate instrument");
            PlayerService.save(p, current);
            double beforeNotary = current.spirituality();
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            var notary = JsonParser.parseString(NotarialRuntime.view(p)).getAsJsonObject();
            check(notary.has("rows") && !notary.getAsJsonArray("rows").isEmpty(),
                    "authentication opens actual own-skill choices without assembling allies");
            check(PlayerService.state(p).spirituality() == beforeNotary, "opening certificate choices is free");

            // Invalidation is rejected without charge when the target has no
            // effect, and lowers one amplifier level of a real buff otherwise.
            acquire(p, "sun_6_r2_veredito_de_falsidade");
            current = PlayerService.state(p);
            check(current.bind(0, 0, "sun_6_r2_veredito_de_falsidade").allowed()
                            && current.bindings().getFirst().equals("revamp_sol_invalidar"),
                    "old verdict binds actual effect invalidation");
            PlayerService.save(p, current);
            // With every effect cleared from the zombie, the cast must be refused: solar arts stay
            // idle and SP is unchanged.
            enemy.removeAllEffects();
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    enemy.getEyePosition());
            double beforeInvalidation = current.spirituality();
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(!SolarArts.busy(p) && PlayerService.state(p).spirituality() == beforeInvalidation,
                    "missing effect rejects invalidation without charging");
            // Strength at amplifier 1 lasts 300 ticks. The 16-tick steps before and after the
            // recast keep it active while the verdict resolves, which must lower it to amplifier
            // 0.
            enemy.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 300, 1));
            step(clock, p, 16);
            PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
            check(SolarArts.busy(p),
                    "ordinary hostile's actual visible buff is valid evidence");
            step(clock, p, 16);
            check(enemy.getEffect(MobEffects.STRENGTH) != null
                            && enemy.getEffect(MobEffects.STRENGTH).getAmplifier() == 0,
                    "current verdict weakens one real buff layer instead of inventing an apparition");

            // The report is only written when every check passed, because any failure throws
            // before this point.
            var report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("auras", AuraDefinitions.all().size());
            report.addProperty("pathways", EFFECT_SUITES.size());
            report.addProperty("acquisitionKits", kits);
            report.addProperty("canonicalActiveBindingsChecked", bindingChecks);
            report.addProperty("movingCastKits", movingKits);
            report.add("kitCoverage", kitCoverage);
            report.addProperty("scope",
                    "All 110 acquisition kits validate current module ownership, dispatch and canonical active/passive binding. Fifteen native moving preparations exercise Fool ward, Sun hymn and Chained temperance across ranks9-5. Retained aura resource contracts, current halo, lupine transformation, venom preparation, own-skill certificate choices and actual buff invalidation also execute here. Other replacement-specific effects are proven by the explicitly required dedicated native suites, not counted as casts in this fixture.");
            report.add("requiredNativeSuites", new Gson().toJsonTree(requiredNativeSuites()));
            report.addProperty("currentSolarHotbar", true);
            report.addProperty("clientOpened", false);
            // The relative path resolves against the process working directory, and its parent
            // directories are created if missing.
            Path output = Path.of("../../build-reports/0160/practical-skills-server.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, report.toString());
            return checks;
        } finally {
            // Runs on success and failure. It clears every power registry and the cue hook,
            // discards the spawned actors, removes the probe, writes the recorded blocks back in
            // insertion order and resets game time to its starting value.
            RevampRuntime.clear(p);
            SustainedAuras.clear(p.getUUID());
            CastingFocus.clear(p);
            SkillFeedback.clear(p);
            SkillActions.probeForSmoke(null);
            ExpansionPowers.clear(p.getUUID());
            SunPowers.clear(p.getUUID());
            FoolAbilities.clear(p.getUUID());
            for (var actor : actors) actor.discard();
            level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            blocks.forEach((pos, state) -> level.setBlock(pos, state, 3));
            clock.setGameTime(original);
            WorldService.setUsePermission((who, pos) -> true);
        }
    }

    /**
     * Private constructor: the class is only used through its static members.
     */
    private PracticalSkillsSmoke() {}
}
