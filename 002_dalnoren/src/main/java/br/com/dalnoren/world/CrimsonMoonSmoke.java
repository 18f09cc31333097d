/*
 * Saves the clock, the game time and six gamerules, runs the checks through one night, dawn and a
 * later night, writes the report, and restores every saved value in finally. Every check adds to
 * the static counter and throws on the first failure. Reaching the report therefore means all
 * checks passed, and the count is returned.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.server.LivingDigestion;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server fixture for the Crimson Moon. It drives the Overworld clock, the game time and the gamerules,
 * ticks a FakePlayer through PlayerTickEvent.Post, reads the results back through CharacterState
 * and writes a JSON report.
 */
public final class CrimsonMoonSmoke {
    /**
     * Static and reset at the start of each run, so a second run counts from zero.
     */
    private static int checks;
    private static void check(boolean ok, String name) { checks++; if (!ok) throw new IllegalStateException("crimson_fixture: " + name); }

    public static int run(MinecraftServer server) throws Exception {
        // Runs only when the lotm.smoke system property is true, because it changes the live
        // world's clock and rules.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Fixture only");
        checks = 0;
        ServerLevel level = server.overworld();
        GameRules rules = level.getGameRules();
        var clock = level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        // These saved values are what the finally block writes back, even when a check throws.
        long oldTime = level.clockManager().getInstance(clock).totalTicks();
        long oldGame = level.getGameTime();
        int oldChance = rules.get(GameplayRules.CRIMSON_CHANCE.get()), oldAct = rules.get(GameplayRules.CRIMSON_ACT.get());
        int oldSpirit = rules.get(GameplayRules.CRIMSON_SPIRIT.get()), oldSpawns = rules.get(GameplayRules.CRIMSON_SPAWNS.get());
        boolean oldMobs = rules.get(GameRules.SPAWN_MOBS), oldMonsters = rules.get(GameRules.SPAWN_MONSTERS);

        // A random UUID keeps the fixture player separate from any stored player data.
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CrimsonFixture"));
        player.setGameMode(GameType.SURVIVAL);
        player.connection.markClientLoaded();
        try {
            rules.set(GameplayRules.CRIMSON_CHANCE.get(), 100, server);
            rules.set(GameplayRules.CRIMSON_ACT.get(), 2, server);
            rules.set(GameplayRules.CRIMSON_SPIRIT.get(), 150, server);
            rules.set(GameplayRules.CRIMSON_SPAWNS.get(), 2, server);
            // 23,778,000 is 990 full days plus 18,000 ticks, which falls between START 13,000 and
            // END 23,000; with chance 100 the night should be active.
            level.clockManager().setTotalTicks(clock, 23_778_000L); // Minecraft night time.
            check(CrimsonMoon.active(level), "natural chance 100 starts event");
            // Spirit 150 should give a factor of exactly 1.5 and spawns 2 a multiplier of 2.
            check(CrimsonMoon.regeneration(level) == 1.5D && CrimsonMoon.hostileMultiplier(level) == 2, "actual registered bonus rules");
            // The Nether must report inactive even though the rules favour the event.
            check(!CrimsonMoon.active(server.getLevel(Level.NETHER)), "no Nether bonuses");

            player.snapTo(0D, 220.0D, 0D, 0F, 0F);
            CharacterState character = CharacterState.adminSequence("fool", 9);
            // Spending 50 spirituality leaves room below the maximum so that regeneration can be
            // measured.
            character.spendSpirituality(50.0D);
            double initialSpirit = character.spirituality();
            PlayerService.save(player, character);
            ((ServerLevelData)level.getLevelData()).setGameTime(oldGame + 100L);
            player.tickCount = 20;
            PlayerService.tick(new PlayerTickEvent.Post(player));
            CharacterState after = PlayerService.state(player);
            check(after.livedDigestion().seconds() == 2L, "one native second earns two digestion seconds");
            // With the spirit factor at 1.5, idle regeneration is expected to go from 2% to 3% of
            // maximum spirituality in that second.
            check(Math.abs(((after.spirituality() - initialSpirit) / character.maxSpirituality()) - .03D) < 1.0E-7D, "native idle regeneration increases from two to three percent of capacity");
            LivingDigestion.tick(player);
            // A second digestion tick at the same game time must not add another second.
            check(PlayerService.state(player).livedDigestion().seconds() == 2L, "second invocation cannot duplicate a simulation second");
            LivingDigestion.experience(new PlayerXpEvent.XpChange(player, 7));
            // 7 XP at acting multiplier 2 should give 14.
            check(PlayerService.state(player).livedDigestion().experience() == 14L, "positive XP doubles digestion credit");
            LivingDigestion.experience(new PlayerXpEvent.XpChange(player, -7));
            // A negative XP change must leave the 14 unchanged.
            check(PlayerService.state(player).livedDigestion().experience() == 14L, "negative XP never rewards acting");
            check(PlayerService.state(player).livedRitualPoints() == 0, "ritual not manufactured");

            CommandSourceStack source = server.createCommandSourceStack();
            var dispatcher = server.getCommands().getDispatcher();
            check(dispatcher.execute("lotm admin crimson_moon stop", source) == 1 && !CrimsonMoon.active(level), "operator command suspends current night");
            // Stop and then start are run on the same night; each must return 1 and flip active.
            check(dispatcher.execute("lotm admin crimson_moon start", source) == 1 && CrimsonMoon.active(level), "operator command forces current night");
            boolean rejected = false;
            try { dispatcher.execute("gamerule lotm:crimson_moon_chance 101", source); }
            catch (CommandSyntaxException expected) { rejected = true; }
            // 101 is above the allowed range, so the command must throw and leave the rule at 100.
            check(rejected && rules.get(GameplayRules.CRIMSON_CHANCE.get()) == 100, "native command bounds reject invalid chance");

            rules.set(GameRules.SPAWN_MOBS, true, server);
            rules.set(GameRules.SPAWN_MONSTERS, true, server);
            int[] calls = new int[1];
            // Spawns 2 gives one pass; the nested call inside it finds the flag set and adds
            // nothing, so the count must be 1 and not 101.
            CrimsonMoon.extraNaturalPasses(level, () -> { calls[0]++; CrimsonMoon.extraNaturalPasses(level, () -> calls[0] += 100); });
            check(calls[0] == 1, "one extra native pass with recursion guard");
            rules.set(GameRules.SPAWN_MOBS, false, server); CrimsonMoon.extraNaturalPasses(level, () -> calls[0]++);
            // Turning either spawn gamerule off must block the extra pass.
            check(calls[0] == 1, "spawn gamerule preserved");
            rules.set(GameRules.SPAWN_MOBS, true, server); rules.set(GameRules.SPAWN_MONSTERS, false, server); CrimsonMoon.extraNaturalPasses(level, () -> calls[0]++);
            check(calls[0] == 1, "monster gamerule preserved");
            rules.set(GameRules.SPAWN_MONSTERS, true, server);
            try { CrimsonMoon.extraNaturalPasses(level, () -> { throw new IllegalStateException("fixture expected"); }); }
            catch (IllegalStateException ignored) { /* guard must be released even on exception */ }
            // The throwing pass must leave the flag cleared, so the next call runs and brings the
            // count to 2.
            CrimsonMoon.extraNaturalPasses(level, () -> calls[0]++); check(calls[0] == 2, "guard releases after an exception");
            // The spawn predicate rejects everything, so the after-spawn callback must never run.
            NaturalSpawner.spawnCategoryForChunk(MobCategory.MONSTER,
                    level, level.getChunk(0, 0), (type, world, position, chunk) -> false, (entityType, chunk) -> { throw new IllegalStateException("cap predicate must reject"); });
            // Reaching this line means the spawn call returned without the callback throwing;
            // check(true) only adds to the count.
            check(true, "transformed native spawn method executes with original cap predicate");

            // 23,784,000 is exactly 991 days, tick 0 of the day, which is outside night hours.
            level.clockManager().setTotalTicks(clock, 23_784_000L); // Minecraft dawn.
            check(!CrimsonMoon.active(level) && CrimsonMoon.regeneration(level) == 1D && CrimsonMoon.hostileMultiplier(level) == 1, "dawn removes every multiplier");
            ((ServerLevelData)level.getLevelData()).setGameTime(oldGame + 120L); player.tickCount = 40;
            LivingDigestion.tick(player); LivingDigestion.experience(new PlayerXpEvent.XpChange(player, 7));
            // 20 more ticks with multiplier 1 add one second (2 to 3), and 7 XP adds 7 (14 to 21).
            check(PlayerService.state(player).livedDigestion().seconds() == 3L && PlayerService.state(player).livedDigestion().experience() == 21L, "normal earning restored after dawn");
            rules.set(GameplayRules.CRIMSON_CHANCE.get(), 0, server);
            // 23,826,000 is 992 days plus 18,000, the middle of the next night; with chance 0 it
            // must stay inactive.
            level.clockManager().setTotalTicks(clock, 23_826_000L);
            check(!CrimsonMoon.active(level), "zero chance disables next night");

            // The flags record what the run exercised; graphicalClient and
            // naturalSpawnPopulationMeasured are reported false.
            var report = Map.of("status", "PASS", "checks", checks,
                    "nativePlayerTick", true, "nativeClock", true, "nativeGamerules", true,
                    "graphicalClient", false, "naturalSpawnPopulationMeasured", false);
            // The path is relative to the working directory; the parent folders are created when
            // missing.
            var out = Path.of("build-reports/0700/crimson-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            level.clockManager().setTotalTicks(clock, oldTime);
            ((ServerLevelData)level.getLevelData()).setGameTime(oldGame);
            rules.set(GameplayRules.CRIMSON_CHANCE.get(), oldChance, server);
            rules.set(GameplayRules.CRIMSON_ACT.get(), oldAct, server);
            rules.set(GameplayRules.CRIMSON_SPIRIT.get(), oldSpirit, server);
            rules.set(GameplayRules.CRIMSON_SPAWNS.get(), oldSpawns, server);
            rules.set(GameRules.SPAWN_MOBS, oldMobs, server);
            rules.set(GameRules.SPAWN_MONSTERS, oldMonsters, server);
        }
    }
    private CrimsonMoonSmoke() {}
}
