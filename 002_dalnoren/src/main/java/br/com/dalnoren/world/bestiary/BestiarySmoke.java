/*
 * Exercises every bestiary enemy kind inside a live server world and returns how many checks
 * passed, throwing on the first failed one. It builds a stone-floored arena at fixed coordinates
 * and spawns a fake survival player. It then drives each enemy's encounter controller tick by tick
 * through a private game clock, covering warnings, hits, cancellations, persistence, loot, habitat
 * rules and spawn caps. The static counters `checks` and `now` are shared by the helpers, so `run`
 * must not overlap with itself. Every world change it makes is recorded first and undone in
 * `finally` blocks. A pretty-printed JSON summary is written under `build-reports`.
 */
package br.com.dalnoren.world.bestiary;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.broker.BrokerContent;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Holds only static helpers and one entry point; the private constructor prevents instances.
 */
public final class BestiarySmoke {
    /**
     * Counts every `check` call, passed ones included, because a failure throws instead of
     * returning; `run` returns it and writes it to the report.
     */
    private static int checks;
    /**
     * Fixture game time that `tick` and `jump` write into the level data, so the controller sees
     * time move without the server ticking.
     */
    private static long now;
    /**
     * Prefix of the persistent-data keys the encounter controller reads, such as `next`,
     * `maneuver`, `seen`, `healed` and `loot`.
     */
    private static final String K = "lotm_bestiary_";
    /**
     * Increments the counter before testing, so the message names the failing check and the count
     * includes it.
     */
    private static void check(boolean ok, String message) { checks++; if (!ok) throw new IllegalStateException("Bestiary: " + message); }
    /**
     * Clears health, hurt cooldowns, effects and velocity so one scenario's damage, status or
     * knockback does not leak into the next assertion.
     */
    private static void reset(ServerPlayer player) { player.setHealth(player.getMaxHealth()); player.setInvulnerableTime(0); player.damageCooldownTime = 0; player.removeAllEffects(); player.setDeltaMovement(Vec3.ZERO); }
    /**
     * Advances the clock by exactly one tick and runs one controller pass; tick-exact phase
     * boundaries depend on this single step.
     */
    private static void tick(ServerLevel level, ServerLevelData clock, BestiaryEntity actor) { clock.setGameTime(++now); BestiaryEncounters.tick(level, actor); }
    /**
     * Skips `ticks` of game time but runs only one controller pass, so it only reaches states that
     * the controller derives from elapsed time.
     */
    private static void jump(ServerLevel level, ServerLevelData clock, BestiaryEntity actor, long ticks) { now += ticks; clock.setGameTime(now); BestiaryEncounters.tick(level, actor); }
    /**
     * Puts the actor in phase 0 with `next` equal to the current time, so the very next tick may
     * start a cast. It pushes `maneuver` 10,000 ticks away so a reposition cannot interfere, and
     * clears any movement plan, silence and effects.
     */
    private static void ready(BestiaryEntity actor) { CompoundTag tag = actor.getPersistentData(); actor.phase(0, now); tag.putLong(K + "next", now); tag.putLong(K + "maneuver", now + 10_000L); tag.putLong(K + "move_until", 0L); tag.putLong("lotm_spell_silence_until", 0L); actor.removeAllEffects(); }
    /**
     * Centers the actor on `base` and puts the player `distance` blocks east on the same row,
     * facing back along the x axis, then locks the target and resets the player.
     */
    private static void place(BestiaryEntity actor, ServerPlayer player, BlockPos base, double distance) { actor.snapTo(base.getX() + .5, base.getY(), base.getZ() + .5, 0F, 0F); player.snapTo(actor.getX() + distance, actor.getY(), actor.getZ(), 90F, 0F); actor.setTarget(player); reset(player); }
    /**
     * Builds a character at `path` sequence `rank` by editing a fresh state's JSON. For example
     * `("death", 7)` gives sequenceId `death_7`, epoch 3 and history `death_9`, `death_8`,
     * `death_7`, which is one entry per rank from 9 down.
     */
    private static CharacterState state(String path, int rank) { var json = JsonParser.parseString(CharacterState.newState().toJson()).getAsJsonObject(); json.addProperty("sequenceId", path + "_" + rank); json.addProperty("epoch", 10 - rank); json.addProperty("spirituality", 100); var history = new JsonArray(); for (int n = 9; n >= rank; --n) history.add(path + "_" + n); json.add("history", history); return CharacterState.fromJson(json.toString()); }

    /**
     * Every world change below is recorded before it is made, so the outer `finally` can put the
     * server back even when a check throws midway.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM system property `lotm.smoke` is true, because the method
        // rewrites blocks, rules and clocks.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated fixture only");
        // Starts the private clock 100 ticks past the real game time; `original` is written back
        // in the final cleanup.
        checks = 0; ServerLevel level = server.overworld(); ServerLevelData clock = (ServerLevelData) level.getLevelData(); long original = level.getGameTime(); now = original + 100L;
        // Fixed arena origin far from spawn and high in the air; the floor sits one block below
        // it.
        BlockPos at = new BlockPos(6_080, 280, 6_080);
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        ArrayList<BestiaryEntity> actors = new ArrayList<>();
        ArrayList<Map<String, Object>> evidence = new ArrayList<>();
        // A fake player with a random UUID stands in as the target, so no connection is needed; it
        // is marked client-loaded so it counts as present.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmBestiaryFixture"));
        player.setGameMode(GameType.SURVIVAL); player.setPermanentlyInvulnerable(false); player.connection.markClientLoaded();
        // Remembers the difficulty and forces NORMAL, so hostile behaviour and damage apply; the
        // prior value is restored at the end.
        Difficulty prior = level.getDifficulty(); server.setDifficulty(Difficulty.NORMAL, true);
        // Records the three spawn and drop gamerules that the scenarios toggle, so cleanup can
        // restore them exactly.
        var rules = level.getGameRules(); boolean priorSpawn = rules.get(GameRules.SPAWN_MOBS), priorMonsters = rules.get(GameRules.SPAWN_MONSTERS), priorDrops = rules.get(GameRules.MOB_DROPS);
        // Copies the saved ecology cooldown map before any spawn cycle runs; cleanup clears the
        // live map and refills it from this copy.
        BestiaryEncounters.State ecology = BestiaryEncounters.State.get(level); HashMap<Long, Long> priorCooldowns = new HashMap<>(ecology.next);
        // The loaded-area helper is closed automatically when this block exits, after the inner
        // cleanup has run.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, at)) {
            // Record and clear the fixture volume over a stone floor; containers are never overwritten.
            for (int x = -7; x <= 17; ++x) for (int z = -8; z <= 8; ++z) for (int y = -1; y <= 4; ++y) { BlockPos pos = at.offset(x, y, z); level.getChunk(pos); if (level.getBlockEntity(pos) != null) throw new IllegalStateException("Fixture would replace container"); blocks.put(pos, level.getBlockState(pos)); level.setBlock(pos, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2); }
            // Makes the arena visible, joins the player to the level, allows all block use and
            // turns on mob drops, because the loot scenarios depend on it.
            loaded.ensureVisible(); level.addNewPlayer(player); WorldService.setUsePermission((user, pos) -> true); rules.set(GameRules.MOB_DROPS, true, server);

            // Each kind goes through the same scenario sequence; a fresh actor is spawned per kind
            // and discarded at the end of its iteration.
            for (BestiaryKind kind : BestiaryKind.values()) {
                // Resets the player to an empty character, so abilities saved during the previous
                // kind's scenarios do not carry over.
                PlayerService.save(player, CharacterState.newState());
                // Unchecked cast from the registered entity type; each created actor is listed in
                // `actors` so cleanup discards it even after a failure.
                BestiaryEntity actor = ((EntityType<BestiaryEntity>) BestiaryContent.ENEMIES.get(kind.id).get()).create(level, EntitySpawnReason.EVENT); actors.add(actor);
                actor.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0F, 0F); check(level.addFreshEntity(actor), "native registration " + kind.id);
                // Compares max health and armor with exact equality against the values declared on
                // the kind.
                check(actor instanceof Enemy, "ordinary hostile target " + kind.id); check(actor.getMaxHealth() == kind.health && actor.getArmorValue() == kind.armor, "native attributes " + kind.id);
                check(actor.entityTags().contains("lotm_pathway_" + kind.pathway) && actor.getPersistentData().getStringOr("lotm_bestiary_pathway", "").equals(kind.pathway), "Pathway identity " + kind.id);
                check(Catalog.INSTANCE.ingredient(kind.material) != null, "real material " + kind.id);
                // Only the wraith must carry the spirit, apparition and undead tags checked here.
                if (kind == BestiaryKind.IRONBOUND_WRAITH) check(actor.entityTags().containsAll(Set.of("lotm_apparition", "lotm_spirit", "lotm_undead")), "existing spirit counters recognize wraith");

                // With the player 4 blocks away and the cast allowed, the first tick should enter
                // phase 1 and keep the player as target.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); check(actor.phase() == 1 && actor.getTarget() == player, "native warning and target " + kind.id);
                // Moves the player 5 blocks along z after the warning starts; the loop below
                // expects the actor's yaw to stay within 0.01 of this, showing the aim is locked.
                float yaw = actor.getYRot(); float health = player.getHealth(); player.snapTo(actor.getX() + 4, actor.getY(), actor.getZ() + 5, 0F, 0F);
                // With warning w, ticks 1 through w stay in phase 1 and the player takes no damage
                // while standing outside the locked line.
                for (int i = 1; i < kind.warning; ++i) { tick(level, clock, actor); check(actor.phase() == 1 && player.getHealth() == health && Math.abs(actor.getYRot() - yaw) < .01, "entire locked warning harmless " + kind.id); }
                // Tick w+1 releases into phase 2; the sidestep means the release misses.
                tick(level, clock, actor); check(actor.phase() == 2 && player.getHealth() == health, "real sidestep avoids release " + kind.id);
                // Phase 2 lasts exactly 10 ticks, ticks w+1 through w+10.
                for (int i = 1; i < 10; ++i) { tick(level, clock, actor); check(actor.phase() == 2 && player.getHealth() == health, "ten-tick attack animation " + kind.id); }
                // Tick w+11 enters recovery, phase 3.
                tick(level, clock, actor); check(actor.phase() == 3, "recovery after exact release " + kind.id);
                // Recovery lasts `kind.recovery` ticks with no damage, after which tick
                // w+11+recovery returns to phase 0.
                for (int i = 1; i < kind.recovery; ++i) { tick(level, clock, actor); check(actor.phase() == 3 && player.getHealth() == health, "punishable recovery " + kind.id); }
                tick(level, clock, actor); check(actor.phase() == 0, "recovery deadline " + kind.id);

                // A warned release hits a still locked target once; rejected damage grants no status or pull.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); jump(level, clock, actor, kind.warning);
                // The jump lands at the release time while the player stands on the locked line,
                // so phase 2 begins and damage is dealt.
                check(actor.phase() == 2 && player.getHealth() < player.getMaxHealth(), "actual warned hit " + kind.id);
                // Only the grazed abomination applies weakness on a hit; every other kind is
                // expected to apply slowness.
                check(player.hasEffect(kind == BestiaryKind.GRAZED_ABOMINATION ? MobEffects.WEAKNESS : MobEffects.SLOWNESS), "confirmed hit applies brief Pathway status " + kind.id);
                health = player.getHealth();
                // Hurt cooldowns are cleared before each of 12 ticks, which covers the rest of the
                // 10-tick animation, so an unchanged health shows the cast itself hits only once.
                for (int i = 0; i < 12; ++i) { player.setInvulnerableTime(0); player.damageCooldownTime = 0; tick(level, clock, actor); check(player.getHealth() == health, "one hit per cast " + kind.id); }
                // A permanently invulnerable player rejects the hit, so the check below expects no
                // status effect and zero velocity, meaning no pull.
                place(actor, player, at, 4); ready(actor); player.setPermanentlyInvulnerable(true); tick(level, clock, actor); jump(level, clock, actor, kind.warning);
                check(player.getHealth() == player.getMaxHealth() && !player.hasEffect(MobEffects.SLOWNESS) && !player.hasEffect(MobEffects.WEAKNESS) && player.getDeltaMovement().lengthSqr() == 0, "rejected damage grants no status or pull " + kind.id);
                player.setPermanentlyInvulnerable(false);

                // Game mode validity is checked while a cast is in progress.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); player.setGameMode(GameType.CREATIVE); tick(level, clock, actor);
                // Switching to creative during the warning should push the cast straight into
                // recovery without damage; creative and spectator players both fail `valid`.
                check(actor.phase() == 3 && player.getHealth() == player.getMaxHealth() && !BestiaryEncounters.valid(player, actor), "creative transition cancels cast " + kind.id); player.setGameMode(GameType.SPECTATOR); check(!BestiaryEncounters.valid(player, actor), "spectator ignored " + kind.id); player.setGameMode(GameType.SURVIVAL);
                // Revoking use permission everywhere after the cast has started should also send
                // it to recovery with no damage.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); WorldService.setUsePermission((user, pos) -> false); tick(level, clock, actor); check(actor.phase() == 3 && player.getHealth() == player.getMaxHealth(), "protection cancels committed cast " + kind.id); WorldService.setUsePermission((user, pos) -> true);
                // Permission is denied only on the column at x+2, halfway between the actor at
                // x+0.5 and the player at x+4.5. The release still happens (phase 2), but a ray
                // crossing that column must not hurt or apply status.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); WorldService.setUsePermission((user, pos) -> pos.getX() != at.getX() + 2); jump(level, clock, actor, kind.warning); check(actor.phase() == 2 && player.getHealth() == player.getMaxHealth() && !player.hasEffect(MobEffects.SLOWNESS) && !player.hasEffect(MobEffects.WEAKNESS), "claim boundary inside ray denies hit " + kind.id); WorldService.setUsePermission((user, pos) -> true);
                // Opaque cover placed between caster and target mid-cast cancels the release.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); for (int y = 0; y < 4; ++y) for (int z = -4; z <= 4; ++z) level.setBlock(at.offset(2, y, z), Blocks.STONE.defaultBlockState(), 2); tick(level, clock, actor); check(actor.phase() == 3 && player.getHealth() == player.getMaxHealth(), "opaque cover cancels active cast " + kind.id); ready(actor);

                // Brief pursuit of the last-seen target without attacking, until the memory expires.
                actor.getPersistentData().putLong(K + "seen", now); actor.setTarget(player); tick(level, clock, actor); check(actor.getTarget() == player && actor.phase() == 0, "brief last-seen pursuit without hidden attack " + kind.id); jump(level, clock, actor, 61); check(actor.getTarget() == null && actor.phase() == 0, "last-seen memory expires " + kind.id);

                // Player control, soul ownership and NoAI suppress the hostile runtime.
                for (int y = 0; y < 4; ++y) for (int z = -4; z <= 4; ++z) level.setBlock(at.offset(2, y, z), Blocks.AIR.defaultBlockState(), 2);
                // The wall from the cover scenario is removed first. A `lotm_skill_controlled`
                // flag set during a cast must drop the actor to phase 0 and stop navigation.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); actor.getPersistentData().putBoolean("lotm_skill_controlled", true); tick(level, clock, actor); check(actor.phase() == 0 && player.getHealth() == player.getMaxHealth() && actor.getNavigation().isDone(), "player control stops hostile cast and navigation " + kind.id); actor.getPersistentData().remove("lotm_skill_controlled"); ready(actor);
                // A `lotm_soul_owner` entry naming the player must likewise keep the actor out of
                // hostile casting.
                tick(level, clock, actor); actor.getPersistentData().putString("lotm_soul_owner", player.getUUID().toString()); tick(level, clock, actor); check(actor.phase() == 0 && player.getHealth() == player.getMaxHealth(), "soul ownership suppresses enemy controller " + kind.id); actor.getPersistentData().remove("lotm_soul_owner"); ready(actor);
                // NoAI set mid-cast must leave phase 0 and no navigation; it is cleared again
                // before the next scenario.
                tick(level, clock, actor); actor.setNoAi(true); tick(level, clock, actor); check(actor.phase() == 0 && actor.getNavigation().isDone(), "NoAI honored " + kind.id); actor.setNoAi(false);

                // The existing soul-skill path deals the damage; a landed hit interrupts the cast.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); PlayerService.save(player, state("chained", 5)); actor.setInvulnerableTime(0); actor.damageCooldownTime = 0;
                // The player is given the chained sequence 5 character so the named soul skill is
                // allowed to land through `PowerDamage.hurt`. On the next tick the cast should be
                // in recovery with silence set past the current time.
                check(PowerDamage.hurt(player, "chained_5_ferir_a_alma", actor, 1), "real soul skill lands " + kind.id); tick(level, clock, actor); check(actor.phase() == 3 && actor.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > now, "actual existing soul skill interrupts cast " + kind.id); ready(actor);
                // Existing frost changes the real movement attribute, not a substitute number.
                PlayerService.save(player, state("death", 7)); actor.setInvulnerableTime(0); actor.damageCooldownTime = 0; double speed = actor.getAttributeValue(Attributes.MOVEMENT_SPEED);
                // After the death sequence 7 frost skill, the real movement speed attribute must
                // drop below its earlier value, with slowness and at least 80 frozen ticks.
                check(PowerDamage.hurt(player, "death_7_foice_de_geada", actor, 1), "real frost skill lands " + kind.id); check(actor.hasEffect(MobEffects.SLOWNESS) && actor.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed && actor.getTicksFrozen() >= 80, "native frost changes movement attribute " + kind.id);
                PlayerService.save(player, CharacterState.newState());

                // A committed cast goes through the native save path, is cancelled on reload and not instantly repeated.
                place(actor, player, at, 4); ready(actor); tick(level, clock, actor); var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                // Saves during an active cast through the entity's own tagged output; the input is
                // built from that same output.
                check(actor.save(output), "native active-cast save " + kind.id); var input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult());
                // UUID and health are captured before the discard so the reloaded copy can be
                // compared with them.
                var id = actor.getUUID(); float savedHealth = actor.getHealth(); actor.discard();
                // The reloaded actor is added to `actors` too, so cleanup discards it if a later
                // check fails.
                actor = ((EntityType<BestiaryEntity>) BestiaryContent.ENEMIES.get(kind.id).get()).create(level, EntitySpawnReason.LOAD); actor.load(input); actors.add(actor); check(level.addFreshEntity(actor), "native rejoin " + kind.id);
                // After reload the cast must not resume: phase 0, no target, and the same UUID,
                // health and kind.
                check(actor.phase() == 0 && actor.getTarget() == null && actor.getUUID().equals(id) && actor.getHealth() == savedHealth && actor.kind == kind, "reload cancels unresolved attack and preserves identity " + kind.id);
                // The grace is at least 60 ticks past the current time, so the restored enemy
                // cannot strike at once.
                check(actor.getPersistentData().getLongOr(K + "next", 0L) >= level.getGameTime() + 60L, "reload grants full grace " + kind.id);
                if (kind == BestiaryKind.GRAZED_ABOMINATION) {
                    // Health is set to 20 and the spent heal budget to 0 before six close bites at
                    // a range of 2 blocks.
                    actor.setHealth(20F); actor.getPersistentData().putDouble(K + "healed", 0); for (int cast = 0; cast < 6; ++cast) {
                        place(actor, player, at, 2); ready(actor); tick(level, clock, actor); check(BestiaryEncounters.action(actor) == BestiaryTactics.Action.GRAZING, "maw chooses actual close bite"); jump(level, clock, actor, kind.warning); check(player.getHealth() < player.getMaxHealth(), "bite damage confirmed");
                    }
                    // Six bites must leave health at exactly 28 and 8 spent, so healing stops at a
                    // lifetime total of 8 however many bites land.
                    check(actor.getHealth() == 28F && actor.getPersistentData().getDoubleOr(K + "healed", 0) == 8, "actual bite heal lifetime cap");
                    var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                    // A copy loaded from the save must report the same spent budget of 8, so a
                    // reload does not refill healing.
                    actor.save(out); var copy = ((EntityType<BestiaryEntity>) BestiaryContent.ENEMIES.get(kind.id).get()).create(level, EntitySpawnReason.LOAD);
                    copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult())); check(copy.getPersistentData().getDoubleOr(K + "healed", 0) == 8, "native save retains spent healing budget"); copy.discard();
                }
                // Tactical routes are rejected on body collision and on a missing floor.
                place(actor, player, at, 4); ready(actor); Vec3 before = actor.position(), destination = before.add(-2, 0, 0); check(BestiaryEncounters.safeRoute(level, actor, destination, player), "supported tactical route accepted " + kind.id);
                // A stone block in the body's path must reject the route; the block is cleared
                // again right after.
                level.setBlock(at.offset(-1, 0, 0), Blocks.STONE.defaultBlockState(), 2); check(!BestiaryEncounters.safeRoute(level, actor, destination, player), "body collision rejects retreat " + kind.id); level.setBlock(at.offset(-1, 0, 0), Blocks.AIR.defaultBlockState(), 2);
                // Removing the floor under x-1 must also reject the route, after which the floor
                // is replaced.
                level.setBlock(at.offset(-1, -1, 0), Blocks.AIR.defaultBlockState(), 2); check(!BestiaryEncounters.safeRoute(level, actor, destination, player), "ledge rejects retreat " + kind.id); level.setBlock(at.offset(-1, -1, 0), Blocks.STONE.defaultBlockState(), 2);

                // Beyond the home leash the controller cancels the hunt.
                actor.snapTo(at.getX() + 50.5, at.getY(), at.getZ() + .5, 0F, 0F); player.snapTo(actor.getX() + 2, actor.getY(), actor.getZ(), 0F, 0F); ready(actor); tick(level, clock, actor);
                // Standing 50 blocks east of the arena origin must end the hunt with no target and
                // no cast.
                check(actor.phase() == 0 && actor.getTarget() == null, "home leash cancels hunt " + kind.id);

                // A player kill yields the physical item once; repeated drops and save replay add nothing.
                place(actor, player, at, 4); ArrayList<ItemEntity> loot = new ArrayList<>(); BestiaryEncounters.drops(new LivingDropsEvent(actor, level.damageSources().playerAttack(player), loot, false));
                // A player-caused death must add at least one penny and at most two item entities.
                check(loot.stream().anyMatch(entity -> entity.getItem().is(BrokerContent.PENNY.get())) && loot.size() <= 2, "bounded physical reward " + kind.id);
                // A second drop event for the same actor must add nothing.
                ArrayList<ItemEntity> repeated = new ArrayList<>(); BestiaryEncounters.drops(new LivingDropsEvent(actor, level.damageSources().playerAttack(player), repeated, false)); check(repeated.isEmpty(), "duplicate drops cannot mint " + kind.id);
                // The loot-claimed flag must survive a save and load, so replaying a saved copy
                // cannot mint a second reward.
                var lootSave = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess()); actor.save(lootSave); var lootCopy = ((EntityType<BestiaryEntity>) BestiaryContent.ENEMIES.get(kind.id).get()).create(level, EntitySpawnReason.LOAD); lootCopy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), lootSave.buildResult())); check(lootCopy.getPersistentData().getBooleanOr(K + "loot", false), "native save retains loot claim " + kind.id); lootCopy.discard();
                // The evidence entry is a fixed summary of the passed scenarios, written to the
                // report.
                evidence.add(Map.of("id", kind.id, "pathway", kind.pathway, "lockedAim", true, "nativeDamage", true, "nativeNbt", true, "soulInterrupt", true, "frostAttribute", true, "protection", true, "lootReplay", true)); actor.discard();
            }

            // Habitat checks against biome, time of day, floor and placement permission.
            // The chunk's biomes and the world clock are restored afterwards.
            Holder.Reference<WorldClock> worldClock = server.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
            // The world clock's total ticks are captured so the `finally` below can restore them
            // after the day and night changes.
            long priorClock = server.clockManager().getInstance(worldClock).totalTicks();
            // Copies the chunk's sections before the biome overwrite so their noise biomes can be
            // written back later. The site at +6,+6 lies inside the cleared volume.
            LevelChunk chunk = level.getChunkAt(at); LevelChunkSection[] sections = Arrays.stream(chunk.getSections()).map(LevelChunkSection::copy).toArray(LevelChunkSection[]::new); BlockPos site = at.offset(6, 0, 6);
            try { for (BestiaryKind kind : BestiaryKind.values()) {
                // Uses the first biome listed for the kind.
                Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(kind.biomes.getFirst())));
                // 14,000 ticks falls in the night and 6,000 at midday; the site must be accepted
                // only at night, and the clock is left at night for the floor and permission
                // checks.
                chunk.fillBiomesFromNoise((x, y, z) -> biome); server.clockManager().setTotalTicks(worldClock, 14_000L); check(BestiaryEncounters.site(level, site, kind), "native night habitat " + kind.id); server.clockManager().setTotalTicks(worldClock, 6_000L); check(!BestiaryEncounters.site(level, site, kind), "native daylight rejected " + kind.id); server.clockManager().setTotalTicks(worldClock, 14_000L);
                // An oak plank floor counts as built and must be rejected; stone is put back
                // after.
                level.setBlock(site.below(), Blocks.OAK_PLANKS.defaultBlockState(), 2); check(!BestiaryEncounters.site(level, site, kind), "built floor rejected " + kind.id); level.setBlock(site.below(), Blocks.STONE.defaultBlockState(), 2);
                // A placement denial anywhere must reject the site; permission is reopened right
                // after.
                WorldService.setPlacementPermission((lvl, pos) -> false); check(!BestiaryEncounters.site(level, site, kind), "placement permission respected " + kind.id); WorldService.setPlacementPermission((lvl, pos) -> true);
            }
            } finally { int minSection = Math.floorDiv(level.getMinY(), 16); chunk.fillBiomesFromNoise((x, y, z) -> sections[Math.clamp(Math.floorDiv(y, 4) - minSection, 0, sections.length - 1)].getNoiseBiome(x & 3, y & 3, z & 3)); server.clockManager().setTotalTicks(worldClock, priorClock); WorldService.setPlacementPermission((lvl, pos) -> true); }

            // Codec persistence of the ecology cooldowns and the spawn gamerule gates.
            BestiaryEncounters.State state = BestiaryEncounters.State.get(level); state.next.put(9_999L, now + 1_800L); var encoded = BestiaryEncounters.State.TYPE.codec().encodeStart(JsonOps.INSTANCE, state).getOrThrow(); var round = BestiaryEncounters.State.TYPE.codec().parse(JsonOps.INSTANCE, encoded).getOrThrow();
            // A sentinel entry proves the map survives a JSON codec round trip. Removing the arena
            // region's cooldown then means any later entry there can only come from a fresh spawn
            // attempt.
            check(round.next.equals(state.next), "persistent ecology codec"); state.next.remove(9_999L); long region = WorldRules.region(at.getX(), at.getZ()); state.next.remove(region); player.snapTo(at.getX() + 4.5, at.getY(), at.getZ() + .5, 0F, 0F);
            // With either spawn gamerule off, a spawn cycle must leave no cooldown for the region;
            // both gamerules end up on.
            rules.set(GameRules.SPAWN_MOBS, false, server); rules.set(GameRules.SPAWN_MONSTERS, true, server); BestiaryEncounters.spawnCycle(level); check(!state.next.containsKey(region), "disabled mob spawning prevents ecology attempts"); rules.set(GameRules.SPAWN_MOBS, true, server); rules.set(GameRules.SPAWN_MONSTERS, false, server); BestiaryEncounters.spawnCycle(level); check(!state.next.containsKey(region), "disabled monster spawning prevents ecology attempts"); rules.set(GameRules.SPAWN_MONSTERS, true, server);

            // Two registered residents in one region block a new regional attempt.
            for (int i = 0; i < 12; ++i) {
                // Twelve specimens are placed at the arena origin; each is listed in `actors` for
                // cleanup.
                BestiaryEntity specimen = ((EntityType<BestiaryEntity>) BestiaryContent.ENEMIES.get("hollow_marionette").get()).create(level, EntitySpawnReason.EVENT); specimen.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0F, 0F); actors.add(specimen); check(level.addFreshEntity(specimen), "native cap specimen " + i);
                // The check runs once, right after the second specimen joins, showing that two
                // residents already block a regional attempt.
                if (i + 1 == 2) { BestiaryEncounters.spawnCycle(level); check(!state.next.containsKey(region), "native regional population blocks a new attempt"); }
            }
            // With the full population, the global cap also blocks an empty distant region.
            player.snapTo(at.getX() + 1_024.5, at.getY(), at.getZ() + .5, 0F, 0F); long distantRegion = WorldRules.region(player.blockPosition().getX(), player.blockPosition().getZ()); state.next.remove(distantRegion); BestiaryEncounters.spawnCycle(level); check(!state.next.containsKey(distantRegion), "native global population blocks empty-region attempt");
            // The report's flags are fixed values, and `checks` is returned only when every check
            // above has passed.
            Path report = Path.of("build-reports/0750/bestiary-server.json"); Files.createDirectories(report.getParent()); Files.writeString(report, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("passed", true, "checks", checks, "enemies", evidence, "connectedClient", false, "naturalIncidenceValidated", false))); return checks;
        } finally {
            // Runs whether or not a check threw. It discards every actor, removes the player,
            // restores blocks in recorded order, the game time, difficulty, both permission hooks,
            // the three gamerules and the ecology cooldowns, and marks the ecology dirty so it is
            // saved.
            for (BestiaryEntity actor : actors) if (actor != null) actor.discard(); level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED); for (var entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 2); clock.setGameTime(original); server.setDifficulty(prior, true); WorldService.setUsePermission((user, pos) -> true); WorldService.setPlacementPermission((lvl, pos) -> true); rules.set(GameRules.SPAWN_MOBS, priorSpawn, server); rules.set(GameRules.SPAWN_MONSTERS, priorMonsters, server); rules.set(GameRules.MOB_DROPS, priorDrops, server); ecology.next.clear(); ecology.next.putAll(priorCooldowns); ecology.setDirty();
        }
    }
    private BestiarySmoke() {}
}
