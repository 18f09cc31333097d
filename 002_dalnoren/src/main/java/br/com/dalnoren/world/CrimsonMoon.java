/*
 * Decides whether the Crimson Moon is active and turns that into gamerule-driven multipliers,
 * keeps each player's client view in step, and provides the operator commands. Only the Overworld
 * can be active; CrimsonMoonState makes the decision from the seed, the clock and the chance
 * gamerule. In every other dimension the multipliers stay neutral. sync builds a CrimsonNight
 * snapshot, stores the last one sent to each player in SENT, and sends a packet when the snapshot
 * changes or a resend is forced. The tick, login and dimension-change handlers drive sync.
 * extraNaturalPasses repeats a spawn pass and uses a per-thread flag to block re-entry.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.GameplayRules;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class CrimsonMoon {
    /**
     * Keys are held weakly; logout also removes the entry, so a player who logs in again starts
     * with no prior snapshot.
     */
    private static final Map<ServerPlayer, LotmNetwork.CrimsonNight> SENT = new WeakHashMap<>();
    /**
     * True only while extraNaturalPasses is running its loop on this thread.
     */
    private static final ThreadLocal<Boolean> EXTRA_PASS = ThreadLocal.withInitial(() -> false);

    public static boolean active(ServerLevel level) {
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        return CrimsonMoonState.get(level).evaluate(level.getSeed(), level.getOverworldClockTime(), level.getGameRules().get(GameplayRules.CRIMSON_CHANCE.get()));
    }
    public static int actMultiplier(ServerPlayer player) { return active(player.level()) ? player.level().getGameRules().get(GameplayRules.CRIMSON_ACT.get()) : 1; }
    /**
     * The spirit gamerule is a percentage, so 150 gives a factor of 1.5; an inactive level returns
     * the neutral 1.0.
     */
    public static double regeneration(ServerLevel level) { return active(level) ? level.getGameRules().get(GameplayRules.CRIMSON_SPIRIT.get()) / 100D : 1D; }
    public static int hostileMultiplier(ServerLevel level) { return active(level) ? level.getGameRules().get(GameplayRules.CRIMSON_SPAWNS.get()) : 1; }

    /** Runs hostileMultiplier-1 extra passes; a call made from inside a pass does nothing. */
    public static void extraNaturalPasses(ServerLevel level, Runnable pass) {
        // Returns without running anything when called from inside a pass, outside the Overworld,
        // on peaceful difficulty, or when either spawn gamerule is off.
        if (EXTRA_PASS.get() || !level.dimension().equals(Level.OVERWORLD) || level.getDifficulty() == Difficulty.PEACEFUL
                || !level.getGameRules().get(GameRules.SPAWN_MOBS) || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) return;
        // A multiplier of 2 gives one extra pass on top of the normal one; 1 or less, including an
        // inactive night, gives none.
        int count = hostileMultiplier(level) - 1;
        if (count <= 0) return;
        EXTRA_PASS.set(true);
        // The flag is cleared in finally, so a pass that throws does not block later calls.
        try { for (int i = 0; i < count; i++) pass.run(); } finally { EXTRA_PASS.remove(); }
    }

    private static LotmNetwork.CrimsonNight view(ServerPlayer player) {
        boolean on = active(player.level());
        long clock = player.level().getOverworldClockTime();
        // An inactive snapshot always holds the same values (night Long.MIN_VALUE, spawns 1,
        // spirit 100, acting 1), so clock changes alone never make it differ and trigger a resend.
        return new LotmNetwork.CrimsonNight(on, on ? CrimsonMoonPolicy.night(clock) : Long.MIN_VALUE, on ? hostileMultiplier(player.level()) : 1,
                on ? player.level().getGameRules().get(GameplayRules.CRIMSON_SPIRIT.get()) : 100, on ? actMultiplier(player) : 1);
    }
    private static void sync(ServerPlayer player, boolean force) {
        // put returns the snapshot sent before, or null the first time, while storing the new one.
        LotmNetwork.CrimsonNight next = view(player), prior = SENT.put(player, next);
        if (force || !next.equals(prior)) {
            LotmNetwork.sendCrimson(player, next);
            // The rise message appears when the moon becomes active or the night index changes
            // while it stays active. Its second argument is the bonus, so spirit 150 shows as 50.
            // A forced resend of an unchanged snapshot sends the packet but no message.
            if (next.active() && (prior == null || !prior.active() || prior.night() != next.night()))
                player.sendSystemMessage(Component.translatable("lotm.crimson.rise", next.spawns(), next.spirit() - 100, next.acting()));
            else if (prior != null && prior.active() && !next.active()) player.sendSystemMessage(Component.translatable("lotm.crimson.end"));
        }
    }
    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        // Syncs every 20 game ticks; every 200th tick is also a multiple of 20, so that sync is
        // forced to resend.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 20L == 0L)
            for (ServerPlayer player : level.players()) sync(player, level.getGameTime() % 200L == 0L);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Clearing the stored snapshot first makes a login during an active night count as a rise
        // and show the message.
        if (event.getEntity() instanceof ServerPlayer player) { SENT.remove(player); sync(player, true); }
    }
    @SubscribeEvent public static void change(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Moving out of the Overworld makes the snapshot inactive, so a player who leaves during
        // an active night gets the end message.
        if (event.getEntity() instanceof ServerPlayer player) sync(player, true);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SENT.remove(player);
    }
    public static LiteralArgumentBuilder<CommandSourceStack> commands() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("crimson_moon");
        root.then(Commands.literal("status").executes(context -> {
            ServerLevel level = context.getSource().getLevel();
            context.getSource().sendSuccess(() -> Component.translatable(active(level) ? "lotm.crimson.status_on" : "lotm.crimson.status_off"), false);
            // The status command's result is 1 while the moon is active and 0 otherwise.
            return active(level) ? 1 : 0;
        }));
        // start, stop and auto are passed to override as 1, 0 and -1.
        for (String mode : List.of("start", "stop", "auto")) root.then(Commands.literal(mode).executes(context -> {
            ServerLevel level = context.getSource().getLevel();
            // Overrides are refused outside the Overworld and outside night hours.
            if (!level.dimension().equals(Level.OVERWORLD) || !CrimsonMoonPolicy.nightTime(level.getOverworldClockTime())) {
                context.getSource().sendFailure(Component.translatable("lotm.crimson.night_only")); return 0; }
            CrimsonMoonState.get(level).override(level.getSeed(), level.getOverworldClockTime(), level.getGameRules().get(GameplayRules.CRIMSON_CHANCE.get()),
                    mode.equals("start") ? 1 : mode.equals("stop") ? 0 : -1);
            // Every player in the level is resynced at once, so the change does not wait for the
            // next 20-tick sync.
            for (ServerPlayer player : level.players()) sync(player, true);
            context.getSource().sendSuccess(() -> Component.translatable("lotm.crimson.command", Component.translatable("lotm.crimson.mode." + mode)), true);
            return 1;
        }));
        return root;
    }
    private CrimsonMoon() {}
}
