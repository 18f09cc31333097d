// Stand-in for Minecraft's GameRuleCommand: /gamerule <rule id> [value] over every registered game rule (gamemasters only).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public final class GameRuleCommand {
    private GameRuleCommand() {}

    /** One literal per rule registered so far (vanilla's and the mods', as the server starts after registration). */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        for (GameRule<?> rule : BuiltInRegistries.GAME_RULE) root.then(node(rule));
        dispatcher.register(root);
    }

    private static <T> LiteralArgumentBuilder<CommandSourceStack> node(GameRule<T> rule) {
        String id = BuiltInRegistries.GAME_RULE.getKey(rule).toString();
        return Commands.literal(id)
                .executes(c -> query(c.getSource(), id, rule))
                .then(Commands.argument("value", rule.argument()).executes(c -> set(c, id, rule)));
    }

    private static <T> int query(CommandSourceStack source, String id, GameRule<T> rule) {
        T value = source.getLevel().getGameRules().get(rule);
        source.sendSuccess(() -> Component.translatable("commands.gamerule.query", id, String.valueOf(value)), false);
        return rule.getCommandResult(value);
    }

    @SuppressWarnings("unchecked")
    private static <T> int set(CommandContext<CommandSourceStack> context, String id, GameRule<T> rule) {
        CommandSourceStack source = context.getSource();
        T value = (T) context.getArgument("value", Object.class);
        GameRules rules = source.getLevel().getGameRules();
        rules.set(rule, value, source.getServer());
        source.sendSuccess(() -> Component.translatable("commands.gamerule.set", id, String.valueOf(value)), true);
        return rule.getCommandResult(value);
    }
}
