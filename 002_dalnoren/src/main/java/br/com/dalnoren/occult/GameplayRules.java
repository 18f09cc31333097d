/*
 * Registers the mod's game rules in the "lotm" namespace. There is one boolean switch for loss of
 * control and four bounded integer rules for the crimson moon. Each rule copies the wiring of a
 * vanilla rule with the same value type. The mod event bus must be passed to register before any
 * holder here can be resolved; enabled then reads the boolean rule from a player's level.
 */
package br.com.dalnoren.occult;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GameplayRules {
    private static final DeferredRegister<GameRule<?>> RULES =
            DeferredRegister.create(Registries.GAME_RULE, "lotm");
    /**
     * Takes type, command argument, codec, command result and feature flags from the vanilla fall
     * damage rule, so this behaves like a standard boolean rule; only the category, the visitor
     * and the default of true are set here.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> LOSS_OF_CONTROL =
            RULES.register("allow_loss_of_control", () -> {
                GameRule<Boolean> prototype = GameRules.FALL_DAMAGE;
                return new GameRule<>(GameRuleCategory.PLAYER, prototype.gameRuleType(), prototype.argument(),
                        (visitor, rule) -> visitor.visitBoolean(rule), prototype.valueCodec(),
                        prototype::getCommandResult, true, prototype.requiredFeatures());
            });

    public static void register(IEventBus bus) {
        RULES.register(bus);
    }
    /**
     * Defaults and bounds: chance 20 in [0,100], spawn multiplier 2 in [1,3], spirit percent 150
     * in [100,500], act multiplier 2 in [1,4].
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> CRIMSON_CHANCE =
            integer("crimson_moon_chance", 20, 0, 100),
            CRIMSON_SPAWNS = integer("crimson_moon_spawn_multiplier", 2, 1, 3),
            CRIMSON_SPIRIT = integer("crimson_moon_spirit_percent", 150, 100, 500),
            CRIMSON_ACT = integer("crimson_moon_act_multiplier", 2, 1, 4);

    /**
     * The command argument and the codec share the same [min, max]. An out-of-range value is
     * therefore rejected both when typed and when decoded: for example, 150 for
     * crimson_moon_chance fails because max is 100. The command result is the value itself.
     */
    private static DeferredHolder<GameRule<?>, GameRule<Integer>> integer(String id, int initial, int min, int max) {
        // Regra inteira limitada a [min, max], baseada no tipo de RANDOM_TICK_SPEED.
        return RULES.register(id, () -> {
            GameRule<Integer> prototype = GameRules.RANDOM_TICK_SPEED;
            return new GameRule<>(GameRuleCategory.MOBS, prototype.gameRuleType(),
                    IntegerArgumentType.integer(min, max), (visitor, rule) -> visitor.visitInteger(rule),
                    Codec.intRange(min, max), value -> value, initial, prototype.requiredFeatures());
        });
    }

    /**
     * Reads the rule from the player's current level; LOSS_OF_CONTROL.get() only resolves after
     * register has attached the rules to the bus.
     */
    public static boolean enabled(ServerPlayer player) {
        return player.level().getGameRules().get(LOSS_OF_CONTROL.get());
    }

    private GameplayRules() {
    }
}
