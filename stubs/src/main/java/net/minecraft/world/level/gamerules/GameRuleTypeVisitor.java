// Stand-in for Minecraft's GameRuleTypeVisitor: only what this mod calls.
package net.minecraft.world.level.gamerules;

public interface GameRuleTypeVisitor {
    default void visitBoolean(GameRule<Boolean> rule) {}
    default void visitInteger(GameRule<Integer> rule) {}
}
