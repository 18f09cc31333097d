/*
 * Registers a game-master-only /sanity command tree that reads and changes the sanity value in
 * each player's occult state. Every change goes through set, which rejects values outside 0 to
 * 100, stamps lastStrain with OccultService.now, saves and syncs the player. The bare command and
 * get report the value through show. Subcommands with a players selector return how many players
 * they handled.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class SanityCommands {
    /**
     * Public entry usable outside the command tree, so it checks the range itself even though
     * command arguments are already bounded; NaN and infinities throw too.
     */
    public static void set(ServerPlayer p, double value) {
        if (!Double.isFinite(value) || value < 0D || value > 100D) {
            throw new IllegalArgumentException("sanity_range");
        }
        OccultState state = OccultService.state(p);
        state.sanity = value;
        // lastStrain moves to the current time on every write, restore included.
        state.lastStrain = OccultService.now(p);
        OccultService.save(p, state);
        OccultService.sync(p, false, "");
    }

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("sanity")
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        // Without a subcommand, reports the caller's own sanity; getPlayerOrException fails when
        // the source is not a player.
        root.executes(c -> show(c.getSource(), c.getSource().getPlayerOrException()));
        root.then(Commands.literal("get")
                .executes(c -> show(c.getSource(), c.getSource().getPlayerOrException()))
                .then(Commands.argument("players", EntityArgument.players())
                        .executes(c -> {
                            int n = 0;
                            for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
                                n += show(c.getSource(), p);
                            }
                            return n;
                        })));
        root.then(Commands.literal("set")
                .then(Commands.argument("players", EntityArgument.players())
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0D, 100D)).executes(c -> {
                            int n = 0;
                            for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
                                set(p, DoubleArgumentType.getDouble(c, "value"));
                                show(c.getSource(), p);
                                n++;
                            }
                            return n;
                        }))));
        root.then(Commands.literal("add")
                .then(Commands.argument("players", EntityArgument.players())
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(-100D, 100D))
                                .executes(c -> {
                                    int n = 0;
                                    // Adds the amount to the current value and clamps, so set
                                    // never sees an out-of-range result: 95 plus 10 becomes 100,
                                    // and 20 plus -50 becomes 0.
                                    for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
                                        set(p, Math.clamp(OccultService.state(p).sanity
                                                + DoubleArgumentType.getDouble(c, "amount"), 0D, 100D));
                                        show(c.getSource(), p);
                                        n++;
                                    }
                                    return n;
                                }))));
        // Without a selector restores the caller; with one, sets every matched player to 100.
        root.then(Commands.literal("restore").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            set(p, 100D);
            return show(c.getSource(), p);
        }).then(Commands.argument("players", EntityArgument.players())
                .executes(c -> {
                    int n = 0;
                    for (ServerPlayer p : EntityArgument.getPlayers(c, "players")) {
                        set(p, 100D);
                        show(c.getSource(), p);
                        n++;
                    }
                    return n;
                })));
        return root;
    }

    /**
     * Formats with two decimals under Locale.ROOT so the separator is always a dot, broadcasts to
     * other operators because the flag is true, and returns 1 so callers can sum it per player.
     */
    private static int show(CommandSourceStack source, ServerPlayer p) {
        source.sendSuccess(() -> Component.translatable("lotm.admin.sanity.value",
                p.getDisplayName(), String.format(Locale.ROOT, "%.2f", OccultService.state(p).sanity)), true);
        return 1;
    }

    private SanityCommands() {
    }
}
