// Stand-in for Minecraft's GameRules: only what this mod calls.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

/** The values of game rules for a world; a rule never set answers its default. */
public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = bool("advance_time", GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fall_damage", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> MOB_DROPS = bool("mob_drops", GameRuleCategory.DROPS, true);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> PVP = bool("pvp", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = bool("spawn_monsters", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("random_tick_speed", GameRuleCategory.UPDATES, 3, 0);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public GameRules() {}

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue(); }
    /**
     * Ignores the server; Minecraft's GameRules uses it to tell the server of the change.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }

    private static GameRule<Boolean> bool(String name, GameRuleCategory category, boolean value) {
        return register(name, new GameRule<>(category, GameRuleType.BOOL, StringReader::readBoolean, (visitor, rule) -> visitor.visitBoolean(rule),
                Codec.BOOL, b -> b ? 1 : 0, value, FeatureFlagSet.VANILLA));
    }

    private static GameRule<Integer> integer(String name, GameRuleCategory category, int value, int min) {
        return register(name, new GameRule<>(category, GameRuleType.INT, IntegerArgumentType.integer(min), (visitor, rule) -> visitor.visitInteger(rule),
                Codec.intRange(min, Integer.MAX_VALUE), i -> i, value, FeatureFlagSet.VANILLA));
    }

    private static <T> GameRule<T> register(String name, GameRule<T> rule) {
        return Registry.register(BuiltInRegistries.GAME_RULE, Identifier.withDefaultNamespace(name), rule);
    }
}
